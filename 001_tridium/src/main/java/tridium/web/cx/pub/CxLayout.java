/*
 * Lays children out in a single row or a single column, in component order. Each child gets its
 * preferred length along the axis and the parent's full extent across it. Preferred size is the
 * sum of the lengths along the axis and the largest size across it. The add and remove hooks keep
 * no state.
 */
package tridium.web.cx.pub;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

/**
 * CxLayout is a simple layout manager which arranges components
 * linearly across or down from top to bottom.
 * 
 */
public class CxLayout implements LayoutManager
{
  public void addLayoutComponent(String name, Component c) {}

  public void removeLayoutComponent(Component c) {}
  
  public Dimension preferredLayoutSize(Container c)
  {
    int w = 0, h = 0;
    int size = c.getComponentCount();
    for(int i=0; i<size; ++i)
    {
      Dimension pref = c.getComponent(i).getPreferredSize();
      // Any direction value other than ACROSS behaves as DOWN.
      if (direction == ACROSS) 
      {
        w += pref.width;
        if (h < pref.height) h = pref.height;
      }
      else
      {
        h += pref.height;
        if (w < pref.width) w = pref.width;
      }    
    }
    
    return new Dimension(w, h);
  }

  public Dimension minimumLayoutSize(Container c)
  {
    // Minimum equals preferred, so the layout never reports a smaller size.
    return preferredLayoutSize(c);
  }
  
  public void layoutContainer(Container container)
  {
    Dimension parent = container.getSize();
    int x = 0, y = 0;
    // The cross extent is held in y (or x) so every child spans it. For example, ACROSS in a
    // 200x24 parent with children of preferred width 16 and 24 gives (0,0,16,24) and (16,0,24,24);
    // space past the last child is left uncovered.
    if (direction == ACROSS)
      y = parent.height;
    else
      x = parent.width;

    int size = container.getComponentCount();
    for(int i=0; i<size; ++i)
    {
      Component comp = container.getComponent(i);
      Dimension d = comp.getPreferredSize();
      
      if (direction == ACROSS)
      {
        comp.setBounds(x, 0, d.width, y);
        x += d.width;
      }
      else
      {
        comp.setBounds(0, y, x, d.height);
        y += d.height;
      }  
    }
  }
 
  
  public CxLayout(int direction)
  {
    this.direction = direction;
  }
   
  public static final int ACROSS = 0;
  public static final int DOWN= 1;

  private int direction;
}
