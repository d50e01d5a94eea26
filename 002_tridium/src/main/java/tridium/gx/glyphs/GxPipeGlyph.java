/*
 * Paints a shaded pipe inside the glyph's rect: a body of parallel lines that darken outward from
 * the centre, plus an optional cap at each end. updateData caches the base colour, and paintGlyph
 * derives the diameter, radius, cut-offs and per-channel step sizes into fields. paintEndpoint,
 * the four corner painters and the colour helpers all read those fields, so they depend on
 * paintGlyph having set them earlier in the same paint. Endpoint type 0 draws nothing, types 1–4
 * draw quarter-arc elbows and types 5–9 draw square caps built from filled rectangles and shaded
 * corners.
 */
package tridium.gx.glyphs;

import java.awt.Color;
import java.awt.Graphics;

import tridium.gx.data.GxData;
import tridium.gx.data.GxPipeData;

/**
 * PipeGlyph.
 *
 */
public class GxPipeGlyph  extends GxGlyph
{
  ////////////////////////////////////////////////////////////////
  //Constructor
   ////////////////////////////////////////////////////////////////

   /**
    * Create glyph based off the data.
    */
   public GxPipeGlyph(GxFramework framework, GxData data) 
   {
     super(framework, data);
   }
    
   /**
    * Update caches, mainly for color.
    */
  public  void updateData(int what)
  {
    super.updateData(what);
    
    // Caches the base colour that every shade is derived from; painting reads only this field, so
    // it must be set before the first paint.
    color = getColor(((GxPipeData)data).color);
  }
   
  /**
   * Paint glyph on screen.
   */
  public void paintGlyph(Graphics gfx)
  {
    int x = 0, y = 0;
    
    //vars
    int w = rect.width;
    int h = rect.height;
    GxPipeData rec = (GxPipeData)data;
    
    //endpoint calculation
    int i = 0;
    int ln = 0, ll = 0;
    
    //get local orientation of pipe
    int orientation = rec.orientation;
    // An orientation of 0 is picked from the rect's shape, e.g. 100x20 gives 2 (horizontal) and
    // 20x100 gives 1; any value other than 2 paints vertically.
    if (orientation == 0)
      orientation = (w > h ? 2 : 1);
    
    if (orientation == 2)
	  {
      // x is the left edge of the far square cap of side h. For w=100 and h=20, x=80, and with
      // both endpoints set the body runs from 20 to 80, leaving a square at each end for the caps.
      x = w - h;
      diameter = h;
      ln = 0;
      ll = w;
      if (rec.endpoint1 != 0) ln = h;
      if (rec.endpoint2 != 0) ll = w-h;
    }
	  else
	  {
      y = h - w;
      diameter = w;
      ln = 0;
      ll = h;
      if (rec.endpoint1 != 0) ln = w;
      if (rec.endpoint2 != 0) ll = h-w;
    }
    
    //draw body of pipe
    radius = diameter/2-0;
	  // Forcing radius to at least 1 keeps the step divisions below from dividing by zero; because
	  // lo is radius/3, radius-lo is also at least 1.
	  if (radius == 0) radius = 1;
    int lo = radius/3;
    // The light step spreads 30% of each channel over radius-lo rows. For red 200, radius 10 and
    // lo 3, that is 60/7, or 8 per row.
    redStepLight = (int)(.30F*color.getRed()/(radius-lo));    
    greenStepLight = (int)(.30F*color.getGreen()/(radius-lo));
    blueStepLight = (int)(.30F*color.getBlue()/(radius-lo));
    lightCutOff = diameter/3-1;
    darkCutOff = radius;
    
    // The dark step spreads 50% of each channel over the whole radius, e.g. 100/10 gives 10 per
    // row for red 200.
    redStepDark = (int)(.50F*color.getRed()/radius);
    greenStepDark = (int)(.50F*color.getGreen()/radius);
    blueStepDark = (int)(.50F*color.getBlue()/radius);

    Color curColor = color;
    Color curColorDark = color;
    // Each pass draws the line i pixels above the centre in the light shade and the line i pixels
    // below it in the dark shade. The upper shade only starts to fade once i passes lo, which
    // keeps a band of base colour near the centre as a highlight.
    for(i=0; i<radius; i++)
    {
      if (orientation == 2)
      {
        gfx.setColor(curColor);
        gfx.drawLine(ln, radius-i, ll, radius-i);
        gfx.setColor(curColorDark);
        gfx.drawLine(ln, radius+i, ll, radius+i);
      }
      else
      {
        gfx.setColor(curColor);
        gfx.drawLine(radius-i, ln, radius-i, ll);
        gfx.setColor(curColorDark);
        gfx.drawLine(radius+i, ln, radius+i, ll);
      }
      if (i>lo) curColor = new Color(curColor.getRed()-redStepLight, curColor.getGreen()-greenStepLight, curColor.getBlue()-blueStepLight);
      curColorDark = new Color(curColorDark.getRed()-redStepDark, curColorDark.getGreen()-greenStepDark, curColorDark.getBlue()-blueStepDark);
    }
	  
      //endpoints (using diameter and radius calculated above)
    paintEndpoint(gfx, rec.endpoint1, 1, 1);
    // The second cap goes into the far square found above; the first is always at (1,1).
    paintEndpoint(gfx, rec.endpoint2, x+1, y+1);
  }
    
  /**
	* Paint the endpoint of a pipe.
	*
	* @param gfx Paint graphics
	* @param type the type
	* @param l x
	* @param t y
	*/
  private final void paintEndpoint(Graphics gfx, int type,  int l, int t)
  {
    if(type == 0)
      return;
	    
    //bounds
    Color curColor = color;
    // lr and tb are the right and bottom edges of the diameter-sized cap square.
    int ln = l, tn = t, lr = l+diameter, tb = t+diameter;
    
    int ep = 0;
    if (type >= 1 && type <= 4)
	  {
      // w is twice diameter-1, so a quarter of the circle whose bounding box is anchored at (x,y)
      // exactly covers the cap square. angle picks the quadrant, with fillArc angles counted
      // counter-clockwise from three o'clock.
      int d = 0, angle = 0, x = 0, y = 0, w = (diameter-1)*2;
      
      ep = 90;
      int st = 2;
      
      if (type == 1) { angle = 180; x = l; y = t-diameter+1; }
      else if (type == 2) { angle = 270; x = l-diameter+1; y = t-diameter+1; }
      else if (type == 3) { angle = 90; x = l; y = t; }
      else if (type == 4) { angle = 0; x = l-diameter+1; y = t; }

      //special semi-circle corner
      if (type == 2)
      {
        //dark top - draw the circle from the radius to the diameter
        //reset the curColor to start ahead
        curColor = color;
        // The corner starts darkStep shades down, then each ring lightens, shrinks by st (2) and
        // moves one pixel inward, so the rings stay concentric.
        for(int i=0; i<darkCutOff; i++)
          curColor = reduceDark(curColor);
      
        int x2 = x, y2 = y;
        for(d=w; d>=darkCutOff; d-=st, x2++, y2++)
        {
          curColor = increaseDark(curColor);
          gfx.setColor(curColor);
          gfx.fillArc(x2, y2, d, d, angle, ep);
        }
		  
        // The last, smallest arc is refilled in the base colour.
        gfx.setColor(color);
        gfx.fillArc(x2, y2, d, d, angle, ep);
		  
        //light bottom - draw the circle from the diameter backwards
        d=2*lightCutOff;
        // A second set of rings begins lightCutOff in from the far side and darkens as it shrinks,
        // shading the inner curve.
        x2 = x+(diameter-lightCutOff)-1;
        y2 = y+(diameter-lightCutOff)-1;
        curColor = color;
        for(; d>0; d-=st, x2++, y2++)
        {
          curColor = reduceDark(curColor);
          gfx.setColor(curColor);
          gfx.fillArc(x2, y2, d, d, angle, ep);
        }
      }
      else
      {
        int x2 = x, y2 = y;
        // The other elbows start at 80% of the base colour and lighten toward it per ring;
        // increaseDark stops at the base colour.
        curColor = getColor(color, .80F);
        for(d=w; d>=lightCutOff; d-=st, x2++, y2++)
        {
          gfx.setColor(curColor);
          gfx.fillArc(x2, y2, d, d, angle, ep);
          curColor = increaseDark(curColor);
        }
        x2 = x+(diameter-1)/2+1;
        y2 = y+(diameter-1)/2+1;
        d=2*darkCutOff-2;
        curColor = color;
        for(; d>0; d-=st, x2++, y2++)
        {
          curColor = reduceDark(curColor);
          gfx.setColor(curColor);
          gfx.fillArc(x2, y2, d, d, angle, ep);
        }
      }
	  }
	    
    //directional endpoints
    switch(type)
    {
      //left
      case 5:
        //dark bottom
        for(int i=t+radius; i<tb; i++)
        {
          // Rows from the centre to the bottom edge each get one dark step darker.
          curColor = reduceDark(curColor);
          gfx.setColor(curColor);
          gfx.drawLine(l, i, lr, i);
        }
		    
  		  //light top
        gfx.setColor(color);
        // The two rectangles fill the top in the base colour before the corner painters shade its
        // rounded edges.
        gfx.fillRect(l, t+lightCutOff, lr, radius-lightCutOff);
        gfx.fillRect(l+lightCutOff, t, radius, radius-1);
        		  
        paintTopLeftCorner(gfx, l, t);
        paintTopRightCorner(gfx, l, t);
        break;
        
      //right
      case 6:
        //light top
        for(int i=t+lightCutOff; i>=t; i--)
        {
          gfx.setColor(curColor);
          gfx.drawLine(l, i, lr, i);
          curColor = reduceLight(curColor);
        }
		    
  		  //dark bottom
  		  gfx.setColor(color);
        gfx.fillRect(l, t+lightCutOff, lr, radius-lightCutOff+1);
        gfx.fillRect(l+lightCutOff, t+radius, radius-lightCutOff+1, radius+1);
        
        paintBottomLeftCorner(gfx, l, t);
        paintBottomRightCorner(gfx, l, t);
        break;
            			
      //top
      case 7:
        //light left
        for(int i=l+lightCutOff; i>=l; i--)
        {
          gfx.setColor(curColor);
          gfx.drawLine(i, t, i, tb);
          curColor = reduceLight(curColor);
        }
		    
  		  //dark right
  		  gfx.setColor(color);
        gfx.fillRect(l+lightCutOff, t, radius-lightCutOff+1, tb);
        gfx.fillRect(l+radius, t+lightCutOff, radius+1, radius-lightCutOff+1);
        
        paintTopRightCorner(gfx, l, t);
        paintBottomRightCorner(gfx, l, t);
        break;
		      
      //bottom
      case 8:
        //dark right
        for(int i=l+radius; i<lr; i++)
        {
          curColor = reduceDark(curColor);
          gfx.setColor(curColor);
          gfx.drawLine(i, t, i, tb);
        }
		    
  		  //light left
  		  gfx.setColor(color);
        gfx.fillRect(l, t+lightCutOff, radius-1, radius-lightCutOff+1);
        gfx.fillRect(l+lightCutOff, t, radius-lightCutOff, tb);
        
        paintTopLeftCorner(gfx, l, t);
        paintBottomLeftCorner(gfx, l, t);
        break;
			
			//fill
      case 9:
        gfx.setColor(color);
        gfx.fillRect(l, t+lightCutOff, lr, radius-lightCutOff+1);
        gfx.fillRect(l+lightCutOff, t, radius-lightCutOff+1, tb);
        
        paintTopLeftCorner(gfx, l, t);
        paintTopRightCorner(gfx, l, t);
        paintBottomLeftCorner(gfx, l, t);
        paintBottomRightCorner(gfx, l, t);
        break;
    }
  }
  
  /**
    * Paint the top left quarter.
    * @param gfx Paint graphics
    * @param ln x
    * @param tn y
    */
  public void paintTopLeftCorner(Graphics gfx, int ln, int tn)
  {
    Color curColor = color;
    // Draws lightCutOff nested L shapes of shrinking size, moving up one row each time and one
    // light step darker each time. For lightCutOff 5, the legs are 5, 4, 3, 2 and 1 pixels long.
    int i = lightCutOff;
    int x = ln, y = tn+i-1;
    while(i > 0)
    {
      curColor = reduceLight(curColor);
      gfx.setColor(curColor);
      gfx.drawLine(x, y, x+i-1, y);
      gfx.drawLine(x+i-1, tn, x+i-1, y);
      i--;
      y--;
    }
  }
	    
  
  /**
   * Paint Top Right Corner
   * @param Graph Paint graphics
   * @param xlo x
   * @param ylo y
   */
  public void paintTopRightCorner(Graphics Graph, int xlo, int ylo)
  {
    Color curColor = color;
    int i = lightCutOff;      
    // Mirrors the top-left corner, starting at the centre column and stepping right as the L
    // shapes shrink upward.
    int x = xlo + radius, y = ylo + i - 1;
    curColor = color;
    while(i > 0)
    {
      curColor = reduceLight(curColor);
      Graph.setColor(curColor);
      Graph.drawLine(x, ylo, x, y);
      Graph.drawLine(x, y, xlo + diameter, y);
      i--; x++; y--;
    }
  }
  
    public void paintBottomLeftCorner(Graphics Graph, int xlo, int ylo)
    {
	Color curColor = color;
	int i = lightCutOff;
	// Starts at the centre row and moves down, shortening each horizontal leg by one pixel.
	int y = ylo + radius;
	while(i > 0)
	{
	    curColor = reduceLight(curColor);
	    Graph.setColor(curColor);
	    Graph.drawLine(xlo, y, xlo+i-1, y);
	    Graph.drawLine(xlo + i - 1, y, xlo + i - 1, ylo + diameter);

	    i--;
	    y++;
	}
    }

    public void paintBottomRightCorner(Graphics Graph, int xlo, int ylo)
    {
	Color curColor = color;
	// Uses radius rows and the dark step rather than lightCutOff and the light step, so this
	// corner gets the deeper shading.
	int i = radius;
	int w = radius;
	int x = xlo + diameter, y = ylo + diameter - w;
	while(i > 0)
	{
	    curColor = reduceDark(curColor);
	    Graph.setColor(curColor);
	    Graph.drawLine(x - w, y, x, y);
	    Graph.drawLine(x - w, y, x - w, ylo + diameter);
	    i--;
	    y++;
	    w--;
	}
    }

    public Color reduceLight(Color c)
    {
  	int sr = c.getRed()-redStepLight;
  	int sg = c.getGreen()-greenStepLight;
  	int sb = c.getBlue()-blueStepLight;
    
  	// Clamping at the base colour keeps a light shade from ever ending up brighter than the pipe
  	// colour.
  	if (sr > color.getRed()) sr = color.getRed();
  	if (sg > color.getGreen()) sg = color.getGreen();
  	if (sb > color.getBlue()) sb = color.getBlue();

  	return new Color(sr, sg, sb);
    }

    public Color reduceDark(Color c)
    {
	int sr = c.getRed()-redStepDark;
	int sg = c.getGreen()-greenStepDark;
	int sb = c.getBlue()-blueStepDark;

	// Flooring each channel at 0 keeps the Color constructor's 0–255 range.
	if (sr < 0) sr = 0;
	if (sg < 0) sg = 0;
	if (sb < 0) sb = 0;

	return new Color(sr, sg, sb);
    }

    public Color increaseDark(Color c)
    {
	int sr = c.getRed()+redStepDark;
	int sg = c.getGreen()+greenStepDark;
	int sb = c.getBlue()+blueStepDark;

	// Capping at the base colour lets repeated lightening settle on the pipe colour instead of
	// going past it.
	if (sr > color.getRed()) sr = color.getRed();
	if (sg > color.getGreen()) sg = color.getGreen();
	if (sb > color.getBlue()) sb = color.getBlue();

	return new Color(sr, sg, sb);
    }

    public Color getColor(Color c, float percent)
    {
    	// Each channel is scaled and truncated, e.g. 0.80 turns red 200 into 160.
    	return new Color((int)(c.getRed()*percent), (int)(c.getGreen()*percent), (int)(c.getBlue()*percent));
    }

    /////////////////////////////////////////////////////////////////////////////////
    //  Fields
    /////////////////////////////////////////////////////////////////////////////////
 	
    private Color color;
    /**
     * The six step fields are recomputed on every paintGlyph from the current radius and colour.
     */
    private int redStepLight= 0;
    private int greenStepLight = 0;
    private int blueStepLight = 0;
    private int redStepDark = 0;
    private int greenStepDark = 0;
    private int blueStepDark = 0;
    /**
     * diameter is the pipe's thickness across its axis, the smaller side of the rect for the
     * chosen orientation.
     */
    private int diameter = 0;
    private int radius = 0;
    /**
     * lightCutOff is diameter/3-1, the size of the light corner shading; darkCutOff equals radius.
     */
    private int lightCutOff = 0;
    private int darkCutOff = 0;
}
