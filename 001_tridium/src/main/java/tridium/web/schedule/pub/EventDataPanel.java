/*
 * Lets the user set the description, priority and calendar period of one schedule event. When the
 * event already exists, the description is a fixed label; otherwise it is a text field. The period
 * is shown as formatted text, and its change button opens a ChangePopup; changeDate,
 * changeDateRange and changeWeekNDay each open an InputDialog centered over the panel and keep any
 * non-null result. Each typed edit, priority pick, accepted dialog or other action from a
 * component it listens to sends an ActionEvent to this panel's own listeners.
 */
package tridium.web.schedule.pub;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.Vector;

import tridium.web.calendar.pub.CalendarUtil;
import tridium.web.calendar.pub.DateEditor;
import tridium.web.calendar.pub.DateRangeEditor;
import tridium.web.calendar.pub.EntryFormat;
import tridium.web.calendar.pub.InputDialog;
import tridium.web.calendar.pub.WebCalendarEntry;
import tridium.web.calendar.pub.WebDate;
import tridium.web.calendar.pub.WebDateRange;
import tridium.web.calendar.pub.WebWeekNDay;
import tridium.web.calendar.pub.WeekNDayEditor;
import tridium.web.pub.Lexicon;
import tridium.web.pub.TApplet;

public class EventDataPanel
  extends Panel
  implements ActionListener, ItemListener, TextListener
{
  /*
   * Layout helper: set weights and grid position, then add the component.
   */
  private final void add( int wx, int wy,
                          int gw, int gh,
                          int gx, int gy,
                          GridBagLayout gb,
                          GridBagConstraints gc,
                          Component c )
  {
    // The constraints object is shared, so fill and anchor set by the caller carry over into every
    // later call until changed.
    gc.weightx = wx;
    gc.weighty = wy;
    gc.gridwidth = gw;
    gc.gridheight = gh;
    gc.gridx = gx;
    gc.gridy = gy;
    gb.setConstraints(c,gc);
    add(c);
  }

  /**
   * The 8-pixel bottom inset leaves room for the two separator lines drawn in paint.
   */
  public Insets getInsets() { return new Insets(4,4,8,4); }

  public void paint( Graphics g )
  {
    // A shadow line four pixels above the bottom edge and a highlight line just below it give an
    // etched separator inside the bottom inset.
    Dimension ds = getSize();
    g.setColor(SystemColor.controlShadow);
    g.drawLine(0,ds.height-4,ds.width,ds.height-4);
    g.setColor(SystemColor.controlLtHighlight);
    g.drawLine(0,ds.height-3,ds.width,ds.height-3);
  }

  /*
   * Construction
   */
  private TApplet applet;
  private TextField descField;
  private Label descText;
  private Choice priorityChoice;
  private Label periodText;
  private Button changeButton;
  /**
   * Decides for the whole life of the panel whether descText or descField is built, so exactly one
   * of them is non-null.
   */
  private boolean exists;
  private WebCalendarEntry period;
  private ChangePopup popup;

  private Vector actionListeners;
  private Lexicon lex;

  public EventDataPanel( TApplet applet, boolean exists , Lexicon lex )
  {
    setBackground(SystemColor.control);
    this.applet = applet;
    this.exists = exists;
    this.lex = lex;

    Font labelFont = new Font("Helvetica",Font.BOLD,12);
    Label priorityLabel = new Label(lex.getText("priority"));
    priorityLabel.setFont(labelFont);
    Label periodLabel = new Label(lex.getText("period"));
    periodLabel.setFont(labelFont);
    
    priorityChoice = new Choice();
    // Item i holds the number i+1, which getPriority and setPriority rely on.
    for (int i=1; i<=16; i++)
      priorityChoice.add(Integer.toString(i));
    priorityChoice.addItemListener(this);

    Label descLabel = null;
    if (exists)
    {
      descText = new Label(lex.getText("default"));
      descText.setFont(labelFont);
    }
    else
    {
      descLabel = new Label(lex.getText("description"));
      descLabel.setFont(labelFont);
      descField = new TextField(20);
      descField.addTextListener(this);
    }
    
    periodText = new Label(lex.get("default"));
    changeButton = new Button(lex.getText("change")+"...");
    changeButton.addActionListener(this);

    // Layout
    GridBagLayout gb = new GridBagLayout();
    GridBagConstraints gc = new GridBagConstraints();
    this.setLayout(gb);

    // Layout 1st row
    if (exists)
    {
      // Row 0 holds either the description label across all three columns or a label in column 0
      // with the text field across columns 1 and 2.
      gc.fill = GridBagConstraints.NONE;
      gc.anchor = GridBagConstraints.CENTER;
      add( 100, 0, 3, 1, 0, 0, gb, gc, descText );
    }
    else
    {
      gc.fill = GridBagConstraints.NONE;
      gc.anchor = GridBagConstraints.WEST;
      add( 0, 0, 1, 1, 0, 0, gb, gc, descLabel );
      gc.fill = GridBagConstraints.HORIZONTAL;
      add( 100, 0, 2, 1, 1, 0, gb, gc, descField );
    }
    
    // Layout 2nd row
    gc.fill = GridBagConstraints.NONE;
    gc.anchor = GridBagConstraints.WEST;
    add( 0, 0, 1, 1, 0, 1, gb, gc, priorityLabel );
    add( 0, 0, 2, 1, 1, 1, gb, gc, priorityChoice );
   
    // Layout 3rd row
    gc.fill = GridBagConstraints.NONE;
    gc.anchor = GridBagConstraints.WEST;
    // A vertical weight of 100 is set only on this last row, so all extra height goes below the
    // period controls.
    add( 0, 100, 1, 1, 0, 2, gb, gc, periodLabel );
    gc.fill = GridBagConstraints.HORIZONTAL;
    add( 100, 100, 1, 1, 1, 2, gb, gc, periodText );
    gc.fill = GridBagConstraints.NONE;
    add( 0, 100, 1, 1, 2, 2, gb, gc, changeButton );

  }

  /*
   * Allow dialog to be managed from outside
   */
  public void setReadOnly( boolean b )
  {
    // Only priority and the change button are locked; the description field stays editable.
    priorityChoice.setEnabled(!b);
    changeButton.setVisible(!b);
  }

  /*
   * Control text of description for new or edit mode
   */
  public String getDescription()
  {
    // Text from the field is trimmed, so "  Lunch " gives "Lunch", while label text is returned as
    // is.
    if (descText != null)
      return descText.getText();
    else
      return descField.getText().trim();
  }
  public void setDescription( String s )
  {
    // Only the label path revalidates, since a label's preferred width follows its text.
    if (descText != null)
    {
      descText.setText(s);
      invalidate();
      validate();
    }
    else
      descField.setText(s);
  }

  /*
   * Control priority
   */
  public int getPriority() { return priorityChoice.getSelectedIndex()+1; }
  /**
   * Choosing item "3" gives index 2 and priority 3; setPriority(3) selects index 2 again.
   */
  public void setPriority( int p ) { priorityChoice.select(p-1); }

  /*
   * Manipulate the calendar period
   */
  public WebCalendarEntry getPeriod() { return period; }
  /**
   * Stores the entry and shows it formatted through EntryFormat; this does not notify listeners,
   * and the change methods below do that themselves.
   */
  public void setPeriod( WebCalendarEntry geo )
  {
    period = geo;
    periodText.setText(EntryFormat.format(period,lex));
    invalidate();
    validate();
  }
  public void changeDate()
  {
    // A null conversion means the period is not in a form that DateEditor can edit, so no dialog
    // opens.
    WebDate date = CalendarUtil.toDate(period);
    if (date == null) return;

    final InputDialog idlg = new InputDialog(
      applet.getFrame(),
      lex.getText("changeDate"),
      new DateEditor(date,lex),
      true,
      lex);

    Point pt = getDialogLocation(idlg);
    idlg.setLocation(pt.x,pt.y);
    idlg.show();
    // The result is read once show returns; null leaves the period unchanged and sends no event.
    WebDate result = (WebDate)idlg.getResult();
    if (result != null)  // update
    {
      setPeriod(result);
      fireActionEvent();
    }
  }
  public void changeDateRange()
  {
    // Same flow as changeDate, but for a date range.
    WebDateRange date = CalendarUtil.toDateRange(period);
    if (date == null) return;

    final InputDialog idlg = new InputDialog(
      applet.getFrame(),
      lex.getText("changeDateRange"),
      new DateRangeEditor(date,lex),
      true,
      lex);

    Point pt = getDialogLocation(idlg);
    idlg.setLocation(pt.x,pt.y);
    idlg.show();
    WebDateRange result = (WebDateRange)idlg.getResult();
    if (result != null)  // update
    {
      setPeriod(result);
      fireActionEvent();
    }
  }
  public void changeWeekNDay()
  {
    // Same flow as changeDate, for a week-and-day period.
    WebWeekNDay date = CalendarUtil.toWeekNDay(period);
    if (date == null) return;

    final InputDialog idlg = new InputDialog(
      applet.getFrame(),
      lex.getText("changeWeekAndDay"),
      new WeekNDayEditor(date,lex),
      true,
      lex);

    Point pt = getDialogLocation(idlg);
    idlg.setLocation(pt.x,pt.y);
    idlg.show();
    WebWeekNDay result = (WebWeekNDay)idlg.getResult();
    if (result != null)  // update
    {
      setPeriod(result);
      fireActionEvent();
    }
  }
  private final Point getDialogLocation( InputDialog idlg )
  {
    Dimension dsDlg = idlg.getSize();
    Point ptP = getLocationOnScreen();
    Dimension dsP = getSize();
    // With the panel at (100,200) sized 400 by 300 and the dialog 200 by 100, x is 100+(400-200)/2
    // = 200 and y is 200+(300-100)/2 = 300.
    int x = ptP.x + (dsP.width - dsDlg.width) / 2;
    int y = ptP.y + (dsP.height - dsDlg.height) / 2;

    return new Point(x,y);
  }

  /*
   * Notify listeners when changed
   */
  public void textValueChanged( TextEvent e )
  {
    // Runs on every edit of the description field, not only when typing ends.
    fireActionEvent();
  }
  public void itemStateChanged( ItemEvent e )
  {
    fireActionEvent();
  }
  public void actionPerformed( ActionEvent e )
  {
    if (e.getSource() == changeButton)
    {
      // The popup is built and added to this panel once, then reused for later clicks.
      if (popup == null)
      {
        popup = new ChangePopup(this,lex);
        add(popup);
      }
      // Shown at the top-left corner of the change button.
      popup.show((Component)e.getSource(),0,0);
    }
    else
      fireActionEvent();
  }

  public void addActionListener( ActionListener b )
  {
    if (actionListeners == null)
      actionListeners = new Vector(1);
    actionListeners.addElement(b);
  }
  public void removeActionListener( ActionListener b )
  {
    if (actionListeners == null) return;
    actionListeners.removeElement(b);
  }
  /**
   * The command string is null, so listeners can only tell where the event came from by its
   * source.
   */
  protected void fireActionEvent()
  {
    if (actionListeners == null) return;

    ActionEvent e = new ActionEvent(this,ActionEvent.ACTION_PERFORMED,null);
    // Called in registration order; a listener added twice is called twice.
    for (int i=0; i<actionListeners.size(); i++)
      ((ActionListener)actionListeners.elementAt(i)).actionPerformed(e);
  }
}
