/*
 * Draws an animated fan. updateData works out, from the box size and the data's direction, a
 * centre point, three radii and one blade polygon per animation frame. paintGlyph draws the
 * background shape, two discs and the current frame's blades. animate steps currentFrame while the
 * data marks the fan active. Stage 1 only refreshes bg and fg; every other stage also rebuilds the
 * geometry that paintGlyph depends on.
 */
package tridium.gx.glyphs;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;

import tridium.gx.data.GxData;
import tridium.gx.data.GxFanData;

public class GxFanGlyph extends GxSingleBindingGlyph
{
///////////////////////////////////////////////////////////////////////////
//  Interface methods
///////////////////////////////////////////////////////////////////////////
  public void updateData(int stage) 
  {
    super.updateData(stage);
    GxFanData fan = (GxFanData)data;

    /* colors */
    bg = getColor(fan.bg);
    fg = getColor(fan.fg);
    if (stage == 1) return;
           
    center = getColor(fan.center);
         
    /* diameter of fan */
    int w   = rect.width;
    int h   = rect.height;
    // The fan circle uses the shorter side, so a 40x60 box gives dia 40.
    int dia = Math.min(w, h);

    /* offset angle */
    int angle   = 90;
    int bWidth  = bladeWidth/2;
   
    /* direction: 0 = north, 1 = south, 2 = east, 3 = west */
    if (fan.direction == 0)
    {
      // North puts the circle at the bottom centre, so 40x60 gives a centre of (20, 40). South
      // puts it at the top, west at the right and east at the left. Any other direction value
      // leaves the previous centre unchanged.
      xCenter = (w-dia)/2 + (dia/2);
      yCenter = h-dia + (dia/2);
    } 
    else if(fan.direction == 1)
    {
      xCenter = (w-dia)/2 + (dia/2);
      yCenter = dia/2;
    } 
    else if(fan.direction == 3)
    {
      xCenter = w-dia + (dia/2);
      yCenter = (h-dia)/2 + (dia/2);
    } 
    else if(fan.direction == 2)
    {
      xCenter = dia/2;
      yCenter = (h-dia)/2 + (dia/2);
    }

    /* radius of filled circle */
    radius3 = dia/2;
    radius2 = radius3 - (radius3/5);
    radius1 = Math.max(1, radius2/4);
    
    /* size of fan blade shaded part */      
    for (int i=0; i<numFrames; i++)
    {
      poly[i] = new Polygon();
      
      // local polygon shape variables
      int x1, y1, x2, y2;
      int x3 = 0;
      int y3 = 0;
      int x4 = 0;
      int y4 = 0;
      double offset;
      
      // first rectangle
      offset = (angle - bWidth) * (Math.PI/180.0);
      // sin drives x and cos drives y, so angle 90 points along the x axis. The centre point
      // closes each triangle, and the negated offsets mirror it onto the opposite blade.
      x1 = (int)(Math.sin(offset) * radius2);
      y1 = (int)(Math.cos(offset) * radius2);
      offset = (angle + bWidth) * (Math.PI/180.0);
      x2 = (int)(Math.sin(offset) * radius2);
      y2 = (int)(Math.cos(offset) * radius2);
      poly[i].addPoint(xCenter + x1, yCenter + y1);
      poly[i].addPoint(xCenter + x2, yCenter + y2);
      poly[i].addPoint(xCenter, yCenter);
      poly[i].addPoint(xCenter - x1, yCenter - y1);
      poly[i].addPoint(xCenter - x2, yCenter - y2);
      poly[i].addPoint(xCenter, yCenter);
      
      // second rectangle
      offset = (angle + 90 - bWidth) * (Math.PI/180.0); // offset 90 more
      x1 = (int)(Math.sin(offset) * radius2);
      y1 = (int)(Math.cos(offset) * radius2);
      offset = (angle + 90 + bWidth) * (Math.PI/180.0);
      x2 = (int)(Math.sin(offset) * radius2);
      y2 = (int)(Math.cos(offset) * radius2);
      poly[i].addPoint(xCenter + x1, yCenter + y1);
      poly[i].addPoint(xCenter + x2, yCenter + y2);
      poly[i].addPoint(xCenter, yCenter);
      poly[i].addPoint(xCenter - x1, yCenter - y1);
      poly[i].addPoint(xCenter - x2, yCenter - y2);
      poly[i].addPoint(xCenter, yCenter);
      
      angle -= 30;// rotate
    }
  }
  
  public void paintGlyph(Graphics g)
  {   
    GxFanData fan = (GxFanData)data;
      
    /* draw background */
    g.setColor(bg);
    g.fillOval(xCenter-radius3, yCenter-radius3, radius3*2, radius3*2);
    // Besides the circle, a rectangle radius3 thick runs from the centre to the box edge on the
    // side set by direction.
    if (fan.direction == 0)
      g.fillRect(xCenter, 0, radius3, yCenter);
    else if (fan.direction == 1)
      g.fillRect(xCenter, yCenter, radius3, rect.height-yCenter);
    else if (fan.direction == 3)
      g.fillRect(0, yCenter-radius3, xCenter, radius3);
    else if (fan.direction == 2)
      g.fillRect(xCenter, yCenter-radius3, rect.width-xCenter, radius3);
    
    /* mark out 'standard' fan shapes */
    g.setColor(center);
    // The centre colour fills the inner 80% of the circle, leaving a ring of bg, and the hub is
    // drawn in fg on top.
    g.fillOval(xCenter-radius2, yCenter-radius2, radius2*2, radius2*2);
    g.setColor(fg);
    g.fillOval(xCenter-radius1, yCenter-radius1, radius1*2, radius1*2);
    
    /* fan blades for the current frame */
    g.fillPolygon(poly[currentFrame]);
  }
  
  public Rectangle animate(long time)
  {
    GxFanData fan = (GxFanData)data;

    // Returning null when inactive requests no repaint and leaves the frame unchanged.
    if (!fan.active) return null;     
    // Directions 1 and 2 step forward with wrap-around (0,1,2,0), while the others step backward
    // (2,1,0,2), so the blades turn the opposite way.
    if ((fan.direction == 1) || (fan.direction == 2))
    {
      currentFrame++;
      if (currentFrame >= numFrames) 
        currentFrame = 0;
    } 
    else 
    {
      currentFrame--;
      if (currentFrame <= -1) 
        currentFrame = numFrames-1;
    }
    
    // A fresh copy of the bounds is returned as the area to repaint, so callers cannot change rect
    // through it.
    return new Rectangle(rect.x, rect.y, rect.width, rect.height);
  }
  
///////////////////////////////////////////////////////////////////////////
//  Fields
///////////////////////////////////////////////////////////////////////////
  
  private Color bg, fg, center;  
  private int currentFrame = 0;    
  /**
   * Sets both the size of the poly array and the wrap points used in animate.
   */
  private final int numFrames = 3;
  private Polygon[] poly = new Polygon[numFrames];
  private int bladeWidth = 35;     
  private int xCenter, yCenter; 
  private int radius1, radius2, radius3;
  
///////////////////////////////////////////////////////////////////////////
//  Constructor
///////////////////////////////////////////////////////////////////////////

  public GxFanGlyph(GxFramework framework, GxData data) 
  {
    super(framework, data);
  }
}
