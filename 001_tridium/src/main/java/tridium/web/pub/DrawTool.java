package tridium.web.pub;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.SystemColor;

/**
 * DrawTool is a collection of static drawing methods.
 *
 */
public class DrawTool
{

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  /**
   * Constant for draw3dBorder indicating to draw
   * a raised border.
   *
   */
  public static final boolean RAISED = false;

  /**
   * Constant for draw3dBorder indicating to draw
   * a lowered border.
   *
   */
  public static final boolean LOWERED = true;

  /**
   * Constant for first crossHatch fill pattern.
   *
   */
  public static final int FIRST_PATTERN = 0;

  /**
   * Constant for last crossHatch fill pattern.
   *
   */
  public static final int LAST_PATTERN = 3;

  /**
   * Constant for horizontal crossHatch fill.
   *
   */
  public static final int HORIZONTAL = 0;

  /**
   * Constant for vertical crossHatch fill.
   *
   */
  public static final int VERTICAL = 1;

  /**
   * Constant for forward diagonal crossHatch fill.
   *
   */
  public static final int DIAG_FORWARD = 2;

  /**
   * Constant for back diagonal crossHatch fill.
   *
   */
  public static final int DIAG_BACK = 3;

////////////////////////////////////////////////////////////////
// Drawing
////////////////////////////////////////////////////////////////

  /**
   * Draw a 3D toned rectangle border.
   *
   */
  public static void draw3dBorder(
    Graphics g, int x, int y, int w, int h, boolean activated)
  {
    Color oldPen = g.getColor();

    SystemColor bright, light, dark, black;
    // LOWERED just swaps the highlight and shadow colours, so the same four lines read as pressed
    // in.
    if (activated == RAISED)
    {
      bright = SystemColor.controlLtHighlight;
      light  = SystemColor.controlHighlight;
      dark   = SystemColor.controlDkShadow;
      black  = SystemColor.controlShadow;
    }
    else
    {
      bright = SystemColor.controlDkShadow;
      light  = SystemColor.controlShadow;
      dark   = SystemColor.controlLtHighlight;
      black  = SystemColor.controlHighlight;
    }
    int x0 = x;
    // x1 and y1 are exclusive, so the outer ring covers exactly w by h pixels and the inner ring
    // sits one pixel inside it.
    int x1 = x + w;
    int y0 = y;
    int y1 = y + h;

    g.setColor(bright);
    g.drawLine(x0, y0, x1-1, y0);
    g.drawLine(x0, y0, x0  , y1-1);

    g.setColor(light);
    g.drawLine(x0+1, y0+1, x1-2, y0+1);
    g.drawLine(x0+1, y0+1, x0+1, y1-2);

    g.setColor(dark);
    g.drawLine(x1-1, y0, x1-1, y1-1);
    g.drawLine(x0, y1-1, x1-1, y1-1);

    g.setColor(black);
    g.drawLine(x1-2, y0+1, x1-2, y1-2);
    g.drawLine(x0+1, y1-2, x1-2, y1-2);

    // The caller's colour is restored so that drawing a border leaves the Graphics as it was.
    g.setColor(oldPen);
  }

  /**
   * Draw standard crossHatch fill.
   *
   */
  public static void crossHatchFill(
    Graphics g, int x, int y, int w, int h, int pattern)
  {
    crossHatchFill(g, x, y, w, h, pattern, 5);
  }

  /**
   * Draw crossHatch fill with specified ptich.
   *
   */
  public static void crossHatchFill(
    Graphics g, int x, int y, int w, int h, int pattern, int d)
  {
    // A pattern outside HORIZONTAL through DIAG_BACK draws nothing.
    switch(pattern)
    {
      case HORIZONTAL: crossHatchFillHorizontal(g, x, y, w, h, d); break;
      case VERTICAL:   crossHatchFillVertical(g, x, y, w, h, d);   break;
      case DIAG_FORWARD:  crossHatchFillDiagForward(g, x, y, w, h, d);  break;
      case DIAG_BACK:  crossHatchFillDiagBack(g, x, y, w, h, d);  break;
    }
  }

  /**
   * Draw horizontal crossHatch fill with specified pitch.
   *
   */
  public static void crossHatchFillHorizontal(
    Graphics g, int x, int y, int w, int h, int d)
  {
    // Lines start 2 pixels in, clear of a 2-pixel border drawn by draw3dBorder.
    int t = y+2;
    // A pitch d of zero or less never advances t, so this loop would not end.
    while (t < y+h)
    {
      g.drawLine(x, t, x+w-1, t);
      t += d;
    }
  }

  /**
   * Draw vertical crossHatch fill.
   *
   */
  public static void crossHatchFillVertical(
    Graphics g, int x, int y, int w, int h, int d)
  {
    int t = x+2;
    while (t < x+w)
    {
      g.drawLine(t, y, t, y+h-1);
      t += d;
    }
  }

  /**
   * Draw forward diagonal crossHatch fill.
   *
   */
  public static void crossHatchFillDiagForward(
    Graphics g, int x, int y, int w, int h, int d)
  {
    // The clipped child Graphics keeps the diagonals inside the rectangle and lets them be drawn
    // in local coordinates.
    Graphics tmp = g.create(x, y, w, h);

    int t = d;
    int s = d;
    // Both ends keep going up to twice the size so the last lines still cross the far corner; d
    // must be positive here too.
    while ( t < w*2 || s < h*2 )
    {
      tmp.drawLine(0, t, s, 0);
      t += d;
      s += d;
    }
    tmp.dispose();
  }

  /**
   * Draw back diagonal crossHatch fill.
   *
   */
  public static void crossHatchFillDiagBack(
    Graphics g, int x, int y, int w, int h, int d)
  {
    Graphics tmp = g.create(x, y, w, h);

    // Lines run from the left edge up to the bottom edge, t falling and s rising by d each step
    // until both leave the area.
    int t = h - d;
    int s = d;
    while (s < 2*w || t > -h)
    {
      tmp.drawLine(0, t, s, h);
      t -= d;
      s += d;
    }
    tmp.dispose();
  }

}
