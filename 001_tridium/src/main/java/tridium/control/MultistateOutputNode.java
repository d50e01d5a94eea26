/*
 * Drives a multistate integer output from a priority array, one cycle at a time. readInputs takes
 * the winning array entry and the status feedback. calculate applies the minimum on/off hold and
 * the interstart delay, then records state changes. writeOutputs publishes the present value, the
 * prioritized output, the status output and two feedback outputs. The MINIMUM_ON_OFF slot is
 * shared state: doChangeOfState writes the held command there and starts a soft timer, and
 * timerExpired writes the timer's data back into the slot. Operator commands from doCommand land
 * at the manual-operator and life-safety levels. initExecutable must run first because it creates
 * every working value the cycle uses.
 */
package tridium.control;

import java.util.Vector;

import tridium.datax.DxObject;
import tridium.datax.types.DxInteger;
import tridium.foundation.Alert;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsBooleanStatus;
import tridium.foundation.dataspecies.DsDuration;
import tridium.foundation.dataspecies.DsExecutionParameters;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsIntegerPriority;
import tridium.foundation.dataspecies.DsIntegerPriorityArray;
import tridium.foundation.dataspecies.DsIntegerStatus;
import tridium.foundation.dataspecies.DsPriorityValue;
import tridium.foundation.enum_.ControlPriorityEnum;
import tridium.foundation.enum_.EventStateEnum;
import tridium.foundation.enum_.EventTypeEnum;
import tridium.foundation.enum_.ReliabilityEnum;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.node.NodeCommandArg;
import tridium.foundation.node.NodeConst;
import tridium.foundation.node.NodeInfo;
import tridium.foundation.tags.DsIntegerCommandTags;
import tridium.foundation.tags.DsIntegerEnumTags;
import tridium.foundation.tags.DsTags;
import tridium.notification.util.CommandFailureEventSource;
import tridium.notification.util.CommandFailureEventSupport;
import tridium.nre.Nre;
import tridium.nre.drivers.TimerListener;

/**
 * <p>This node is a multistate output node.
 */
public class MultistateOutputNode
    extends DiscreteNode
    implements CommandFailureEventSource, TimerListener
{
    // ---- Property ids ----

    public static final int FIRST_INDEX = 50;

    /**
     * Ids 50 to 67 continue after DiscreteNode's properties, and LAST_INDEX sizes this node's
     * NodeInfo.
     */
    public static final int PRIORITY_ARRAY = 50;

    public static final int STATUS_INPUT = 51;

    public static final int PRESENT_VALUE = 52;

    public static final int STATUS_OUTPUT = 53;

    public static final int RELINQUISH_DEFAULT = 54;

    public static final int STATE_TEXT = 55;

    public static final int MANUAL_COMMAND = 56;

    public static final int EMERGENCY_COMMAND = 57;

    public static final int PRIORITIZED_OUTPUT = 58;

    public static final int RESTART_DISABLE = 59;

    public static final int MINIMUM_ON_TIME = 60;

    public static final int MINIMUM_OFF_TIME = 61;

    public static final int PER_STATE_MINIMUM_ON_TIME = 62;

    public static final int COMMAND_TAGS = 63;

    public static final int STATUS_FEEDBACK_OUTPUT = 64;

    public static final int BOOLEAN_STATUS_FEEDBACK_OUTPUT = 65;

    public static final int INTERSTART_DELAY_TIME = 66;

    public static final int IN_INTERSTART_DELAY = 67;

    public static final int LAST_INDEX = 67;



// NodeInfo initialization
    protected static final NodeInfo nodeInfo = new NodeInfo(DiscreteNode.nodeInfo, LAST_INDEX);
    static
    {
        // Property 5 is inherited, and its default is replaced here with execution parameters
        // built from EXECUTE_NORMAL and EXECUTE_OUTPUT.
        nodeInfo.property(5)
            .setDefaultValue(new DsExecutionParameters
                (NodeConst.EXECUTE_NORMAL, NodeConst.EXECUTE_OUTPUT));

        // Every property that calls setTags(STATE_TEXT) displays its integer values with the state
        // text tags, and the priority array uses relinquishDefault as its input default.
        nodeInfo.add(PRIORITY_ARRAY,                    "priorityArray",        "pIn",  49, 2, 1194, new DsIntegerPriorityArray()).addFacets().setTags(STATE_TEXT).setInputDefault(RELINQUISH_DEFAULT);
        nodeInfo.add(STATUS_INPUT,                      "statusInput",          "sIn",  50, 8, 1194, new DsIntegerStatus()).addFacets().setTags(STATE_TEXT);
        nodeInfo.add(PRESENT_VALUE,                     "presentValue",                 5,  0, 202,  new DsInteger()).addFacets().setTags(STATE_TEXT);
        nodeInfo.add(STATUS_OUTPUT,                     "statusOutput",         "sOut", 50, 8, 1226, new DsIntegerStatus()).addFacets().setTags(STATE_TEXT);
        nodeInfo.add(PRIORITIZED_OUTPUT,                "prioritizedOutput",    "pOut", 48, 8, 1224, new DsIntegerPriority()).addFacets().setTags(STATE_TEXT);
        nodeInfo.add(RELINQUISH_DEFAULT,                "relinquishDefault",            5,  2, 8196, new DsInteger()).addFacets().setTags(STATE_TEXT);
        // The state text defaults to the off/on tag set from newOffOnFast.
        nodeInfo.add(STATE_TEXT,                        "stateText",                    71, 7, 8196, DsIntegerEnumTags.newOffOnFast());
        nodeInfo.add(MANUAL_COMMAND,                    "manualCommand",                48, 8, 5,    new DsIntegerPriority()).addFacets().setTags(STATE_TEXT);
        nodeInfo.add(EMERGENCY_COMMAND,                 "emergencyCommand",             48, 8, 5,    new DsIntegerPriority());
        nodeInfo.add(RESTART_DISABLE,                   "restartDisable",               1,  4, 4,    new DsBoolean());
        nodeInfo.add(MINIMUM_ON_TIME,                   "minimumOnTime",                35, 4, 4,    new DsDuration());
        nodeInfo.add(MINIMUM_OFF_TIME,                  "minimumOffTime",               35, 4, 4,    new DsDuration());
        nodeInfo.add(PER_STATE_MINIMUM_ON_TIME,         "perStateMinimumOnTime",        1,  4, 4,    new DsBoolean());
        nodeInfo.add(COMMAND_TAGS,                      "commandTags",                  74, 7, 524292, new DsIntegerCommandTags());
        nodeInfo.add(STATUS_FEEDBACK_OUTPUT,            "statusFeedbackOutput", "sFbOut",       50, 8, 202, new DsIntegerStatus()).addFacets().setTags(STATE_TEXT);
        nodeInfo.add(BOOLEAN_STATUS_FEEDBACK_OUTPUT,    "booleanStatusFeedbackOutput",  "bsFbOut",      26, 8, 202, new DsBooleanStatus());
        nodeInfo.add(INTERSTART_DELAY_TIME,             "interstartDelayTime",          35, 4, 4,    new DsDuration());
        nodeInfo.add(IN_INTERSTART_DELAY,               "inInterstartDelay",            1,  2, 10,   new DsBoolean());
    }

// Execution support
    protected void initExecutable()
    {
        // The parent's resources are set up first, before any slot of the priority array is
        // written.
        super.initExecutable();
    //
    // initialize run-time attributes and temporaries
    //
        priorityInput= new DsIntegerPriority();
        // These working values are reused on every cycle, so readInputs, calculate and
        // writeOutputs all mutate these objects in place.
        priorityOutput= new DsIntegerPriority();
        statusInput= new DsIntegerStatus();
        presentValue = new DsInteger();
        statusOutput = new DsIntegerStatus();
        statusFeedbackOutput = new DsIntegerStatus();
        booleanStatusFeedbackOutput = new DsBooleanStatus();
    //
    // Set the minimum on/off, emergency and manual command slots.
    //
        minOnOffCmd = new DsIntegerPriority(ControlPriorityEnum.MINIMUM_ON_OFF);
        setSlot(PRIORITY_ARRAY, minOnOffCmd, getHandle());
        // The stored emergency command is put back into the array so that it still holds after the
        // node starts again.
        setSlot(PRIORITY_ARRAY, (DsIntegerPriority)get(EMERGENCY_COMMAND), getHandle());

        DsIntegerPriority badPri;

        // With restartDisable set, the manual operator level gets value 0 instead of the stored
        // manual command, so a manual value stored before the restart is not reapplied.
        if (getBoolean(RESTART_DISABLE))
        {
            badPri = new DsIntegerPriority(ControlPriorityEnum.MANUAL_OPERATOR, 0, false);
        }
        else
        {
            badPri = (DsIntegerPriority)get(MANUAL_COMMAND);
        }
        setSlot(PRIORITY_ARRAY, badPri, getHandle());
        //
        // Event support
        //
        eventSupport = new CommandFailureEventSupport(this);

    }

    /**
     * <p>Return the type name of this node:
     *
     * <ul>
     * <li> return "MultistateOutput"
     * </ul>
     */
    public String getType() { return "MultistateOutput"; }

    /**
     * <p>Return the display type name of this node:
     *
     * <ul>
     * <li> return "MSO"
     * </ul>
     */
    public String getDisplayType() { return "MSO"; }

    /**
     * <p>Return the display string property of this node:
     *
     * <ul>
     * <li> return PRIORITY_ARRAY
     * </ul>
     */
    public int getSummaryStringProperty() { return PRIORITY_ARRAY; }

    /**
     * Returns the inhibit type to be used during block creation.
     */
    protected int getInhibitType() { return 0; }


    /**
     * <p>Reads input values from the data-dictionary,
     * and from other nodes in the run-time world:
     *      <br>priorityArray
     *      <br>statusInput
     */
    protected void readInputs()
    {
        super.readInputs();

        // priorityInput receives the winning value and level of the priority array for this cycle.
        readInput(PRIORITY_ARRAY, priorityInput);

        // When the status input cannot be read, the feedback copies the last status output. That
        // keeps statusInput equal to statusOutput, so a missing feedback does not make
        // isPresentValueOffnormal true.
        if(!readInput(STATUS_INPUT, statusInput)) {
            statusInput.copyFrom(statusOutput);
        }
    }

    /**
     *  <p>Calculate control algorithm:<BR>
     *      +<b> If (the "per state minimum on time" flag is not set
     *           on this node) then {</b>
     *      <br>- adjust requested-value
     *      <br>- as necessary to enforce minimum on time
     *      <br>+<b> }
     */
    protected void calculate()
    {
        // The adjustment runs only when the per-state flag is off and the minimum-on hold is the
        // winning entry with a nonzero state, for example level MINIMUM_ON_OFF holding state 2.
        if ( !getBoolean(PER_STATE_MINIMUM_ON_TIME) &&
                priorityInput.getLevel() == ControlPriorityEnum.MINIMUM_ON_OFF.id &&
                priorityInput.getInt() != 0)
        {
            // onState is the state the hold currently keeps on.
            int onState = priorityInput.getInt();
            //
            // if the request being made at the MINIMUM_ON_OFF level
            // is a use of the minimum on timer (a request to turn ON)
            // then we need to make sure to use the highest other
            // active state for that timer!
            //
            DsIntegerPriorityArray pa = (DsIntegerPriorityArray)get(PRIORITY_ARRAY);
            //
            // walk up the priority array until we get to the
            // running value
            //
            for (int i = ControlPriorityEnum.MINIMUM_ON_OFF.id + 1; i <= ControlPriorityEnum.LEVEL_16.id; i++)
            {
                // The scan stops at the first non-null level below the hold, which is the value
                // that would win without it.
                if (!pa.isLevelNull(i))
                {
                    // If that level asks for 0 (off), the hold is kept unchanged until its timer
                    // releases it.
                    if (pa.getIntSlot(i) == 0) break;

                    // If that level asks for a different nonzero state, the hold follows it while
                    // staying on. For example, a hold of 2 with level 8 at 3 rewrites the slot and
                    // priorityInput to 3; a hold of 2 with level 8 at 0 keeps 2.
                    if (pa.getIntSlot(i) != onState)
                    {
                        setSlot(PRIORITY_ARRAY, new DsIntegerPriority(ControlPriorityEnum.MINIMUM_ON_OFF, pa.getIntSlot(i), false), getHandle());
                        priorityInput.setInt(pa.getIntSlot(i));
                    }
                    break;
                }
            }
        }

        // The rest of the change logic runs only when the requested state differs from the present
        // value.
        if (priorityInput.getInt() != presentValue.getInt())
        {
            boolean turnOn = false;
            // turnOn is true only for an off-to-on change, such as 0 to 2; a change from 2 to 3
            // leaves it false.
            if (priorityInput.getInt() != 0 && presentValue.getInt() == 0)
            {
                turnOn = true;
            }

            // The inherited interstart delay check decides from turnOn and the winning level
            // whether the change may happen on this cycle.
            if (checkInterstartDelay(turnOn, priorityInput.getLevel()))
            {
                doChangeOfState(priorityInput.getInt());
            }
            //
            // change of state is inhibited by the interstart delay
            //
            else
            {
                // When the delay blocks the change, the value and level are taken back from the
                // last prioritized output. writeOutputs then republishes the previous state
                // instead of the request.
                priorityInput.setInt(priorityOutput.getInt());
                priorityInput.setLevel(priorityOutput.getLevel());
            }
        }

        // Any nonzero state counts as active time.
        if (priorityInput.getInt() != 0)
        {
            updateElapsedActiveTime(true);
        }
        else
        {
            updateElapsedActiveTime(false);
        }

        // Events are checked only after the value for this cycle is settled.
        checkEvents();
    }

    /**
     *  <p>Write outputs to the data-dictionary,
     *      and to other nodes in the run-time world:
     *      <br>presentValue
     *      <br>priorityOutput
     *      <br>statusOutput
     */
    protected void writeOutputs()
    {
        super.writeOutputs();

        // presentValue takes the settled result of calculate, including any hold or delay
        // adjustment.
        presentValue.setInt(priorityInput.getInt());

        // While inherited boolean property 15 is false, the status output and prioritized output
        // follow the present value. While it is true, priorityOutput is left unchanged and
        // statusOutput shows the relinquish default.
        if (!getBoolean(15))
        {
            statusOutput.setInt(presentValue.getInt());
            priorityOutput.copyFrom(priorityInput);
        }
        else
        {
            statusOutput.setInt(getInt(RELINQUISH_DEFAULT));
        }
        // All three status outputs take their flags from getStatusFlags(1).
        statusOutput.setStatusFlags(getStatusFlags(1));

        statusFeedbackOutput.setInt(statusInput.getInt());
        statusFeedbackOutput.setStatusFlags(getStatusFlags(1));

        // The boolean feedback is true for every nonzero state, for example 3 gives true and 0
        // gives false.
        if (statusInput.getInt() == 0)
        {
            booleanStatusFeedbackOutput.setBoolean(false);
        }
        else
        {
            booleanStatusFeedbackOutput.setBoolean(true);
        }
        booleanStatusFeedbackOutput.setStatusFlags(getStatusFlags(1));

        // Every output is written only after all its values and flags are set.
        writeOutput(PRESENT_VALUE, presentValue);
        writeOutput(PRIORITIZED_OUTPUT,  priorityOutput);
        writeOutput(STATUS_OUTPUT, statusOutput);
        writeOutput(STATUS_FEEDBACK_OUTPUT, statusFeedbackOutput);
        writeOutput(BOOLEAN_STATUS_FEEDBACK_OUTPUT, booleanStatusFeedbackOutput);
    }

    /**
     *  <p>Update the reliability based on current input values.
     */
    protected ReliabilityEnum updateReliability()
    {
        // Reliability is always reported as no fault detected.
        return ReliabilityEnum.NO_FAULT_DETECTED;
    }

    /**
     * Offnormal means the feedback state differs from the commanded status output.
     */
    public boolean isPresentValueOffnormal()
    {
        return statusInput.getInt() != statusOutput.getInt();
    }

    public boolean isPresentValueNormal()
    {
        return statusInput.getInt() == statusOutput.getInt();
    }
//////////////////////////////////////
// Event support
//////////////////////////////////////

    private CommandFailureEventSupport eventSupport;

    /**
     * Events from this node are reported as command failures.
     */
    protected EventTypeEnum getEventType()
    {
        return EventTypeEnum.COMMAND_FAILURE;
    }

    /**
     * The event's new value is the present value; the setpoint reported below is the feedback
     * state.
     */
    protected DxObject getNewValueDx()
    {
        return (DxObject)new DxInteger(presentValue.getInt());
    }

    protected DxObject getSetpointDx()
    {
        return (DxObject)new DxInteger(statusInput.getInt());
    }

    /**
     * The normal or offnormal decision is delegated to the support object created in
     * initExecutable.
     */
    protected EventStateEnum checkNormalOffnormal()
    {
        return eventSupport.evaluate();
    }

    /**
     * Shared object placed in the MINIMUM_ON_OFF slot by initExecutable and rewritten by
     * doChangeOfState.
     */
    private DsIntegerPriority minOnOffCmd;
    /**
     * -1 means no hold timer is running.
     */
    private int minOnOffTimerId = -1;

    protected void doChangeOfState(int cmdValue)
    {
        int hold = 0;
        // The parent is told only about on/off transitions. A change between two nonzero states,
        // such as 2 to 3, calls neither branch.
        if (cmdValue != 0 && presentValue.getInt() == 0)
        {
            super.doChangeOfState(true);

        }
        else if (cmdValue == 0 && presentValue.getInt() != 0 )
        {
            super.doChangeOfState(false);
        }

        if (cmdValue != 0)
        {
            //  Run Command
            if (presentValue.getInt() == 0 || getBoolean(PER_STATE_MINIMUM_ON_TIME))
            {
                hold = getInt(MINIMUM_ON_TIME);
            }
            else
            {
                return;
            }
        }
        else
        {
            // Stop command
            hold = getInt(MINIMUM_OFF_TIME);
        }
        // The hold value is stored even when hold is 0, but it reaches the array only when a timer
        // starts.
        minOnOffCmd.setInt(cmdValue);

        // Start the hold timer
        if (hold != 0)
        {
            // A running hold timer is cancelled first, so at most one timer ever owns the slot.
            if (minOnOffTimerId != -1)
            {
                Nre.timers().cancelTimer(minOnOffTimerId);
            }
            setSlot(PRIORITY_ARRAY, minOnOffCmd, getHandle());
            // This fresh priority at MINIMUM_ON_OFF is the timer's data, and timerExpired writes
            // it into the slot to replace the hold.
            DsIntegerPriority data = new DsIntegerPriority(ControlPriorityEnum.MINIMUM_ON_OFF);
            minOnOffTimerId = Nre.timers().addSoftTimer(this, hold, data);
        }
    }

    public long timerExpired(int relTimer, Object data)
    {
        // The data given to addSoftTimer replaces the held command in the MINIMUM_ON_OFF slot.
        setSlot(PRIORITY_ARRAY, (DsPriorityValue)data, getHandle());
        minOnOffTimerId = -1;
        return 0;
    }

    protected void getCommands(Vector v)
    {
        //
        // Add built-in commands for live node
        //
        super.getCommands(v);

        // The command tags set how the command appears, and the argument copies the present
        // value's type and facets.
        DsTags t = (DsTags)get(COMMAND_TAGS);

        NodeCommandArg arg = new NodeCommandArg(get(PRESENT_VALUE));
        arg.setFacets(getFacetValues(PRESENT_VALUE));
        addCmd(v, 13, "integerPriority", arg, t);
    }

    protected boolean doCommand(NodeCommandEvent command)
    {
        switch(command.getCommandId())
        {
            // Command 13 is the integerPriority command added in getCommands; all other ids go to
            // the parent.
            case 13:
            {
                doPriorityArrayCommand(command);
                return true;
            }
            default: return super.doCommand(command);
        }
    }

    protected void doPriorityArrayCommand(NodeCommandEvent command)
    {
        DsIntegerPriority dspv = null;
        // The argument is read as the requested state; the relinquish sub ids ignore it.
        DsInteger req = (DsInteger)command.getArg();

        switch(command.getCommandSubId())
        {
            // Sub ids 3 and 4 set and relinquish the manual operator level, and sub ids 7 and 8 do
            // the same for the life safety level. Each stores the entry in its property so that
            // initExecutable can restore it.
            case 3:
                dspv = new DsIntegerPriority(ControlPriorityEnum.MANUAL_OPERATOR, req.value, false);
                set(MANUAL_COMMAND, dspv, command.getWho());
                break;
            case 4:
                dspv = new DsIntegerPriority(ControlPriorityEnum.MANUAL_OPERATOR, 0, true);
                set(MANUAL_COMMAND, dspv, command.getWho());
                break;
            case 7:
                dspv = new DsIntegerPriority(ControlPriorityEnum.MANUAL_LIFE_SAFETY, req.value, false);
                set(EMERGENCY_COMMAND, dspv, command.getWho());
                break;
            case 8:
                dspv = new DsIntegerPriority(ControlPriorityEnum.MANUAL_LIFE_SAFETY, 0, true);
                set(EMERGENCY_COMMAND, dspv, command.getWho());
                break;
            default:
                // An unknown sub id raises an alert and returns before the array is touched.
                Sys.alert( new Alert(4, this, "Unexpected command sub id: " + command));
                return;
        }
        // The same entry is written into the priority array under the commanding user's handle.
        setSlot(PRIORITY_ARRAY, dspv, command.getWho());
    }

    /**
     * Supplies the configured interstart delay time.
     */
    protected int getInterstartDelayTime()
    {
        return getInt(INTERSTART_DELAY_TIME);
    }

    /**
     * Publishes whether the node is currently held by the interstart delay.
     */
    protected void setInInterstartDelay(boolean inDelay)
    {
        setBoolean(IN_INTERSTART_DELAY, inDelay, getHandle());
    }

    // ---- Variables ----

    private DsIntegerPriority priorityInput;
    /**
     * priorityInput is the value calculate works on; priorityOutput is the last value published,
     * and calculate uses it to undo a delayed change.
     */
    private DsIntegerPriority priorityOutput;
    private DsIntegerStatus statusInput;
    private DsInteger presentValue;
    private DsIntegerStatus statusOutput;
    private DsIntegerStatus statusFeedbackOutput;
    private DsBooleanStatus booleanStatusFeedbackOutput;

    /**
     * <p>Return this node's NodeInfo instance.
     */
    public NodeInfo getStaticInfo() { return nodeInfo; }

}
