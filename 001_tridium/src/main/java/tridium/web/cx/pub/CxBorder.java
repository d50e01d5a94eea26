/*
 * Wraps a single CxComponent in a container with a 4-pixel margin on every side, paints a shaded
 * bevel in that margin, then paints the wrapped component itself. Sizing and placement go through
 * getPreferredSize and setBounds, which both work from the same 4-pixel inset.
 */
package tridium.web.cx.pub;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * CxBorder draws a beveled border around a CxComponent.
 *
 */
class CxBorder extends Container
{
  public Dimension getPreferredSize()
  {
    Dimension pref = comp.getPreferredSize();
    // Adds 4 pixels per side, so a 16x16 button reports 24x24.
    pref.width += 8;
    pref.height += 8;
    return pref;
  }

  public void setBounds(int x, int y, int w, int h)
  {
    super.setBounds(x, y, w, h);
    // Places the child inside the margin in this container's coordinates; a 24x24 border gives the
    // child 16x16 at (4,4).
    comp.setBounds(4, 4, w-8, h-8);
  }

  public void paint(Graphics g)
  {
    Dimension d = getSize();
    int w = d.width;
    int h = d.height;
    g.setColor(Colors.bg);
    g.drawRect(0, 0, w-1, h-1);
    g.setColor(comp.getBackground());
    // The inner ring at inset 3 uses the child's own background so the edge touching the child
    // blends with it.
    g.drawRect(3, 3, w-7, h-7);

    // Two dark rows on the top and left and two light rows on the bottom and right produce the
    // sunken bevel.
    g.setColor(Colors.bgD2); g.drawLine(1,1,w-2,1); g.drawLine(1,1,1,h-2);
    g.setColor(Colors.bgD1); g.drawLine(2,2,w-3,2); g.drawLine(2,2,2,h-3);
    g.setColor(Colors.bgL1); g.drawLine(w-2,1,w-2,h-2); g.drawLine(2,h-2,w-2,h-2);
    g.setColor(Colors.bgL2); g.drawLine(w-3,2,w-3,h-3); g.drawLine(3,h-3,w-3,h-3);

    // Single pixels at each of the four corners overwrite the line ends drawn above, so they must
    // come after them.
    dot(g, Colors.bg,   1,   1);
    dot(g, Colors.bgD2, 2,   2);
    dot(g, Colors.bgD1, 1,   2);
    dot(g, Colors.bgD1, 1,   3);
    dot(g, Colors.bgD1, 2,   1);
    dot(g, Colors.bgD1, 3,   1);
    dot(g, Colors.bgD0, 3,   3);

    dot(g, Colors.bg,   1,   h-2);
    dot(g, Colors.bgD1, 1,   h-3);
    dot(g, Colors.bgD1, 1,   h-4);
    dot(g, Colors.bgL0, 2,   h-3);
    dot(g, Colors.bgL0, 2,   h-2);
    dot(g, Colors.bgL0, 3,   h-2);
    dot(g, Colors.bgL1, 3,   h-4);

    dot(g, Colors.bg,   w-2, 1);
    dot(g, Colors.bgD1, w-4, 1);
    dot(g, Colors.bgD1, w-3, 1);
    dot(g, Colors.bgL0, w-3, 2);
    dot(g, Colors.bgL0, w-2, 2);
    dot(g, Colors.bgL0, w-2, 3);
    dot(g, Colors.bgL1, w-4, 3);

    dot(g, Colors.bg,   w-2, h-2);
    dot(g, Colors.bgL1, w-3, h-3);
    dot(g, Colors.bgL2, w-4, h-4);
    dot(g, Colors.bgL0, w-4, h-2);
    dot(g, Colors.bgL0, w-3, h-2);
    dot(g, Colors.bgL0, w-2, h-4);
    dot(g, Colors.bgL0, w-2, h-3);

    // have component paint
    Rectangle b = comp.getBounds();
    // A graphics context translated and clipped to the child's bounds lets the child paint from
    // its own origin; it is disposed right after use.
    Graphics cg = g.create(b.x, b.y, b.width, b.height);
    comp.paint(cg);
    cg.dispose();
  }

  private final void dot(Graphics g, Color c, int x, int y)
  {
    g.setColor(c);
    g.drawLine(x, y, x, y);
  }

  public CxBorder(CxComponent comp)
  {
    this.comp = comp;
    add(comp);
    // With no layout manager, the child is positioned only by setBounds above.
    setLayout(null);
  }

  CxComponent comp;
}
