/*
 * Places a month header above a month grid, and passes each header action to the grid as a new
 * month and year. Painting goes through an off-screen image that matches the component size; the
 * image is rebuilt on the first paint and after each resize, then copied to the screen. The
 * constructor defaults to the current month when month is -1, and creates the InputHandler that
 * drives the grid.
 */
package tridium.web.calendar.pub;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Calendar;
import java.util.Date;

///////////////////////////////////////////////////////////////////////////
//
//  Combine the calendar header, grid and input handler into a
//  double-buffered calendar component.
// 
///////////////////////////////////////////////////////////////////////////

public class WebCalendar 
  extends Container 
  implements ActionListener, ComponentListener
{

  /**
   * These hold the month and year from construction only. Header navigation changes the grid but
   * never these fields.
   */
  public int getMonth() { return month; }
  public int getYear() { return year; }

  public void update(Graphics g)
  {
    // Skips the default background clear; paint fills the whole buffer anyway, so nothing is lost.
    paint(g);
  }

  public void paint(Graphics g)
  {
    // A null size means this is the first paint or a resize has happened, so the buffer is
    // recreated at the current size and the old image is flushed.
    if (size == null)
    {
      size = getSize();
      if (bgImage != null)
	bgImage.flush();
      bgImage = createImage(size.width, size.height);
    }
    Graphics bg = bgImage.getGraphics();
    bg.setColor(getBackground());
    // The buffer is reused between paints, so it is filled with the background colour each time
    // before the children draw.
    bg.fillRect(0, 0, size.width, size.height);
    bg.setColor(getForeground());
    // Child components draw into the off-screen graphics, not directly on screen.
    super.paint(bg);
    g.drawImage(bgImage, 0, 0, null);
    // Releases the graphics context taken from the buffer image on every paint.
    bg.dispose();
  }


///////////////////////////////////////////////////////////////////////////
// Interface/Callbacks
///////////////////////////////////////////////////////////////////////////

  public void actionPerformed(ActionEvent e) 
  {
   if (e.getSource() == header) 
     grid.setMonthAndYear( header.getMonth(), header.getYear() );
  }

  public void componentResized(ComponentEvent e)
  {
    // Clearing size makes the next paint rebuild the buffer at the new dimensions.
    size = null;
    repaint();
  }
  
  public void componentShown(ComponentEvent e) {}
  public void componentHidden(ComponentEvent e) {}
  public void componentMoved(ComponentEvent e) {}

///////////////////////////////////////////////////////////////////////////
// State Data
///////////////////////////////////////////////////////////////////////////
  private Calendar cal;
  private int month, year;
  private WebCalendarGrid grid;
  private WebCalendarHeader header;
  private InputHandler inputHandler;
  private Dimension size;
  private Image bgImage;

///////////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////////

  public WebCalendar(CalendarApplet applet, WebCalendarModel model, Frame f) 
  {
    // -1 for both month and year selects the current month.
    this( applet, -1, -1, model, f );
  }

  public WebCalendar(CalendarApplet applet, 
		     int month, 
		     int year, 
		     WebCalendarModel model, 
		     Frame f )
  {
    System.out.println("Loading WebCalendar...");
    this.month = month;
    this.year = year;
    cal = Calendar.getInstance();
    // Only month is checked. A year of -1 with a real month is used exactly as given.
    if (this.month == -1) 
    {
      cal.setTime( new Date() );
      this.month = cal.get( Calendar.MONTH );
      this.year = cal.get( Calendar.YEAR );
    }
    else 
    {
      // Calendar months are zero-based, so month 0 sets the calendar to 1 January of the given
      // year.
      cal.set( this.year, this.month, 1);
    }

    header = new WebCalendarHeader( this.month, this.year, applet.lex );
    header.setFont( new Font("Helvetica", Font.BOLD, 16) );
    // Header actions arrive at actionPerformed, which moves the grid.
    header.setActionListener( this );

    grid = new WebCalendarGrid(this.month, this.year, model, applet.lex);
    
    setLayout( new BorderLayout() );
    add(header, BorderLayout.NORTH);
    add(grid, BorderLayout.CENTER);

    inputHandler = new InputHandler(applet, model, grid, f);
    // Resize events reach componentResized, which invalidates the paint buffer.
    addComponentListener(this);
  }
}
