/*
 * Models a calendar whose boolean output is active when today's date matches an entry in its entry
 * list or when its status input is true. execute reads the input, refreshes the shared date,
 * recomputes presentValue and writes outputs in that order. writeOutputs writes the status output
 * on every pass, but fires the triggers and sets PRESENT_VALUE only when the value changes. Edits
 * to the entry list go through add/delete or any property set, and notifyPropertyChange then
 * recomputes and notifies registered CalendarListeners.
 */
package tridium.apps;

import java.util.Vector;

import tridium.apps.calendar.CalendarEvent;
import tridium.apps.calendar.CalendarException;
import tridium.apps.calendar.CalendarListener;
import tridium.apps.calendar.dataspecies.DsCalendarEntryList;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsBooleanStatus;
import tridium.foundation.dataspecies.DsCalendarEntry;
import tridium.foundation.dataspecies.DsDate;
import tridium.foundation.dataspecies.DsExecutionParameters;
import tridium.foundation.dataspecies.DsSlaveSync;
import tridium.foundation.dataspecies.DsStatusFlags;
import tridium.foundation.dataspecies.DsTrigger;
import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.node.ControlNode;
import tridium.foundation.node.ExecutableNode;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeConst;
import tridium.foundation.node.NodeInfo;
import tridium.foundation.tags.DsBooleanEnumTags;

public class CalendarNode extends ControlNode
{

  ////////////////////////////////////////////////////////////////
  // constant and static
  ////////////////////////////////////////////////////////////////

  public int getDefaultView()    { return 7; }
  public DsUrl getIcon()         { return icon; }
  public String getType()        { return "Calendar"; }
  public String getDisplayType() { return "Cal"; }
  public int[] getViews()        { return VIDS; }
  public int getSummaryStringProperty() { return PRESENT_VALUE; }

  private static DsUrl icon = Node.genIconUrl("calendar.gif");
  /**
   * getViews returns these view ids; the default view 7 is one of them.
   */
  private static int[] VIDS = { 2, 7, 14,
                                13, 23, 24,
                                3 };

  ////////////////////////////////////////////////////////////////
  // Info
  ////////////////////////////////////////////////////////////////

  public static final int FIRST_INDEX              = 13;
  /**
   * Property indices 13 through 24 follow the ones inherited from ControlNode, and LAST_INDEX (24)
   * sizes nodeInfo.
   */
  public static final int PRESENT_VALUE            = FIRST_INDEX + 0;
  public static final int STATUS_VALUE             = FIRST_INDEX + 1;
  public static final int ACTIVE_INACTIVE_TEXT     = FIRST_INDEX + 2;
  public static final int ENTRY_LIST               = FIRST_INDEX + 3;
  public static final int STATUS_INPUT             = FIRST_INDEX + 4;
  public static final int STATUS_INPUT_DEFAULT     = FIRST_INDEX + 5;
  public static final int COV_TRIGGER              = FIRST_INDEX + 6;
  public static final int ON_ACTIVE_TRIGGER        = FIRST_INDEX + 7;
  public static final int ON_INACTIVE_TRIGGER      = FIRST_INDEX + 8;
  public static final int TEMPLATE_URL             = FIRST_INDEX + 9;
  public static final int MASTER_OUT               = FIRST_INDEX + 10;
  public static final int SLAVE_IN                 = FIRST_INDEX + 11;
  public static final int LAST_INDEX               = SLAVE_IN;

  protected final static NodeInfo nodeInfo = new NodeInfo(ControlNode.nodeInfo, LAST_INDEX);

  static
  {
    // Adjusts two inherited properties; property 5 defaults to fixed-minutely execution
    // parameters.
    nodeInfo.property(4).setFlag(4194304);
    nodeInfo.property(5).setDefaultValue(new DsExecutionParameters(NodeConst.EXECUTE_FIXED_MINUTELY));

    // Both outputs take their tags from ACTIVE_INACTIVE_TEXT, so true and false show the
    // configured names.
    nodeInfo.add( PRESENT_VALUE, "presentValue", 1, 0, 202, new DsBoolean())
      .addFacets().setTags(ACTIVE_INACTIVE_TEXT);
    nodeInfo.add( STATUS_VALUE, "statusOutput", "sOut", 26, 8, 1226, new DsBooleanStatus())
      .addFacets().setTags(ACTIVE_INACTIVE_TEXT);
    nodeInfo.add( ACTIVE_INACTIVE_TEXT, "activeInactiveText", 70, 4, 4202756, new DsBooleanEnumTags());
    nodeInfo.add( ENTRY_LIST, "entryList", 83, 4, 4262661, new DsCalendarEntryList());
    // Starts false, and when unlinked falls back to STATUS_INPUT_DEFAULT, which itself defaults to
    // false.
    nodeInfo.add( STATUS_INPUT, "statusInput", "sIn", 26, 8, 170, new DsBooleanStatus(false))
      .addFacets().setInputDefault(STATUS_INPUT_DEFAULT).setTags(ACTIVE_INACTIVE_TEXT);
    nodeInfo.add( STATUS_INPUT_DEFAULT, "statusInputDefault", 1, 8, 4202756, new DsBoolean(false));
    nodeInfo.add( COV_TRIGGER, "covTrigger", 63, 8, 64, new DsTrigger());
    nodeInfo.add( ON_ACTIVE_TRIGGER, "onActiveTrigger", 63, 8, 64, new DsTrigger());
    nodeInfo.add( ON_INACTIVE_TRIGGER, "onInactiveTrigger", 63, 8, 64, new DsTrigger());
    nodeInfo.add( TEMPLATE_URL, "templateUrl", 64, 7, 4, new DsUrl());
    nodeInfo.add( MASTER_OUT, "masterOut", 58, 8, 64, new DsSlaveSync());
    nodeInfo.add( SLAVE_IN, "slaveIn", 58, 8, 32, new DsSlaveSync());
  }

  public NodeInfo getStaticInfo() {return nodeInfo;}


  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  /**
   * Add an entry to this calendar entry list.
   */
  public void add(DsCalendarEntry entry, int id)
      throws CalendarException
  {
    // The list is fetched, changed, then stored back with set under the caller's id. If
    // entryList.add throws CalendarException, set is skipped.
    DsCalendarEntryList entryList = (DsCalendarEntryList)get(CalendarNode.ENTRY_LIST);
    entryList.add(entry);
    set(CalendarNode.ENTRY_LIST, entryList, id);
  }

  /**
   * Delete an entry from this calendar entry list.  If entry was
   * deleted return true, or if not found then return false
   */
  public boolean delete(DsCalendarEntry entry, int id)
  {

    // set is called only when the entry was found, so deleting a missing entry stores nothing and
    // returns false.
    DsCalendarEntryList entryList = (DsCalendarEntryList)get(CalendarNode.ENTRY_LIST);
    if (entryList.delete(entry))
    {
      set(CalendarNode.ENTRY_LIST, entryList, id);
      return true;
    }
    else
      return false;
  }

  ////////////////////////////////////////////////////////////////
  // Execute
  ////////////////////////////////////////////////////////////////

  /**
   * Node implementation.
   */
  protected void initExecutable()
  {
    // Captures the current date once; execute later updates this same object in place.
    today = DsDate.currentDate();
    presentValue = false;
    statusInput = new DsBooleanStatus();
    statusValue = new DsBooleanStatus();
    // Status flags are read through getStatusFlags(1) here and again on each readInputs.
    statusFlags = getStatusFlags(1);

    initCalendar();
  }


  /**
   * On the first call, from initExecutable, outputs are not written because initialized is still
   * false; later calls write them. The flag is set only after that check.
   */
  protected void initCalendar()
  {
    updatePresentValue();
    if (initialized) writeOutputs();
    initialized = true;
  }

  /**
   * Does nothing before initExecutable has run; after that it recomputes, writes outputs and
   * notifies listeners.
   */
  protected void reinitCalendar()
  {
    if (initialized)
    {
      initCalendar();
      fireCalendarEvent();
    }
  }

  public DsCalendarEntryList getEntryList()
  {
    return (DsCalendarEntryList) get(ENTRY_LIST);
  }

  /**
   * Node implementation.
   */
  public void readInputs()
  {
    // Fills the reused statusInput object and refreshes the flags that writeOutputs copies onto
    // the status output.
    readInput(STATUS_INPUT, statusInput);
    statusFlags = getStatusFlags(1);
  }

  /**
   * Node implementation.
   */
  public void execute()
  {
    // The order is required: the input and date must be current before updatePresentValue, and
    // writeOutputs must run last to see the new value.
    readInputs();
    today.setToCurrentDate();
    updatePresentValue();
    writeOutputs();
  }

  /**
   * Calendar implementation.
   */
  protected void writeOutputs()
  {
    // update status output
    boolean oldValue = statusValue.getBoolean();
    // statusValue still holds the previously written result until this line, which is why oldValue
    // is read just before it as the change baseline.
    statusValue.setBoolean(presentValue);
    statusValue.setStatusFlags(statusFlags);
    // Written on every pass, even with no value change, so changes in status flags alone still
    // reach the output.
    writeOutput(STATUS_VALUE, statusValue);

    // update present value
    if (oldValue != presentValue)
    {
      // Example: going false to true fires covTrigger then onActiveTrigger, and finally stores
      // PRESENT_VALUE under this node's own handle.
      writeOutput(COV_TRIGGER, ExecutableNode.SHARED_TRIGGER);
      if (presentValue)
        writeOutput(ON_ACTIVE_TRIGGER, ExecutableNode.SHARED_TRIGGER);
      else
        writeOutput(ON_INACTIVE_TRIGGER, ExecutableNode.SHARED_TRIGGER);
      setBoolean(PRESENT_VALUE, presentValue, getHandle());
    }
  }

  /**
   * Calendar implementation.
   */
  protected void updatePresentValue()
  {
    // active if today is in the entry list or the status input is set
    presentValue = isActive(today) || statusInput.getBoolean();
  }

  /**
   * Checks only the entry list for the given date and ignores the status input.
   */
  public boolean isActive(DsDate today)
  {
    return ((DsCalendarEntryList)get(ENTRY_LIST)).isActive(today);
  }


  /**
   * Node implementation.
   */
  protected void notifyPropertyChange(NodePropertyChangeEvent event)
  {
    // Proxy nodes skip handling. Only ENTRY_LIST changes trigger work, and any other property
    // falls through the switch.
    if (isProxy()) return;

    // handle modified entry list
    switch(event.getProperty())
    {
      case CalendarNode.ENTRY_LIST:
        reinitCalendar(); break;
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private boolean initialized = false;
  /**
   * Shared mutable date, replaced only in initExecutable and otherwise reset in place by execute.
   */
  private DsDate today;
  /**
   * The last computed result; writeOutputs compares it with statusValue to detect a change.
   */
  private boolean presentValue;
  private DsStatusFlags statusFlags;
  /**
   * Holds the last written output between executions and serves as the previous value for change
   * detection.
   */
  private DsBooleanStatus statusValue;
  private DsBooleanStatus statusInput;

////////////////////////////////////////////////////////////////
// Calendar Listeners
////////////////////////////////////////////////////////////////

  /** Register a listener for calendar changes. */
  public void addCalendarListener(CalendarListener listener)
  {
    // The Vector is created on first registration with capacity 2 and growth 2. contains uses
    // equals, so registering the same listener twice adds it once.
    if (calendarListeners == null)
    {
      calendarListeners = new Vector(2, 2);
    }
    if (!calendarListeners.contains(listener))
    {
      calendarListeners.addElement(listener);
    }
  }

  /** Unregister a calendar listener. */
  public void removeCalendarListener(CalendarListener listener)
  {
    if (calendarListeners == null)
    {
      return;
    }
    // Removes the first matching element and does nothing if the listener is absent or none are
    // registered.
    calendarListeners.removeElement(listener);
  }

  /** Notify all listeners that the calendar has changed. */
  public void fireCalendarEvent()
  {
    // With no listeners, no event object is created.
    if (calendarListeners == null)
      return;

    // fire event
    CalendarEvent evt = new CalendarEvent(this);
    // A single event is passed to every listener in registration order; an exception from one
    // listener stops the rest.
    for (int i=0; i<calendarListeners.size(); ++i)
    {
      CalendarListener listener = (CalendarListener)calendarListeners.elementAt(i);
      listener.calendarChange(evt);
    }
  }

  /**
   * Stays null until the first addCalendarListener call.
   */
  private Vector calendarListeners;

}
