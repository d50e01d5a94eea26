/*
 * Models an analog input point whose present value comes from a float-with-status input.
 * initExecutable creates the transient values. readInputs fills statusInput, calculate turns it
 * into presentValue and checks events, and writeOutputs publishes the value and status. Each step
 * reads what the one before it stored, so the steps depend on running in that order. If
 * initExecutable has not run, the transient fields are still null.
 */
package tridium.control;

import tridium.foundation.dataspecies.DsExecutionParameters;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsFloatStatus;
import tridium.foundation.node.ExecutableNode;
import tridium.foundation.node.NodeConst;
import tridium.foundation.node.NodeInfo;

/**
 * AnalogInputNode implements the Analog Input object.
 *
 */

public class AnalogInputNode extends AnalogNode
{

////////////////////////////////////////////////////////////////
// Slot Constants
////////////////////////////////////////////////////////////////

  public static final int FIRST_INDEX = AnalogNode.LAST_INDEX + 1;
  
  /**
   * Slots continue right after AnalogNode's last slot (38), so STATUS_INPUT is 39, DEFAULT_INPUT
   * 40, STATUS_OUTPUT 41 and PRESENT_VALUE 42.
   */
  public static final int STATUS_INPUT             = AnalogNode.LAST_INDEX + 1;
  public static final int DEFAULT_INPUT            = AnalogNode.LAST_INDEX + 2;
  public static final int STATUS_OUTPUT            = AnalogNode.LAST_INDEX + 3;
  public static final int PRESENT_VALUE            = AnalogNode.LAST_INDEX + 4;
  
  /**
   * LAST_INDEX sizes the NodeInfo below, so a new slot must raise it and remain contiguous with
   * the others.
   */
  public static final int LAST_INDEX               = AnalogNode.LAST_INDEX + 4;

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  protected static final NodeInfo nodeInfo = new NodeInfo(AnalogNode.nodeInfo, LAST_INDEX);
  
  static
  {
    // Replaces the inherited default of property 5 with EXECUTE_NORMAL and EXECUTE_INPUT
    // parameters. AnalogOutputNode uses EXECUTE_OUTPUT here instead.
    nodeInfo.property(5).setDefaultValue(new DsExecutionParameters(NodeConst.EXECUTE_NORMAL, NodeConst.EXECUTE_INPUT));
    // setInputDefault links statusInput to the DEFAULT_INPUT slot. The facets take their format
    // and units from the DECIMAL_FORMAT and UNITS slots.
    nodeInfo.add(STATUS_INPUT, "statusInput", "sIn", 44, 8, 1192, new DsFloatStatus()).addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(UNITS).setInputDefault(DEFAULT_INPUT);
    nodeInfo.add(STATUS_OUTPUT, "statusOutput", "sOut", 44, 8, 1224, new DsFloatStatus()).addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(UNITS);
    nodeInfo.add(PRESENT_VALUE, "presentValue", 7, 0, 136, new DsFloat()).addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(UNITS);
    nodeInfo.add(DEFAULT_INPUT, "defaultInput", 7, 4, 8196, new DsFloat()).addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(UNITS);
  }

  public String getType()               { return "AnalogInput"; }  
  public String getDisplayType()        { return "AI";   }
  /**
   * Summaries display presentValue.
   */
  public int    getSummaryStringProperty() { return PRESENT_VALUE; }
////////////////////////////////////////////////////////////////
// Private Transient fields
////////////////////////////////////////////////////////////////

  private DsFloatStatus statusInput;
  /**
   * Created in initExecutable and refilled or rewritten on each execution cycle.
   */
  private DsFloatStatus statusOutput;
  private DsFloat presentValue;

////////////////////////////////////////////////////////////////
// Execution
////////////////////////////////////////////////////////////////

  protected void initExecutable()
  {
    // Calling super first resets AnalogNode's event support and its change-of-value memory before
    // this class allocates its own values.
    super.initExecutable();
    statusInput = new DsFloatStatus();
    statusOutput = new DsFloatStatus();
    presentValue = new DsFloat();
  }

  protected void readInputs()
  {
    super.readInputs();
    // The boolean result of readInput is ignored here. AnalogOutputNode checks the same result and
    // falls back on a failed read.
    readInput(STATUS_INPUT, statusInput);
  }

  /**
   * In service, the value taken is the float from statusInput. Out of service, it is the value
   * already stored in the PRESENT_VALUE slot, so a value written there is held and the input is
   * ignored.
   */
  protected void calculate()
  {
    // slot 15 is the out-of-service flag
    if (!getBoolean(15))
      presentValue.value = statusInput.getFloat();
    else
      presentValue.value = getFloat(PRESENT_VALUE);
    // Must follow the assignment, because AnalogNode evaluates range and limits through
    // getPresentValue, which reads presentValue.
    checkEvents();
  }
  
  protected void writeOutputs()
  {
    super.writeOutputs();
    // Status flags are refreshed on every cycle, even when the value has not changed.
    statusOutput.setStatusFlags(getStatusFlags(1));
    // Publishes only on a change of value, measured against the last published value. For example,
    // with a last value of 20.0 and covIncrement 0.5, 20.4 is not published and 20.5 is.
    if (isChangeOfValue(presentValue.value))
    {
      statusOutput.setFloat(presentValue.value);
      set(PRESENT_VALUE, presentValue, getHandle());
      // covTrigger fires only on the cycles that publish a new present value.
      writeOutput(COV_TRIGGER, ExecutableNode.SHARED_TRIGGER);
    }
    // Written on every cycle, so a change in flags reaches downstream even when the float still
    // holds the last published value.
    writeOutput(STATUS_OUTPUT, statusOutput);
  }

////////////////////////////////////////////////////////////////
// Update Support
////////////////////////////////////////////////////////////////

  protected float getPresentValue() { return presentValue.getFloat(); }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public NodeInfo getStaticInfo() { return nodeInfo; }

}
