/*
 * A 22x22 Canvas button that shows an image loaded from a URL inside a two-line bevel. It tells
 * its ActionListeners when a press is released over it. The button listens to its own mouse events
 * and keeps two flags. pressed is set on mouse down. armed means the press is still over the
 * button: leaving clears it, and coming back while pressed sets it again. paint swaps the bevel
 * colours, so the button looks pushed in only while armed.
 */
package tridium.web.pub;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;
import java.util.Vector;

/**
 * ImageButton is an image-based button.
 *
 */
public class ImageButton
  extends Canvas
  implements MouseListener
{

////////////////////////////////////////////////////////////////
// Canvas
////////////////////////////////////////////////////////////////

  public Dimension getPreferredSize()
  {
    // The preferred, minimum and maximum sizes are all fixed at w by h, so layouts that respect
    // them keep the button at 22x22.
    return new Dimension(w, h);
  }

  public Dimension getMinimumSize()
  {
    return new Dimension(w, h);
  }

  public Dimension getMaximumSize()
  {
    return new Dimension(w, h);
  }

  public void paint(Graphics g)
  {
    SystemColor raised1, raised2, lowered1, lowered2;
    // When armed, the dark shadow colours go on the top and left edges, which makes the button
    // look pressed in.
    if (armed)
    {
      raised1  = SystemColor.controlDkShadow;
      raised2   = SystemColor.controlShadow;
      lowered1 = SystemColor.controlLtHighlight;
      lowered2  = SystemColor.controlHighlight;
    }
    else
    {
      lowered1  = SystemColor.controlDkShadow;
      lowered2   = SystemColor.controlShadow;
      raised1 = SystemColor.controlLtHighlight;
      raised2  = SystemColor.controlHighlight;
    }

    g.setColor(SystemColor.control);
    // The whole area is filled with the control colour first, and the bevel lines and image are
    // drawn over it.
    g.fillRect(0, 0, w, h);

    // There are two rings, outer and inner. For example, with w=22 the outer bottom line runs
    // along y=21 from x=0 to x=21.
    g.setColor(raised1);
    g.drawLine(0, 0, w-2, 0);
    g.drawLine(0, 1, 0, h-2);

    g.setColor(raised2);
    g.drawLine(1, 1, w-3, 1);
    g.drawLine(1, 2, 1, h-3);

    g.setColor(lowered2);
    g.drawLine(1, h-2, w-2, h-2);
    g.drawLine(w-2, 1, w-2, h-3);

    g.setColor(lowered1);
    g.drawLine(0, h-1, w-1, h-1);
    g.drawLine(w-1, 0, w-1, h-1);

    // The image is drawn at (2,2), inside the bevel. Passing this as the observer lets AWT repaint
    // the button as the image, which loads in the background, comes in.
    if (image != null) g.drawImage(image, 2, 2, this);
  }

////////////////////////////////////////////////////////////////
// MouseListener
////////////////////////////////////////////////////////////////

  public void mouseEntered(MouseEvent evt)
  {
    // The button arms again only when the press began on this button.
    if (pressed)
    {
      armed = true;
      repaint();
    }
  }

  public void mouseExited(MouseEvent evt)
  {
    if (pressed)
    {
      armed = false;
      repaint();
    }
  }

  public void mousePressed(MouseEvent evt)
  {
    pressed = true;
    armed = true;
    repaint();
  }

  public void mouseReleased(MouseEvent evt)
  {
    // The action fires only if the release happens while armed. Pressing, dragging off the button
    // and releasing there does nothing.
    if (armed) fireAction();
    pressed = false;
    armed = false;
    repaint();
  }

  public void mouseClicked(MouseEvent e) { /*noop*/ }

////////////////////////////////////////////////////////////////
// ActionListener support
////////////////////////////////////////////////////////////////

  public void addActionListener(ActionListener l)
  {
    listeners.addElement(l);
  }

  public void removeActionListener(ActionListener l)
  {
    listeners.removeElement(l);
  }

  public void fireAction()
  {
    // The listeners are called from a copy, so a listener can add or remove listeners during its
    // callback without upsetting the loop.
    Vector temp = (Vector)listeners.clone();
    ActionEvent evt =
      new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "action");
    for(int i=0; i<temp.size(); i++)
      ((ActionListener)temp.elementAt(i)).actionPerformed(evt);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public ImageButton(URL url)
  {
    // getImage returns at once; the pixels load later.
    image = getToolkit().getImage(url);
    w = 22;
    h = 22;
    addMouseListener(this);
  }

  private int w, h;
  private Image image;
  private boolean pressed;
  private boolean armed;
  private Vector listeners = new Vector(2);

}
