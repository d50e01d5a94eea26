/*
 * Overrides a control value for a set number of minutes, or until it is cancelled. doOverride asks
 * the subclass to write the override value at priorityForWriting. A nonzero time starts a soft
 * timer whose data is that priority; a time of 0 makes the override infinite and stores the
 * priority in a field instead. Cancel and timer expiry both pass through cancelOverride, which
 * calls the subclass to relinquish at the remembered priority and clears both in-override outputs.
 * overrideTimerId, infiniteOverride and infOvrPriority are the state shared by these paths.
 */
package tridium.control;

import java.util.Vector;

import tridium.foundation.DataSpecies;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsBooleanStatus;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsTrigger;
import tridium.foundation.enum_.ControlPriorityEnum;
import tridium.foundation.enum_.EngUnitsEnum;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.node.ControlNode;
import tridium.foundation.node.NodeCommandArg;
import tridium.foundation.node.NodeInfo;
import tridium.foundation.node.TriggerData;
import tridium.nre.Nre;
import tridium.nre.drivers.TimerListener;

/**
 * <p>This is the base class for override nodes.
 */
public abstract class OverrideNode
    extends ControlNode
    implements TimerListener
{
    // ---- Property ids ----

    public static final int FIRST_INDEX = 13;

    /**
     * Ids 13 to 17 continue after ControlNode's properties.
     */
    public static final int PRIORITY_FOR_WRITING = 13;

    public static final int IN_OVERRIDE = 14;

    public static final int STATUS_IN_OVERRIDE = 15;

    public static final int OVERRIDE_TIME = 16;

    public static final int OVERRIDE_TRIGGER = 17;

    public static final int LAST_INDEX = 17;

    // ---- Command ids ----
    public static final int CMD_ID_FIRST = 51;

    /**
     * Command ids are 51 to 53.
     */
    public static final int CMD_ID_OVERRIDE = 51;

    public static final int CMD_ID_CANCEL = 52;

    public static final int CMD_ID_SET_OVERRIDE_VALUE = 53;

    public static final int CMD_ID_LAST = 53;


// NodeInfo initialization
    protected static final NodeInfo nodeInfo = new NodeInfo(ControlNode.nodeInfo, LAST_INDEX);
    static
    {
        // Overrides are written at level 8 unless this is configured otherwise.
        nodeInfo.add(PRIORITY_FOR_WRITING,     "priorityForWriting",               19, 4, 4,    (new DsEnum(ControlPriorityEnum.LEVEL_8)));
        nodeInfo.add(IN_OVERRIDE,              "inOverride",                       1,  0, 202,  new DsBoolean());
        nodeInfo.add(STATUS_IN_OVERRIDE,       "statusInOverride",     "sInOv",    26, 8, 1226, new DsBooleanStatus());
        // The override time is in minutes, defaults to 60 and has a minimum of 0.
        nodeInfo.add(OVERRIDE_TIME,            "overrideTime",                     5,  4, 4,    (new DsInteger(60))).addFacets().setMin((float)0.0).setFixedEngUnits(EngUnitsEnum.MINUTES);
        nodeInfo.add(OVERRIDE_TRIGGER,         "overrideTrigger",                  63, 8, 32,   new DsTrigger());
    }

    /**
     *  <p>Initialize executable resources.
     */
    protected void initExecutable()
    {
        super.initExecutable();

        statusInOverride = new DsBooleanStatus();
        inOverride = new DsBoolean();
        // Every executable starts with no timer and no infinite override.
        overrideTimerId = -1;
        infiniteOverride = false;
    }

    /**
     * Subclass hooks that supply the value argument, write the override, relinquish it at a given
     * priority, and store a new override value.
     */
    protected abstract NodeCommandArg getOverrideArg();

    protected abstract void doOverrideCommand();

    protected abstract void doCancelOverride(ControlPriorityEnum priority);

    public abstract void doSetOverrideValue(DataSpecies species, int who);

    /**
     *  <p>Add the override, cancel and set override value commands.
     */
    protected void getCommands(Vector cmd)
    {
        super.getCommands(cmd);
        // BinaryOverrideNode instances get none of these three commands from this method.
        if ( this instanceof BinaryOverrideNode ) {
            return;
        }
        NodeCommandArg arg = new NodeCommandArg(get(OVERRIDE_TIME));
        arg.setFacets(getFacetValues(OVERRIDE_TIME));
        addCmd(cmd, CMD_ID_OVERRIDE, "override", 0, arg);
        addCmd(cmd, CMD_ID_CANCEL, "cancel", 0);
        addCmd(cmd, CMD_ID_SET_OVERRIDE_VALUE, "setOverrideValue", 0, getOverrideArg());
    }

    /**
     *  Handle command event.
     */
    protected boolean doCommand(NodeCommandEvent command)
    {
        //
        // Process the command
        //
        switch(command.getCommandId())
        {
            // The override argument is the duration in minutes.
            case CMD_ID_OVERRIDE:         doOverride((DsInteger)command.getArg(), command.getWho()); return true;
            case CMD_ID_CANCEL:           doCancel();                             return true;
            case CMD_ID_SET_OVERRIDE_VALUE:   doSetOverrideValue(command.getArg(), command.getWho()); return true;
            default:                            return super.doCommand(command);
        }
    }


    /**
     *   <p>Implemtation of the <i>override</i> command:
     *      <br>Overide the running value.
     */
    public void doOverride(DsInteger data, int who)
    {
         // A running timed override is cancelled before being replaced, so its expiry cannot
         // relinquish the new override.
         if (!infiniteOverride && overrideTimerId != -1)
        {
            Nre.timers().cancelTimer(overrideTimerId);
            overrideTimerId = -1;
        }
        // A duration of 0 means the override never times out.
        if (data.getInt() == 0)
        {
            infiniteOverride = true;
        }
        else
        {
            infiniteOverride = false;
        }
        doOverrideCommand();

        // Select relinquish timeframe
        if ( !infiniteOverride )
        {
            // Minutes become seconds, so 60 gives 3600; the timer's data is the priority used,
            // which is later handed to timerExpired.
            overrideTimerId = Nre.timers().addSoftTimer(this, data.getInt()*60, getEnum(PRIORITY_FOR_WRITING));  // secs
        }
        else
        {
            // An infinite override has no timer, so its priority is kept here for doCancel.
            infOvrPriority = (ControlPriorityEnum)getEnum(PRIORITY_FOR_WRITING);
        }
       // Reflect actual override time
        set(OVERRIDE_TIME, data, who);
        // Reflect overridden state in backing link for bound properties
        statusInOverride.setBoolean(true);
        // inOverride and statusInOverride are both set to true and both written out.
        inOverride.setBoolean(true);
        writeOutput(STATUS_IN_OVERRIDE, statusInOverride);
        writeOutput(IN_OVERRIDE, inOverride);
    }

    /**
     *      <i>Cancel</i> command:
     *      <br>Cancel the override.
     */
    public void doCancel()
    {
        // An infinite override is cancelled at its stored priority. A timed one uses the value
        // that cancelTimer returns, cast to the priority the timer was started with. With neither
        // active, nothing is done.
        if (infiniteOverride)
        {
            infiniteOverride = false;
            cancelOverride(infOvrPriority);
        }
        else if (overrideTimerId != -1)
        {
            ControlPriorityEnum priority = (ControlPriorityEnum)Nre.timers().cancelTimer(overrideTimerId);
            overrideTimerId = -1;
            cancelOverride(priority);
        }
    }

    public void doHandleTrigger(TriggerData info)
    {
        if (info.getTargetProperty() == OVERRIDE_TRIGGER)
        {
            // A trigger on overrideTrigger starts an override for the stored override time,
            // credited to the source node's handle.
            doOverride((DsInteger)get(OVERRIDE_TIME), info.getSourceNode().getHandle());
        }
        else super.doHandleTrigger(info);
    }


    /**
     *      <p>Handle timer expiration.
     */
    public long timerExpired(int timerId, Object data)
    {
        // The timer id is cleared before relinquishing, at the priority carried as the timer's
        // data.
        overrideTimerId = -1;
        cancelOverride((ControlPriorityEnum)data);
       return 0;
    }


    /**
     *      <p>Cancel override  - common
     */
    private final void cancelOverride(ControlPriorityEnum priority)
    {
        // Every cancel path relinquishes through the subclass first and then clears the two
        // in-override outputs.
        doCancelOverride(priority);
        // Reflect overridden state in backing link for bound properties
        statusInOverride.setBoolean(false);
        inOverride.setBoolean(false);
        writeOutput(STATUS_IN_OVERRIDE, statusInOverride);
        writeOutput(IN_OVERRIDE, inOverride);
    }

    // ---- Variables ----

    /**
     *  Id of the running override timer, or -1.
     */
    private int overrideTimerId;

    private DsBoolean inOverride;

    private DsBooleanStatus statusInOverride;

    /**
     * True while an override without a timer is active.
     */
    private boolean infiniteOverride = false;

    /**
     * Priority of the current infinite override, read only when infiniteOverride is true.
     */
    private ControlPriorityEnum infOvrPriority;

    /**
     * <p>Return this node's NodeInfo instance.
     */
    public NodeInfo getStaticInfo() { return nodeInfo; }
}
