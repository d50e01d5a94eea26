/*
 * A lightweight button that draws only a 3D border through DrawTool and sends ActionEvents. armed
 * means the pointer is inside: entering sets it and leaving clears it, whether or not a press is
 * under way. pressed follows the mouse button. The border is drawn lowered only while both are
 * true, and a release fires the listeners if the pointer is still inside. Subclasses such as
 * ArrowButton paint their content over the border, inside the 2-pixel insets.
 */
package tridium.web.pub;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

/**
 * PlainButton is a lightweight component-based button.
 *
 */
public class PlainButton
  extends Component
  implements MouseListener
{

////////////////////////////////////////////////////////////////
// PlainButton
////////////////////////////////////////////////////////////////

  public Dimension getPreferredSize()
  {
    // This only reports the size given to the constructor; paint uses the real size from getSize.
    return new Dimension(width, height);
  }
  public Insets getInsets()
  {
    // The fixed 2-pixel insets match the two-line border that draw3dBorder paints.
    return new Insets(2, 2, 2, 2);
  }

  public boolean isOpaque() { return opaque; }

  public void setOpaque(boolean v)
  {
    opaque = v;
    repaint();
  }

  /**
   * When opaque, the area is cleared to the background first. The colour is then set to the
   * foreground, so a subclass's content, such as ArrowButton's triangle, is drawn in it.
   */
  public void update(Graphics g)
  {
    if (opaque)
    {
      Dimension d = getSize();
      g.setColor(getBackground());
      g.fillRect(0,0,d.width,d.height);
      g.setColor(getForeground());
    }
    paint(g);
  }

  public void paint(Graphics g)
  {
    Dimension d = getSize();
    // The border is lowered only when pressed and armed are both true. In every other case it is
    // raised, so the else-if test always holds when it is reached.
    if (!pressed || !armed)
      DrawTool.draw3dBorder(g, 0, 0, d.width, d.height, DrawTool.RAISED);
    else if (pressed && armed)
      DrawTool.draw3dBorder(g, 0, 0, d.width, d.height, DrawTool.LOWERED);
  }

////////////////////////////////////////////////////////////////
// MouseListener
////////////////////////////////////////////////////////////////

  public void mousePressed(MouseEvent evt)
  {
    pressed = true;
    repaint();
  }

  public void mouseClicked(MouseEvent evt)
  {
  }

  public void mouseReleased(MouseEvent evt)
  {
    // The pressed state is reset before the listeners run.
    pressed = false;
    repaint();
    // Fires only if the pointer is still inside at release; releasing outside the button gives no
    // action.
    if (armed) fireActionEvent();
  }

  public void mouseEntered(MouseEvent evt)
  {
    // Entering arms the button even with no press, so a press that follows shows the lowered
    // border at once.
    armed = true;
    repaint();
  }

  public void mouseExited(MouseEvent evt)
  {
    armed = false;
    repaint();
  }

////////////////////////////////////////////////////////////////
// ActionListener support
////////////////////////////////////////////////////////////////

  public void addActionListener(ActionListener l)
  {
    // The listener list is made on the first add; remove and fire treat a null list as having no
    // listeners.
    if (actionListeners == null)
      actionListeners = new Vector(2, 2);
    actionListeners.addElement(l);
  }

  public void removeActionListener(ActionListener l)
  {
    if (actionListeners == null) return;
    actionListeners.removeElement(l);
  }

  protected void fireActionEvent()
  {
    if (actionListeners == null || actionListeners.size()==0) return;
    // The event's command string is null.
    ActionEvent evt =
      new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null);
    // Loops over the live list, not a copy, and reads its size again on each pass.
    for(int i=0; i<actionListeners.size(); i++)
      ((ActionListener)actionListeners.elementAt(i)).actionPerformed(evt);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public PlainButton(int width, int height)
  {
    super();
    this.width = width;
    this.height = height;
    // The button listens to its own mouse events, and they drive the pressed and armed flags.
    addMouseListener(this);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private boolean opaque = true;
  private boolean pressed = false;
  private boolean armed = false;
  private Vector actionListeners;
  private int width, height;

}
