/*
 * Runs the calendar editor as an applet. doInit builds a WebCalendarModel, a WebCalendar view and
 * a Save/Reload button bar, and doStart then loads the model. The applet is the model's
 * CalendarListener, so each model change decides again whether Save is enabled. It is also the
 * buttons' ActionListener, sending Save to model.save and Reload to model.load.
 */
package tridium.web.calendar.pub;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;

import tridium.web.pub.Lexicon;
import tridium.web.pub.TApplet;

public class CalendarApplet
  extends TApplet
  implements ActionListener, CalendarListener
{

////////////////////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////////////////////

  public static final String LEXICON = "calendarApplet.properties";

////////////////////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////////////////////
  
  private WebCalendar                web;
  /**
   * Shared by the WebCalendar view, the button handlers and calendarChanged; created in doInit, so
   * doStart and the listeners rely on doInit having run first.
   */
  private WebCalendarModel           model;
  private Button                     saveButton;
  private Button                     resetButton;
    
////////////////////////////////////////////////////////////////////////////////
// TApplet
////////////////////////////////////////////////////////////////////////////////
  
  public Lexicon lex;
  
  public void doInit()
  {
    // Merges the applet's own text file with the general calendar one into the single lexicon used
    // for button labels and passed on through this applet.
    lex = Lexicon.merge(Lexicon.make(this, getClass(), LEXICON), Lexicon.make(this, getClass(), "calendar.properties"));
    
    model = new WebCalendarModel(this);
    model.addCalendarListener(this);
    
    // -1 marks a missing parameter. When only one is missing, the current date fills just that
    // one, so month=5 with no year gives June of the current year; months are zero-based as in
    // Calendar.MONTH.
    int month = getParameterInt("month", -1);
    int year = getParameterInt("year", -1);
    if ((month == -1) || (year == -1))
      {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        
        if (month == -1) month = cal.get(Calendar.MONTH); 
        if (year == -1) year = cal.get(Calendar.YEAR);
      }

    web = new WebCalendar(this, month, year, model, getFrame());
    setLayout(new BorderLayout());
    add(web, BorderLayout.CENTER);
    
    setClearOnUpdate(false);

    // The parameter is read as base 16, so "ffffff" gives white; without it the system control
    // color is used.
    int bg = getParameterInt("bgColor", SystemColor.control.getRGB(), 16);
    setBackground(new Color(bg));
    
    Panel buttonPanel = new Panel();
    buttonPanel.setLayout(new FlowLayout());
    saveButton = new Button(lex.getText("save"));
    // Stays disabled until calendarChanged finds the model both writable and dirty.
    saveButton.setEnabled(false);

    resetButton = new Button(lex.getText("reload"));
    buttonPanel.add(saveButton);
    buttonPanel.add(resetButton);
    
    add(buttonPanel, BorderLayout.SOUTH);
    
    saveButton.addActionListener(this);
    resetButton.addActionListener(this);
  }
  
  /**
   * Reloads the model on every start, the same call the Reload button makes.
   */
  public void doStart() { model.load(); }
  public void doStop()  {}

////////////////////////////////////////////////////////////////////////////////
// ActionListener
////////////////////////////////////////////////////////////////////////////////

  public void actionPerformed(ActionEvent ev)
  {
    Object src = ev.getSource();
    if (src == saveButton) model.save();
    else if (src == resetButton) model.load();
  }

//////////////////////////////////////////////////////////////////////////
// CalendarListener
//////////////////////////////////////////////////////////////////////////
  

  public void calendarChanged(WebCalendarModel model)
  {
    // The parameter shadows the field, so writability is asked of the applet's own model and
    // dirtiness of the model that sent the event.
    saveButton.setEnabled(this.model.isWritable() && model.isDirty());
  }
}
