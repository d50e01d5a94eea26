/*
 * Listens to mouse events on the calendar grid and turns a press, a drag and a release into a
 * day-range selection. A button-3 release shows a popup. The add, delete and list methods each
 * open a modal InputDialog, seeded from the grid's current selection, and apply a non-null result
 * to the model. dragStart is set on a press and dragEnd on a drag; a pointToDay result of -1 means
 * the pointer is not over a day.
 */
package tridium.web.calendar.pub;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;

public class InputHandler
  implements MouseListener, MouseMotionListener
{

/////////////////////////////////////////////////////////////////////////
// Input Handler
/////////////////////////////////////////////////////////////////////////

  public void mouseClicked(MouseEvent e) 
  {
  }

  public void mouseEntered(MouseEvent e) 
  {
  }

  public void mouseExited(MouseEvent e) 
  {
  }

  public void mousePressed(MouseEvent e) 
  {
    // -1 means the press landed outside any day cell.
    int pt = grid.pointToDay( e.getX(), e.getY());

    if ( pt != -1) 
    {
      dragStart = pt;
      // Button 3 is treated as the popup button throughout this handler.
      boolean isPopup = (e.getModifiers() & InputEvent.BUTTON3_MASK) != 0;
      // A normal press always starts a new one-day selection. A button-3 press on a day that is
      // already selected keeps the existing range, so the popup acts on all of it.
      if (!isPopup 
        || (isPopup && !grid.isSelected(pt))) 
        {
        grid.select(dragStart,dragStart);
      }
    }
    else 
    {
      // A press outside the days clears the selection.
      grid.clearSelection();
    }
  }

  public void mouseReleased(MouseEvent e) 
  {
    int pt = grid.pointToDay(e.getX(), e.getY());
    boolean isPopup = (e.getModifiers() & InputEvent.BUTTON3_MASK) != 0;

    if ( pt != -1) 
    {
      if (isPopup) 
      {
        // The popup is created once, added to the parent of the event's source component, and
        // reused on later releases.
        if (popup == null) {
          popup = new CalendarPopup(this, applet.lex);
          ((Component)e.getSource()).getParent().add( popup );
        }

        // Editability is refreshed on every showing, because the model's state may have changed
        // since.
        popup.setEditable( model.isEditable() );
        popup.show( (Component)e.getSource(), e.getX(), e.getY());
      }
      else 
      {
        // Selects from the day of the last on-day press to the release day. A release outside the
        // days leaves the selection as it is.
        grid.select(dragStart, pt);
      }
    }
  }

///////////////////////////////////////////////////////////////////////////
// Motion Listener
///////////////////////////////////////////////////////////////////////////

  public void mouseDragged(MouseEvent e) 
  {
    int pt = grid.pointToDay(e.getX(), e.getY());

    // The grid is only re-selected when the pointer moves onto a different day. Positions outside
    // the days keep the last selection.
    if (pt != -1 && pt != dragEnd) 
    {
      dragEnd = pt;
      grid.select( dragStart, dragEnd );
    }
  }

  public void mouseMoved(MouseEvent e) 
  {
  }

/////////////////////////////////////////////////////////////////////////
// Data Manipulation
/////////////////////////////////////////////////////////////////////////

  public String addDate() 
  {
    WebDate d = grid.getSelectedDate();
    if (d == null) return null;

    InputDialog dialog = 
      new InputDialog(frame, applet.lex.getText( "addDate" ),
        new DateEditor(d, applet.lex), true, applet.lex );
    Point location = getDialogLocation(dialog);
    dialog.setLocation( location.x, location.y );
    dialog.show();

    // Null when the dialog was cancelled, in which case nothing is added.
    d = (WebDate)dialog.getResult();
    if (d != null) 
    {
      model.addEntry(d);
    }
    // Always null here, meaning there is no status message to show.
    return null;
  }

  public String addDateRange() 
  {
    WebDateRange r = grid.getSelectedDateRange();
    if (r == null) return null;
    InputDialog dialog = 
      new InputDialog(frame,
        applet.lex.getText("addDateRange"),
        new DateRangeEditor( r, applet.lex ), 
        true, applet.lex );
    Point location = getDialogLocation(dialog);
    dialog.setLocation( location.x, location.y );
    dialog.show();

    r = (WebDateRange)dialog.getResult();
    if (r != null) 
    {
      // A range whose start equals its end counts as valid. Only an end before the start is
      // rejected.
      if (r.getStartDate().isBefore( r.getEndDate() )               
        || r.getStartDate().isEquivalent( r.getEndDate() ))
      {
        model.addEntry( r );
      }
      else 
      {
        // The error text is returned rather than shown, so the caller decides how to display it.
        return applet.lex.getText( "errorEndBeforeStart" );
      }
    }

    return null;
  }

  public String addWeekNDay() 
  {
    WebWeekNDay w = grid.getSelectedWeekNDay();
    if (w == null) return null;
    InputDialog dialog 
      = new InputDialog(frame,
        applet.lex.getText("addWeekNDay"), 
        new WeekNDayEditor( w, applet.lex ), 
        true, applet.lex );

    Point location = getDialogLocation(dialog);
    dialog.setLocation( location.x, location.y );
    dialog.show();

    w = (WebWeekNDay)dialog.getResult();
    if (w != null) 
    {
      model.addEntry(w);
    }
    return null;
  }

  public void delete() 
  {
    WebDate d = grid.getSelectedDate();
    if (d == null) return;

    Enumeration e = model.getEntries(d);
    // A day with no entries opens no dialog.
    if ( !e.hasMoreElements() ) return;

    EntryList list = new EntryList( applet.lex );
    list.setEntries( e );

    // force the selection of the solitary item
    if (list.getItemCount() == 1) list.select(0);

    InputDialog dialog 
      = new InputDialog(frame, applet.lex.getText( "deleteEntries" ), 
        list, true, applet.lex );
    Point location = getDialogLocation(dialog);
    dialog.setLocation( location.x, location.y );
    dialog.show();

    WebCalendarEntry[] result = 
      (WebCalendarEntry[])dialog.getResult();

    // Null after Cancel or when nothing was selected, so nothing is removed.
    if (result == null) return;

    model.removeEntries(result);
  }

  public void list() 
  {
    WebDate d = grid.getSelectedDate();
    if (d == null) return;

    EntryList list = new EntryList(applet.lex);
    list.setEntries(model.getEntries(d));

    // With no Cancel button, OK is always enabled. The result is never read, so the dialog only
    // displays the entries.
    InputDialog dialog = 
      new InputDialog(frame, applet.lex.getText( "listEntries" ), list, 
        false, applet.lex );
    Point location = getDialogLocation(dialog);
    dialog.setLocation( location.x, location.y );
    dialog.show();
  }

/**
 * Return the point in the absolute coordinates (from screen)
 * for a dialog to be centered over this window.
 */
  private final Point getDialogLocation(InputDialog dialog) 
  {
    // The dialog is already packed, so this is its final size.
    Dimension dimD = dialog.getSize();
    Point pt = grid.getLocationOnScreen();
    Dimension dim = grid.getSize();

    // For a grid at screen x 100 with width 400 and a dialog 200 wide, x = 100 + (400 - 200) / 2 =
    // 200. A dialog wider than the grid gets a negative offset.
    int x = pt.x + (dim.width - dimD.width) / 2;
    int y = pt.y + (dim.height - dimD.height) / 2;
    return new Point(x,y);
  }

/**
 * Display the indicated status string
 */
  public void showStatus(String str) 
  {
    // Null becomes an empty string before it is passed to the applet.
    if (str == null) str = "";
    applet.showStatus(str);
  }

/////////////////////////////////////////////////////////////////////////
// State Data
/////////////////////////////////////////////////////////////////////////

  private CalendarApplet applet;
  private WebCalendarModel model;
  private WebCalendarGrid grid;
  private Frame frame;


  /**
   * -1 until the first press on a day.
   */
  private int dragStart = -1;
  private int dragEnd = -1;
  private CalendarPopup popup;

/////////////////////////////////////////////////////////////////////////
// Constructor
/////////////////////////////////////////////////////////////////////////

  public InputHandler(CalendarApplet applet, 
		      WebCalendarModel model,
		      WebCalendarGrid grid, 
		      Frame frame) 
  {
    this.applet = applet;
    this.model = model;
    this.grid = grid;
    this.frame = frame;
    // The handler attaches itself to the grid, so constructing it is enough to start receiving
    // events.
    grid.addMouseListener( this );
    grid.addMouseMotionListener( this );
  }
}
