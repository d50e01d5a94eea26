/*
 * Applet that edits one daily schedule labelled as a holiday, backed by a DailyScheduleModel and
 * shown in a DailyScheduleEditor with Save and Reload buttons beneath it. doInit builds the model,
 * the editor and the buttons, and registers the applet as listener of both buttons and of the
 * model. doStart loads the data on the first start only. The Save button's enabled state then
 * follows the model's dirty flag on every change event.
 */
package tridium.web.schedule.pub;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;

import tridium.web.pub.Lexicon;

/*
 * Renders a web daily schedule
 */
public class HolidayScheduleApplet 
  extends ScheduleApplet
  implements ScheduleChangeListener
{
  ////////////////////////////////////////////////////////////////
  // Startup
  ////////////////////////////////////////////////////////////////

  public void doInit() 
  {   
    // Merges the shared schedule applet strings with the calendar strings, so one Lexicon supplies
    // labels such as holiday, save and reload.
    lex = Lexicon.merge(Lexicon.make(this, getClass(), LEXICON),
                        Lexicon.make(this, getClass(), "calendar.properties"));
 
    // create an empty schedule
    WebDailySchedule[] s = { WebDailySchedule.create() };
    String[] units = { lex.getText("holiday") };
    // The model holds exactly one schedule, with the localized holiday label as its only unit
    // name; this applet passes 1 where SpecialEventModel passes 2.
    model = new DailyScheduleModel(this, getParameter("swid"), 
                                   1, s, units);

    // string tags
    String activeTag = getParameter("activeTag", "active");
    String inactiveTag = getParameter("inactiveTag", "inactive");

    // daily schedule editor
    dse = new DailyScheduleEditor(model, false, true, activeTag, inactiveTag, lex);
    setLayout(new BorderLayout());
    add(dse, BorderLayout.CENTER);
    setClearOnUpdate(false);

    // color
    int bgColor = getParameterInt("bgColor", SystemColor.control.getRGB(), 16);
    setBackground(new Color(bgColor));

    // save/revert buttons
    Container buttons = new Panel();
    buttons.setLayout(new FlowLayout());
    saveButton = new Button(lex.getText("save"));
    // Save starts disabled; scheduleChanged enables it once the model reports itself dirty.
    saveButton.setEnabled(false);
    resetButton = new Button(lex.getText("reload"));
    buttons.add(saveButton);
    buttons.add(resetButton);
    add(buttons, BorderLayout.SOUTH);

    // link listeners
    saveButton.addActionListener(this);
    resetButton.addActionListener(this);
    model.addScheduleChangeListener(this);
  }

  ////////////////////////////////////////////////////////////////
  // Run
  ////////////////////////////////////////////////////////////////

  public void doStart() 
  {   
    // initial load
    if (first) 
    {
      // The first flag limits loading to the first start; later restarts of the applet skip it.
      model.load();
      first = false;
    }
  }

  public void doStop()  { }

  ////////////////////////////////////////////////////////////////
  // Event
  ////////////////////////////////////////////////////////////////

  public void actionPerformed(ActionEvent event)
  {
    Object button = event. getSource();
    if (button == saveButton)
    {
      model.save();
    }
    else if (button == resetButton)
    {
      // Reload refetches the model data and clears the editor selection, so no entry stays
      // selected from before the reload.
      model.load();
      dse.clearSelection();
    }
  }

  public void scheduleChanged(ScheduleChangeEvent event) 
  {
    // Recomputed on each change event, so Save can be switched off as well as on.
    saveButton.setEnabled(model.isDirty());
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private DailyScheduleEditor dse;
  private DailyScheduleModel model;
  private Button saveButton;
  private Button resetButton;
  private boolean first = true;
  private Lexicon lex;
}
