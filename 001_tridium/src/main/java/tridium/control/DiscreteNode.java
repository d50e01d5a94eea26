/*
 * Keeps two running statistics for a discrete node, the change-of-state count and the accumulated
 * active time, as node properties, and raises alerts through the notification service when they
 * reach configured limits. doChangeOfState counts one transition and fires trigger outputs;
 * updateElapsedActiveTime adds tick time while active and writes whole seconds back at a throttled
 * rate. Alerts are either one-shot, latched by a flag, or periodic, measured from the value at the
 * last alert; resets from commands or trigger inputs clear both. initExecutable must run before
 * the other methods, because it creates the reused timestamp and status objects and registers the
 * node as an alert source.
 */
package tridium.control;

import java.util.Vector;

import tridium.api.NodeApi;
import tridium.datax.DxObject;
import tridium.datax.types.DxInteger;
import tridium.datax.types.DxString;
import tridium.foundation.DataSpecies;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsDuration;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsIntegerStatus;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.dataspecies.DsTimestamp;
import tridium.foundation.dataspecies.DsTrigger;
import tridium.foundation.enum_.AlertTypeEnum;
import tridium.foundation.enum_.EventStateEnum;
import tridium.foundation.enum_.EventTypeEnum;
import tridium.foundation.enum_.ReliabilityEnum;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.node.ExecutableNode;
import tridium.foundation.node.NodeCommandArg;
import tridium.foundation.node.NodeInfo;
import tridium.foundation.node.TriggerData;
import tridium.notification.EventSourceNode;
import tridium.notification.NotificationClass;
import tridium.notification.datax.DxAlertSetRow;
import tridium.notification.util.AlertSource;
import tridium.nre.Nre;

/**
 * DiscreteNode is the base class for discrete control nodes. It tracks the
 * change-of-state count and elapsed active time and issues alerts on them.
 */
public abstract class DiscreteNode
    extends EventSourceNode
    implements AlertSource
{
    /**
     * Marks interstartDelayStartTime as idle: no interstart delay is being timed.
     */
    protected static final long NULL_START_TIME = Long.MAX_VALUE;

    public static final boolean ACTIVE   = true;
    public static final boolean INACTIVE = false;

    /**
     * The ELAPSED_ACTIVE_TIME property is rewritten at most once per this many milliseconds of
     * ticks, unless a runtime alert forces an earlier write.
     */
    public final static int    ELAPSED_TIME_UPDATE_RATE =  60000;  // msec

////////////////////////////////////////////////////////////////
//Command IDs
////////////////////////////////////////////////////////////////

    public static final int CMD_ID_FIRST = 52;

    /**
     * These resolve to 52 and 53; the two reset commands use the literal ids 15 and 16 in
     * getCommands and doCommand instead.
     */
    public static final int CMD_ID_SET_CHANGE_OF_STATE_ALERT_LIMIT = CMD_ID_FIRST;
    public static final int CMD_ID_SET_ACTIVE_TIME_ALERT_LIMIT     = CMD_ID_FIRST + 1;

    public static final int CMD_ID_LAST = CMD_ID_SET_ACTIVE_TIME_ALERT_LIMIT;
    
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

    public static final int FIRST_INDEX = 29;

    /**
     * Property indices run consecutively from 29 up to 48, and LAST_INDEX sizes the NodeInfo
     * table, so a new property must go before LAST_INDEX is derived or LAST_INDEX must be moved to
     * it.
     */
    public static final int CHANGE_OF_STATE_TIME        = FIRST_INDEX;
    public static final int CHANGE_OF_STATE_COUNT       = CHANGE_OF_STATE_TIME + 1;
    public static final int TIME_OF_STATE_COUNT_RESET   = CHANGE_OF_STATE_COUNT + 1;
    public static final int ELAPSED_ACTIVE_TIME         = TIME_OF_STATE_COUNT_RESET + 1;
    public static final int TIME_OF_ACTIVE_TIME_RESET   = ELAPSED_ACTIVE_TIME + 1;
    public static final int CHANGE_OF_STATE_ALERT_LIMIT = TIME_OF_ACTIVE_TIME_RESET + 1;
    public static final int ACTIVE_TIME_ALERT_LIMIT     = CHANGE_OF_STATE_ALERT_LIMIT + 1;
    public static final int LAST_COS_COUNT_ALERT        = ACTIVE_TIME_ALERT_LIMIT + 1;
    public static final int LAST_ACTIVE_TIME_ALERT      = LAST_COS_COUNT_ALERT + 1;
    public static final int ALERT_NOTIFICATION_CLASS    = LAST_ACTIVE_TIME_ALERT + 1;
    public static final int CHANGE_OF_STATE_ALERT_FLAG  = ALERT_NOTIFICATION_CLASS + 1;
    public static final int ACTIVE_TIME_ALERT_FLAG      = CHANGE_OF_STATE_ALERT_FLAG + 1;
    public static final int PERIODIC_ALERTS             = ACTIVE_TIME_ALERT_FLAG + 1;
    public static final int ALERT_TEXT                  = PERIODIC_ALERTS + 1;
    public static final int STATUS_CHANGE_OF_STATE_COUNT    = ALERT_TEXT + 1;
    public static final int STATUS_ELAPSED_ACTIVE_TIME      = STATUS_CHANGE_OF_STATE_COUNT + 1;
    public static final int RESET_CHANGE_OF_STATE_COUNT_TRIGGER = STATUS_ELAPSED_ACTIVE_TIME + 1;
    
    public static final int RESET_ELAPSED_ACTIVE_TIME_TRIGGER = RESET_CHANGE_OF_STATE_COUNT_TRIGGER + 1;

    public static final int CHANGE_OF_STATE_TRIGGER         = RESET_ELAPSED_ACTIVE_TIME_TRIGGER + 1;
    public static final int CHANGE_OF_STATE_ALERT_TRIGGER   = CHANGE_OF_STATE_TRIGGER + 1;
    public static final int ELAPSED_ACTIVE_TIME_ALERT_TRIGGER = CHANGE_OF_STATE_ALERT_TRIGGER + 1;

    public static final int LAST_INDEX = ELAPSED_ACTIVE_TIME_ALERT_TRIGGER;

////////////////////////////////////////////////////////////////
//NodeInfo
////////////////////////////////////////////////////////////////
    protected final static NodeInfo nodeInfo = new NodeInfo(EventSourceNode.nodeInfo, LAST_INDEX);
    static
    {
        // runtime management
        nodeInfo.add(CHANGE_OF_STATE_TIME, "changeOfStateTime",
                     62, 0, 134, new DsTimestamp());
        nodeInfo.add(CHANGE_OF_STATE_COUNT, "changeOfStateCount",
                     5, 0, 134, new DsInteger());
        nodeInfo.add(TIME_OF_STATE_COUNT_RESET, "timeOfStateCountReset", 
                     62, 0, 134, new DsTimestamp());
        nodeInfo.add(ELAPSED_ACTIVE_TIME, "elapsedActiveTime",
                     35, 0, 134, new DsDuration());
        nodeInfo.add(TIME_OF_ACTIVE_TIME_RESET, "timeOfActiveTimeReset", 
                     62, 0, 134, new DsTimestamp());
        nodeInfo.add(ACTIVE_TIME_ALERT_LIMIT, "activeTimeAlertLimit",
                     35, 5, 65540, new DsDuration());
        nodeInfo.add(CHANGE_OF_STATE_ALERT_LIMIT, "changeOfStateAlertLimit",
                     5, 5, 65540, new DsInteger());
        nodeInfo.add(LAST_ACTIVE_TIME_ALERT, "lastActiveTimeAlert",
                     35, 5, 5, new DsDuration());
        nodeInfo.add(LAST_COS_COUNT_ALERT, "lastCosCountAlert",
                     5, 5, 5, new DsInteger());
        nodeInfo.add(ALERT_NOTIFICATION_CLASS, "alertNotificationClass",
                     5, 5, 4, new DsInteger());
        nodeInfo.add(CHANGE_OF_STATE_ALERT_FLAG, "changeOfStateAlertFlag",
                     1, 0, 5, new DsBoolean());
        nodeInfo.add(ACTIVE_TIME_ALERT_FLAG, "activeTimeAlertFlag",
                     1, 0, 5, new DsBoolean());
        nodeInfo.add(PERIODIC_ALERTS, "periodicAlerts",
                     1, 5, 4, new DsBoolean());
        // The facet limits the alert text to 255 characters.
        nodeInfo.add(ALERT_TEXT, "alertText",
                     9, 5, 4, new DsString()).addFacets().setMax(255);
        // These two outputs repeat the count and elapsed seconds together with the node's status
        // flags; writeOutputs refreshes them.
        nodeInfo.add(STATUS_CHANGE_OF_STATE_COUNT, "statusChangeOfStateCount", "sCnt",
                     50, 8,
                     202, new DsIntegerStatus());
        nodeInfo.add(STATUS_ELAPSED_ACTIVE_TIME, "statusElapsedActiveTime", "sElpT",
                     50, 8,
                     202, new DsIntegerStatus());


        // Reset trigger inputs, dispatched in doHandleTrigger to the same reset methods the
        // commands use.
        nodeInfo.add(RESET_CHANGE_OF_STATE_COUNT_TRIGGER, "resetChangeOfStateCountTrigger", 63, 8,
                     32,
                     new DsTrigger());

        nodeInfo.add(RESET_ELAPSED_ACTIVE_TIME_TRIGGER, "resetElapsedActiveTimeTrigger", 63, 8,
                     32,
                     new DsTrigger());

        // Trigger outputs: one per state change, and one each when a change-of-state or runtime
        // alert is issued.
        nodeInfo.add(CHANGE_OF_STATE_TRIGGER, "changeOfStateTrigger", "cosT", 63, 8,
                     64, new DsTrigger());
        nodeInfo.add(CHANGE_OF_STATE_ALERT_TRIGGER, "changeOfStateAlertTrigger", "cosAlrtT", 63, 8,
                     64, new DsTrigger());
        nodeInfo.add(ELAPSED_ACTIVE_TIME_ALERT_TRIGGER, "elapsedActiveTimeAlertTrigger", "elActAlrtT",
                     63, 8, 64, new DsTrigger());
    }
////////////////////////////////////////////////////////////////
//Fields
////////////////////////////////////////////////////////////////
    private DsTimestamp      changeOfStateTime;         // most recent time of state change
    /**
     * Most recent time the change-of-state count was reset; reused as scratch for each reset.
     */
    private DsTimestamp      timeOfStateCountReset;     
    private DsTimestamp      timeOfActiveTimeReset;     // most recent time the active time was reset
    /**
     * Reused status objects written by writeOutputs; they are null until initExecutable runs.
     */
    private DsIntegerStatus  statusChangeOfStateCount;
    private DsIntegerStatus  statusElapsedActiveTime;
    /**
     * Tick time of the last write of ELAPSED_ACTIVE_TIME, used for the throttling in
     * updateElapsedActiveTime.
     */
    private long             lastUpdateTime = 0;
    /**
     * Tick time of the previous active sample; 0 means counting is paused, so the next active
     * sample only starts the clock.
     */
    private long             lastActiveTime = 0;
    /**
     * Running total of active time in milliseconds; the property stores it truncated to whole
     * seconds.
     */
    private long             elapsedActiveTimeMsec;
    /**
     * Latest alert issued of each kind, kept so sendUndeliveredAlerts can queue it again.
     */
    private DxAlertSetRow    cosAlert;
    private DxAlertSetRow    runtimeAlert;
    /**
     * Tick time when the current interstart delay began, or NULL_START_TIME when none is running.
     */
    private long             interstartDelayStartTime;  // the time this interstart delay started
    
////////////////////////////////////////////////////////////////
// Overrides
////////////////////////////////////////////////////////////////
    /**
     * Initialize variables.
     */
    protected void initExecutable()
    {
        // The base class is initialized first, before this class sets up its own state.
        super.initExecutable();
        changeOfStateTime     = new DsTimestamp();
        timeOfStateCountReset = new DsTimestamp();
        timeOfActiveTimeReset = new DsTimestamp();
        
        lastUpdateTime = Nre.ticks();
        lastActiveTime = 0;
        // Restores the running total from the persisted seconds; the long literal makes the
        // multiplication 64-bit, so large values such as 3,000,000 s become 3,000,000,000 ms
        // without int overflow.
        elapsedActiveTimeMsec = getInt(ELAPSED_ACTIVE_TIME) * 1000L; // sec to msec

        statusChangeOfStateCount = new DsIntegerStatus();
        statusElapsedActiveTime  = new DsIntegerStatus();
        
        interstartDelayStartTime = NULL_START_TIME;

        // Paired with the unregister call in cleanupExecutable.
        notification().registerAlertSource(this);
    }

    /**
     * Clean up the resources of the node.
     */
    public void cleanupExecutable()
    {
        notification().unregisterAlertSource(this);
    }
    
    /**
     * Write the output.
     */
    protected void writeOutputs()
    {
        super.writeOutputs();
        // Copies current property values into the reused status objects, so no new objects are
        // made per write.
        statusChangeOfStateCount.setInt(getInt(CHANGE_OF_STATE_COUNT));
        statusChangeOfStateCount.setStatusFlags(getStatusFlags(1));
    
        statusElapsedActiveTime.setInt(getInt(ELAPSED_ACTIVE_TIME));
        statusElapsedActiveTime.setStatusFlags(getStatusFlags(1));
        
        writeOutput(STATUS_CHANGE_OF_STATE_COUNT, statusChangeOfStateCount);
        writeOutput(STATUS_ELAPSED_ACTIVE_TIME,   statusElapsedActiveTime);
    }

    /**
     * Update change-of-state time, count, and trigger alerts.
     */
    protected void doChangeOfState(boolean offnormal)
    {
        //
        // Implement the basics of COV notification
        //

        int count = getInt(CHANGE_OF_STATE_COUNT);
        // The pre-increment means count holds the new value for the limit checks below; a count of
        // 4 becomes 5 here.
        setInt(CHANGE_OF_STATE_COUNT, ++count, getHandle()); //this may trigger an alert

        // Copies the stored timestamp into the reused field before stamping the current wall-clock
        // time on it.
        getCopy(CHANGE_OF_STATE_TIME, changeOfStateTime);
        changeOfStateTime.setMillis(System.currentTimeMillis());
        set(CHANGE_OF_STATE_TIME, changeOfStateTime, getHandle());

        int limit = getInt(CHANGE_OF_STATE_ALERT_LIMIT);
        boolean isPeriodic = getBoolean(PERIODIC_ALERTS);
        
        // A limit of 0 turns change-of-state alerts off, but the change-of-state trigger below
        // still fires.
        if (limit != 0) 
        {
            boolean generateAlert = false;
            
            if (isPeriodic) 
            {
                // Periodic: alert each time the count has grown by the limit since the last alert.
                // With limit 5 and the last alert at 10, count 15 gives 15 - 10 = 5, so an alert
                // is issued and LAST_COS_COUNT_ALERT becomes 15.
                if (count - getInt(LAST_COS_COUNT_ALERT) >= limit) 
                {
                    generateAlert = true;
                }
            }
            else 
            {   
                // One-shot: alert once when the count first reaches the limit, then latch the
                // flag; it stays set until a reset or a change of the limit clears it.
                if (!getBoolean(CHANGE_OF_STATE_ALERT_FLAG) && count >= limit) 
                {
                    generateAlert = true;
                    setBoolean(CHANGE_OF_STATE_ALERT_FLAG, true, getHandle());
                }
            }
            
            if (generateAlert) 
            {
                issueAlert(AlertTypeEnum.CHANGE_OF_STATE_COUNT, new DxInteger(count));
                setInt(LAST_COS_COUNT_ALERT, count, getHandle());
                writeOutput(CHANGE_OF_STATE_ALERT_TRIGGER, ExecutableNode.SHARED_TRIGGER);
            }
        }

        writeOutput(CHANGE_OF_STATE_TRIGGER, ExecutableNode.SHARED_TRIGGER);
    }

    /**
     * Reset the COV count.
     */
    private final void resetChangeOfStateCount(int who)
    {
        // Resets write the reset timestamp first, then clear the alert state, then zero the count.
        getCopy(TIME_OF_STATE_COUNT_RESET, timeOfStateCountReset);
        timeOfStateCountReset.setMillis(System.currentTimeMillis());
        set(TIME_OF_STATE_COUNT_RESET, timeOfStateCountReset, who);

     // clear all possible alert conditions from last change-of-state alert
        setBoolean(CHANGE_OF_STATE_ALERT_FLAG, false, who);
        // Zeroing the last alert count makes periodic alerts measure from 0 again after the reset.
        setInt(LAST_COS_COUNT_ALERT, 0, getHandle());

        setInt(CHANGE_OF_STATE_COUNT, 0, who);

    }

    /**
     * Update the active time counter and issue runtime alerts.
     */
    protected void updateElapsedActiveTime(boolean active)
    {
    // turn off active time counting if status goes inactive
        if (!active) 
        {
            // Going inactive only pauses counting; the accumulated total is kept and the next
            // active sample restarts the clock.
            lastActiveTime = 0;
            return;
        }
    
    // update the elapsed active time when status is active
        long time = Nre.ticks();
        // The first active sample after a pause adds nothing. Samples at ticks 1000 and then 61000
        // add 60000 ms.
        if (lastActiveTime != 0) 
        {
            elapsedActiveTimeMsec += time - lastActiveTime;
        }
        lastActiveTime = time;
    
        boolean generateAlert = false;
        // Truncates to whole seconds, so 1999 ms counts as 1 second for limits and for the
        // property.
        int elapsedActiveTimeSec = (int) (elapsedActiveTimeMsec / 1000);
    
    // get active time alert limit
        DsDuration limit = (DsDuration) get(ACTIVE_TIME_ALERT_LIMIT);
        boolean isPeriodic = getBoolean(PERIODIC_ALERTS);
    
        // A zero duration limit turns runtime alerts off.
        if (limit.getDuration() != 0) 
        {
            if (isPeriodic) 
            {
                // Periodic: alert when the active time has grown by the limit since the last
                // alert. With limit 3600 s and the last alert at 3600 s, 7200 s gives a difference
                // of 3600, so an alert is issued and the last alert value becomes 7200.
                if (elapsedActiveTimeSec - ((DsDuration) get(LAST_ACTIVE_TIME_ALERT)).getDuration() >= limit.getDuration()) 
                {
                    generateAlert = true;
                    set(LAST_ACTIVE_TIME_ALERT, new DsDuration(elapsedActiveTimeSec), getHandle());
                }
            }
            else // one shot alerts
            {
                // One-shot: alert once, when the active time first reaches the limit, and latch
                // the flag.
                if (!getBoolean(ACTIVE_TIME_ALERT_FLAG)) 
                {
                    if (elapsedActiveTimeSec >= limit.getDuration()) 
                    {
                        generateAlert = true;
                        setBoolean(ACTIVE_TIME_ALERT_FLAG, true, getHandle());
                    }
                }
            }
        
        // issue the alert
            if (generateAlert) 
            {
                // The alert payload is the elapsed duration as text.
                DataSpecies d = new DsDuration(elapsedActiveTimeSec);
                issueAlert(AlertTypeEnum.RUNTIME, new DxString(d.toString()));
                writeOutput(ELAPSED_ACTIVE_TIME_ALERT_TRIGGER, ExecutableNode.SHARED_TRIGGER);
            }
        }   // done alert generation
    
    // update elapsed active time
        if (time - lastUpdateTime > ELAPSED_TIME_UPDATE_RATE || generateAlert == true) 
        {
            // Writing on an alert keeps the persisted elapsed time in line with the value just
            // reported in the alert.
            lastUpdateTime = time;
            set(ELAPSED_ACTIVE_TIME, new DsDuration(elapsedActiveTimeSec), getHandle());
        }
    }

    /**
     * Reset the active time counter.
     */
    private final void resetActiveTime(int who)
    {
        // Like resetChangeOfStateCount: stamp the reset time, clear alert state, then zero the
        // total.
        getCopy(TIME_OF_ACTIVE_TIME_RESET, timeOfActiveTimeReset);
        timeOfActiveTimeReset.setMillis(System.currentTimeMillis());
        set(TIME_OF_ACTIVE_TIME_RESET, timeOfActiveTimeReset, who);

    // clear all possible alert conditions from last Runtime alert
        setBoolean(ACTIVE_TIME_ALERT_FLAG, false, who);
        set(LAST_ACTIVE_TIME_ALERT, new DsDuration(0), getHandle());

        set(ELAPSED_ACTIVE_TIME,   new DsDuration(0), who);
        // The in-memory total must be cleared too, or the next active sample would write the old
        // total back.
        elapsedActiveTimeMsec = 0;
    }

    /**
     * Return interstart delay period.
     */
    protected int getInterstartDelayTime()
    {
        // Subclasses that use checkInterstartDelay must override this, since checkInterstartDelay
        // calls it and this default throws.
        throw new IllegalStateException();
    }

    /**
     * Return inhibit type.
     */
    protected abstract int getInhibitType();
    
    /**
     * Save interstart delay state.
     */
    protected void setInInterstartDelay(boolean inIntterstartDelay)
    {
        // Subclasses that use checkInterstartDelay must override this as well; it is called on
        // every path through that method.
        throw new IllegalStateException();
    }

    /**
     * Check if enough time has passed between start and stop.
     */
    protected boolean checkInterstartDelay(boolean source, int inhibit)
    {
        // Decides whether an active request may go through. The first active request starts the
        // timer and is refused; later ones are refused until more than delay * 1000 ticks have
        // passed. With a 10 s delay started at tick 5000, a request is permitted only once ticks
        // exceed 15000, which also clears the timer.
        boolean permit        = false;
        int     interstartDelayTime = getInterstartDelayTime();
        
        // The delay only applies to an active request with a nonzero delay and an inhibit value
        // other than 1.
        if (source == ACTIVE && interstartDelayTime != 0 && inhibit != 1) 
        {
    // on start, set interstart delay flag; after delay elapses, let the start through
            long time = Nre.ticks();
            // While the timer runs and has not yet expired, neither branch matches, so permit
            // stays false and the timer keeps its start time.
            if (interstartDelayStartTime != NULL_START_TIME 
                && time > interstartDelayStartTime + 1000 * interstartDelayTime) 
            {
                permit = true;
                interstartDelayStartTime = NULL_START_TIME;
                setInInterstartDelay(false);
            }
            else if (interstartDelayStartTime == NULL_START_TIME) 
            {
                interstartDelayStartTime = Nre.ticks();
                setInInterstartDelay(true);
            }
        }
        else 
        {
    // for other conditions, clear interstart delay
            permit = true;
            // An inactive request, a zero delay or an inhibit of 1 cancels any running delay and
            // permits at once.
            interstartDelayStartTime = NULL_START_TIME;
            setInInterstartDelay(false);
        }
    
        return permit;
    }

    /**
     * By default, the alertText is stored in the ALERT_TEXT property.
     * Return this number to select use the default.
     */
    public int getAlertTextProperty() { return ALERT_TEXT; }

    /**
     * Generate and enqueue an alert.
     */
    private final void issueAlert(AlertTypeEnum eventType, DxObject eventInfo)
    {
        // With no notification class configured, the alert is dropped without being stored or
        // queued.
        NotificationClass nc = getAlertNotificationClass();
        if (nc == null)
            return;   // node is missing its notification class
        
        long tim = System.currentTimeMillis();
        // Every alert from this node uses priority 255.
        short priority = 255;
        int ncId = nc.getId();
        
        DxAlertSetRow newAlert = new DxAlertSetRow(getSwidString(), tim, ncId, priority, eventType,
                                   getAlertText(), eventInfo, getSecurityGroups());
        
        // Only the newest alert of each type is kept; an earlier undelivered one of that type is
        // replaced.
        if (eventType == AlertTypeEnum.RUNTIME)
            runtimeAlert = newAlert;
        else
            cosAlert = newAlert;
            
        // The alert is queued immediately; the stored copy exists only for re-sending later.
        notification().queueAlert(newAlert);
    }

    /**
     * Find the corresponding notification class.
     */
    private final NotificationClass getAlertNotificationClass()
    {
        // The notification class is looked up by the id held in ALERT_NOTIFICATION_CLASS each time
        // an alert is issued.
        int classId = getInt(ALERT_NOTIFICATION_CLASS);
        return notification().getNotificationClass(classId);
    }

    /**
     * Send stored unsent alerts.
     */
    public void sendUndeliveredAlerts()
    {
        // Queues the stored alerts again only while they report themselves as undelivered.
        if (cosAlert != null && cosAlert.isUndelivered())
        {
            notification().queueAlert(cosAlert);
        }
        
        if (runtimeAlert != null && runtimeAlert.isUndelivered())
        {
            notification().queueAlert(runtimeAlert);
        }
    }
////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////
    /**
     * Add supported commands to the command list.
     */
    protected void getCommands(Vector list)
    {
        // The base class commands come first, then this class's four are appended.
        super.getCommands(list);     // need to call the base class
    
        // The set-limit commands carry the current limit values as their default arguments.
        addCmd(list, 15, "resetChangeOfStateCount", 41);
        addCmd(list, 16, "resetActiveTime", 41);
        addCmd(list, CMD_ID_SET_CHANGE_OF_STATE_ALERT_LIMIT, "setChangeOfStateAlertLimit", 41,
               new NodeCommandArg(get(CHANGE_OF_STATE_ALERT_LIMIT)));
        addCmd(list, CMD_ID_SET_ACTIVE_TIME_ALERT_LIMIT, "setRuntimeAlertLimit", 41,
               new NodeCommandArg(get(ACTIVE_TIME_ALERT_LIMIT)));
    }

    /**
     * Handle a user command.
     *
     * @param event the command to handle.
     * @return true if the command was handled.
     */
    protected boolean doCommand(NodeCommandEvent event)
    {
        // Unknown ids fall through to the base class so its commands keep working.
        switch(event.getCommandId())
        {
            case 15 :
                resetChangeOfStateCount(event.getWho());
                return true;
    
            case 16 :
                resetActiveTime(event.getWho());
                return true;
    
            case CMD_ID_SET_CHANGE_OF_STATE_ALERT_LIMIT :
                setChangeOfStateAlertLimit(event);
                return true;
    
            case CMD_ID_SET_ACTIVE_TIME_ALERT_LIMIT :
                setActiveTimeAlertLimit(event);
                return true;
    
            default :
                return super.doCommand(event);
        }
    }

    /**
     * The argument must be a DsDuration, as built by getCommands and DiscreteNodeApi; any other
     * type fails the cast.
     */
    private final void setActiveTimeAlertLimit(NodeCommandEvent event)
    {
        set(ACTIVE_TIME_ALERT_LIMIT, (DsDuration) event.getArg(), event.getWho());
    }

    /**
     * The argument must be a DsInteger for the same reason.
     */
    private final void setChangeOfStateAlertLimit(NodeCommandEvent event)
    {
        set(CHANGE_OF_STATE_ALERT_LIMIT, (DsInteger) event.getArg(), event.getWho());
    }

    /**
     * Respond to value change of a node property.
     */
    protected void notifyPropertyChange(NodePropertyChangeEvent event)
    {
        // Changing a limit clears the matching one-shot flag, so the next count or time that
        // reaches the new limit raises a fresh alert.
        if (event.getProperty() == CHANGE_OF_STATE_ALERT_LIMIT)
        {
            setBoolean(CHANGE_OF_STATE_ALERT_FLAG, false, event.getWho());
        }
        else if (event.getProperty() == ACTIVE_TIME_ALERT_LIMIT)
        {
            setBoolean(ACTIVE_TIME_ALERT_FLAG, false, event.getWho());
        }
    }
    /**
     * Prints the tick-based fields, which are not node properties, after the base class dump.
     */
    public void dump()
    {
        super.dump();
        System.out.println("lastUpdateTime " + lastUpdateTime);
        System.out.println("lastActiveTime " + lastActiveTime);
        System.out.println("elapsedActiveTimeMsec " + elapsedActiveTimeMsec);
    }
    
    /**
     * Resets started by a trigger input are attributed to the handle of the source node.
     */
    public void doHandleTrigger(TriggerData data)
    {
        if (data.getTargetProperty() == RESET_CHANGE_OF_STATE_COUNT_TRIGGER)
            resetChangeOfStateCount(data.getSourceNode().getHandle());
        else if (data.getTargetProperty() == RESET_ELAPSED_ACTIVE_TIME_TRIGGER)
            resetActiveTime(data.getSourceNode().getHandle());
        else
            super.doHandleTrigger(data);
    }
    
    /**
     * Supplies the API object through which callers set the two alert limits by command.
     */
    protected NodeApi createApi()
    {
        return new DiscreteNodeApi(this);
    }

///////////////////////////////////////////////////////////////////////////
// NodeInfo
///////////////////////////////////////////////////////////////////////////

    /**
     * Return a reference to the static nodeInfo object for this class.
     *
     * @return a reference to the nodeInfo object.
     */
    public NodeInfo getStaticInfo() { return nodeInfo; }

    /**
     * Subclasses supply the reliability, the normal or offnormal state, and the event type.
     */
    protected abstract ReliabilityEnum updateReliability();

    protected abstract EventStateEnum checkNormalOffnormal();

    protected abstract EventTypeEnum getEventType();

}
