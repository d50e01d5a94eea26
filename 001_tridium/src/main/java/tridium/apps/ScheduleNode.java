/*
 * Computes a boolean schedule output from seven daily schedules, a list of special events, a
 * holiday schedule and an override input. The static block registers the properties.
 * initExecutable builds the working fields and calls initSchedule, which finds the value in effect
 * now and the next event. Each execute pass then reads the inputs and checks the effective period.
 * It reinitializes after a clock change, a calendar change or a holiday-input change, applies the
 * pending event once it is due, and ends in writeOutputs. getDailySchedule picks the schedule for
 * any date: a special event first, then the holiday schedule, then the weekday schedule. Fields
 * stay null until initExecutable has run, so execute depends on it running first.
 */
package tridium.apps;

import java.util.Vector;

import tridium.apps.calendar.CalendarEvent;
import tridium.apps.calendar.CalendarListener;
import tridium.apps.schedule.dataspecies.DsBooleanTimeValue;
import tridium.apps.schedule.dataspecies.DsDailyRef;
import tridium.apps.schedule.dataspecies.DsDailySchedule;
import tridium.apps.schedule.dataspecies.DsScheduleChain;
import tridium.apps.schedule.dataspecies.DsSpecialEvent;
import tridium.apps.schedule.dataspecies.DsSpecialEventList;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsBooleanPriority;
import tridium.foundation.dataspecies.DsBooleanStatus;
import tridium.foundation.dataspecies.DsColor;
import tridium.foundation.dataspecies.DsDate;
import tridium.foundation.dataspecies.DsDateRange;
import tridium.foundation.dataspecies.DsDateTime;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsExecutionParameters;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsSlaveSync;
import tridium.foundation.dataspecies.DsStatusFlags;
import tridium.foundation.dataspecies.DsTrigger;
import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.enum_.BooleanCmdEnum;
import tridium.foundation.enum_.ControlPriorityEnum;
import tridium.foundation.enum_.EngUnitsEnum;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.node.ControlNode;
import tridium.foundation.node.ExecutableNode;
import tridium.foundation.node.Link;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeConst;
import tridium.foundation.node.NodeInfo;
import tridium.foundation.tags.DsBooleanEnumTags;

/**
 * ScheduleNode is a basic node in the ControlEngine which has a boolean
 * output.
 * The output value is a function of a daily schedule.
 */
public class ScheduleNode extends ControlNode
        implements CalendarListener
{
    /**
     * A single shared icon object that getIcon returns for every instance.
     */
    private static DsUrl     icon = Node.genIconUrl("calendar.gif");
    /**
     * The view id array that getViews returns.
     */
    private static int[]     VIDS = { 2, 4, 22, 23, 24, 3 };

    /**
     * The command id that getCommands registers as "cleanupSpecials" and that doCommand matches to
     * run special-event cleanup.
     */
    public static final int CMD_ID_CLEANUP_OVERRIDES = 0x3E8;
    // Properties.
    public static final int FIRST_INDEX           = 13; // put all properties at higher index
    /**
     * Property indexes run from FIRST_INDEX up to LAST_INDEX, and nodeInfo is sized from
     * LAST_INDEX.
     */
    public static final int PRIORITY              = 13; // <control:priorityForWriting/>
    public static final int EFFECTIVE_PERIOD      = 14; // <control:effectivePeriod/>
    public static final int ACTIVE                = 15; // <control:isActive/>
    public static final int OVERRIDE              = 16; // <control:overrideIn/>
    public static final int HOLIDAY_OVERRIDE      = 17; // <control:holidayOverride/>
    public static final int HOLIDAY_OVERRIDE_DEFAULT = 18; // <control:holidayOverrideDefault/>
    public static final int STATUS_VALUE          = 19; // <control:statusOutput/>
    public static final int PRIORITIZED_VALUE     = 20; // <control:prioritizedOutput/>
    public static final int NEXT_EVENT_TIME       = 21; // <control:nextEventTime/>
    public static final int NEXT_EVENT_VALUE      = 22; // <control:nextEventValue/>
    public static final int ACTIVE_INACTIVE_TEXT  = 23; // <control:activeInactiveText/>
    /**
     * The seven day schedules must stay consecutive in Sunday-to-Saturday order, because
     * getDailySchedule selects SUNDAY_SCHEDULE + dayOfWeek. A day-of-week of 0 gives 24 (Sunday)
     * and 3 gives 27 (WEDNESDAY_SCHEDULE).
     */
    public static final int SUNDAY_SCHEDULE       = 24; 
    public static final int MONDAY_SCHEDULE       = 25; 
    public static final int TUESDAY_SCHEDULE      = 26; 
    public static final int WEDNESDAY_SCHEDULE    = 27; 
    public static final int THURSDAY_SCHEDULE     = 28; 
    public static final int FRIDAY_SCHEDULE       = 29; 
    public static final int SATURDAY_SCHEDULE     = 30; 
    /**
     * getDailySchedule consults this list before the holiday and weekday schedules, and
     * cleanupOldSpecialEvents prunes it.
     */
    public static final int SPECIAL_EVENTS        = 31;
    public static final int ACTIVE_SCHEDULE       = 32; // <control:activeSchedule/>
    public static final int HOLIDAY_SCHEDULE      = 33; // <control:holidaySchedule/>
    /**
     * The day count passed to isExpired when old special events are removed. The default is 14.
     */
    public static final int OVERRIDE_CLEANUP      = 34; // <control:specialCleanup/>
    public static final int COV_TRIGGER           = 35; // control:covTrigger/>
    public static final int ON_ACTIVE_TRIGGER     = 36; // control:onActiveTrigger/>
    public static final int ON_INACTIVE_TRIGGER   = 37; // control:onInactiveTrigger/>
    public static final int MASTER_OUT            = 38; // <control:masterOut/>
    public static final int SLAVE_IN              = 39; // <control:slaveIn/>
    public static final int ACTIVE_COLOR          = 40; // default color
    public static final int INACTIVE_COLOR        = 41; // default color
    public static final int TEMPLATE_URL          = 42; // URL for Schedule Template Ui
    /**
     * writeOutputs reads TRUE_COMMAND when the scheduled value is true and FALSE_COMMAND when it
     * is false. The command forces the output true or false, or releases the prioritized level.
     */
    public static final int TRUE_COMMAND          = 43;
    public static final int FALSE_COMMAND         = 44;
    /**
     * Must equal the highest index declared above, because NodeInfo is created with this size.
     */
    public static final int LAST_INDEX            = 44; // last declared property index

    ///////////////////////////////////////////////////////////////////////////
    // Static Initialization
    ///////////////////////////////////////////////////////////////////////////

    protected static final NodeInfo nodeInfo = new NodeInfo(ControlNode.nodeInfo, LAST_INDEX);
    /**
     * Registers each property with its index, name, settings and default value. The numeric
     * arguments go to NodeInfo as they stand.
     */
    static
    {
        NodeInfo i          = nodeInfo;

        // Replaces the inherited default of property 5 with fixed-minutely execution parameters.
        i.property(5).setDefaultValue(new DsExecutionParameters(NodeConst.EXECUTE_FIXED_MINUTELY));

        // priorityForWriting - priority to be used for writing our output
        i.add(PRIORITY, "priorityForWriting", 19, 4,
                260,
                new DsEnum(ControlPriorityEnum.LEVEL_16));
        
        // effectivePeriod - period this schedule is in effect
        i.add(EFFECTIVE_PERIOD, "effectivePeriod", 31, 4, 
                4260100,
                new DsDateRange(new DsDate(255, 0, 1), new DsDate(255, 11, 31))).addFacets(2);
        
        // active - output providing in/out of effective period, in/out of date range
        i.add(ACTIVE, "isActive",
                1, 0,
                202,
                new DsBoolean(false));

        // overrideIn - input used to override what schedule normally produces
        i.add(OVERRIDE, "overrideIn",
                24, 0,
                170,
                new DsBooleanPriority(ControlPriorityEnum.LEVEL_16, false, true))
                .addFacets().setTags(ACTIVE_INACTIVE_TEXT);

        // holidayOverride
        i.add(HOLIDAY_OVERRIDE, "holidayOverride", "hday",
                26, 0,
                1194,
                new DsBooleanStatus())
                .addFacets().setInputDefault(HOLIDAY_OVERRIDE_DEFAULT); 
        
        // holidayOverrideDefault value to use if not linked to another output
        i.add(HOLIDAY_OVERRIDE_DEFAULT, "holidayOverrideDefault",
                1, 8,
                4202756,
                new DsBoolean(false));

        // statusOutput - boolean output with status flags
        i.add(STATUS_VALUE, "statusOutput", "sOut",
                26, 8,
                1226,
                new DsBooleanStatus())
                .addFacets().setTags(ACTIVE_INACTIVE_TEXT);

        // prioritizedOutput - boolean with prioritized value and its level
        i.add(PRIORITIZED_VALUE, "prioritizedOutput", "pOut",
                24, 8,
                1226,
                new DsBooleanPriority())
                .addFacets().setTags(ACTIVE_INACTIVE_TEXT);
        
        // nextEventTime
        i.add(NEXT_EVENT_TIME, "nextEventTime", "nxtTime",
                32, 0,
                714,
                new DsDateTime());

        // nextEventValue
        i.add(NEXT_EVENT_VALUE, "nextEventValue", "nxtVal",
                    26, 0,
                    714,
                    new DsBooleanStatus())
                    .addFacets().setTags(ACTIVE_INACTIVE_TEXT);
        
        // activeInactiveText
        i.add(ACTIVE_INACTIVE_TEXT, "activeInactiveText", 70,
                4, 4202756,
                new DsBooleanEnumTags());
        
        // Daily Schedules...
        i.add(SUNDAY_SCHEDULE, "sunday", 78,
        4, 4260613,
            new DsDailySchedule(10));
        
        // Each day is built as its own DsDailySchedule default, so the days do not share one
        // default object.
        i.add(MONDAY_SCHEDULE, "monday", 78,
        4, 4260613,
            new DsDailySchedule(10));
        
        i.add(TUESDAY_SCHEDULE, "tuesday", 78,
        4, 4260613,
            new DsDailySchedule(10));
        
        i.add(WEDNESDAY_SCHEDULE, "wednesday", 78,
        4, 4260613,
            new DsDailySchedule(10));
        
        i.add(THURSDAY_SCHEDULE, "thursday", 78,
        4, 4260613,
            new DsDailySchedule(10));
        
        i.add(FRIDAY_SCHEDULE, "friday", 78,
        4, 4260613,
            new DsDailySchedule(10));
                 
        i.add(SATURDAY_SCHEDULE, "saturday", 78,
        4, 4260613,
            new DsDailySchedule(10));
        
        // specialEvents - exception days
        i.add(SPECIAL_EVENTS, "specialEvents", 81,
        4, 4262661,
        new DsSpecialEventList());

        // activeSchedule - the schedule currently in effect
        i.add(ACTIVE_SCHEDULE,
                "activeSchedule",
                77,
                0, 651,
                new DsDailyRef());
        
        //holidaySchedule - the schedule used for holidays 
        i.add(HOLIDAY_SCHEDULE,
                "holidaySchedule",
                80,
                4,
                4260613,
                new DsSpecialEvent(new DsUrl(), "Holiday Schedule"));
        
        // specialCleanup - number of days after which to cleanup special events
        i.add(OVERRIDE_CLEANUP, "specialCleanup", 5,
                4,
                260,
                new DsInteger(14))
                .addFacets().setFixedEngUnits(EngUnitsEnum.DAYS);

        // covTrigger
        i.add(COV_TRIGGER, "covTrigger", 63,
                8, 64,
                new DsTrigger());

        // onActiveTrigger
        i.add(ON_ACTIVE_TRIGGER, "onActiveTrigger", 63,
                8, 64,
                new DsTrigger());

        // onInactiveTrigger
        i.add(ON_INACTIVE_TRIGGER, "onInactiveTrigger", 63,
                8, 64,
                new DsTrigger());

        // masterOut
        i.add(MASTER_OUT, "masterOut", 58,
                8, 64,
                new DsSlaveSync());

        // slaveIn
        i.add(SLAVE_IN, "slaveIn", 58,
                8, 32,
                new DsSlaveSync());
        
        // activeColor - defaultColor to use for the active text property
        i.add(ACTIVE_COLOR,
        "activeColor", 29,
        7, 4,
        new DsColor(0xff00));
        
        // inactiveColor - defaultColor to use for the inactive text property
        i.add(INACTIVE_COLOR,
        "inactiveColor", 29,
        7, 4,
        new DsColor(0x969696));
        
        // <control:templateUrl/> - URL for ScheduleTemplateUi
        i.add( TEMPLATE_URL, 
               "templateUrl", 
               64,
               7, 4,
               new DsUrl());
        
        // <control:trueCommand/>		
		i.add(TRUE_COMMAND, "trueCommand", 19,
		      4, 4,
		      new DsEnum(BooleanCmdEnum.TRUE));
		
		 // <control:falseCommand/>		
		i.add(FALSE_COMMAND, "falseCommand", 19,
		        4, 4,
		        new DsEnum(BooleanCmdEnum.FALSE));
    }

    public int getDefaultView() { return 4; }
    public DsUrl getIcon() { return icon; }
    public String getType() { return "Schedule"; } 
    public String getDisplayType() { return "Sched"; }
    
    
    /**
     * The prioritized output serves as the node's summary value.
     */
    public int getSummaryStringProperty() { return PRIORITIZED_VALUE; }

    ///////////////////////////////////////////////////////////////////////////
    // Control Engine
    ///////////////////////////////////////////////////////////////////////////

    private boolean                 initialized = false;    // for warm restarts
    /**
     * The system time mark from the previous pass. execute compares it with a fresh mark to detect
     * a change of the controller clock.
     */
    private long                    timeMark;
    /**
     * The date and time that every schedule lookup compares against. It is refreshed at the start
     * of execute and in initSchedule.
     */
    private DsDateTime              now;
    /**
     * The day of week last processed. When execute sees a different day it runs rollover handling.
     */
    private int                     currentDay;
    /**
     * The pending event. It is null when no event exists in the coming week, and execute retries
     * the search each pass while it is null.
     */
    private NextEvent               nextEvent;
    /**
     * The value the schedule itself produces, before the override and the true/false commands are
     * applied.
     */
    private DsBoolean               presentValue;
    /**
     * Records which property supplied the schedule in effect: a weekday schedule,
     * HOLIDAY_SCHEDULE, or OVERRIDE while overridden. writeOutputs copies it to ACTIVE_SCHEDULE.
     */
    private DsDailyRef              activeSchedule;
    private DsBooleanStatus         holidayOverride;
    private DsBooleanPriority       override;
    /**
     * Whether the override level was null on the previous pass. execute uses it to spot the return
     * to automatic.
     */
    private boolean                 overrideWasAuto;
    /**
     * The holiday override value seen last. A difference from the current input causes a
     * reinitialization.
     */
    private boolean                 prevHolidayOverride;
    /**
     * Set by calendarChange and cleared by the next execute that gets past the effective-period
     * check, which then reinitializes.
     */
    private boolean                 calendarHasChanged;
    // outputs
    private DsStatusFlags           statusFlags;
    /**
     * The working copies of the outputs. writeOutputs fills them and writes them each pass.
     */
    private DsBooleanStatus         statusValue;
    private DsBooleanPriority       prioritizedValue;
    private DsDateTime              nextEventTime;
    private DsBoolean               nextEventValue;
    private DsDateRange             effectivePeriod;
    private DsBoolean               active;
    private DsScheduleChain         chainIn;
    private DsScheduleChain         chainOut;
    
    /**
     * The calendar found at the other end of the HOLIDAY_OVERRIDE link. It is null when that link
     * is absent or the linked node is not a CalendarNode.
     */
    private CalendarNode            calendar;
    
    
    /**
     * On initialization, setup local variables to their defaults and ignore
     * any saved state.
     */
    protected void initExecutable()
    {
        this.now                    = DsDateTime.currentDateTime();
        this.active                 = new DsBoolean(false);
        this.override               = new DsBooleanPriority(ControlPriorityEnum.LEVEL_16, false, true);
        // Taken from the freshly built override, so the first execute sees a transition only if
        // readInputs changes the level.
        this.overrideWasAuto        = override.isLevelNull();
        this.holidayOverride        = new DsBooleanStatus();
        this.presentValue           = new DsBoolean(false);
        this.activeSchedule         = new DsDailyRef();
        this.statusValue            = new DsBooleanStatus();
        this.prioritizedValue       = new DsBooleanPriority();
        // Status flags are read again by readInputs on every pass.
        this.statusFlags            = getStatusFlags(1);
        // A clone, so that later copyFrom calls on nextEventTime do not move now.
        this.nextEventTime          = (DsDateTime)this.now.clone();
        this.nextEventValue         = new DsBoolean(false);
        this.calendarHasChanged     = false;

        this.chainOut               = new DsScheduleChain(statusFlags, presentValue.value, now, false, active.value);
        
        // The baseline mark for the first clock-change check in execute.
        timeMark                    = Sys.markSystemTime();
        // On the first call initialized is still false, so initSchedule computes state without
        // writing outputs and then sets the flag.
        initSchedule();
    }

    /**
     * Keeps calendar listener registration in step with the HOLIDAY_OVERRIDE link, so that
     * calendar edits reach calendarChange.
     */
    protected void postInitLinks() 
    { 
        Link holidayOverrideLink = getLinkForProperty(HOLIDAY_OVERRIDE);
        if(holidayOverrideLink == null)
        {
            // The link is gone, so stop listening to the calendar tracked before.
            if(calendar!=null)
            {
               calendar.removeCalendarListener(this);
               calendar = null;
            }
        }
        else
        {
            try
            {
                // The cast throws for a source that is not a calendar. Holidays then come only
                // from the input value.
                calendar = (CalendarNode)holidayOverrideLink.getResolvedOther();
                calendar.addCalendarListener(this);
                
            }
            catch(ClassCastException cce)
            {
                calendar = null;                
            }
        }
    }
    
    /**
     * Unregisters from the calendar so it no longer calls this node.
     */
    protected void cleanupExecutable() { if(calendar!=null) calendar.removeCalendarListener(this); }
    
    /**
     * Rebuilds schedule state from scratch. It deactivates every day schedule and the special
     * events, recomputes active and the current value, activates today's schedule, and looks up
     * the next event.
     */
    protected void initSchedule()
    {
        // remove current active schedule, if any
        ((DsDailySchedule)get(SUNDAY_SCHEDULE)).deactivate();
        ((DsDailySchedule)get(MONDAY_SCHEDULE)).deactivate();
        ((DsDailySchedule)get(TUESDAY_SCHEDULE)).deactivate();
        ((DsDailySchedule)get(WEDNESDAY_SCHEDULE)).deactivate();
        ((DsDailySchedule)get(THURSDAY_SCHEDULE)).deactivate();
        ((DsDailySchedule)get(FRIDAY_SCHEDULE)).deactivate();
        ((DsDailySchedule)get(SATURDAY_SCHEDULE)).deactivate();
        ((DsSpecialEventList)get(SPECIAL_EVENTS)).deactivate();

        // Reads the clock again, because this runs on clock changes and property edits between
        // passes.
        now = DsDateTime.currentDateTime();
        
        // active
        effectivePeriod = (DsDateRange)get(EFFECTIVE_PERIOD);
        // active is true only when today's date falls inside the effective period.
        active.value = effectivePeriod.includes(now.getDate());
        
        //setup for starting schedule based on rules in saved properties..  
        activeSchedule.setValues(-1, -1);
        // Snapshot used by execute to detect a later change of the holiday input.
        prevHolidayOverride = holidayOverride.getBoolean();
        
        // presentValue
        DsBooleanTimeValue currentEvent = getCurrentEvent();
        // With no event found in the past week, the schedule value defaults to false.
        if (currentEvent != null)
            presentValue.value = currentEvent.getValue();
        else
            presentValue.value = false;

        // active schedule
        currentDay = now.getDate().getDayOfWeek();
        // Passing activeSchedule lets getDailySchedule record which property supplied today's
        // schedule.
        DsDailySchedule actSched = getDailySchedule(now.getDate(), activeSchedule);
        
        // Activates today's schedule from the current time of day.
        actSched.activate(now.getTime());
        
        // next event
        nextEvent = getNextEvent();
        // When no event exists in the coming week, nextEventTime and nextEventValue keep their
        // previous contents.
        if (nextEvent != null)
        {
            nextEventTime.copyFrom(nextEvent.getDateTime());
            nextEventValue.value = nextEvent.getValue();
        }
        
        // Skipped on the first call from initExecutable, when output writing is not yet expected.
        if(initialized) writeOutputs();
        
        initialized = true;
    }

    /**
     * The guard keeps property changes or clock checks that arrive before initExecutable from
     * running initSchedule on null fields.
     */
    public void reinitSchedule()
    {
        if (initialized)
            initSchedule();
    }
    
    /**
     * Once the calendar link has been removed, a stray notification unregisters this node from its
     * source. Otherwise it only sets a flag, and execute does the work.
     */
    public void calendarChange(CalendarEvent ce )
    {
        CalendarNode c = ce.getSource();
        if(calendar==null) c.removeCalendarListener(this);
        else calendarHasChanged = true;
    }
    
    public CalendarNode getCalendar() 
    { 
        return calendar;
    }
    
    public int[] getViews() { return VIDS; }

    /**
     * Index 0 is Sunday and index 6 is Saturday, matching the property order.
     */
    public DsDailySchedule[] getWeeklySchedule() 
    {
        DsDailySchedule[] weekly = new DsDailySchedule[7];
        weekly[0] = (DsDailySchedule)get(SUNDAY_SCHEDULE);
        weekly[1] = (DsDailySchedule)get(MONDAY_SCHEDULE);
        weekly[2] = (DsDailySchedule)get(TUESDAY_SCHEDULE);
        weekly[3] = (DsDailySchedule)get(WEDNESDAY_SCHEDULE);
        weekly[4] = (DsDailySchedule)get(THURSDAY_SCHEDULE);
        weekly[5] = (DsDailySchedule)get(FRIDAY_SCHEDULE);
        weekly[6] = (DsDailySchedule)get(SATURDAY_SCHEDULE);
        
        return weekly;
    } 

    /**
     * Returns the stored ACTIVE_SCHEDULE property, which writeOutputs updates from the working
     * activeSchedule field.
     */
    public DsDailyRef getActiveSchedule()
    {
        return (DsDailyRef)get(ACTIVE_SCHEDULE);
    }

    /**
     * When readInput reports no value for the override, the override is set to automatic, so
     * writeOutputs follows the schedule.
     */
    public void readInputs()
    {
        // override
        if (!readInput(OVERRIDE, override))
            override.setAuto(true);
        
        // holidayOverride
        readInput(HOLIDAY_OVERRIDE, holidayOverride);
        
        // statusFlags
        statusFlags = getStatusFlags(1);
    }
   
    /**
     * The order of steps matters. Clock-change handling precedes the refresh of now, inputs are
     * read before the effective-period test, and writeOutputs always runs last, including on the
     * early return.
     */
    public void execute()
    {
        long timeNow = Sys.markSystemTime();
        
         //Check for a change in the time/date setting on the controller
        if (Sys.hasSystemTimeChanged(timeMark, timeNow))
        {
            reinitSchedule();
        }

        // The mark is stored after the check, so each comparison covers exactly one pass.
        timeMark = timeNow;

        // update now
        now.setDateTime(System.currentTimeMillis());
        
        // read all inputs
        readInputs();

        // determine if we are active or not
        effectivePeriod = (DsDateRange)get(EFFECTIVE_PERIOD);
        // Outside the effective period, writeOutputs releases the prioritized level, and day
        // rollover and event handling are skipped for the pass.
        active.value = effectivePeriod.includes(now.getDate());
        if (!active.value)   // if not in effect, write the outputs and return
        {
            writeOutputs();
            return;
        }

        if (calendarHasChanged)
        {
            // Cleared before reinitializing, so one calendar change causes one rebuild.
            calendarHasChanged = false;
            reinitSchedule();
        }
            
        // Next, if the override input is null (automatic), and if the previous
        // pass the override was *NOT* null, our active schedule needs to be reset.              
        if (override.isLevelNull() != overrideWasAuto)
        {
            // update current override state
            overrideWasAuto = override.isLevelNull();
            // On the return to automatic, the recorded schedule is cleared and recomputed, so it
            // no longer names OVERRIDE, which writeOutputs set while the override was active.
            if (overrideWasAuto)
            {
                activeSchedule.setValues(-1, -1);                 
                getDailySchedule(now.getDate(), activeSchedule);
            }
        }
         
        if(prevHolidayOverride != holidayOverride.getBoolean())
        {
            // The snapshot is updated first, and the rebuild then picks between the holiday and
            // weekday schedules using the new input.
            this.prevHolidayOverride = holidayOverride.getBoolean();
            reinitSchedule();
        }   
        
        // For Special Events we have to check when the day rolls over, and remove any old events that have expired.
        if (currentDay != now.getDate().getDayOfWeek())
        {
            // The day has rolled over. Special events expired as of the new date are removed
            // before the new day's schedule is chosen.
            cleanupOldSpecialEvents(now.getDate());
            
            currentDay = now.getDate().getDayOfWeek();

            // reactivate the schedule in effect for the new day so it will execute
            DsDailySchedule dailySchedule = getDailySchedule(now.getDate(), activeSchedule);
            
            // Today's schedule is reactivated so its events become ready for the new day.
            dailySchedule.activate();
        }
       

         // check if a new schedule action has become active
        // check for next event
        if (nextEvent == null)
        {
            // A missing next event is searched for again, since schedules or the date may have
            // changed.
            nextEvent = getNextEvent();
            if (nextEvent != null)
            {
                nextEventTime.copyFrom(nextEvent.getDateTime());
                nextEventValue.value = nextEvent.getValue();
            }
        }

        // action to be taken?
        if (nextEvent != null)
        {
            // For an event on another weekday, only its ready flag gates it and no time of day is
            // compared.
            if (nextEvent.weekday != currentDay)
            {
                if (nextEvent.event.isReady())
                {
                    // Applying an event clears its ready flag, so the same event is not applied
                    // twice. The following event is then searched from the current time.
                    presentValue.value = nextEvent.event.getValue();
                    nextEvent.event.setReady(false);

                    nextEvent = getNextEvent();
                    if (nextEvent != null)
                    {
                        nextEventTime.copyFrom(nextEvent.getDateTime());
                        nextEventValue.value = nextEvent.getValue();
                    }
                }
            }
            else if ( (now.getTime().isNotBefore(nextEvent.event.getTime(), false)) && (nextEvent.event.isReady()) )
            {
                presentValue.value = nextEvent.event.getValue();
                nextEvent.event.setReady(false);

                nextEvent = getNextEvent();
                if (nextEvent != null)
                {
                    nextEventTime.copyFrom(nextEvent.getDateTime());
                    nextEventValue.value = nextEvent.getValue();
                }
            }
        }

        // finally, write all outputs
        writeOutputs();
    }

    /**
     * Remove all SpecialEvent objects that are expired relative to the given
     * date, using the configured cleanup period in days.
     *
     * @param currentDate the current date
     */
    public void cleanupOldSpecialEvents(DsDate currentDate)
    {
        // Works on a clone of the list and stores the result back with set, so the property is
        // replaced as a whole.
        DsSpecialEventList efl = (DsSpecialEventList)((DsSpecialEventList)get(SPECIAL_EVENTS)).clone();
        int cleanupDays = getInt(OVERRIDE_CLEANUP);
        
        synchronized (efl)
        {
            // Scans every slot up to the maximum size and skips empty ones. After a removal, i--
            // checks the same slot again, which matters when removal moves later entries down.
            int size = efl.getMaxSize();

            for (int i = 0; i < size; i++)
            {
                DsSpecialEvent afl = efl.getEvent(i);
                if (afl == null) continue;
            
                if ( afl.isExpired(currentDate, cleanupDays) ) 
                {
                    efl.removeEvent(i);
                    i--;
                }
            }
            set(SPECIAL_EVENTS, efl, getHandle());
        }
    }
    
    //////////////////////////////////////////////////////////////////////////
    // Helper Methods
    //////////////////////////////////////////////////////////////////////////

    protected void writeOutputs()
    {
        // The old status value and old release state are captured to decide below whether COV
        // triggers fire.
        boolean oldStatusValue = statusValue.getBoolean();
        boolean newStatusValue = false;
        boolean oldPrioritizedValueLvl = prioritizedValue.isLevelNull();
        boolean newPrioritizedValueLvl = false;

        // Override input ?
        if (!override.isLevelNull())
        {
            // A non-null override level wins over the schedule and marks OVERRIDE as the source of
            // the active schedule.
            newStatusValue = override.getBoolean();

            // the active schedule now comes from the override input
            activeSchedule.setPropIndex(OVERRIDE);
        }
        // If not active, the prioritized output is released
        else if (!active.value)
        {
            // When inactive, the status value is false and the prioritized level is released.
            newPrioritizedValueLvl = true;
        }
        else
        {
            // The schedule value passes through the configured command. For example, presentValue
            // true with TRUE_COMMAND set to FALSE gives a status of false. Any command other than
            // TRUE or FALSE keeps presentValue as the status but releases the prioritized level.
            tridium.foundation.Enum cmd = null;
            
            // Output is a boolean value.
            newStatusValue = presentValue.value;
            
            // Get the current execution commands and process accordingly.
            if(newStatusValue)
            {
                cmd = getEnum(TRUE_COMMAND);
            }
            else
            {
                cmd = getEnum(FALSE_COMMAND);
            }                
             
            // Now act on the enumerated commands.
            if(cmd == BooleanCmdEnum.TRUE)
            {
                newStatusValue = true;
            }
            else if(cmd == BooleanCmdEnum.FALSE)
            {
                newStatusValue = false;
            }
            else // treat any other possible value as a null
            {
                newPrioritizedValueLvl = true;
            }
        }

        // set the local status value
        statusValue.setBoolean(newStatusValue);
        statusValue.setStatusFlags(statusFlags);
        
        // set the local prioritized value
        prioritizedValue.setBoolean(newStatusValue);
        prioritizedValue.setLevel(getPriority(PRIORITY));
        // The prioritized level is null only with no override and a release requested by the
        // inactive or command branch.
        prioritizedValue.setLevelNull(override.isLevelNull() && newPrioritizedValueLvl);
        
        // write all output values
        set(ACTIVE_SCHEDULE, activeSchedule, getHandle());
        writeOutput(ACTIVE, active);
        writeOutput(STATUS_VALUE, statusValue);
        writeOutput(PRIORITIZED_VALUE, prioritizedValue);
        writeOutput(NEXT_EVENT_TIME, nextEventTime);
        writeOutput(NEXT_EVENT_VALUE, nextEventValue);

        // trigger COV if output value changed
        if ((oldStatusValue != newStatusValue) ||
            (oldPrioritizedValueLvl != newPrioritizedValueLvl))
        {
            writeOutput(COV_TRIGGER, ExecutableNode.SHARED_TRIGGER);
            if (newStatusValue)
                writeOutput(ON_ACTIVE_TRIGGER, ExecutableNode.SHARED_TRIGGER);
            else
                writeOutput(ON_INACTIVE_TRIGGER, ExecutableNode.SHARED_TRIGGER);
        }
    }

    public DsBooleanTimeValue getCurrentEvent()
    {
        return getCurrentEvent(null);
    }

    /**
     * Finds the event in effect now. If today's first event is not after the current time, today's
     * schedule supplies the previous event. Otherwise it walks back one day at a time, taking each
     * day's last event, and stops after reaching the same weekday one week earlier. With Monday's
     * first event at 07:00 and the time at 06:00, it checks Sunday back through last Monday and
     * returns null if all seven days are empty.
     */
    public DsBooleanTimeValue getCurrentEvent(DsDailyRef schedRef)
    {
        DsDate firstDate = now.getDate();
        DsDate date = firstDate;
        // A null day means today.
        DsDailySchedule dailySchedule = getDailySchedule(null, schedRef);
        DsBooleanTimeValue prevVal = dailySchedule.getFirstEvent();
        if((prevVal != null) && (!now.getTime().isBefore(prevVal.getTime())))
        {
            return dailySchedule.getPreviousEvent(now.getTime());
        }
        // Go to the beginning of the loop and get the prior day.
        else do
        {
            date = date.getPrevDay();
            prevVal = getDailySchedule(date, schedRef).getLastEvent();
            if (prevVal != null)
                return prevVal;
        }
        // use the first date to get the day to look for.
        while (date.getDayOfWeek() != firstDate.getDayOfWeek());
        return null;
    }

    /**
     * Pairs a schedule event with the weekday it falls on and fixes its calendar date at
     * construction, using the outer now.
     */
    protected class NextEvent
    {
        private int weekday;
        private DsDate date;
        private DsBooleanTimeValue event;
        private DsDateTime dateTime;
        boolean changed;

        public String toString() 
        { 
            StringBuffer buf = new StringBuffer();
            return buf.append(weekday).append(") ").append(event.toString()).toString(); 
        }
        
        /**
         * Returns today when the weekday matches and the event is still later today. Otherwise it
         * counts forward from one to seven days to the weekday. From a Friday, a Monday event is 3
         * days ahead, and a Friday event already past today is 7 days ahead.
         */
        private final DsDate getDate()
        {
            if ((now.getDate().getDayOfWeek() == weekday) &&
                    (event.getTime().isAfter(now.getTime()))){
                return now.getDate();
            }

            DsDate dt = (DsDate)now.getDate().clone();
            int dayOfWeek = dt.getDayOfWeek();
            int daysToAdd = 0;
            do
            {
                dayOfWeek = DsDate.getNextDayOfWeek(dayOfWeek);
                daysToAdd++;
            }
            while (dayOfWeek != weekday);
            dt.setDayOfMonth(dt.getDayOfMonth() + daysToAdd);

            return dt;
        }

        /**
         * Built on first use and cached. Because date was fixed in the constructor, later changes
         * to now do not move it.
         */
        public DsDateTime getDateTime()
        {
            if(dateTime != null) return dateTime;
            else return dateTime = new DsDateTime(date, event.getTime());
                
        }

        public boolean getValue() { return event.getValue(); }

        /**
         * Must be constructed after now is current, because getDate reads it.
         */
        public NextEvent(int weekday, DsBooleanTimeValue event)
        {
            this.weekday = weekday;
            this.event = event;
            date = getDate();
            
            changed = true;
        }
        
    }

    public NextEvent getNextEvent()
    {
        return getNextEvent(null);
    }

    /**
     * When today has no events, or the current time is not before today's last event, it scans
     * following days for the first event and ends after one week, back on today's weekday.
     * Otherwise today's next event after now is used. At 18:00 with today's last event at 17:00,
     * tomorrow's first event is returned if tomorrow has one.
     */
    public NextEvent getNextEvent(DsDailyRef schedRef)
    {
        // if the next event time is later in the current day, return that
        // otherwise, iterate over schedules until one is found
        DsDate firstDate = now.getDate();
        DsDate date = firstDate;
        
        // Supplies a ref for getDailySchedule to record into when the caller passes none. That ref
        // is discarded afterwards.
        if(schedRef==null) schedRef = new DsDailyRef();
        
        DsDailySchedule dailySchedule = getDailySchedule(null, schedRef);
        DsBooleanTimeValue nextVal = dailySchedule.getLastEvent();
        if(nextVal==null || now.getTime().isNotBefore(nextVal.getTime(), false))
        {
        
            do
            {
                date = date.getNextDay();
                nextVal = getDailySchedule(date, schedRef).getFirstEvent();
                if (nextVal != null)
                    return new NextEvent(date.getDayOfWeek(), nextVal);
            }
            // use the first date to get the day to look for.
            while (date.getDayOfWeek() != firstDate.getDayOfWeek());
            return null;
        }
        // The event is later today, so it is tagged with today's weekday.
        return new NextEvent(date.getDayOfWeek(), dailySchedule.getNextEvent(now.getTime()));
    }

    /**
     * Returns the daily schedule in effect on the given day; null means today.
     */
    public DsDailySchedule getDailySchedule(DsDate day)
    {
        return getDailySchedule(day, null);
    }
    
    /**
     * Chooses the schedule for a date in precedence order and, when schedRef is given, records
     * which property supplied it.
     */
    protected DsDailySchedule getDailySchedule(DsDate day, DsDailyRef schedRef)
    {
        // A null day, or one equal to now's date, counts as today. This governs whether the
        // holiday override input applies.
        boolean dateIsToday = (day == null) || day.equals(now.getDate()) == true;
        
        if(dateIsToday && day == null)
        {
            // A null day is resolved from the system clock at call time.
            day = DsDate.currentDate();           
        }
        
        // 1. a special event for the day takes precedence
        DsSpecialEventList        efl = (DsSpecialEventList)get(SPECIAL_EVENTS);
        // A special event matching the date takes precedence over holidays and weekdays.
        DsSpecialEvent        exList = efl.getEvent(day, schedRef);
        if (exList != null) return exList.getDailySchedule();

        // 2. if today is holiday then use holidays schedule,
        DsSpecialEvent holidaySched = null;

       // the holiday override input applies to today only, the linked calendar to any date
        if(   (dateIsToday && holidayOverride.getBoolean())
                || (calendar != null &&  calendar.isActive(day))
                 )
        {
            // The holiday schedule applies for a true holiday override input today, or for any
            // date the linked calendar reports active.
            holidaySched = (DsSpecialEvent)get(HOLIDAY_SCHEDULE);
        }
        
        if (holidaySched != null)
        {
            if(schedRef!=null)
            {
                schedRef.setPropIndex(HOLIDAY_SCHEDULE);
            }
            
            return holidaySched.getDailySchedule();
        }
        else
        {
            int day2 = day.getDayOfWeek();
            // 3. else use the weekly default schedule.
            // record which property supplied the schedule
            if(schedRef!=null)
            {
                // Records the weekday property. For example, a day-of-week of 2 records 26,
                // TUESDAY_SCHEDULE.
                schedRef.setPropIndex(SUNDAY_SCHEDULE + day2);
            }
            DsDailySchedule defaultSchedule = (DsDailySchedule)get(SUNDAY_SCHEDULE + day2);
            
            return defaultSchedule;
        }
    }
    /**
     * Returns a default SpecialEvent Description string. Used for creating default special event
     */
    public String getDefaultEventDescription()
    {
        // Starts numbering from the current event count and increments until the name is unused.
        // With 3 events it tries "Special Event 3", then "Special Event 4" if that exists, and so
        // on.
        DsSpecialEventList efl = (DsSpecialEventList)get(SPECIAL_EVENTS);
        int index = efl.getEventCount(); //get the # of entries
        String desc = "Special Event " + (index);
        //Ensure name returned does not exist
        while(efl.exists(desc))desc = "Special Event " + (++index); //if it exits increment the index and get a new string
        return desc;
    }
    
    /**
     * Notification that a property has changed.
     */
    protected void notifyPropertyChange(NodePropertyChangeEvent evt)
    {
        // Proxies skip this, so only the executing node rebuilds its schedule.
        if(isProxy()) return;
        switch (evt.getProperty())
        {
            // Any change to the effective period, a day schedule, the special events or the
            // holiday schedule rebuilds the schedule state at once, instead of waiting for the
            // next pass.
            case EFFECTIVE_PERIOD:
            case SUNDAY_SCHEDULE:
            case MONDAY_SCHEDULE:
            case TUESDAY_SCHEDULE:
            case WEDNESDAY_SCHEDULE:
            case THURSDAY_SCHEDULE:
            case FRIDAY_SCHEDULE:
            case SATURDAY_SCHEDULE:
            case SPECIAL_EVENTS:
            case HOLIDAY_SCHEDULE:
            {
                // reinit the schedules
                reinitSchedule();
            }
            break;
        }
    }
    
    public void getCommands(Vector list)
    {
        super.getCommands(list);
        // Adds the special-event cleanup command to those offered by the superclass.
        addCmd(list, CMD_ID_CLEANUP_OVERRIDES, "cleanupSpecials", 1);
    }

    public boolean doCommand(NodeCommandEvent ev)
    {
        switch (ev.getCommandId())
        {
            // Runs the cleanup against the current system date. Every other command id goes to the
            // superclass.
            case CMD_ID_CLEANUP_OVERRIDES:
                cleanupOldSpecialEvents(DsDate.currentDate());
                return true;
        }
        return super.doCommand(ev);
    }
    
    ////////////////////////////////////////////////////////////////
    // StaticInfo
    ////////////////////////////////////////////////////////////////

    public NodeInfo getStaticInfo() { return nodeInfo; }


}
