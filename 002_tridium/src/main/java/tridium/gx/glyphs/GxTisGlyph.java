/*
 * Paints a rectangle or oval glyph with optional fill, a centered image, text and a border of
 * several pixels. In edit mode it cross-hatches the area when the glyph has no fill or is filled
 * with the framework background. updateData loads the font, border color and image, and records
 * each loaded image by name so dispose can flush it.
 */
package tridium.gx.glyphs;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Enumeration;
import java.util.Hashtable;

import tridium.gx.data.GxData;
import tridium.gx.data.GxTisData;

public class GxTisGlyph
  extends GxSingleBindingGlyph
{
  public GxTisGlyph(GxFramework f, GxData d)
  {
    super(f, d);
  }
  

  public Font font;
  
  public Image image;
  public Color borderColor;
  private boolean imageDrawn = false;
  
  private static final Color XOR_COLOR = new Color(100, 100, 100);
  private static final Color XOR_MODE = Color.black;
  

  public Image getImageForSizeToImage() { return image; }
  

  /**
   * Stage 0 reloads the font, border color and image. Stage 1 reloads only the image.
   */
  public void updateData(int stage)
  {
    super.updateData(stage);
    GxTisData d = (GxTisData)data;
    
    // stage 0 falls through so the image is reloaded as well
    switch (stage)
    {
    case 0: 
      font = getFont(d.font);
      borderColor = getColor(d.borderColor);
    case 1: 
      image = getImage(d.image);
      // The image is recorded under its name so dispose can flush it. Another load under the same
      // name replaces the earlier entry.
      if ((d.image != null) && (image != null)) {
        toDispose.put(d.image, image);
      }
    
    }
  }
  

  public void paintGlyph(Graphics g)
  {
    GxTisData d = (GxTisData)data;
    int w = rect.width;
    int h = rect.height;
    
    if (bg != null)
    {
      g.setColor(bg);
      if (d.shape == 0) g.fillRect(0, 0, w, h); else
        g.fillOval(0, 0, w, h);
    }
    
    // in edit mode, hatch the area so an otherwise invisible glyph can be seen
    if ((framework.isEditMode()) && ((bg == null) || (bg.equals(framework.getBackground()))))
    {
      // In XOR mode the hatch flips the pixels beneath it, so it stays visible on any background
      // color.
      g.setColor(XOR_COLOR);
      g.setXORMode(XOR_MODE);
      framework.crossHatchFill(g, 0, 0, w, h);
      g.setPaintMode();
    }
    
    if (image != null)
    {
      if (framework.isApplet())
      {
        // When running as an applet with a gifDelay parameter, the first paint that has an image
        // sleeps that many milliseconds. imageDrawn ensures the sleep happens once per glyph.
        String delayString = framework.getParameter("gifDelay");
        if ((delayString != null) && (!imageDrawn))
        {
          imageDrawn = true;
          try { Thread.sleep(Integer.parseInt(delayString));
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
      
      // In AWT these return -1 while the size is not yet known, which shifts the centering
      // slightly.
      int iw = image.getWidth(this);
      int ih = image.getHeight(this);
      int x = (w - iw) / 2;
      int y = (h - ih) / 2;
      g.drawImage(image, x, y, framework.getImageObserver());
    }
    
    if (d.text.length() > 0) { drawText(g, font, fg, d.text, d.justification);
    }
    if ((borderColor != null) && (d.borderWidth > 0))
    {
      g.setColor(borderColor);
      if (d.shape == 0)
      {
        // Draws nested one-pixel outlines, each inset one more pixel. A borderWidth of 3 draws at
        // insets 0, 1 and 2, each with size w - 1 - 2i.
        for (int i = 0; i < d.borderWidth; i++)
        {
          g.drawRect(i, i, w - 1 - (i << 1), h - 1 - (i << 1));
        }
      }
      else for (int i = 0; i < d.borderWidth; i++)
      {
        g.drawOval(i, i, w - 1 - (i << 1), h - 1 - (i << 1));
      }
    }
  }
  
  /**
   * Maps image names to the images loaded in updateData.
   */
  private Hashtable toDispose = new Hashtable(11);
  
  /**
   * Flushes every recorded image so its cached pixel data can be released.
   */
  public void dispose() {
    Enumeration keys = toDispose.keys();
    while (keys.hasMoreElements())
    {
      String key = (String)keys.nextElement();
      Image image = (Image)toDispose.get(key);
      image.flush();
    }
  }
}
