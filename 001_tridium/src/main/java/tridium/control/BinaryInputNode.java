/*
 * Models a binary input point that turns a boolean status signal into a present value and raises
 * change-of-state events. readInputs fills statusInput from its link, and calculate derives
 * presentValue from it, inverted when polarity is not NORMAL, unless the inherited boolean at
 * index 15 is set, in which case the stored presentValue property is used. writeOutputs then
 * publishes the result with status flags. The working objects are created in initExecutable, so it
 * must run before the other cycle methods. Normal and offnormal are judged against alarmValue only
 * while alarmValueEnabled is true.
 */
package tridium.control;

import tridium.datax.DxObject;
import tridium.datax.types.DxBoolean;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsBooleanStatus;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsExecutionParameters;
import tridium.foundation.enum_.EventStateEnum;
import tridium.foundation.enum_.EventTypeEnum;
import tridium.foundation.enum_.PolarityEnum;
import tridium.foundation.enum_.ReliabilityEnum;
import tridium.foundation.node.NodeConst;
import tridium.foundation.node.NodeInfo;
import tridium.foundation.tags.DsBooleanEnumTags;
import tridium.notification.util.ChangeOfStateEventSource;
import tridium.notification.util.ChangeOfStateEventSupport;

public class BinaryInputNode extends DiscreteNode implements ChangeOfStateEventSource
{
  ////////////////////////////////////////////////////////////////
  // Indexes
  ////////////////////////////////////////////////////////////////

  public static final int FIRST_INDEX        = 50;
  public static final int STATUS_INPUT       = 50;
  public static final int STATUS_OUTPUT      = 51;
  public static final int PRESENT_VALUE      = 52;
  public static final int POLARITY           = 53;
  public static final int ACTIVE_INACTIVE_TEXT = 54;
  public static final int DEFAULT_INPUT      = 55;
  public static final int ALARM_VALUE        = 56;
  public static final int ALARM_VALUE_ENABLED = 57;
  public static final int LAST_INDEX         = 57;

  protected static final NodeInfo nodeInfo =
    new NodeInfo(DiscreteNode.nodeInfo, LAST_INDEX);

  static
  {
    // Inherited property 5 defaults to normal execution in the input phase; BinaryOutputNode uses
    // the output phase instead.
    nodeInfo.property(5)
      .setDefaultValue(new DsExecutionParameters
                       (NodeConst.EXECUTE_NORMAL, NodeConst.EXECUTE_INPUT));
    // statusInput names the defaultInput property as its input default through setInputDefault
    // and, like most values here, shows its states with activeInactiveText.
    nodeInfo
      .add(STATUS_INPUT, "statusInput", "sIn", 26, 8, 1194,
           new DsBooleanStatus())
      .addFacets()
      .setTags(ACTIVE_INACTIVE_TEXT)
      .setInputDefault(DEFAULT_INPUT);
    nodeInfo
      .add(STATUS_OUTPUT, "statusOutput", "sOut", 26, 8, 1226,
           new DsBooleanStatus())
      .addFacets()
      .setTags(ACTIVE_INACTIVE_TEXT);
    nodeInfo
      .add(PRESENT_VALUE, "presentValue", 1, 0, 136, new DsBoolean())
      .addFacets()
      .setTags(ACTIVE_INACTIVE_TEXT);
    nodeInfo
      .add(POLARITY, "polarity", 19, 4, 4, new DsEnum(PolarityEnum.NORMAL));
    nodeInfo
      .add(ACTIVE_INACTIVE_TEXT, "activeInactiveText", 70, 7, 8196,
           new DsBooleanEnumTags());
    nodeInfo
      .add(DEFAULT_INPUT, "defaultInput", 1, 4, 8196, new DsBoolean())
      .addFacets()
      .setTags(ACTIVE_INACTIVE_TEXT);
    // alarmValue defaults to true, so once alarmValueEnabled is set an active present value counts
    // as offnormal.
    nodeInfo
      .add(ALARM_VALUE, "alarmValue", 1, 5, 4, new DsBoolean(true))
      .addFacets()
      .setTags(ACTIVE_INACTIVE_TEXT);
    nodeInfo
      .add(ALARM_VALUE_ENABLED, "alarmValueEnabled", 1, 5, 4, new DsBoolean());
  }

  ////////////////////////////////////////////////////////////////
  // Node methods
  ////////////////////////////////////////////////////////////////

  public String getType() { return "BinaryInput"; }

  public String getDisplayType() { return "BI"; }

  public int getSummaryStringProperty() { return PRESENT_VALUE; }

  protected int getInhibitType()
  {
    return 1;
  }

  ////////////////////////////////////////////////////////////////
  // ExecutableNode methods
  ////////////////////////////////////////////////////////////////

  protected void initExecutable()
  {
    super.initExecutable();

    this.statusInput = new DsBooleanStatus();
    this.statusOutput = new DsBooleanStatus();
    this.presentValue = new DsBoolean();
    this.eventSupport = new ChangeOfStateEventSupport(this);
  }

  protected void readInputs()
  {
    super.readInputs();
    readInput(STATUS_INPUT, this.statusInput);
  }

  protected void calculate()
  {
    super.calculate();

    this.getInt(16);
    this.getBoolean(ALARM_VALUE);
    // Captured before recomputing so a change can be detected below; on the first cycle this is
    // the initial value of the fresh DsBoolean from initExecutable.
    boolean oldPresentValue = this.presentValue.value;

    // Calculate our PresentValue
    if (false == this.getBoolean(15))
      {
        // With the inherited boolean at index 15 false, the present value tracks the status input;
        // for example, statusInput true with a polarity other than NORMAL gives presentValue
        // false. Otherwise the stored PRESENT_VALUE property is kept as is.
        this.presentValue.value = this.statusInput.getBoolean();

        // Inverted Polarity?  Switch on tilt...
        if (!this.isNormalPolarity())
          this.presentValue.value = this.presentValue.value ? false : true;
      }
    else
      this.presentValue.value = this.getBoolean(PRESENT_VALUE);

    // If our PresentValue changed, fire a ChangeOfState
    if (oldPresentValue != this.presentValue.getBoolean())
      doChangeOfState(this.presentValue.getBoolean());

    // Update our ElapsedActiveTimer
    this.updateElapsedActiveTime(this.presentValue.getBoolean());

    // Finally, check whether an event needs to be raised
    checkEvents();
  }

  protected void writeOutputs()
  {
    super.writeOutputs();

    // Set status flags
    this.statusOutput.setBoolean(this.presentValue.value);
    this.statusOutput.setStatusFlags(this.getStatusFlags(1));

    // Propagate to drivers
    set(PRESENT_VALUE, this.presentValue, getHandle());
    // presentValue is stored through set under this node's handle, while statusOutput is sent
    // through writeOutput.
    writeOutput(STATUS_OUTPUT, this.statusOutput);
  }

  ////////////////////////////////////////////////////////////////
  // BinaryInputNode Methods
  ////////////////////////////////////////////////////////////////

  public boolean isPresentValueOffnormal()
  {
    // Offnormal only while alarmValueEnabled is true and the present value equals alarmValue; for
    // example, enabled, alarmValue true and presentValue true gives true.
    if (this.getBoolean(ALARM_VALUE_ENABLED))
      return this.presentValue.value == this.getBoolean(ALARM_VALUE);
    else return false; // If we're not looking, we're not offnormal
  }

  /**
   * Exact complement of isPresentValueOffnormal, so when alarmValueEnabled is false the value is
   * normal and never offnormal.
   */
  public boolean isPresentValueNormal()
  {
    if (this.getBoolean(ALARM_VALUE_ENABLED))
      // In effect, this says: if the presentValue does not equal
      // the alarmValue, then we're Normal
      return this.presentValue.value != this.getBoolean(ALARM_VALUE);
    else return true;
  }

  ////////////////////////////////////////////////////////////////
  // DiscreteNode methods
  ////////////////////////////////////////////////////////////////

  protected ReliabilityEnum updateReliability()
  {
    // Reliability is not computed from any input here; the result is always NO_FAULT_DETECTED.
    return ReliabilityEnum.NO_FAULT_DETECTED;
  }

  ////////////////////////////////////////////////////////////////
  // ChangeOfStateEventSource methods
  ////////////////////////////////////////////////////////////////

  protected EventTypeEnum getEventType() { return EventTypeEnum.CHANGE_OF_STATE; }
  protected DxObject getNewValueDx()     { return new DxBoolean(this.presentValue.getBoolean()); }
  /**
   * eventSupport is created in initExecutable, so event evaluation relies on that having run
   * first.
   */
  protected EventStateEnum checkNormalOffnormal() { return eventSupport.evaluate(); }

  ////////////////////////////////////////////////////////////////
  // BinaryInputNode Methods
  ////////////////////////////////////////////////////////////////

  public boolean isNormalPolarity()
  {
    // Any polarity value other than NORMAL is treated as inverted by calculate.
    return (((PolarityEnum)getEnum(POLARITY)) == PolarityEnum.NORMAL);
  }

  ////////////////////////////////////////////////////////////////
  // NodeInfo
  ////////////////////////////////////////////////////////////////

  public NodeInfo getStaticInfo() { return nodeInfo; }

  ////////////////////////////////////////////////////////////////
  // State
  ////////////////////////////////////////////////////////////////

  private DsBooleanStatus    statusInput;
  /**
   * statusOutput and presentValue are reused each cycle rather than reallocated; presentValue also
   * holds the previous result that calculate compares against.
   */
  private DsBooleanStatus    statusOutput;
  private DsBoolean          presentValue;
  private ChangeOfStateEventSupport eventSupport;
}
