package tridium.control;

import java.util.Vector;

import tridium.datax.DxObject;
import tridium.datax.types.DxFloat;
import tridium.foundation.dataspecies.DsBooleanStatus;
import tridium.foundation.dataspecies.DsDecimalFormat;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsFloatPriority;
import tridium.foundation.dataspecies.DsFloatStatus;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsStatusFlags;
import tridium.foundation.dataspecies.DsTrigger;
import tridium.foundation.enum_.ActionEnum;
import tridium.foundation.enum_.ControlPriorityEnum;
import tridium.foundation.enum_.EngUnitsEnum;
import tridium.foundation.enum_.EventStateEnum;
import tridium.foundation.enum_.EventTypeEnum;
import tridium.foundation.enum_.ReliabilityEnum;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.node.ExecutableNode;
import tridium.foundation.node.NodeInfo;
import tridium.foundation.node.TriggerData;
import tridium.notification.EventSourceNode;
import tridium.notification.util.FloatingLimitEventSource;
import tridium.notification.util.FloatingLimitEventSupport;
import tridium.nre.Nre;

/**
 *  LoopNode is used to perform closed loop control.
 *
 */
public class LoopNode extends EventSourceNode implements FloatingLimitEventSource
{
  // Property information..

  ///////////////////////////////////////////////////////////
  // Intrinsic Inputs
  ///////////////////////////////////////////////////////////

  /** Property index for controlledVariable */
  public final static int FIRST_INDEX                 = 29;
  public final static int CONTROLLED_VARIABLE         = FIRST_INDEX + 0;  // #29

  /** Property index for setpoint */
  public final static int SETPOINT                    = 30;
  /** Property index for defaultSetpoint */
  public final static int DEFAULT_SETPOINT            = 31;
  /** Property index for presentValue */
  public final static int PRESENT_VALUE               = 32;
  /** Property index for prioritizedOutput */
  public final static int PRIORITIZED_OUTPUT          = 33;
  /** Property index for statusOutput */
  public final static int STATUS_OUTPUT               = 34;
  /** Property index for action */
  public final static int ACTION                      = 35;
  /** Property index for defaultAction */
  public final static int DEFAULT_ACTION              = 36;
  /** Property index for outputUnits */
  public final static int OUTPUT_UNITS                = 37;
  /** Property index for controlledVariableUnits */
  public final static int CONTROLLED_VARIABLE_UNITS   = 38;
  /** Property index for proportionalConstant */
  public final static int PROPORTIONAL_CONSTANT       = 39;
  /** Property index for integralConstant */
  public final static int INTEGRAL_CONSTANT           = 40;
  /** Property index for maxIntegralGain */
  public final static int MAX_INTEGRAL_GAIN           = 41;
  /** Property index for derivativeConstant */
  public final static int DERIVATIVE_CONSTANT         = 42;
  /** Property index for bias */
  public final static int BIAS                        = 43;
  /** Property index for maximumOutput */
  public final static int MAXIMUM_OUTPUT              = 44;
  /** Property index for minimumOutput */
  public final static int MINIMUM_OUTPUT              = 45;
  /** Property index for priorityForWriting */
  public final static int PRIORITY_FOR_WRITING        = 46;
  /** Property index for covIncrement */
  public final static int COV_INCREMENT               = 47;
  /** Property index for errorLimit */
  public final static int ERROR_LIMIT                 = 48;
  /** Property index for deadband */
  public final static int DEADBAND                    = 49;
  /** Property index for decimalFormat */
  public final static int DECIMAL_FORMAT              = 50;
  /** Property index for covTrigger */
  public final static int COV_TRIGGER                 = 51;
  /** Property index for resetIntegralTrigger */
  public final static int RESET_INTEGRAL_TRIGGER      = 52;
  /** Last control property */
  public final static int LAST_INDEX                  = 52;

  /** First command id for this set. */
  public final static int CMD_ID_FIRST          = 51;

  /** enableDebug command id. */
  public final static int CMD_ID_ENABLE_DEBUG   = 51;

  /** disableDebug command id. */
  public final static int CMD_ID_DISABLE_DEBUG  = 52;

  /** The last command id used for this set. */
  public final static int CMD_ID_LAST         = 52;


  ///////////////////////////////////////////////////////////
  // Class Control Block Descriptor
  ///////////////////////////////////////////////////////////

  protected static final NodeInfo nodeInfo =
    new NodeInfo(EventSourceNode.nodeInfo, LAST_INDEX);

  static
  {
    // The setpoint and controlled variable share controlledVariableUnits and decimalFormat, while
    // the outputs use outputUnits.
    nodeInfo.add(CONTROLLED_VARIABLE,       "controlledVariable",         "sInCtrl",    44,
      8, 1192, new DsFloatStatus()).addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(CONTROLLED_VARIABLE_UNITS);
    nodeInfo.add(SETPOINT,                  "setpoint",                   "sInSet",     44,
      8, 1192, new DsFloatStatus()).addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(CONTROLLED_VARIABLE_UNITS).setInputDefault(DEFAULT_SETPOINT);
    nodeInfo.add(DEFAULT_SETPOINT,          "defaultSetpoint",            7,            4,
      8196, new DsFloat());
    nodeInfo.add(PRESENT_VALUE,             "presentValue",               7,            0,
      200, new DsFloat()).addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(OUTPUT_UNITS);
    nodeInfo.add(PRIORITIZED_OUTPUT,        "prioritizedOutput",          "pOut",       42,
      8, 1224, new DsFloatPriority()).addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(OUTPUT_UNITS);
    nodeInfo.add(STATUS_OUTPUT,             "statusOutput",               "sOut",       44,
      8, 1224, new DsFloatStatus()).addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(OUTPUT_UNITS);
    nodeInfo.add(ACTION,                    "action",                     19,           8,
      168, new DsEnum(ActionEnum.DIRECT)).addFacets().setInputDefault(DEFAULT_ACTION);
    nodeInfo.add(DEFAULT_ACTION,            "defaultAction",              19,           4,
      8196, new DsEnum(ActionEnum.DIRECT));
    nodeInfo.add(OUTPUT_UNITS,              "outputUnits",                19,           4,
      8196, new DsEnum(EngUnitsEnum.NO_UNITS));
    nodeInfo.add(CONTROLLED_VARIABLE_UNITS, "controlledVariableUnits",    19,           4,
      8196, new DsEnum(EngUnitsEnum.NO_UNITS));
    nodeInfo.add(PROPORTIONAL_CONSTANT,     "proportionalConstant",       7,            4,
      32772, new DsFloat(1.0f)).addFacets().setFormat(DECIMAL_FORMAT).setMin(0.0f);
    nodeInfo.add(INTEGRAL_CONSTANT,         "integralConstant",           7,            4,
      32772, new DsFloat()).addFacets().setFormat(DECIMAL_FORMAT).setFixedEngUnits(EngUnitsEnum.PER_MINUTE);
    nodeInfo.add(MAX_INTEGRAL_GAIN,         "maxIntegralGain",            7,            4,
      4, new DsFloat()).addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(OUTPUT_UNITS);
    nodeInfo.add(DERIVATIVE_CONSTANT,       "derivativeConstant",         7,            4,
      4, new DsFloat()).addFacets().setFormat(DECIMAL_FORMAT).setFixedEngUnits(EngUnitsEnum.SECONDS);
    nodeInfo.add(BIAS,                      "bias",                       7,            4,
      4, new DsFloat()).addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(OUTPUT_UNITS);
    nodeInfo.add(MAXIMUM_OUTPUT,            "maximumOutput",              7,            4,
      4,
      new DsFloat(100.0f)).addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(OUTPUT_UNITS);
    nodeInfo.add(MINIMUM_OUTPUT,            "minimumOutput",              7,            4,
      4,
      new DsFloat(-100.0f)).addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(OUTPUT_UNITS);
    nodeInfo.add(PRIORITY_FOR_WRITING,      "priorityForWriting",         19,           4,
      4,
      new DsEnum(ControlPriorityEnum.LEVEL_16));
    nodeInfo.add(COV_INCREMENT,             "covIncrement",               7,            4,
      4, new DsFloat()).addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(OUTPUT_UNITS);
    nodeInfo.add(ERROR_LIMIT,               "errorLimit",                 7,            5,
      4,
      new DsFloat(100.0f)).addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(OUTPUT_UNITS);
    nodeInfo.add(DEADBAND,                  "deadband",                   7,            5,
      4,
      new DsFloat(100.0f)).addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(OUTPUT_UNITS);
    nodeInfo.add(DECIMAL_FORMAT,             "decimalFormat",             33,           7,
      8196, new DsDecimalFormat());
    nodeInfo.add(COV_TRIGGER,               "covTrigger",                 63,           8,
      64, new DsTrigger());
    nodeInfo.add(RESET_INTEGRAL_TRIGGER,    "resetIntegral",              63,           8,
      32, new DsTrigger());
  }

  ///////////////////////////////////////////////////////////
  // Class Variable
  ///////////////////////////////////////////////////////////

  private float errorSum = 0;
  private float lastError = 0;
  private boolean debug = false;
  private long lastExecuteTime;

  //////////////////////////////////////////////////////////////////////////
  //  Node Properties
  //////////////////////////////////////////////////////////////////////////
  private DsFloatStatus controlledVariable;               // 29 Float Status  Reflects the process variable being controlled by the Loop
  private DsFloatStatus setpoint;                         // 30 Float Status  Desired value of controlledVariable
  private DsFloat presentValue;                           // 32 Float         Loop calculated PID value
  private DsFloatPriority prioritizedOutput;              // 33 Float Priority Resulting channel output
  private DsFloatStatus statusOutput;                     // 34 Float Status  Resulting channel output status
  private DsInteger cyclesPerReset;                       //    Integer
  private DsEnum dsAction;                                //    Enum            DIRECT | REVERSE
  private ActionEnum action;                              // 35 Enum            Determines sign of proportionalConstant (P) -> DIRECT,-P -> REVERSE
  private float lastUpdateValue;                          //                 Determines when this object should update it's output links
  private DsBooleanStatus statusInhibit;                  //                 Prevents the Loop from executing calculations
  private FloatingLimitEventSupport eventSupport;
  private boolean loopEnabled;
  private boolean lastStatusInhibit;

  //////////////////////////////////////////////////////////////////////////
  // Construction
  //////////////////////////////////////////////////////////////////////////

  /**
   * Return the string identifying the type of node.
   */
  public String getType()
  {
    return "Loop";
  }

  /**
   * Return string to use in user interfaces.
   */
  public String getDisplayType()
  {
    return "LOOP";
  }

  /**
   * Return the property used as this node's summary value.
   */
  public int getSummaryStringProperty()
  {
    return PRESENT_VALUE;
  }

  /**
   * Type of inhibit for this object.  Override this method to change
   * the inhibit value.
   */
  protected int getInhibitType()
  {
    return 1;
  }

  /**
   * Create the working objects used during execution.
   */
  protected void initExecutable()
  {
    super.initExecutable();
    controlledVariable  = new DsFloatStatus();
    setpoint            = new DsFloatStatus();
    presentValue        = new DsFloat();
    prioritizedOutput   = new DsFloatPriority();
    statusOutput        = new DsFloatStatus();
    dsAction            = new DsEnum();
    statusInhibit       = new DsBooleanStatus();
    lastStatusInhibit   = false;
    eventSupport        = new FloatingLimitEventSupport(this);
    lastUpdateValue     = Float.NaN;
  }

  public void doHandleTrigger(TriggerData data)
  {
    // The reset trigger clears the integral without going through the base handler.
    if (data.getTargetProperty() == RESET_INTEGRAL_TRIGGER)
    {
      clearIntegralTerms();
    }
    else super.doHandleTrigger(data);
  }

  ///////////////////////////////////////////////////////////
  // ExecutableNode overrides
  ///////////////////////////////////////////////////////////

  /**
   * Read our inputs prior to calculate().
   */
  protected void readInputs()
  {
    super.readInputs();
    readInput(SETPOINT, setpoint);
    // dsAction
    readInput(ACTION, dsAction);
    // The cast assumes the action input always carries an ActionEnum. Any value other than REVERSE
    // acts as DIRECT.
    action = (ActionEnum) dsAction.getEnum();

    // Controlled Variable
    if (!readInput(CONTROLLED_VARIABLE, controlledVariable))
      controlledVariable.copyFrom(setpoint);

    // setup our loop inhibiting
    boolean inhibit;
    // An unread inhibit input counts as inhibit true with the loop enabled. A read value sets both
    // inhibit and loopEnabled, so a true input enables the loop despite the name.
    if (!readInput(22, statusInhibit))
    {
      loopEnabled = true;
      inhibit = true;
    }
    else
      inhibit = loopEnabled = statusInhibit.getBoolean();

    // enabling from inhibiting - clear integral terms!
    if (inhibit && !lastStatusInhibit)
    {
      clearIntegralTerms();
    }
    lastStatusInhibit = inhibit;

    // A NaN in either value faults the node, and calculate then skips its PID step while
    // presentValue keeps its last value.
    setFault(Float.isNaN(controlledVariable.getFloat()) ||
      Float.isNaN(setpoint.getFloat()));
  }

  /**
   * Reset the accumulated integral error and the elapsed-time reference.
   */
  private final void clearIntegralTerms()
  {
    // A zero here restarts the timing on the next calculate, because 0 is the "no reference"
    // marker.
    lastExecuteTime = 0;
    errorSum = 0;
    if (debug) System.out.println("Clearing integral term...");
  }

  /**
   * Convenience for setting the fault flag.
   */
  private final void setFault(final boolean flag)
  {
    DsStatusFlags flags = getStatusFlagsCopy();
    flags.setFault(flag);
    set(1, flags, getHandle());
  }

  /**
   * Return true if the status flags currently has the fault bit set.
   */
  private final boolean isFault()
  {
    return getStatusFlags().isFault();
  }

  /**
   * Compute the PID output while the loop is enabled and not faulted.
   */
  protected void calculate()
  {
    float proportionalConstant    = getFloat(PROPORTIONAL_CONSTANT);
    float integralConstant        = getFloat(INTEGRAL_CONSTANT);
    float derivativeConstant      = getFloat(DERIVATIVE_CONSTANT);
    float maxIntegralGain         = getFloat(MAX_INTEGRAL_GAIN);
    float maximumOutput           = getFloat(MAXIMUM_OUTPUT);
    float minimumOutput           = getFloat(MINIMUM_OUTPUT);
    long  now                     = Nre.ticks();

    // A zero lastExecuteTime marks a cleared integral, so the first cycle after a clear sees
    // deltaSeconds of 0 and adds nothing to errorSum or the derivative term.
    if (lastExecuteTime == 0)
    {
      lastExecuteTime = now;
    }

    // Nre.ticks() is treated as milliseconds here; for example 2500 ticks since the last run gives
    // deltaSeconds = 2.5.
    float deltaSeconds = (now - lastExecuteTime) / 1000.0f; // Cache the dt

    // When the loop is disabled or faulted nothing is recomputed and lastExecuteTime is left
    // alone, so the first enabled cycle afterwards integrates over the whole paused interval
    // unless clearIntegralTerms ran in between.
    if (!loopEnabled || isFault()) ;
    else
    {
      float error = setpoint.getFloat() - controlledVariable.getFloat();

      // Calculate the integral term
      if (integralConstant != 0)
      {
        errorSum += deltaSeconds * error;
        // The integral constant is per minute, hence the division by 60. With P = 2 and I = 3 the
        // gain is 0.1, so a maximumOutput of 100 caps errorSum at 1000.
        double integralGain = proportionalConstant * integralConstant / (float)60;

        // Make sure errorSum doesn't exceed max/min output
        if (action == ActionEnum.REVERSE)
        {
          // For REVERSE the output is negated later, so the clamp bounds -errorSum to keep the
          // integral within the output range after negation.
          if (-errorSum > maximumOutput / integralGain)
            errorSum = (float) -(maximumOutput / integralGain);
          else if (-errorSum < minimumOutput / integralGain)
            errorSum = (float) -(minimumOutput / integralGain);
        }
        else
        {
          // If maximumOutput and minimumOutput are both 0 or integralGain is 0, these bounds
          // become infinite or NaN, and the comparisons then leave errorSum unchanged or fail.
          if (errorSum > maximumOutput / integralGain)
            errorSum = (float) (maximumOutput / integralGain);
          else if (errorSum < minimumOutput / integralGain)
            errorSum = (float) (minimumOutput / integralGain);
        }
      }

      // Calculate the proportional term (P)
      double pGain = error * proportionalConstant;

      // Calculate the integral term (I)
      double iGain = proportionalConstant * integralConstant * errorSum / 60f;

      // When iGain is clipped, the time-weighted error just added is backed out of errorSum, so
      // the sum does not grow past the limit.
      if (Math.abs(iGain) > maxIntegralGain)
      {
        if (iGain > 0) iGain = maxIntegralGain;
        else iGain = -maxIntegralGain;
        // This subtracts deltaSeconds * error, exactly what this cycle added.
        errorSum -= deltaSeconds * error;
      }

      // Calculate the derivative term (D)
      double dGain = (deltaSeconds > 0) ? proportionalConstant * derivativeConstant * (error - lastError) / deltaSeconds : 0;

      // remember the error
      lastError = error;

      // calculate the output
      presentValue.value = (float) (pGain + iGain + dGain);

      // Negation happens before the bias is added, so the bias keeps its sign under either action.
      if (action == ActionEnum.REVERSE)
        presentValue.value = -presentValue.value;
      // Clamping follows the bias, so the final presentValue always lies within minimumOutput and
      // maximumOutput even when the bias alone would push it out.
      presentValue.value += getFloat(BIAS);

      // Check bounds
      if (presentValue.value > maximumOutput)
        presentValue.value = maximumOutput;
      else if (presentValue.value < minimumOutput)
        presentValue.value = minimumOutput;

      // Events are checked only while the loop runs unfaulted, because this call sits inside the
      // enabled branch.
      checkEvents();
      if (debug) System.out.println("pGain " + pGain + " iGain: " + iGain + " dGain" + dGain +  "\n" + "errorSum " + errorSum + " error " + error + " pv " + presentValue + " deltaSecs " + deltaSeconds);
      // lastExecuteTime advances only after a computed cycle, which keeps deltaSeconds measured
      // from the last real calculation.
      lastExecuteTime = now;
    }
  }

  /**
   * Write our outputs.
   */
  protected void writeOutputs()
  {
    ControlPriorityEnum controlPriority = (ControlPriorityEnum) getEnum(PRIORITY_FOR_WRITING);

    // The status flags are written on every cycle, but the float value only changes when a COV is
    // reported.
    statusOutput.setStatusFlags(getStatusFlags(1));

    if (isChangeOfValue(presentValue.value))
    {
      statusOutput.setFloat(presentValue.getFloat());
      prioritizedOutput.setFloat(presentValue.value);
      writeOutput(PRESENT_VALUE, presentValue);
      writeOutput(COV_TRIGGER, ExecutableNode.SHARED_TRIGGER);
    }
    // The priority level is refreshed on every cycle, so a change to priorityForWriting takes
    // effect even without a value change.
    prioritizedOutput.setLevel(controlPriority);
    prioritizedOutput.setLevelNull(false);
    writeOutput(STATUS_OUTPUT, statusOutput);
    writeOutput(PRIORITIZED_OUTPUT, prioritizedOutput);
  }

  protected boolean isChangeOfValue(float presentValue)
  {
    // The first comparison also handles an unchanged value. NaN never equals itself, so a NaN
    // presentValue keeps returning true on the next check.
    if (presentValue == lastUpdateValue)
      return false;

    // lastUpdateValue starts as NaN, so the first call always reports a change and primes it.
    if (Float.isNaN(lastUpdateValue))
    {
      lastUpdateValue = presentValue;
      return true;
    }

    // With a covIncrement of 0, any change at all counts as a change of value.
    if (Math.abs(lastUpdateValue - presentValue) >= getFloat(COV_INCREMENT))
    {
      lastUpdateValue = presentValue;
      return true;
    }

    return false;
  }

  ///////////////////////////////////////////////////////////
  // EventSourceNode overrides
  ///////////////////////////////////////////////////////////

  /**
   * Update the reliability property.
   */
  protected ReliabilityEnum updateReliability()
  {
    return ReliabilityEnum.NO_FAULT_DETECTED;
  }

  /**
   * SourceControl override: check for normal/offnormal transitions.
   */
  protected EventStateEnum checkNormalOffnormal()
  {
    // The alarm compares the absolute error against errorLimit with the deadband, and is
    // independent of the loop output.
    float error = Math.abs(setpoint.getFloat() - controlledVariable.getFloat());
    return eventSupport.evaluate(error,
                                 getFloat(ERROR_LIMIT),
                                 getFloat(DEADBAND));
  }

  /**
   * EventSource overrides: Return EventTypeEnum.FLOATING_LIMIT.
   */
  protected EventTypeEnum getEventType()
  {
    return EventTypeEnum.FLOATING_LIMIT;
  }

  /**
   * FloatingLimitEventSource method: return new value
   */
  protected DxObject getNewValueDx()
  {
    return new DxFloat(controlledVariable.getFloat());
  }

  /**
   * FloatingLimitEventSource method: return setpoint
   */
  protected DxObject getSetpointDx()
  {
    return new DxFloat(setpoint.getFloat());
  }

  /**
   * FloatingLimitEventSource method: return error limit
   */
  protected DxObject getErrorLimitDx(int eventType, EventStateEnum oldState)
  {
    return new DxFloat(getFloat(ERROR_LIMIT));
  }

  ///////////////////////////////////////////////////////////
  // Node overrides
  ///////////////////////////////////////////////////////////

  /**
   * Add commands for this object.
   */
  protected void getCommands(Vector vector)
  {
    super.getCommands(vector);
    addCmd(vector, CMD_ID_ENABLE_DEBUG, "enableDebug", 16);
    addCmd(vector, CMD_ID_DISABLE_DEBUG, "disableDebug", 16);
  }

  /**
   * Executed this command.
   */
  protected boolean doCommand(NodeCommandEvent evt)
  {
    switch (evt.getCommandId())
    {
      case CMD_ID_ENABLE_DEBUG:
        debug = true;
        return true;
      case CMD_ID_DISABLE_DEBUG:
        debug = false;
        return true;
      default:
        return super.doCommand(evt);
    }
  }

  /**
   * Rescale the accumulated error when the P or I constant changes.
   */
  protected final void trapPropertyChange(NodePropertyChangeEvent evt)
  {
    if (evt.getProperty() == PROPORTIONAL_CONSTANT)
    {
      // The old P is read before the commit, so scaling errorSum by oldP / newP keeps P *
      // errorSum, and with it the integral output, unchanged. For example P going from 2 to 4
      // halves errorSum.
      final float oldP = getFloat(PROPORTIONAL_CONSTANT);
      final float newP = evt.getNewValueFloat();
      // A new value of 0 leaves errorSum as it is, since the division would be by zero.
      if (newP != 0)
        errorSum = errorSum * oldP / newP;
      commitPropertyChange(evt);
    }

    if (evt.getProperty() == INTEGRAL_CONSTANT)
    {
      final float oldI = getFloat(INTEGRAL_CONSTANT);
      final float newI = evt.getNewValueFloat();
      if (newI != 0)
        errorSum = errorSum * oldI / newI;
      commitPropertyChange(evt);
    }
  }

  /**
   * Return the static node info block descriptor.
   */
  public NodeInfo getStaticInfo()
  {
    return nodeInfo;
  }

}
