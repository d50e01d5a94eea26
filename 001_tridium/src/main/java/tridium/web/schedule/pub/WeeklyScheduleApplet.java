package tridium.web.schedule.pub;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;

import tridium.web.calendar.pub.CalendarUtil;
import tridium.web.pub.Lexicon;

/** WeeklyScheduleApplet is an Applet which allows the definition of a Weekly
  * schedule.
  *
  * Parameters:
  * swid: stations web query path to the Schedule objects.
  * activeTag: string to display when the value is true
  * inactiveTag: string to display when the value is false
  * bgColor:  Hexadecimal format color string for the background color.
  *
  * @see tridium.web.schedule.pub.ScheduleApplet
  */
public class WeeklyScheduleApplet extends ScheduleApplet
    implements ScheduleChangeListener
{
    private DailyScheduleEditor dse;
    private DailyScheduleModel model;
    private Button saveButton;
    private Button resetButton;
    private boolean first  = true;
    private Lexicon lex;

    public void doInit()
    {
        // Entries are looked up across both property files, which supply the button labels and
        // weekday names.
        lex = Lexicon.merge(Lexicon.make(this, getClass(), "scheduleApplet.properties"),
                            Lexicon.make(this, getClass(), "calendar.properties"));
                            
        int x;
        WebDailySchedule[] schedules = new WebDailySchedule[7];
        for (int i = 0; i < schedules.length; i++)
        {
            schedules[i] = WebDailySchedule.create();
        }
        String[] days = new String[7];
        x = 1;
        // Weekday indexes 1 through 7 are passed in order, so days[0] receives index 1.
        for (int i = 0; i < days.length; i++)
        {
            days[i] = CalendarUtil.getWeekdayString(x++, true, lex);
        }
        model = new DailyScheduleModel(this, getParameter("swid"), 
                                       0,
                                       schedules, days);
        String t = getParameter("activeTag", "active");
        String f = getParameter("inactiveTag", "inactive");
        
        dse = new DailyScheduleEditor(model, true, true, t, f, lex);
        
        setLayout(new BorderLayout());
        add(dse, "Center");
        setClearOnUpdate(false);
        /* Store background color */
        x = getParameterInt("bgColor", SystemColor.control.getRGB(), 16);
        setBackground(new Color(x));
        
        /* Save and reset buttons */
        Panel p = new Panel();
        p.setLayout(new FlowLayout());
        saveButton = new Button(lex.getText("save"));
        // Save stays disabled until the model reports unsaved changes through scheduleChanged.
        saveButton.setEnabled(false);
        resetButton = new Button(lex.getText("reload"));
        p.add(saveButton);
        p.add(resetButton);
        add(p, "South");
        
        /* Listen for events on buttons, and for schedule changed */
        saveButton.addActionListener(this);
        resetButton.addActionListener(this);
        model.addScheduleChangeListener(this);
    }
    
    public void doStart()
    {
        /* Load the schedules upon first start */
        if (first)
        {
            model.load();
            first = false;
        }
    }
    
    public void doStop()
    {
    }

    public void actionPerformed(ActionEvent aev)
    {
        Object source = aev.getSource();
        
        if (source == saveButton)
        {
            model.save();
        }
        else if (source == resetButton)
        {
            // Reloading discards edits, and clearing the selection stops it pointing at replaced
            // data.
            model.load();
            dse.clearSelection();
        }
    }

    /* ScheduleChangeListener interface */
    public void scheduleChanged(ScheduleChangeEvent event)
    {
        // This runs after every model change, so a save or reload that clears the dirty state
        // disables the button again.
        saveButton.setEnabled(model.isDirty());
    }
}
