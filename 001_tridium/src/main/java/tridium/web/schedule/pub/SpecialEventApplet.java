/*
 * Applet for creating or editing a special event. An EventDataPanel at the top holds description,
 * priority and period, a DailyScheduleEditor in the centre edits the event's daily schedule, and
 * Save and Reload buttons sit below. The exists parameter picks the mode: a new event starts with
 * default, editable data fields and is never loaded, while an existing one is loaded on first
 * start with its data fields read-only. On Save the panel values are copied into the
 * SpecialEventModel before it saves, and the model's change events keep the Save button and panel
 * fields in step.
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
import java.awt.event.ActionListener;

import tridium.web.calendar.pub.CalendarUtil;
import tridium.web.pub.Lexicon;
import tridium.web.schedule.ScheduleSupport;

/*
 * Renders a web daily schedule
 */
public class SpecialEventApplet 
  extends ScheduleApplet
  implements ScheduleChangeListener, ActionListener
{
  ////////////////////////////////////////////////////////////////
  // Startup
  ////////////////////////////////////////////////////////////////

  public void doInit() 
  {   
    lex = Lexicon.merge(Lexicon.make(this, getClass(), LEXICON),
                        Lexicon.make(this, getClass(), "calendar.properties"));

    // get information about this event
    String desc = ScheduleSupport.decodeDesc(ScheduleApplet.parseStringFromXml(getParameter("description")));
    boolean exists = getParameterBoolean("exists", false);

    // create an empty schedule
    WebDailySchedule[] s = { WebDailySchedule.create() };
    String[] units = { desc };
    // No type argument is passed here; SpecialEventModel fixes it at 2 itself.
    model = new SpecialEventModel(this, getParameter("swid"), s, units, exists);

    // basic data panel
    dataPanel = new EventDataPanel(this, exists, lex);
    dataPanel.setDescription(desc);
    if (!exists)
    {
      // New events default to priority 8 and a period of the current date.
      dataPanel.setPriority(8);
      dataPanel.setPeriod(CalendarUtil.currentDate());
      dataPanel.setReadOnly(false);
    }
    else dataPanel.setReadOnly(true);
    // Panel edits reach actionPerformed, where an event whose source is the panel enables Save.
    dataPanel.addActionListener(this);

    // string tags
    String activeTag = getParameter("activeTag", "active");
    String inactiveTag = getParameter("inactiveTag", "inactive");

    // daily schedule editor
    dse = new DailyScheduleEditor(model, false, false, activeTag, inactiveTag, lex);
    setLayout(new BorderLayout());
    add(dataPanel, BorderLayout.NORTH);
    add(dse, BorderLayout.CENTER);
    setClearOnUpdate(false);

    // color
    int bgColor = getParameterInt("bgColor", SystemColor.control.getRGB(), 16);
    setBackground(new Color(bgColor));

    // save/revert buttons
    Container buttons = new Panel();
    buttons.setLayout(new FlowLayout());
    saveButton = new Button(lex.getText("save"));
    saveButton.setEnabled(false);
    resetButton = new Button(lex.getText("reload"));
    buttons.add(saveButton);
    // Reload is shown only for an existing event, since SpecialEventModel.load does nothing
    // otherwise; its listener is still attached.
    if (exists) buttons.add(resetButton);
    add(buttons, BorderLayout.SOUTH);

    // link listeners
    saveButton.addActionListener(this);
    resetButton.addActionListener(this);
    model.addScheduleChangeListener(this);

    // save redirect
    model.setRedirectOnSave("/" + "sched" + getParameter("swid") + "?specialEvents");
  }

  ////////////////////////////////////////////////////////////////
  // Run
  ////////////////////////////////////////////////////////////////

  public void doStart() 
  {   
    // initial load
    if (first) 
    {
      // The first flag limits loading to the first start of the applet.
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
    Object o = event. getSource();
    if (o == saveButton)
    {
      // Panel values are pushed into the model just before save, because doGetSaveData writes only
      // the model's own fields.
      model.setDescription(dataPanel.getDescription());
      model.setPriority(dataPanel.getPriority());
      model.setPeriod(dataPanel.getPeriod());
      model.save();
    }
    else if (o == resetButton)
    {
      model.load();
    }
    else if (o == dataPanel)
    {
      // Panel edits enable Save directly, since the model setters do not touch its dirty flag.
      saveButton.setEnabled(true);
    }
  }

  public void scheduleChanged(ScheduleChangeEvent event) 
  {
    // Save follows the model's dirty flag here, which can switch it off again after a panel edit
    // enabled it.
    saveButton.setEnabled(model.isDirty());

    // update our current info from the model
    if ((event.getId() == ScheduleChangeEvent.EVENT_INFO_CHANGED))
    {
      // After a load reads priority and period, the panel is refreshed from the model; the
      // description is left as it is.
      dataPanel.setPriority(model.getPriority());
      dataPanel.setPeriod(model.getPeriod());
    }
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private EventDataPanel dataPanel;
  private DailyScheduleEditor dse;
  private SpecialEventModel model;
  private Button saveButton;
  private Button resetButton;
  private boolean first = true;
  private Lexicon lex;
}
