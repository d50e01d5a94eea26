package tridium.gx.glyphs;

import java.awt.Color;
import java.awt.Graphics;

import tridium.gx.data.GxData;
import tridium.gx.data.GxSingleBindingData;

/**
 * GxSingleBindingGlyph models a glyph with foreground and
 * background colors.
 *
 */
public abstract class GxSingleBindingGlyph 
  extends GxGlyph
{
  /**
    * Update color cache.
    */
  public  void updateData(int what)
  {
    // The superclass update runs first, and data is then read as GxSingleBindingData, so a
    // subclass given other data fails on the cast.
    super.updateData(what);
    GxSingleBindingData rec = (GxSingleBindingData)data;
    
    // The colors are only refreshed for update codes 0 and 1; any other code leaves the cached fg
    // and bg unchanged.
    switch(what)
    {
      case 0:
      case 1:
        bg = getColor(rec.bg);
        fg = getColor(rec.fg);
        break;
    }
  }

/////////////////////////////////////////////////////////////////////////////////
// Paint
/////////////////////////////////////////////////////////////////////////////////

  // paintGlyph
  public abstract void paintGlyph(Graphics g);
 
/////////////////////////////////////////////////////////////////////////////////
//  Fields
/////////////////////////////////////////////////////////////////////////////////

  public Color fg;
  /**
   * Cached results of getColor for the data colors, valid only after updateData has run with code
   * 0 or 1.
   */
  public Color bg;
     
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Create a GxSingleBindingGlyph with the specified data.
   * @param data GxData this glyph will inhabit.
   */
  protected GxSingleBindingGlyph(GxFramework framework, GxData data) 
  {
    super(framework, data);
  }
}
