/*
 * Base class for the gauge glyphs. create picks a subclass by the data's type code, and updateData
 * copies the data's bounds into rect on stage 0. Subclasses extend updateData and implement
 * paintGlyph. The class also supplies shared helpers for colours, cached fonts and centred text.
 * As an ImageObserver, it asks the framework to repaint the glyph's area while images load.
 */
package tridium.gx.glyphs;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.util.Hashtable;
import java.util.StringTokenizer;

import tridium.gx.data.GxConst;
import tridium.gx.data.GxData;

public abstract class GxGlyph implements GxConst, ImageObserver
{
////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  public static GxGlyph create(GxFramework framework, GxData data)
  {
    // An unknown type code throws IllegalArgumentException rather than returning null.
    switch(data.getType())
    {
      case 3:  return new GxTisGlyph(framework, data);
      case 0:  return new GxBarGraphGlyph(framework, data);
      case 1:  return new GxDamperGlyph(framework, data);
      case 5:  return new GxPipeGlyph(framework, data);
      case 2:  return new GxFanGlyph(framework, data);
      case 4:  return new GxTimePlotGlyph(framework, data);
      default: throw new IllegalArgumentException("Bad type: " + data.getType());
    }
  }

////////////////////////////////////////////////////////////////
// GxGlyph
////////////////////////////////////////////////////////////////

  public void updateData(int stage)
  {
    switch(stage)
    {
      case 0:
        // Subclasses call this first so rect is set before they lay out; other stages leave rect
        // unchanged.
        rect.x = data.x;
        rect.y = data.y;
        rect.width  = data.width;
        rect.height = data.height;
        break;
    }
  }

  public abstract void paintGlyph(Graphics g);

  public Rectangle animate(long ticks)
  {
    return null;
  }
  
  public Image getImageForSizeToImage()
  {
  	return null;
  }

  public void fillRect(Graphics g, Color c)
  {
    if (c == null) return;
    g.setColor(c);
    g.fillRect(0, 0, rect.width, rect.height);
  }

  public void drawText(Graphics g, Font f, Color c, String s, int align)
  {
    // Empty text draws nothing; a null string throws when length() is called.
    if (s.length() == 0) return;
    FontMetrics fm = g.getFontMetrics(f);
    int descent = fm.getDescent();
    int w = fm.stringWidth(s);
    int h = fm.getHeight();
    int ww = rect.width;
    int tx, ty;
    // Baseline for vertical centring: a rect height of 20, font height of 15 and descent of 3 give
    // 2+15-3 = 14.
    ty = (rect.height-h)/2 + h - descent;
    // 1 = left, 2 = right, otherwise centered
    if (align == 1)       tx = 4;
    else if (align == 2)  tx = ww - w - 4;
    else                  tx = (ww-w)/2;
    g.setFont(f);
    g.setColor(c);
    g.drawString(s, tx, ty);
  }

  public Color getColor(int c)
  {
    // The sentinel returns null, which fillRect treats as drawing nothing. Any other value goes to
    // Color(int), which reads the low 24 bits as RGB and gives an opaque colour.
    if (c == 0x7c000000) return null;  // sentinel for no color
   
    return new Color(c);
  }

  public Font getFont(String s)
  {
    if (s.length() == 0) return null;
    // Fonts are cached by spec string in a static table shared by all glyphs, so each spec is
    // parsed only once.
    Font f = (Font)fonts.get(s);
    if (f == null)
    {
      // format is "size:style:name"
      StringTokenizer st = new StringTokenizer(s, ":");
      // For example, "12:1:Serif" gives size 12, style 1 (bold) and name Serif. A spec with a
      // missing or non-numeric field throws here and is not cached.
      int size = Integer.parseInt(st.nextToken());
      int style = Integer.parseInt(st.nextToken());
      String name = st.nextToken();
      f = new Font(name, style, size);
      fonts.put(s, f);
    }
    return f;
  }

  public Image getImage(String name)
  {
    return framework.getImage(name);
  }

  public boolean imageUpdate(Image     img, 
                             int       infoflags, 
                             int       x, 
                             int       y, 
                             int       width, 
                             int       height)
  {
    // Repaints on each new frame or on a completed image, using the data's bounds in canvas
    // coordinates.
    if ((infoflags & (FRAMEBITS | ALLBITS)) != 0)
      framework.repaintCanvas(data.x, data.y, data.width, data.height);

    // Returning false once the image is complete or aborted tells the producer that no more
    // updates are needed.
    return (infoflags & (ALLBITS | ABORT)) == 0;
  }

  public void dispose()
  {
    // per instance cleanup
  }

////////////////////////////////////////////////////////////////
// Maps
////////////////////////////////////////////////////////////////

  private static final Hashtable fonts = new Hashtable(21);
  public static final Font labelFont = new Font("Helvetica", Font.PLAIN, 12);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public final GxFramework framework;
  public final GxData data;
  /**
   * Holds the glyph's bounds as copied on stage 0; paint code draws from 0,0 using rect's width
   * and height.
   */
  public Rectangle rect = new Rectangle();


////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  protected GxGlyph(GxFramework framework, GxData data)
  {
    this.framework = framework;
    this.data = data;
  }
}
