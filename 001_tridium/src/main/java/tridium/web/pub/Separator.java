/*
 * Draws a 2-pixel vertical etched line down the full height: a shadow column at x=0 and a
 * highlight column at x=1.
 */
package tridium.web.pub;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.SystemColor;

/**
 * Separator is a simple vertical two-tone bar.
 *
 */
public class Separator
  extends Canvas
{

////////////////////////////////////////////////////////////////
// Canvas
////////////////////////////////////////////////////////////////

  public void paint(Graphics g)
  {
    Dimension d = getSize();

    g.setColor(SystemColor.controlShadow);
    g.drawLine(0, 0, 0, d.height);
    g.setColor(SystemColor.controlLtHighlight);
    g.drawLine(1, 0, 1, d.height);
  }

  public Dimension getPreferredSize()
  {
    // The height of 2 is only a minimum hint; a layout that stretches the component sets the real
    // line length.
    return new Dimension(2, 2);
  }

}
