/*
 * Common base for analog points. It declares slots 29–38 for range, change-of-value increment,
 * alarm limits, deadband, units, format and covTrigger. Subclasses supply getPresentValue, which
 * feeds three things: reliability checks against the min and max, out-of-range event evaluation
 * through an OutOfRangeEventSupport, and the values reported in events. isChangeOfValue keeps the
 * last published value in lastUpdateValue, so subclasses must call it only when deciding to
 * publish, because each call that returns true moves that reference point.
 */
package tridium.control;

import tridium.datax.DxObject;
import tridium.datax.types.DxFloat;
import tridium.foundation.dataspecies.DsDecimalFormat;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsLimitEnableBits;
import tridium.foundation.dataspecies.DsTrigger;
import tridium.foundation.enum_.EngUnitsEnum;
import tridium.foundation.enum_.EventStateEnum;
import tridium.foundation.enum_.EventTypeEnum;
import tridium.foundation.enum_.ReliabilityEnum;
import tridium.foundation.node.NodeInfo;
import tridium.notification.EventSourceNode;
import tridium.notification.util.OutOfRangeEventSource;
import tridium.notification.util.OutOfRangeEventSupport;

/**
 * AnalogNode is base class for analog objects
 *
 */

public abstract class AnalogNode extends EventSourceNode implements OutOfRangeEventSource
{

////////////////////////////////////////////////////////////////
// Slot Constants
////////////////////////////////////////////////////////////////

  public static final int FIRST_INDEX              = 29;

  /**
   * This class starts its slots at 29, and subclasses number theirs from LAST_INDEX + 1.
   */
  public static final int MIN_PRESENT_VALUE        = 29;
  public static final int MAX_PRESENT_VALUE        = 30;
  public static final int UNITS                    = 31;
  public static final int COV_INCREMENT            = 32;
  public static final int HIGH_LIMIT               = 33;
  public static final int LOW_LIMIT                = 34;
  public static final int DEADBAND                 = 35;
  public static final int LIMIT_ENABLE             = 36;
  public static final int DECIMAL_FORMAT           = 37;
  public static final int COV_TRIGGER              = 38;
  
  public static final int LAST_INDEX               = 38;

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  protected static final NodeInfo nodeInfo = new NodeInfo(EventSourceNode.nodeInfo, LAST_INDEX);
  
  static
  {
    // The float slots below use UNITS and DECIMAL_FORMAT as their facet sources.
    nodeInfo.add(UNITS, "units", 19, 4, 8196, new DsEnum(EngUnitsEnum.NO_UNITS));
    // With the default bounds of -Float.MAX_VALUE and Float.MAX_VALUE, updateReliability reports
    // no range fault for any finite value.
    nodeInfo.add(MIN_PRESENT_VALUE, "minPresentValue", 7, 5, 4, new DsFloat(-Float.MAX_VALUE)).addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(UNITS);
    nodeInfo.add(MAX_PRESENT_VALUE, "maxPresentValue", 7, 5, 4, new DsFloat(Float.MAX_VALUE)).addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(UNITS);
    nodeInfo.add(COV_INCREMENT, "covIncrement", 7, 4, 4, new DsFloat()).addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(UNITS);
    nodeInfo.add(HIGH_LIMIT, "highLimit", 7, 5, 4, new DsFloat()).addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(UNITS);
    nodeInfo.add(LOW_LIMIT, "lowLimit", 7, 5, 4, new DsFloat()).addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(UNITS);
    nodeInfo.add(DEADBAND, "deadband", 7, 5, 4, new DsFloat()).addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(UNITS);
    nodeInfo.add(LIMIT_ENABLE, "limitEnable", 53, 5, 4, new DsLimitEnableBits());
    nodeInfo.add(DECIMAL_FORMAT, "decimalFormat", 33, 7, 8196, new DsDecimalFormat());
    nodeInfo.add(COV_TRIGGER, "covTrigger", 63, 8, 64, new DsTrigger());
  }

////////////////////////////////////////////////////////////////
// Private fields
////////////////////////////////////////////////////////////////

  private OutOfRangeEventSupport eventSupport;
  /**
   * NaN means nothing has been published yet. NaN never compares equal, so the first call to
   * isChangeOfValue always reports a change.
   */
  private float lastUpdateValue = Float.NaN;
  
////////////////////////////////////////////////////////////////
// Execution
////////////////////////////////////////////////////////////////

  protected void initExecutable()
  {
    super.initExecutable();
    // Each init builds fresh event support and clears lastUpdateValue, so the first value after a
    // restart is published.
    eventSupport = new OutOfRangeEventSupport(this);
    lastUpdateValue = Float.NaN;
  }
  
  protected int getInhibitType() { return 1; }

////////////////////////////////////////////////////////////////
// Update Support
////////////////////////////////////////////////////////////////

  protected ReliabilityEnum updateReliability()
  {
    // The comparisons are strict, so a value equal to a bound counts as no fault. With a max of
    // 100, 100.0 gives NO_FAULT_DETECTED and 100.1 gives OVER_RANGE. A NaN fails both comparisons
    // and also gives NO_FAULT_DETECTED.
    float presentValue = getPresentValue();
    if (presentValue > getFloat(MAX_PRESENT_VALUE))
      return ReliabilityEnum.OVER_RANGE;
    else if (presentValue < getFloat(MIN_PRESENT_VALUE))
      return ReliabilityEnum.UNDER_RANGE;
    return ReliabilityEnum.NO_FAULT_DETECTED;
  }
  
  protected EventStateEnum checkNormalOffnormal()
  {
    // The limit-enable bits decide whether the high and low limits take part. The deadband is
    // passed to the evaluation along with the current value and both limits.
    DsLimitEnableBits b = (DsLimitEnableBits)get(LIMIT_ENABLE);
    return eventSupport.evaluate(getPresentValue(), getFloat(HIGH_LIMIT), b.isHighLimitEnabled(), getFloat(LOW_LIMIT), b.isLowLimitEnabled(), getFloat(DEADBAND));
  }
  
  protected EventTypeEnum getEventType() { return EventTypeEnum.OUT_OF_RANGE; }
  
  /**
   * Captures the present value at the moment the event data is built.
   */
  protected DxObject getNewValueDx() { return (DxObject)new DxFloat(getPresentValue()); }
  
  /**
   * Index 0 picks its limit from fromState and index 2 from the current event state in slot 13. In
   * either case the high-limit state selects highLimit and any other state selects lowLimit.
   */
  protected DxObject getErrorLimitDx(int index, EventStateEnum fromState)
  { 
    float limit = 0.0f;
    if (index == 0)
    {
      if (fromState == EventStateEnum.HIGH_LIMIT)
        limit = getFloat(HIGH_LIMIT);
      else
        limit = getFloat(LOW_LIMIT);
    }
    else if (index == 2)
    {
      // slot 13 holds the current event state
      EventStateEnum state = (EventStateEnum)getEnum(13);
      if (state == EventStateEnum.HIGH_LIMIT)
        limit = getFloat(HIGH_LIMIT);
      else
        limit = getFloat(LOW_LIMIT);
    }
    // Any index other than 0 or 2 reports a limit of 0.0.
    return (DxObject)new DxFloat(limit);
  }
  
  protected DxObject getDeadbandDx(int index, EventStateEnum fromState)
  {
    // The deadband is reported the same way regardless of index or state.
    return (DxObject)new DxFloat(getFloat(DEADBAND));
  }

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  protected boolean isChangeOfValue(float newValue)
  {
    // An exact repeat is never a change, even when covIncrement is 0.
    if (newValue == lastUpdateValue) return false;

    // The first value after init is always published and becomes the reference point.
    if (Float.isNaN(lastUpdateValue))
    {
      lastUpdateValue = newValue;
      return true;
    }
    
    // The reference point moves only when a value is published, so slow drift still adds up. With
    // increment 0.5 and last 20.0, 20.3 is not published, but 20.6 on a later cycle is, and
    // becomes the new reference point. A finite value compared with a NaN input gives a NaN
    // difference, which fails the test.
    if (Math.abs(lastUpdateValue - newValue) >= getFloat(COV_INCREMENT))
    {
      lastUpdateValue = newValue;
      return true;
    }
        
    return false;
  }

////////////////////////////////////////////////////////////////
// Abstract Methods
////////////////////////////////////////////////////////////////

  protected abstract float getPresentValue();

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public NodeInfo getStaticInfo() { return nodeInfo; }

}
