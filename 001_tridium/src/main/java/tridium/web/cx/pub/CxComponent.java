/*
 * Base container for the chart widgets: a childless component reports the fixed prefSize set by
 * its constructor, while one with children sizes itself through its layout manager.
 */
package tridium.web.cx.pub;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.LayoutManager;

/**
 * CxComponent implements standard functionality for
 * the Cx components.
 * 
 */
class CxComponent extends Container
{ 
  public final Dimension getPreferredSize() 
  {
    if (getComponentCount() == 0)
      return new Dimension(prefSize);
    else 
      return super.getPreferredSize();
  }

  public Color getBackground() { return background; }

  /**
   * Paints directly with no separate update step; each subclass fills its own background in paint.
   */
  public void update(Graphics g) { paint(g); }
  
  public CxComponent(LayoutManager layout)
  {
    setLayout(layout);
  }
  
  public CxComponent(int w, int h)
  {
    prefSize.width = w;
    prefSize.height = h;
  }

  Dimension prefSize = new Dimension(5, 5);
  Color background = Color.red;
}
