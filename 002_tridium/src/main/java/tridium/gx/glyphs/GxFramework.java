/*
 * Declares the host services a glyph relies on: colours, images and an image observer, edit and
 * applet mode, parameters, 3D borders, cross-hatch fills, and repaint requests for a canvas
 * region.
 */
package tridium.gx.glyphs;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

import tridium.gx.data.GxConst;

public interface GxFramework extends GxConst
{
  public Color getBackground();
  
  public Color getControlColor();
  
  public Color getControlTextColor();
  
  public ImageObserver getImageObserver();
  
  public Image getImage(String key);
  
  public boolean isEditMode();  
  
  /**
   * These values are passed as the lowered argument of draw3dBorder.
   */
  public static final boolean RAISED = false;
  public static final boolean LOWERED = true;
  
  public void draw3dBorder(
    Graphics g, int x, int y, int w, int h, boolean lowered);  
    
  public void crossHatchFill(Graphics g, int x, int y, int w, int h);  
  
  public void repaintCanvas(int x, int y, int w, int h);
       
  public boolean isApplet();
  
  public String getParameter(String param);	
      
}
