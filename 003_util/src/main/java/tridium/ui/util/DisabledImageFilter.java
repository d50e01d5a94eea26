package tridium.ui.util;

import java.awt.Color;
import java.awt.image.RGBImageFilter;

/**
  *  The DisabledImageFilter does color processing for
  *  disabled images (
  *  or actually any image).  It has the effect of changing
  *  the image so that it looks more like the Windows95 images
  *  for "disabled" buttons and whatnot.
  */
class DisabledImageFilter extends RGBImageFilter
{

  /**
   * Gray marks pure-black source pixels; white is the highlight drawn one pixel down and right of
   * them.
   */
  protected final static int OUTLINE_COLOR = Color.gray.getRGB();
  protected final static int SHADOW_COLOR  = Color.white.getRGB();


  /**
    *  Store the width and height of the image
    */
  public void setDimensions(int width, int height)
  {
    super.setDimensions(width, height);
    // Indexed [x][y], so it must be sized before any filterRGB call.
    pixels = new int[width][height];

    this.width = width;
    this.height = height;
  }

  /**
    *  Black pixels become the outline (border) color.  A pixel
    *  diagonally below-right of an outline pixel becomes the
    *  shadow color, and every other pixel becomes transparent.
    */
  public int filterRGB(int x, int y, int rgb)
  {
    int color;

    int alpha = (rgb >> 24) & 0xff;

    // Only pure black counts, whatever its alpha.
    if( (rgb & 0x00ffffff) == 0 )
    {
      color = OUTLINE_COLOR;
    }else if( x>0 && y>0)
      {
        // Depends on the pixel up and left having been filtered already, which holds when pixels
        // arrive in top-down, left-to-right order.
        if (pixels[x-1][y-1] == OUTLINE_COLOR)
        {
          color = SHADOW_COLOR;
        }
        else
        {
          // Alpha bits are zero, so this white is fully transparent.
          color = 0xffffff;
        }
      }
      else
      {
        color = 0xffffff;
      }

    // store for later reference
    pixels[x][y] = color;

    return color;
  }



  /////////////////////////////////////////////////////////////////
  // Attributes
  /////////////////////////////////////////////////////////////////

  protected int[][] pixels;

  protected int width, height;

  public DisabledImageFilter()
  {
    // The result depends on each pixel's position, so colour-model entries cannot be filtered
    // alone; every pixel must pass through filterRGB.
    canFilterIndexColorModel = false;
  }
}
