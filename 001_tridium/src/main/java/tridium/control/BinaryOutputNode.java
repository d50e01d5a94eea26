/*
 * Models a commandable binary output point driven by a boolean priority array. readInputs takes a
 * value and level from priorityArray and a feedback value from statusInput, or from last cycle's
 * statusOutput when unlinked. calculate accepts a changed command only if the inherited
 * interstart-delay check allows it, and writeOutputs sets presentValue and publishes the
 * prioritized, status and feedback outputs, inverting for a polarity other than NORMAL. An
 * accepted change starts a minimum on/off hold: minOnOffCmd is written into the array and a soft
 * timer later relinquishes it through timerExpired. Operator and life-safety commands arrive as
 * sub ids of command 11 and are written both to their stored property and to the array.
 */
package tridium.control;

import java.util.Vector;

import tridium.datax.DxObject;
import tridium.datax.types.DxBoolean;
import tridium.foundation.Alert;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsBooleanPriority;
import tridium.foundation.dataspecies.DsBooleanPriorityArray;
import tridium.foundation.dataspecies.DsBooleanStatus;
import tridium.foundation.dataspecies.DsDuration;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsExecutionParameters;
import tridium.foundation.dataspecies.DsPriorityValue;
import tridium.foundation.enum_.ControlPriorityEnum;
import tridium.foundation.enum_.EventStateEnum;
import tridium.foundation.enum_.EventTypeEnum;
import tridium.foundation.enum_.PolarityEnum;
import tridium.foundation.enum_.ReliabilityEnum;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.node.NodeConst;
import tridium.foundation.node.NodeInfo;
import tridium.foundation.tags.DsBooleanCommandTags;
import tridium.foundation.tags.DsBooleanEnumTags;
import tridium.foundation.tags.DsTags;
import tridium.notification.util.CommandFailureEventSource;
import tridium.notification.util.CommandFailureEventSupport;
import tridium.nre.Nre;
import tridium.nre.drivers.TimerListener;

public class BinaryOutputNode extends DiscreteNode
  implements TimerListener, CommandFailureEventSource
{
  ////////////////////////////////////////////////////////////////
  // Indexes
  ////////////////////////////////////////////////////////////////

  public static final int FIRST_INDEX        = 50;
  public static final int PRIORITY_ARRAY     = 50;
  public static final int STATUS_INPUT       = 51;
  public static final int PRESENT_VALUE      = 52;
  public static final int STATUS_OUTPUT      = 53;
  public static final int RELINQUISH_DEFAULT = 54;
  public static final int POLARITY           = 55;
  public static final int ACTIVE_INACTIVE_TEXT = 56;
  public static final int MINIMUM_ON_TIME    = 57;
  public static final int MINIMUM_OFF_TIME   = 58;
  public static final int MANUAL_COMMAND     = 59;
  public static final int EMERGENCY_COMMAND  = 60;
  public static final int PRIORITIZED_OUTPUT = 61;
  public static final int RESTART_DISABLE    = 62;
  public static final int COMMAND_TAGS       = 63;
  public static final int STATUS_FEEDBACK_OUTPUT = 64;
  public static final int INTERSTART_DELAY_TIME = 65;
  public static final int IN_INTERSTART_DELAY = 66;
  public static final int LAST_INDEX = 66;

  protected static final NodeInfo nodeInfo =
    new NodeInfo(DiscreteNode.nodeInfo, LAST_INDEX);

  static
  {
    // Sets inherited property 5 to run in the output execution phase.
    nodeInfo.property(5)
      .setDefaultValue(new DsExecutionParameters
                       (NodeConst.EXECUTE_NORMAL, NodeConst.EXECUTE_OUTPUT));
    // priorityArray takes relinquishDefault as its input default.
    nodeInfo
      .add(PRIORITY_ARRAY, "priorityArray", "pIn", 25, 2, 1194,
           new DsBooleanPriorityArray())
      .addFacets()
      .setTags(ACTIVE_INACTIVE_TEXT)
      .setInputDefault(RELINQUISH_DEFAULT);
    nodeInfo
      .add(STATUS_INPUT, "statusInput", "sIn", 26, 8, 1194,
           new DsBooleanStatus())
      .addFacets()
      .setTags(ACTIVE_INACTIVE_TEXT);
    nodeInfo
      .add(PRESENT_VALUE, "presentValue", 1, 0, 202, new DsBoolean())
      .addFacets()
      .setTags(ACTIVE_INACTIVE_TEXT);
    nodeInfo
      .add(STATUS_OUTPUT, "statusOutput", "sOut", 26, 8, 1226,
           new DsBooleanStatus())
      .addFacets()
      .setTags(ACTIVE_INACTIVE_TEXT);
    nodeInfo
      .add(PRIORITIZED_OUTPUT, "prioritizedOutput", "pOut", 24, 8, 1224,
           new DsBooleanPriority())
      .addFacets()
      .setTags(ACTIVE_INACTIVE_TEXT);
    nodeInfo
      .add(RELINQUISH_DEFAULT, "relinquishDefault", 1, 2, 8196, new DsBoolean())
      .addFacets()
      .setTags(ACTIVE_INACTIVE_TEXT);
    nodeInfo
      .add(POLARITY, "polarity", 19, 4, 4, new DsEnum(PolarityEnum.NORMAL));
    nodeInfo
      .add(ACTIVE_INACTIVE_TEXT, "activeInactiveText", 70, 7, 8196,
           new DsBooleanEnumTags());
    nodeInfo
      .add(MINIMUM_ON_TIME, "minimumOnTime", 35, 4, 4, new DsDuration());
    nodeInfo
      .add(MINIMUM_OFF_TIME, "minimumOffTime", 35, 4, 4, new DsDuration());
    nodeInfo
      .add(MANUAL_COMMAND, "manualCommand", 24, 8, 5, new DsBooleanPriority())
      .addFacets()
      .setTags(ACTIVE_INACTIVE_TEXT);
    nodeInfo
      .add(EMERGENCY_COMMAND, "emergencyCommand", 24, 8, 5,
           new DsBooleanPriority())
      .addFacets()
      .setTags(ACTIVE_INACTIVE_TEXT);
    nodeInfo
      .add(RESTART_DISABLE, "restartDisable", 1, 4, 4, new DsBoolean());
    nodeInfo
      .add(COMMAND_TAGS, "commandTags", 72, 7, 524292,
           new DsBooleanCommandTags());
    nodeInfo
      .add(STATUS_FEEDBACK_OUTPUT, "statusFeedbackOutput", "sFbOut", 26, 8, 202,
           new DsBooleanStatus())
      .addFacets()
      .setTags(ACTIVE_INACTIVE_TEXT);
    nodeInfo
      .add(INTERSTART_DELAY_TIME, "interstartDelayTime", 35, 4, 4,
           new DsDuration());
    // Set through setInInterstartDelay below.
    nodeInfo
      .add(IN_INTERSTART_DELAY, "inInterstartDelay", 1, 2, 10, new DsBoolean());
  }

  ////////////////////////////////////////////////////////////////
  // ExecutableNode methods
  ////////////////////////////////////////////////////////////////

  protected void initExecutable()
  {
    super.initExecutable();

    this.priorityInput = new DsBooleanPriority();
    this.priorityOutput = new DsBooleanPriority();
    this.statusInput = new DsBooleanStatus();
    this.presentValue = new DsBoolean();
    this.statusOutput = new DsBooleanStatus();
    this.statusFeedbackOutput = new DsBooleanStatus();
    // One minOnOffCmd object at MINIMUM_ON_OFF level is kept for the node's life; doChangeOfState
    // updates its value and re-inserts it into the array.
    this.minOnOffCmd = new DsBooleanPriority(ControlPriorityEnum.MINIMUM_ON_OFF);

    // Initialize our MinimumOn/OffCmd
    this.setSlot(PRIORITY_ARRAY, this.minOnOffCmd, this.getHandle());

    // Initialize our EmergencyCmd
    this.setSlot(PRIORITY_ARRAY, 
                 (DsBooleanPriority)this.get(EMERGENCY_COMMAND), 
                 this.getHandle());

    // Initialize our ManualCmd
    DsBooleanPriority priority;
    // With restartDisable set, the stored manualCommand is not restored; a MANUAL_OPERATOR entry
    // with the same false, false arguments that command sub id 2 writes is put in the array
    // instead.
    if (this.getBoolean(RESTART_DISABLE))
      priority = 
        new DsBooleanPriority(ControlPriorityEnum.MANUAL_OPERATOR, false, false);
    else priority = (DsBooleanPriority)this.get(MANUAL_COMMAND);

    // The three setSlot calls seed the array from minOnOffCmd and the stored emergency and manual
    // commands, each under this node's handle.
    this.setSlot(PRIORITY_ARRAY, priority, this.getHandle());

    // eventSupport exists only after this line, so checkNormalOffnormal must not run earlier.
    this.eventSupport = new CommandFailureEventSupport(this);
  }

  protected int getInhibitType()
  {
    return 0;
  }

  ////////////////////////////////////////////////////////////////
  // Node Methods
  ////////////////////////////////////////////////////////////////

  public String getType() { return "BinaryOutput"; }

  public String getDisplayType() { return "BO"; }

  /**
   * The summary shows the priority array rather than presentValue, unlike BinaryInputNode.
   */
  public int getSummaryStringProperty() { return PRIORITY_ARRAY; }

  ////////////////////////////////////////////////////////////////
  // ExecutableNode methods
  ////////////////////////////////////////////////////////////////

  protected void readInputs()
  {
    super.readInputs();
    // priorityInput receives a single value and level from the priority array; calculate may
    // overwrite it before writeOutputs uses it. On the first cycle an unlinked statusInput copies
    // the fresh statusOutput from initExecutable.
    readInput(PRIORITY_ARRAY, this.priorityInput);

    //
    // In case the user hasn't connected a statusInput link,
    // simulate one by copying the StatusOutput property we
    // calculated last cycle.
    //

    if (!readInput(STATUS_INPUT, this.statusInput))
      this.statusInput.copyFrom(this.statusOutput);
  }

  protected void calculate()
  {
    super.calculate();

    // Only act when our PriorityInput differs from the PresentValue
    if (this.priorityInput.getBoolean() != this.presentValue.getBoolean())
      {
        // checkInterstartDelay gets the requested value and its level; when it allows the change,
        // doChangeOfState runs, which here also starts the minimum on/off hold. Example: with
        // presentValue false, a request for true at level 8 that is refused leaves priorityInput
        // false at priorityOutput's level, so presentValue stays false.
        if (checkInterstartDelay(this.priorityInput.getBoolean(),
                                 this.priorityInput.getLevel()))
          doChangeOfState(this.priorityInput.getBoolean());
        else // Otherwise, set the PriorityInput to be like the PriorityOutput
          {
            // A refused change is replaced by the present value at last cycle's output level, so
            // writeOutputs does not publish the requested value.
            this.priorityInput.setBoolean(this.presentValue.getBoolean());
            this.priorityInput.setLevel(this.priorityOutput.getLevel());
          }
      }

    // Events are checked on every call, including when no change was requested.
    checkEvents();
  }

  protected void writeOutputs()
  {
    super.writeOutputs();

    // First the PresentValue
    this.presentValue.setBoolean(this.priorityInput.getBoolean());

    // Feed the last state of our StatusInput into the active/inactive timer.
    this.updateElapsedActiveTime(this.statusInput.getBoolean());

    // Set the PriorityOutput and StatusOutput.
    if (!(this.getBoolean(15)))
      {
        // Normal polarity copies priorityInput to priorityOutput unchanged; otherwise the level is
        // kept but the inverted present value is written, so presentValue true gives statusOutput
        // false and priorityOutput false at the same level. When the inherited boolean at index 15
        // is set, statusOutput shows relinquishDefault and priorityOutput keeps last cycle's
        // contents.
        if (this.isNormalPolarity())
          {
            this.statusOutput.setBoolean(this.presentValue.getBoolean());
            this.priorityOutput.copyFrom(this.priorityInput);
          }
        else // Otherwise, flip everything
          {
            this.statusOutput.setBoolean(!this.presentValue.getBoolean());

            this.priorityOutput.setLevel(this.priorityInput.getLevel());
            this.priorityOutput.setBoolean(!this.presentValue.getBoolean());
          }
      }
    else this.statusOutput.setBoolean(this.getBoolean(RELINQUISH_DEFAULT));

    // Set status flags
    this.statusOutput.setStatusFlags(this.getStatusFlags(1));

    ////////////////////////////////////////////////////////////////

    // Now do the StatusFeedbackOutput - identical to the StatusInput.
    this.statusFeedbackOutput.setBoolean(this.statusInput.getBoolean());
    // The feedback output mirrors statusInput, so when no statusInput link exists it echoes last
    // cycle's statusOutput.
    this.statusFeedbackOutput.setStatusFlags(this.getStatusFlags(1));

    ////////////////////////////////////////////////////////////////

    // Propagate to drivers
    writeOutput(PRESENT_VALUE, this.presentValue);
    // All four outputs are written on every call, including when the inherited boolean at index 15
    // is set.
    writeOutput(PRIORITIZED_OUTPUT, this.priorityOutput);
    writeOutput(STATUS_OUTPUT, this.statusOutput);
    writeOutput(STATUS_FEEDBACK_OUTPUT, this.statusFeedbackOutput);
  }

  ////////////////////////////////////////////////////////////////
  // BinaryOutputNode Methods
  ////////////////////////////////////////////////////////////////

  protected void doChangeOfState(boolean cos)
  {
    // super runs first; the hold then targets the new state, with turning on using minimumOnTime
    // and turning off using minimumOffTime.
    super.doChangeOfState(cos);

    // Update our MinOnOffCmd...
    int minTime;
    if (cos == true)
      {
        this.minOnOffCmd.setBoolean(true);
        minTime = this.getInt(MINIMUM_ON_TIME);
      }
    else
      {
        this.minOnOffCmd.setBoolean(false);
        minTime = this.getInt(MINIMUM_OFF_TIME);
      }

    // A zero duration means no hold: nothing is written to the array, and any hold timer already
    // running is left to expire.
    if (minTime != 0) // ...if we have a min on/off time set
      {
        // Kill any pending timer
        if (this.minOnOffTimerId != -1)
          Nre.timers().cancelTimer(this.minOnOffTimerId);

        // Now set our new DsBooleanPriority
        this.setSlot(PRIORITY_ARRAY, this.minOnOffCmd, this.getHandle());

        // Finally, start a timer to relinquish (set to null) our minOnOffCmd
        DsBooleanPriority pri =
          new DsBooleanPriority(ControlPriorityEnum.MINIMUM_ON_OFF);
        // The timer carries a fresh MINIMUM_ON_OFF priority built with only its level, which
        // timerExpired writes back to relinquish the hold; the returned id replaces the old one.
        // Example: turning on with a nonzero minimumOnTime puts true at MINIMUM_ON_OFF into the
        // array until the timer fires.
        this.minOnOffTimerId = Nre.timers().addSoftTimer(this, minTime, pri);
      }
  }

  public boolean isPresentValueOffnormal()
  {
    // Offnormal when the feedback in statusInput differs from the commanded statusOutput, for
    // example commanded true with feedback false; isPresentValueNormal is the exact complement.
    return (this.statusInput.getBoolean() !=
            this.statusOutput.getBoolean());
  }

  public boolean isPresentValueNormal()
  {
    return (this.statusInput.getBoolean() ==
            this.statusOutput.getBoolean());
  }

  ////////////////////////////////////////////////////////////////
  // DiscreteNode methods
  ////////////////////////////////////////////////////////////////

  protected ReliabilityEnum updateReliability()
  {
    // Always NO_FAULT_DETECTED; no input affects reliability.
    return ReliabilityEnum.NO_FAULT_DETECTED;
  }

  ////////////////////////////////////////////////////////////////
  // CommandFailureEventSource methods
  ////////////////////////////////////////////////////////////////

  protected EventTypeEnum getEventType()
    {return tridium.foundation.enum_.EventTypeEnum.COMMAND_FAILURE; }
  protected DxObject getNewValueDx()    { return new DxBoolean(this.presentValue.getBoolean()); }
  /**
   * The reported setpoint is the feedback value, while the new value is presentValue.
   */
  protected DxObject getSetpointDx()    { return new DxBoolean(this.statusInput.getBoolean()); }
  protected EventStateEnum checkNormalOffnormal() { return eventSupport.evaluate(); }

  ////////////////////////////////////////////////////////////////
  // BinaryOutputNode Methods
  ////////////////////////////////////////////////////////////////

  public boolean isNormalPolarity()
  {
    // Any polarity other than NORMAL inverts the outputs in writeOutputs.
    return (((PolarityEnum)getEnum(POLARITY)) == PolarityEnum.NORMAL);
  }

  ////////////////////////////////////////////////////////////////
  // TimerListener methods
  ////////////////////////////////////////////////////////////////

  public long timerExpired(int timerId, Object arg)
  {
    // Relinquish (set to null) our previous command.
    this.setSlot(PRIORITY_ARRAY, (DsPriorityValue)arg, getHandle());

    // Finally, reset our timer ID
    this.minOnOffTimerId = -1;

    // The id was reset above so that the next doChangeOfState does not cancel a timer that already
    // fired.
    return 0;
  }

  ////////////////////////////////////////////////////////////////
  // DiscreteNode methods
  ////////////////////////////////////////////////////////////////

  protected int getInterstartDelayTime()
  {
    // Returns the interstartDelayTime duration as an int for DiscreteNode.
    return this.getInt(this.INTERSTART_DELAY_TIME);
  }

  protected void setInInterstartDelay(boolean val)
  {
    // Records the interstart state in inInterstartDelay under this node's handle.
    this.setBoolean(this.IN_INTERSTART_DELAY, val, this.getHandle());
  }

  ////////////////////////////////////////////////////////////////
  // Command Methods
  ////////////////////////////////////////////////////////////////

  protected void getCommands(Vector cmds)
  {
    super.getCommands(cmds);
    // Command 11 is offered with commandTags as its labels; doCommand handles it.
    addCmd(cmds, 11, "booleanPriority", null, 
           (DsTags)get(COMMAND_TAGS));
  }

  protected boolean doCommand(NodeCommandEvent cmd)
  {
    // Returns true once command 11 is handled; every other id goes to the superclass.
    switch(cmd.getCommandId())
      {
      case 11:
        doPriorityArrayCommand(cmd);
        break;
      default:
        return super.doCommand(cmd);
      }
    return true;
  }

  protected void doPriorityArrayCommand(NodeCommandEvent cmd)
  {
    DsBooleanPriority priority;

    // Sub ids 1, 2 and 4 build MANUAL_OPERATOR priorities and store them in manualCommand; 5, 6
    // and 8 build MANUAL_LIFE_SAFETY priorities for emergencyCommand. Storing them lets
    // initExecutable restore them.
    switch(cmd.getCommandSubId())
      {
      case 1:
        priority = new DsBooleanPriority(ControlPriorityEnum.MANUAL_OPERATOR,
                                         true, false);
        set(MANUAL_COMMAND, priority, cmd.getWho());
        break;
      case 2:
        priority = new DsBooleanPriority(ControlPriorityEnum.MANUAL_OPERATOR,
                                         false, false);
        set(MANUAL_COMMAND, priority, cmd.getWho());
        break;
      case 4:
        priority = new DsBooleanPriority(ControlPriorityEnum.MANUAL_OPERATOR, 
                                         false, true);
        set(MANUAL_COMMAND, priority, cmd.getWho());
        break;
      case 5:
        priority = new DsBooleanPriority(ControlPriorityEnum.MANUAL_LIFE_SAFETY,
                                         true, false);
        set(EMERGENCY_COMMAND, priority, cmd.getWho());
        break;
      case 6:
        priority = new DsBooleanPriority(ControlPriorityEnum.MANUAL_LIFE_SAFETY, 
                                         false, false);
        set(EMERGENCY_COMMAND, priority, cmd.getWho());
        break;
      case 8:
        priority = new DsBooleanPriority(ControlPriorityEnum.MANUAL_LIFE_SAFETY, 
                                         false, true);
        set(EMERGENCY_COMMAND, priority, cmd.getWho());
        break;
      default:
        // An unknown sub id raises an alert and returns before the array is touched, so no command
        // is written.
        Sys.alert(new Alert(4, this,
                            "Unexpected command sub id: " + cmd));
        return;
      }
    // The chosen priority goes into the array under the caller's handle from cmd.getWho().
    setSlot(PRIORITY_ARRAY, priority, cmd.getWho());
  }

  ////////////////////////////////////////////////////////////////
  // NodeInfo
  ////////////////////////////////////////////////////////////////

  public NodeInfo getStaticInfo() { return nodeInfo; }

  ////////////////////////////////////////////////////////////////
  // State
  ////////////////////////////////////////////////////////////////

  private DsBooleanPriority priorityInput;
  /**
   * priorityOutput holds last cycle's written command, whose level calculate reuses when a change
   * is refused.
   */
  private DsBooleanPriority priorityOutput;
  private DsBooleanStatus    statusInput;
  private DsBoolean        presentValue;
  private DsBooleanStatus    statusOutput;
  private DsBooleanStatus    statusFeedbackOutput;

  ////////////////////////////////////////////////////////////////
  // NodeData
  ////////////////////////////////////////////////////////////////

  private DsBooleanPriority minOnOffCmd;
  /**
   * -1 means no hold timer is pending; otherwise this is the id from addSoftTimer, kept for
   * cancelling.
   */
  private int               minOnOffTimerId = -1;
  private CommandFailureEventSupport eventSupport;
}
