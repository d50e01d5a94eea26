/*
 * Turns an integer status input into a multistate present value through three hooks: readInputs
 * reads the input, and calculate takes it (or the stored present value when property 15 is set)
 * and reports zero/non-zero transitions. writeOutputs then publishes the value with status flags.
 * Each hook calls the DiscreteNode version first. Alarm and fault states are bit sets indexed by
 * the state text's zero-based position of the present value, and they drive the offnormal, fault
 * and reliability checks. Normal/offnormal evaluation is delegated to a ChangeOfStateEventSupport
 * built in initExecutable.
 */
package tridium.control;

import tridium.datax.DxObject;
import tridium.datax.types.DxInteger;
import tridium.foundation.dataspecies.DsExecutionParameters;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsIntegerStatus;
import tridium.foundation.dataspecies.DsMultistateBits;
import tridium.foundation.enum_.EventStateEnum;
import tridium.foundation.enum_.EventTypeEnum;
import tridium.foundation.enum_.ReliabilityEnum;
import tridium.foundation.node.NodeConst;
import tridium.foundation.node.NodeInfo;
import tridium.foundation.tags.DsIntegerEnumTags;
import tridium.notification.util.ChangeOfStateEventSource;
import tridium.notification.util.ChangeOfStateEventSupport;

public class MultistateInputNode extends DiscreteNode
  implements ChangeOfStateEventSource
{
  //***************************************************************
  // Property and Action Indices and NodeInfo
  //***************************************************************

  public static final int FIRST_INDEX = 50;

  public static final int STATUS_INPUT  = 50;
  public static final int STATUS_OUTPUT = 51;
  public static final int PRESENT_VALUE = 52;
  public static final int DEFAULT_INPUT = 53;
  public static final int STATE_TEXT    = 54;
  public static final int ALARM_VALUES  = 55;
  public static final int FAULT_VALUES  = 56;

  public static final int LAST_INDEX = 56;
  /**
   * Chained to DiscreteNode.nodeInfo with LAST_INDEX, the highest of the indices 50 to 56
   * registered below.
   */
  protected static final NodeInfo nodeInfo = new NodeInfo(DiscreteNode.nodeInfo,LAST_INDEX);
  
  static
  {
    // execution parameters property
    nodeInfo.property(5)
      .setDefaultValue(new DsExecutionParameters(NodeConst.EXECUTE_NORMAL, NodeConst.EXECUTE_INPUT));

    // The input, output, present value, default and both bit sets take their state names from the
    // STATE_TEXT property through setTags.
    nodeInfo.add(STATUS_INPUT, "statusInput","sIn", 50, 8, 1194,new DsIntegerStatus()).addFacets().setTags(STATE_TEXT).setInputDefault(DEFAULT_INPUT);
    nodeInfo.add(STATUS_OUTPUT,"statusOutput","sOut", 50, 8, 1226,new DsIntegerStatus()).addFacets().setTags(STATE_TEXT);
    nodeInfo.add(PRESENT_VALUE,"presentValue",5, 0,136,new DsInteger()).addFacets().setTags(STATE_TEXT);
    nodeInfo.add(DEFAULT_INPUT,"defaultInput",5, 4,8196,new DsInteger()).addFacets().setTags(STATE_TEXT);
    // State text starts from DsIntegerEnumTags.newOffOnFast(). It also maps a present value to the
    // bit index checked in alarmValues and faultValues.
    nodeInfo.add(STATE_TEXT,"stateText", 71, 7,8196,DsIntegerEnumTags.newOffOnFast());
    nodeInfo.add(ALARM_VALUES, "alarmValues", 54, 5,8196,new DsMultistateBits()).addFacets().setTags(STATE_TEXT);
    nodeInfo.add(FAULT_VALUES, "faultValues", 54, 5,8196,new DsMultistateBits()).addFacets().setTags(STATE_TEXT);
  }

  public String getType()  { return "MultistateInput"; }
  public String getDisplayType() { return "MSI"; }
  public int getSummaryStringProperty() { return PRESENT_VALUE; }

  //***************************************************************
  // Working Variables
  //***************************************************************

  private DsIntegerStatus statusInput;
  private DsIntegerStatus statusOutput;
  private DsInteger presentValue;
  /**
   * Built with this node in initExecutable; checkNormalOffnormal delegates to its evaluate.
   */
  private ChangeOfStateEventSupport eventSupport;

  //***************************************************************
  // Initialization
  //***************************************************************

  protected void initExecutable()
  {
    // Base initialization runs first, then the working values used by readInputs, calculate and
    // writeOutputs are allocated.
    super.initExecutable();

    statusInput  = new DsIntegerStatus();
    statusOutput = new DsIntegerStatus();
    presentValue = new DsInteger();
    eventSupport = new ChangeOfStateEventSupport(this);
  }

  protected int getInhibitType()  { return 1; }

  //***************************************************************
  // Execution
  //***************************************************************

  protected void readInputs()
  {
    super.readInputs();
    readInput(STATUS_INPUT, statusInput);
  }

  // Calculate the new state
  protected void calculate()
  {
    super.calculate();

    getInt(16);
    // Captured before the overwrite below, so the zero/non-zero transition is judged against the
    // previous cycle's value.
    int prevState = presentValue.value;

    // property 15 selects the stored present value over the input
    if (!getBoolean(15))
      presentValue.value = statusInput.getInt();
    else
      presentValue.value = getInt(PRESENT_VALUE);

    // Only crossings of zero report a change of state: 0 to 3 reports true, 3 to 0 reports false,
    // and 3 to 2 reports nothing.
    if (prevState != 0 && presentValue.getInt() == 0)
      super.doChangeOfState(false);
    else if (prevState == 0 && presentValue.getInt() != 0)
      super.doChangeOfState(true);

    if (presentValue.getInt() != 0)
      updateElapsedActiveTime(true);
    else
      updateElapsedActiveTime(false);
  
    // Runs after the present value is settled, so the event checks see this cycle's state.
    checkEvents();
  }

  protected void writeOutputs()
  {
    super.writeOutputs();
    // Publishes the value calculate stored in presentValue this cycle.
    statusOutput.setInt(presentValue.value);
    statusOutput.setStatusFlags(getStatusFlags(1));
    set(PRESENT_VALUE,presentValue,getHandle());
    writeOutput(STATUS_OUTPUT, statusOutput);
  }

  //***************************************************************
  // Report Offnormal, Fault, Change of State, and Update Reliability
  //***************************************************************

  public boolean isPresentValueOffnormal()
  {
    DsMultistateBits alarmValues = (DsMultistateBits)get(ALARM_VALUES);
    DsIntegerEnumTags stateText = (DsIntegerEnumTags)get(STATE_TEXT);
    // The state text turns the present value into a zero-based bit position. A position beyond the
    // length of alarmValues counts as not in alarm.
    int bitIndex = stateText.valueToZeroIndex(presentValue.getInt());

    if (bitIndex >= alarmValues.getBitLength())
      return false;

    if (alarmValues.getBit(bitIndex))
      return true;

    return false;
  }

  public boolean isPresentValueNormal()
  {
    // Normal means the value is neither an alarm state nor a fault state.
    if (isPresentValueOffnormal() || isPresentValueFault())
      return false;

    return true;
  }

  public boolean isPresentValueFault()
  {
    // Uses the same lookup as isPresentValueOffnormal but against faultValues; states past the bit
    // set's length are not faults.
    DsMultistateBits faultValues = (DsMultistateBits)get(FAULT_VALUES);
    DsIntegerEnumTags stateText = (DsIntegerEnumTags)get(STATE_TEXT);
    int bitIndex = stateText.valueToZeroIndex(presentValue.getInt());

    if (bitIndex >= faultValues.getBitLength())
      return false;

    if (faultValues.getBit(bitIndex))
      return true;

    return false;
  }

  protected ReliabilityEnum updateReliability()
  {
    // Reliability follows only the fault bit set: a present value marked in faultValues gives
    // UNRELIABLE_OTHER.
    if (isPresentValueFault())
      return ReliabilityEnum.UNRELIABLE_OTHER;

    return ReliabilityEnum.NO_FAULT_DETECTED;
  }

  protected EventTypeEnum getEventType() { return EventTypeEnum.CHANGE_OF_STATE; }

  protected DxObject getNewValueDx()
  {
    // Wraps the current present value as the new value reported with events.
    return new DxInteger(presentValue.getInt());
  }

  protected EventStateEnum checkNormalOffnormal()
  {
    return eventSupport.evaluate();
  }

  //**************************************************************
  // Node info
  //**************************************************************

  public NodeInfo getStaticInfo() { return nodeInfo; }
}
