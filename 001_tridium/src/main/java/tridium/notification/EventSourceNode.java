package tridium.notification;

import java.util.Vector;

import tridium.datax.DxObject;
import tridium.datax.DxTypeMismatchException;
import tridium.datax.types.DxNull;
import tridium.foundation.Alert;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsBooleanStatus;
import tridium.foundation.dataspecies.DsDuration;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsEventTimestamps;
import tridium.foundation.dataspecies.DsEventTransitionBits;
import tridium.foundation.dataspecies.DsGenericBitString;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsStatusFlags;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.dataspecies.DsTrigger;
import tridium.foundation.enum_.EventStateEnum;
import tridium.foundation.enum_.EventTypeEnum;
import tridium.foundation.enum_.NotifyTypeEnum;
import tridium.foundation.enum_.ReliabilityEnum;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.node.ControlNode;
import tridium.foundation.node.ExecutableNode;
import tridium.foundation.node.NodeInfo;
import tridium.notification.datax.DxAlarmAckSetRow;
import tridium.notification.datax.DxEventSet;
import tridium.notification.datax.DxEventSetRow;
import tridium.notification.util.AlarmInhibitSupport;
import tridium.notification.util.AlarmInhibitor;
import tridium.notification.util.ControlEventSource;
import tridium.notification.util.EventBuffer;
import tridium.notification.util.EventSourceUtil;

/**
  * EventSourceNode is a node which has the capability to generate event 
  * objects and queue them for sending.
  */
public abstract class EventSourceNode extends ControlNode
  implements ControlEventSource, AlarmInhibitor, EventBuffer
{ 
  /**
    * Return the notification class which this event source belongs to.     
    */
  public int getNotificationClassId() { return getInt(NOTIFICATION_CLASS); }

  ////////////////////////////////////////////////////////////////
  // Control Node overrides
  ////////////////////////////////////////////////////////////////

  /**  
    * This method is called as part of the operation procedure of the
    * link. This method is responsible for initializing the value of
    * the instance fields when the link starts up.
    */
  protected void initExecutable()
  {         
    // Each start resets the node to NORMAL with no fault, and alarms inhibited until the first
    // input read.
    super.initExecutable();

    eventState = EventStateEnum.NORMAL;
    dsEventState = new DsEnum(eventState);
    eventEnable = new DsEventTransitionBits();
    ackedTransitions = new DsEventTransitionBits();
    statusFlags = new DsStatusFlags();
    reliability = ReliabilityEnum.NO_FAULT_DETECTED;
    oldReliability = ReliabilityEnum.NO_FAULT_DETECTED;
    dsReliability = new DsEnum(reliability);
    statusInhibit = new DsBooleanStatus();
    alarmInhibitSupport = new AlarmInhibitSupport(this, getInhibitType());
    // Alarms stay inhibited until readInputs runs, so checkEvents does nothing before inputs have
    // been read.
    alarmInhibit = true;
    // One slot per transition type (0 to offnormal, 1 to fault, 2 to normal) holds the most recent
    // event of that type.
    eventList = new DxEventSetRow[3];
    notification().registerEventSource(this);
  }

  /**
    * Override method called when the element is stopping.
    */
  protected void cleanupExecutable()
  {
    super.cleanupExecutable();
    notification().unregisterEventSource(this);
  }

  /**
    * Overridden to read user-settable inputs here.
    */
  protected void readInputs()
  {
    super.readInputs();
    // With no status inhibit input read, alarms are not inhibited; otherwise AlarmInhibitSupport
    // decides.
    if (!readInput(STATUS_INHIBIT, statusInhibit))
    {
      alarmInhibit = false;
    }
    else
    {
      alarmInhibitSupport.evaluate(statusInhibit);
    }
  }

  /**
    * Load the working variables from the node's properties.
    */
  protected void loadWorkingVariables()
  {
    getCopy(ACKED_TRANSITIONS, ackedTransitions);
    getCopy(1, statusFlags);
    eventEnable = (DsEventTransitionBits) get(EVENT_ENABLE);
    reliability = (ReliabilityEnum) getEnum(RELIABILITY);
    eventState = (EventStateEnum) getEnum(EVENT_STATE);
  }

  /**
    * Write the working variables back to the node's properties.
    */
  protected void flushWorkingVariables()
  {
    set(ACKED_TRANSITIONS, ackedTransitions, getHandle());
    set(1, statusFlags, getHandle());
    dsReliability.setEnum(reliability);        
    set(RELIABILITY, dsReliability, getHandle());
    dsEventState.setEnum(eventState);        
    set(EVENT_STATE, dsEventState, getHandle());
  }

  /**
   * Check for state transitions.
   */
  protected void checkEvents()
  {
    // The out-of-service and overridden flags are refreshed even when alarms are inhibited and the
    // method returns early.
    statusFlags.setOutOfService(getBoolean(OUT_OF_SERVICE));
    statusFlags.setOverridden(updateOverridden());
       
    int newEvt = 0;
    int oldEvt = 0;
    boolean runNormalOffnormal = false;
    EventStateEnum newState = null;
    DxObject currentValue = null;
    DxObject threshold = null;

    // nothing to do while alarms are inhibited
    if (getAlarmInhibit())
    {
      return;
    }

    // check for fault
    EventStateEnum faultEvt = checkFault();

    // A null from checkFault means the reliability is still the same fault as on the previous
    // check.
    if ((eventState == EventStateEnum.FAULT) && (faultEvt == null))
    {
      // still in the same FAULT, nothing to do
    }
    else if ((eventState == EventStateEnum.FAULT) && (faultEvt == EventStateEnum.FAULT))
    {
      // reliability changed to another fault, report FAULT again
      newState = EventStateEnum.FAULT;
    }
    else if ((eventState != EventStateEnum.FAULT) && (faultEvt == EventStateEnum.NORMAL))
    {
      // when not in FAULT, run the normal offnormal algorithm 
      runNormalOffnormal = true;
    }
    else if ((eventState != EventStateEnum.FAULT) && (faultEvt == EventStateEnum.FAULT))
    {
      // transition to FAULT
      newState = EventStateEnum.FAULT;
    }
    else if ((eventState == EventStateEnum.FAULT) && (faultEvt == EventStateEnum.NORMAL))
    {
      // transition to NORMAL and then run normal offnormal algorithm
      runNormalOffnormal = true;
      // Leaving FAULT sets NORMAL first; a non-null state from the normal/offnormal check below
      // can overwrite it.
      newState = EventStateEnum.NORMAL;
    }
    else
    {
      // No branch matches only when the node is not in FAULT and checkFault returns null, which
      // checkFault never does outside a fault.
      throw new IllegalStateException(eventState + " " + faultEvt + " " + currentValue);
    }

    // run the normal offnormal algorithm
    if (runNormalOffnormal)
    {
      EventStateEnum fromState = checkNormalOffnormal();

      if ((eventState == EventStateEnum.NORMAL) && (fromState == EventStateEnum.NORMAL))
      {
        // stay in NORMAL
      }
      else if (fromState == null)
      {
        // do nothing, but keep the NORMAL chosen above when leaving FAULT
        if (eventState != EventStateEnum.FAULT)
        {
          newState = null;
        }
      }
      else if (eventState == fromState)
      {
        // stay in offnormal             
      }
      else if (eventState.isOffnormal() && fromState.isOffnormal())
      {
        // transition to new state
        newState = fromState;
      }
      else if (!eventState.isOffnormal() && fromState.isOffnormal())
      {
        // transition to offnormal
        newState = fromState;
      }
      else if ((eventState != EventStateEnum.NORMAL) && (fromState == EventStateEnum.NORMAL))
      {
        // transition to NORMAL
        newState = fromState;
      }
      else
      {
        throw new IllegalStateException(eventState + " " + faultEvt + " " + fromState);
      }
    }
  
    // transition types: 0 = to offnormal, 1 = to fault, 2 = to normal
    if (newState != null)
    {
      // The in-alarm flag is updated only on an actual transition.
      statusFlags.setInAlarm(newState.isInAlarm());        
      if (newState == EventStateEnum.NORMAL)
      {
        eventStateTransition(2, EventStateEnum.NORMAL);
      }
      else if (newState == EventStateEnum.FAULT)
      {
        eventStateTransition(1, EventStateEnum.FAULT);
      }
      else
      {
        eventStateTransition(0, newState);
      }
    }
    // The unacked-alarm flag is cleared only when all three transitions are acknowledged.
    if (ackedTransitions.isToOffnormal() && ackedTransitions.isToFault() &&
        ackedTransitions.isToNormal())
    {
      statusFlags.setUnackedAlarm(false);
    }
    else
    {
      statusFlags.setUnackedAlarm(true);
    }
  }

  /**
   * Check for fault.
   */       
  private final EventStateEnum checkFault()
  {    
    EventStateEnum newState;
    // While out of service, reliability is not re-read and the last value is used.
    if (!getBoolean(OUT_OF_SERVICE))
    {
      reliability = updateReliability();
    }

    if (reliability.isFault())
    {
      // The same fault seen twice gives null, so a fault is reported once until reliability
      // changes.
      if (oldReliability == reliability)
      {
        newState = null;
      }
      else
      {
        newState = EventStateEnum.FAULT;
      }
    }
    else
    {
      newState = EventStateEnum.NORMAL;
    }
    // The current reliability is stored here so the next call can tell whether the fault changed.
    oldReliability = reliability;
    statusFlags.setFault(reliability.isFault());                     
    return newState;
  }

  /**
   * Return the time delay property.
   */
  public int getTimeDelay() { return getInt(TIME_DELAY); }
      
  /**
   * Return the alarm inhibit type passed to AlarmInhibitSupport.
   */
  protected abstract int getInhibitType();
    
  /**
   * This method reads the state of the fault condition.
   */  
  protected abstract ReliabilityEnum updateReliability();

  /**
   * Return the state found by the normal offnormal algorithm,
   * or null for no change.
   */
  protected abstract EventStateEnum checkNormalOffnormal();

  protected abstract EventTypeEnum getEventType();

  protected boolean updateOverridden() { return false; }

  protected DxObject getNewValueDx() { return new DxNull(); }

  protected DxObject getSetpointDx() { return new DxNull(); }

  protected DxObject getErrorLimitDx(int transition, EventStateEnum et)
  {
    return new DxNull();
  }

  /**
   * Retrun the dx object for the deadband.
   */
  protected DxObject getDeadbandDx(int transition, EventStateEnum et)
  {
    return new DxNull();
  }

  /**
   * Return the property index of the alarm text property.
   */
  public int getAlarmTextProperty() { return ALARM_TEXT; }
      
  ////////////////////////////////////////////////////////////////
  // EventSource Interface
  ////////////////////////////////////////////////////////////////

  /** 
    * Queue the buffered events which have not been delivered.
    */
  public void sendUndeliveredEvents()
  { 
    // Locking eventList keeps this scan from racing with eventStateTransition storing a new event.
    synchronized (eventList)
    {
      for (int i = 0; i < eventList.length; ++i)
      {
        if (eventList[i] != null)
        {
          if (eventList[i].isUndelivered())
          {
            notification().queueEvent(eventList[i]);
          }
        }
      }
    }
  }
    
  /**
   * Set the new event state and do any event processing to deliver
   * the event to  its destination.
   */
  public void eventStateTransition(int transition, EventStateEnum eventState)   
  {
    // A transition whose bit is not enabled in eventEnable creates no event record, but the
    // trigger output and the state change below still happen.
    if (eventEnable.getBit(transition))
    {
      NotificationClass nc = getNotificationClass();
      if (nc != null)
      {
        // A single rounded timestamp is used for both the event times property and the event row,
        // which lets an ack match the event on its time.
        long timeRounded = notification().currentTimeRoundedMillis();
        String alarmText = null;
        if (eventState != EventStateEnum.NORMAL)
        {
          alarmText = getAlarmText();
        }
                 
        // The acked bit is cleared only when the notification class requires an ack for this
        // transition.
        if (nc.getAckRequired(transition))
        {
          // clear the ackTransition
          ackedTransitions.clearBit(transition);      
          // clear (sets a one) the per event unacked alarm status flag
          statusFlags.setUnackedAlarm(true);
        }
        int eventTimesProperty = getEventTimesPropertyIndex(transition);
        DsEventTimestamps evtStamp = new DsEventTimestamps();
        getCopy(eventTimesProperty, evtStamp);
        evtStamp.setEventTimeMillis(timeRounded);
        evtStamp.setAckTimeMillis(0);   
        // The count increases with each event and is reset only when an ack is accepted.
        evtStamp.incrementCount();
        set(eventTimesProperty, evtStamp, getHandle());
        // this.eventState is still the previous state here, so the row records both the from-state
        // and the to-state.
        DxEventSetRow r = new DxEventSetRow(getSwidString(), timeRounded, 
          nc.getId(),
          nc.getEventPriority(transition),
          getEventType(), 
          alarmText,
          (NotifyTypeEnum) getEnum(NOTIFY_TYPE),
          nc.getAckRequired(transition),
          this.eventState,
          eventState,
          statusFlags,
          getNewValueDx(),
          getSetpointDx(),
          getErrorLimitDx(transition, eventState),
          getDeadbandDx(transition, eventState),
          evtStamp.getCount(),
          getSecurityGroups());
              
        synchronized (eventList)
        {
          eventList[transition] = r;
        }
        notification().queueEvent(r);
      }
    }
    DsEventTransitionBits eventTriggerEnable =
      (DsEventTransitionBits) get(EVENT_TRIGGER_ENABLE);
    if (eventTriggerEnable.getBit(transition))
    {
      writeOutput(EVENT_TRIGGER, ExecutableNode.SHARED_TRIGGER);
    }
    // The field is updated last, after the event row has read the old state.
    this.eventState = eventState;
  }

  /**
   * Ack the alarm. Return the result of issuing the ack notification,
   * or false if the ack could not be handled.
   * @param eki The alarm ack payload describing the transition to ack.
   * @param requireMatch if true, an ack whose timestamp does not match
   *   returns false without issuing an ack notification.
   */
  public boolean acknowledgeAlarm(DxAlarmAckSetRow eki, boolean requireMatch)
  {
    try
    {
      int transition = EventSourceUtil.getTransitionType(eki.getAckedState());
      
      // update the acknowledged transition bit and acknowledgement DsEventTimestamps
      int eventTimesProperty = getEventTimesPropertyIndex(transition);
      DsEventTimestamps timeStamp = new DsEventTimestamps();
      getCopy(eventTimesProperty, timeStamp);
      boolean acked = false;
      DsGenericBitString transBits;
      // An ack is accepted only if its timestamp equals the last event time of that transition, so
      // an ack for an older event is ignored.
      if (timeStamp.getEventTimeMillis() == eki.getTimestamp())
      {
        transBits = new DsEventTransitionBits();
        getCopy(ACKED_TRANSITIONS, transBits);
        
        long ackTime = eki.getTimeOfAck();
        timeStamp.setAckTimeMillis(ackTime);
        timeStamp.resetCount();
        transBits.setBit(transition);
        set(eventTimesProperty, timeStamp, getHandle());        
        set(ACKED_TRANSITIONS, transBits, getHandle());
        acked = true;
      }
      else
      {  
        if (notification().isDebugOn())
        {
          System.out.println("Ack timestamp does not match, ignoring ack. " +
            timeStamp.getEventTimeMillis() + " != " + eki.getTimestamp());
        }
      }
      if (!acked)
      {
        if (requireMatch)
        {
          return false;
        }      
      }
      // The ack notification is issued even when the timestamp did not match, unless requireMatch
      // is set.
      return EventSourceUtil.issueAckNotification(getNotificationClass(), 
        acked, getEventType(), eki);
    }
    catch (DxTypeMismatchException err)
    {
      // A type mismatch while handling the ack is reported as an alert and the method returns
      // false.
      Sys.alert(new Alert(4, this, "Unable to handle ack notification", err));
    }
    return false;
  }

  ////////////////////////////////////////////////////////////////
  // Support
  ////////////////////////////////////////////////////////////////
 
  private final NotificationClass getNotificationClass()
  {
    int id = getInt(NOTIFICATION_CLASS);
    return notification().getNotificationClass(id);
  }

  protected static final NotificationService notification()
  {
    // The notification service is looked up each time through Sys.service(2).
    return (NotificationService) Sys.service(2);
  }
    
  /**
   * Return the index of the event times notification property
   * based upon the transition type.
   */
  private final int getEventTimesPropertyIndex(int transition)
  {
    // Transition 0 is to offnormal and 1 is to fault; any other value maps to the to-normal times.
    if (transition == 0)
    {
      return TO_OFFNORMAL_TIMES;
    }
    else if (transition == 1)
    {
      return TO_FAULT_TIMES;
    }
    else
    {
      return TO_NORMAL_TIMES;
    }
  }

  /**
   * Return the event state.
   */
  public EventStateEnum getEventState()
  {
    return (EventStateEnum) getEnum(EVENT_STATE);
  }
    
  /**
   * Return the notify type.
   */
  public NotifyTypeEnum getNotifyType()
  {
    return (NotifyTypeEnum) getEnum(NOTIFY_TYPE);
  }

  /**
   * Return the acked transitions.
   */
  public DsEventTransitionBits getAckedTransitions()
  {
    return (DsEventTransitionBits) get(ACKED_TRANSITIONS);
  }

  /**
   *  Set if alarms are inhibited.
   */
  public void setAlarmInhibit(boolean alarmInhibit)
  {
    this.alarmInhibit = alarmInhibit;
  }

  /**
   *  Returns true is alarms are inhibitied.
   */
  public boolean getAlarmInhibit()
  {
    return alarmInhibit;
  }

  /**
   * Return the inhibit time property.
   */
  public int getInhibitTime()
  {
    return getInt(INHIBIT_TIME);
  }

  protected void getCommands(Vector cmds)
  {
    super.getCommands(cmds);
    addCmd(cmds, CMD_ID_RESET_ACKED_TRANSITIONS, "resetAckedTransitions", 41);
  }

  /**
    * handle standard commands
    */
  protected boolean doCommand(NodeCommandEvent cmd)
  {
    boolean ok = true;
    switch(cmd.getCommandId())
    {
      case CMD_ID_RESET_ACKED_TRANSITIONS:
        // Resetting sets all transitions to acknowledged, the same as the property's default.
        DsEventTransitionBits acked = new DsEventTransitionBits(true);
        set(ACKED_TRANSITIONS, acked, getHandle());
        break;
      default:
        ok = super.doCommand(cmd);
    }
    return ok;
  }

  /////////////////////////////////////////////////////////////
  // EventBuffer interface
  /////////////////////////////////////////////////////////////

  /**
   * Events are not buffered here; does nothing.
   */
  public void putEvent(DxEventSetRow event) { }

  /**
   * Events are not buffered here; returns null.
   */
  public DxEventSet getAllEvents() { return null; }

  /**
   * Events are not buffered here; returns false.
   */
  public boolean ackEvent(DxAlarmAckSetRow eki) { return false; }


  /////////////////////////////////////////////////////////////
  // EventSource interface
  /////////////////////////////////////////////////////////////

  /**
   * Events are not buffered here; returns null.
   */
  public DxEventSetRow[] getUndeliveredEvents() { return null; }


  ////////////////////////////////////////////////////////////////
  // Constants
  ////////////////////////////////////////////////////////////////

  public static final int CMD_ID_FIRST = 51;
  public static final int CMD_ID_RESET_ACKED_TRANSITIONS = 51;
  public static final int CMD_ID_LAST = 51;

  /**
   * Property indexes 13 through 28 extend ControlNode; LAST_INDEX must stay equal to the highest
   * index because nodeInfo is sized from it.
   */
  public final static int FIRST_INDEX = 13;
  public final static int EVENT_STATE = 13;
  public final static int RELIABILITY = 14;
  public final static int OUT_OF_SERVICE = 15;

  public final static int TIME_DELAY = 16;
  public final static int NOTIFICATION_CLASS = 17;
  public final static int EVENT_ENABLE = 18;
  public final static int ACKED_TRANSITIONS = 19;
  public final static int NOTIFY_TYPE = 20;

  public final static int INHIBIT_TIME = 21;
  public final static int STATUS_INHIBIT = 22;
  public final static int TO_OFFNORMAL_TIMES = 23;
  public final static int TO_FAULT_TIMES = 24;
  public final static int TO_NORMAL_TIMES = 25;
  public final static int EVENT_TRIGGER_ENABLE = 26;
  public final static int EVENT_TRIGGER = 27;
  public final static int ALARM_TEXT = 28;

  public final static int LAST_INDEX = 28;

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private EventStateEnum eventState;
      
  private DsEventTransitionBits eventEnable;
  private DsEventTransitionBits ackedTransitions;
  private DsStatusFlags statusFlags;

  private ReliabilityEnum reliability;
  private ReliabilityEnum oldReliability;
  private DsEnum dsReliability;

  private DsEnum dsEventState;

  private AlarmInhibitSupport alarmInhibitSupport;
  private DsBooleanStatus statusInhibit;
  private boolean alarmInhibit;

  private DxEventSetRow[] eventList;

  ////////////////////////////////////////////////////////////////
  // NodeInfo
  ////////////////////////////////////////////////////////////////

  public NodeInfo getStaticInfo() { return nodeInfo; }  
  /**
   * Subclasses extend this NodeInfo with their own properties.
   */
  protected final static NodeInfo nodeInfo = 
    new NodeInfo(ControlNode.nodeInfo, LAST_INDEX);

  static
  {
    // output
    nodeInfo.add(EVENT_STATE, "eventState", 
      19, 0, 138, 
      new DsEnum(EventStateEnum.NORMAL));

    nodeInfo.add(RELIABILITY, "reliability", 
      19, 0, 136, 
      new DsEnum(ReliabilityEnum.NO_FAULT_DETECTED));

    nodeInfo.add(OUT_OF_SERVICE, "outOfService",
      1, 0, 132,
      new DsBoolean());

    // parm
    nodeInfo.add(TIME_DELAY, "timeDelay", 
      35, 5, 4, new DsDuration());

    nodeInfo.add(NOTIFICATION_CLASS, "notificationClass", 
      5, 5, 4, new DsInteger());

    nodeInfo.add(EVENT_ENABLE, "eventEnable", 
      37, 5, 4, 
      new DsEventTransitionBits());

    nodeInfo.add(ACKED_TRANSITIONS, "ackedTransitions", 
      37, 0, 138, 
      new DsEventTransitionBits(true));

    nodeInfo.add(NOTIFY_TYPE, "notifyType", 
      19, 5, 4, 
      new DsEnum(NotifyTypeEnum.EVENT));

    nodeInfo.add(INHIBIT_TIME, "inhibitTime", 
      35, 5, 4, new DsDuration());

    nodeInfo.add(STATUS_INHIBIT, "statusInhibit", "sInh",
      26, 8, 168, new DsBooleanStatus());

    nodeInfo.add(TO_OFFNORMAL_TIMES, "toOffnormal", 
      36, 0, 138, 
      new DsEventTimestamps()).addFacets(2);

    nodeInfo.add(TO_NORMAL_TIMES, "toNormal", 
      36, 0, 138, 
      new DsEventTimestamps()).addFacets(2);

    nodeInfo.add(TO_FAULT_TIMES, "toFault", 
      36, 0, 138, 
      new DsEventTimestamps()).addFacets(2);

    // action
    nodeInfo.add(EVENT_TRIGGER_ENABLE, "eventTriggerEnable", 
      37, 5, 4, 
      new DsEventTransitionBits());

    nodeInfo.add(EVENT_TRIGGER, "eventTrigger", 
      63, 8, 64, new DsTrigger());

    // display
    nodeInfo.add(ALARM_TEXT, "alarmText", 
      9, 5, 4, 
      new DsString()).addFacets().setMax(255.0F);
  }


}
