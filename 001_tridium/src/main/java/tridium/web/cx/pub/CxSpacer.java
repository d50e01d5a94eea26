package tridium.web.cx.pub;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * CxSpacer fills in extra space with the background color.
 * 
 */
class CxSpacer extends CxComponent
{
  public void paint(Graphics g)
  {
    Dimension d = getSize();
    int w = d.width;
    int h = d.height;
    g.setColor(Colors.bg);
    g.fillRect(0, 0, w, h);
  }
  
  public CxSpacer()
  {
    // A 6 by 6 preferred size is the smallest gap the spacer fills.
    super(6, 6);
  }
}
