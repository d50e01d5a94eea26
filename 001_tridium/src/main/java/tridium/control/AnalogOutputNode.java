/*
 * Implements a commandable analog output driven by a priority array. Operator commands store
 * emergency and manual setpoints in their own slots and also place them into the priority array.
 * initExecutable places the stored setpoints into the array again, so they are re-applied when
 * execution restarts. On each cycle the node reads the resolved priority value and a status
 * feedback input, and sets presentValue from the winning priority. It publishes the prioritized
 * output on a change of value or of level, and writes the status and feedback outputs on every
 * cycle.
 */
package tridium.control;

import java.util.Vector;

import tridium.foundation.Alert;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsExecutionParameters;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsFloatPriority;
import tridium.foundation.dataspecies.DsFloatPriorityArray;
import tridium.foundation.dataspecies.DsFloatStatus;
import tridium.foundation.enum_.ControlPriorityEnum;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.node.ExecutableNode;
import tridium.foundation.node.NodeCommandArg;
import tridium.foundation.node.NodeConst;
import tridium.foundation.node.NodeInfo;
import tridium.foundation.tags.DsFloatCommandTags;
import tridium.foundation.tags.DsTags;

/**
 * AnalogOutputNode implements the Analog Output object.
 * 
 *
 */
public class AnalogOutputNode extends AnalogNode
{

////////////////////////////////////////////////////////////////
// Slot Constants
////////////////////////////////////////////////////////////////

  public static final int FIRST_INDEX = AnalogNode.LAST_INDEX + 1;
  
  /**
   * Slots 39 to 48 continue after AnalogNode's last slot.
   */
  public static final int PRIORITY_ARRAY           = AnalogNode.LAST_INDEX + 1;
  public static final int STATUS_INPUT             = AnalogNode.LAST_INDEX + 2;
  public static final int STATUS_OUTPUT            = AnalogNode.LAST_INDEX + 3;
  public static final int PRESENT_VALUE            = AnalogNode.LAST_INDEX + 4;
  public static final int RELINQUISH_DEFAULT       = AnalogNode.LAST_INDEX + 5;
  public static final int MANUAL_SETPOINT          = AnalogNode.LAST_INDEX + 6;
  public static final int EMERGENCY_SETPOINT       = AnalogNode.LAST_INDEX + 7;
  public static final int PRIORITIZED_OUTPUT       = AnalogNode.LAST_INDEX + 8;
  public static final int COMMAND_TAGS             = AnalogNode.LAST_INDEX + 9;
  public static final int STATUS_FEEDBACK_OUTPUT   = AnalogNode.LAST_INDEX + 10;
  
  public static final int LAST_INDEX               = AnalogNode.LAST_INDEX + 10;

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  protected static final NodeInfo nodeInfo = new NodeInfo(AnalogNode.nodeInfo, LAST_INDEX);
  
  static
  {
    // Same override as in AnalogInputNode, but with EXECUTE_OUTPUT.
    nodeInfo.property(5).setDefaultValue(new DsExecutionParameters(NodeConst.EXECUTE_NORMAL, NodeConst.EXECUTE_OUTPUT));
    // When the priority array input is unset, it falls back to RELINQUISH_DEFAULT through
    // setInputDefault.
    nodeInfo.add(PRIORITY_ARRAY, "priorityArray", "pIn", 43, 2, 1192, new DsFloatPriorityArray()).addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(UNITS).setInputDefault(RELINQUISH_DEFAULT);
    nodeInfo.add(STATUS_INPUT, "statusInput", "sIn", 44, 8, 1192, new DsFloatStatus()).addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(UNITS);
    nodeInfo.add(STATUS_OUTPUT, "statusOutput", "sOut", 44, 8, 1224, new DsFloatStatus()).addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(UNITS);
    nodeInfo.add(PRIORITIZED_OUTPUT, "prioritizedOutput", "pOut", 42, 8, 1224, new DsFloatPriority()).addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(UNITS);
    nodeInfo.add(PRESENT_VALUE, "presentValue", 7, 0, 138, new DsFloat()).addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(UNITS);
    nodeInfo.add(RELINQUISH_DEFAULT, "relinquishDefault", 7, 2, 8196, new DsFloat()).addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(UNITS);
    // The setpoints are stored as priority values, each tagged with the level it was commanded at,
    // so initExecutable can put them back into the array as they are.
    nodeInfo.add(MANUAL_SETPOINT, "manualSetpoint", 42, 8, 5, new DsFloatPriority()).addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(UNITS);
    nodeInfo.add(EMERGENCY_SETPOINT, "emergencySetpoint", 42, 8, 5, new DsFloatPriority()).addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(UNITS);
    nodeInfo.add(COMMAND_TAGS, "commandTags", 73, 7, 524292, new DsFloatCommandTags());
    nodeInfo.add(STATUS_FEEDBACK_OUTPUT, "statusFeedbackOutput", "sFbOut", 44, 8, 200, new DsFloatStatus()).addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(UNITS);
  }

  public String getType()               { return "AnalogOutput"; }  
  public String getDisplayType()        { return "AO"; }
  /**
   * Summaries display the priority array.
   */
  public int    getSummaryStringProperty() { return PRIORITY_ARRAY; }

////////////////////////////////////////////////////////////////
// Private Transient fields
////////////////////////////////////////////////////////////////

  private DsFloatPriority priorityValue;
  private DsFloatPriority priorityOutput;
  private DsFloatStatus statusInput;
  private DsFloatStatus statusOutput;
  private DsFloat presentValue;
  private DsFloatStatus statusFeedbackOutput;

////////////////////////////////////////////////////////////////
// Execution
////////////////////////////////////////////////////////////////

  protected void initExecutable()
  {
    super.initExecutable();
    
    // set manual setpoints into priority array
    DsFloatPriority emergencyValue = (DsFloatPriority)get(EMERGENCY_SETPOINT);
    DsFloatPriority manualValue = (DsFloatPriority)get(MANUAL_SETPOINT);
    // The emergency setpoint is applied before the manual one, each with the level it was stored
    // with.
    setSlot(PRIORITY_ARRAY, emergencyValue, getHandle());
    setSlot(PRIORITY_ARRAY, manualValue, getHandle());    

    // create instance allocations for the transient slots
    priorityValue = new DsFloatPriority();
    priorityOutput = new DsFloatPriority();
    statusInput = new DsFloatStatus();
    statusOutput = new DsFloatStatus();
    presentValue = new DsFloat();
    statusFeedbackOutput = new DsFloatStatus();
  }

  protected void readInputs()
  {
    super.readInputs();
    // priorityValue receives the resolved float and its winning level.
    readInput(PRIORITY_ARRAY, priorityValue);
    // If statusInput cannot be read, it takes the previous cycle's statusOutput, so the feedback
    // echoes the commanded value.
    if (!readInput(STATUS_INPUT, statusInput))
      statusInput.copyFrom(statusOutput);
  }

  protected void calculate()
  {
    super.calculate();
    // presentValue follows the winning priority even when the point is out of service. Being out
    // of service only changes what writeOutputs sends to statusOutput.
    presentValue.setFloat(priorityValue.getFloat());
    checkEvents();
  }
 
  protected void writeOutputs()
  {
    super.writeOutputs();
    statusOutput.setStatusFlags(getStatusFlags(1));
    
    // slot 15 is the out-of-service flag
    float output;
    // Out of service, the status output carries relinquishDefault instead of the priority value.
    if (!getBoolean(15))
      output = priorityValue.getFloat();
    else
      output = getFloat(RELINQUISH_DEFAULT);
    // The change-of-value test uses presentValue, not output. So while the point is out of
    // service, a change to relinquishDefault alone does not trigger publishing.
    boolean changed = isChangeOfValue(presentValue.value);
    DsFloatPriority priorityOld = (DsFloatPriority)get(PRIORITIZED_OUTPUT);
    // A change of winning level forces publishing even when the value is the same, for example
    // when an emergency command of 50 replaces a manual command of 50.
    if (priorityOld.getLevel() != priorityValue.getLevel())
      changed = true;
    
    if (changed)
    {
      // priorityOutput takes its contents from priorityValue, which readInputs refills on the next
      // cycle.
      priorityOutput.copyFrom(priorityValue);
      // The float of statusOutput changes only here, when publishing. Its flags are updated on
      // every cycle.
      statusOutput.setFloat(output);
      set(PRESENT_VALUE, presentValue, getHandle());
      writeOutput(PRIORITIZED_OUTPUT, priorityOutput);
      writeOutput(COV_TRIGGER, ExecutableNode.SHARED_TRIGGER);
    }
    // The feedback output is rebuilt every cycle from statusInput, or from the fallback set in
    // readInputs, with the current status flags.
    statusFeedbackOutput.setFloat(statusInput.getFloat());
    statusFeedbackOutput.setStatusFlags(getStatusFlags(1));
    writeOutput(STATUS_OUTPUT, statusOutput);
    writeOutput(STATUS_FEEDBACK_OUTPUT, statusFeedbackOutput);
  }

////////////////////////////////////////////////////////////////
// Update Support
////////////////////////////////////////////////////////////////

  protected float getPresentValue() { return presentValue.getFloat(); }

////////////////////////////////////////////////////////////////
// Command Support
////////////////////////////////////////////////////////////////

  protected void getCommands(Vector v)
  {
    super.getCommands(v);
    DsTags tags = (DsTags)get(COMMAND_TAGS);
    // The default argument offers the current present value, bounded by the min and max slots and
    // formatted with statusOutput's facets.
    NodeCommandArg defaultArg = new NodeCommandArg(get(PRESENT_VALUE), get(MIN_PRESENT_VALUE), get(MAX_PRESENT_VALUE));
    defaultArg.setFacets(getFacetValues(STATUS_OUTPUT));
    // Command id 12 is registered here and dispatched by doCommand.
    addCmd(v, 12, "floatPriority", defaultArg, tags);
  }

  protected boolean doCommand(NodeCommandEvent event)
  {
    switch (event.getCommandId())
    {
    // Only id 12 is handled here. Every other id goes to the superclass.
    case 12: 
      doPriorityArrayCommand(event); 
      return true;
    }
    return super.doCommand(event);
  }

  protected void doPriorityArrayCommand(NodeCommandEvent event)
  {
    // The cast happens before the switch, so the argument must be a DsFloat even for sub-ids 8 and
    // 4, which never read it.
    DsFloat floatVal = (DsFloat)event.getArg();
    DsFloatPriority command;
    
    // Sub-ids 8 and 7 target the MANUAL_LIFE_SAFETY level, and 4 and 3 target MANUAL_OPERATOR.
    // Sub-ids 8 and 4 pass 0.0 with true, while 7 and 3 pass the command value with false.
    switch (event.getCommandSubId())
    {
    case 8:
      command = new DsFloatPriority(ControlPriorityEnum.MANUAL_LIFE_SAFETY, 0.0f, true);
      set(EMERGENCY_SETPOINT, command, event.getWho());
      break;
    case 7:
      command = new DsFloatPriority(ControlPriorityEnum.MANUAL_LIFE_SAFETY, floatVal.value, false);
      set(EMERGENCY_SETPOINT, command, event.getWho());
      break;
    case 4:
      command = new DsFloatPriority(ControlPriorityEnum.MANUAL_OPERATOR, 0.0f, true);
      set(MANUAL_SETPOINT, command, event.getWho());
      break;
    case 3:
      command = new DsFloatPriority(ControlPriorityEnum.MANUAL_OPERATOR, floatVal.value, false);
      set(MANUAL_SETPOINT, command, event.getWho());
      break;
    default:
      // An unknown sub-id raises an alert and returns before setSlot, so the priority array is
      // left unchanged.
      Sys.alert(new Alert(4, this, "Unexpected command sub id: "+event));
      return;
    }
    // The same command object goes into the priority array, attributed to the commanding user.
    setSlot(PRIORITY_ARRAY, command, event.getWho());
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public NodeInfo getStaticInfo() { return nodeInfo; }

}
