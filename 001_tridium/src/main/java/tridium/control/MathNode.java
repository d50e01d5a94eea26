/*
 * Computes one float from up to four status inputs using a selectable function: min, max, sum,
 * average, difference, multiply, divide, power, a linear reset scaling, or a single-input math
 * function of input A. It clamps the result to the output limits and publishes it. Each execute
 * call reads the inputs unless the node is out of service, then picks a branch by comparing
 * FUNCTION against the FunctionEnum constants. It then derives reliability and status flags. The
 * value reaches presentValue and both outputs only after passing a change-of-value test against
 * lastUpdateValue, while flags, priority level and reliability are refreshed every cycle.
 */
package tridium.control;

import java.util.Vector;

import tridium.apps.program.runtime.LibMath;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsDecimalFormat;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsFloatPriority;
import tridium.foundation.dataspecies.DsFloatStatus;
import tridium.foundation.dataspecies.DsStatusFlags;
import tridium.foundation.enum_.ControlPriorityEnum;
import tridium.foundation.enum_.EngUnitsEnum;
import tridium.foundation.enum_.ReliabilityEnum;
import tridium.foundation.node.ControlNode;
import tridium.foundation.node.NodeInfo;

public class MathNode extends ControlNode 
{
  /**
   * Shared by every FunctionEnum through getOrdinalVector. Static initializers run in textual
   * order, so this Vector already exists when the constants below are constructed.
   */
  private static Vector ordinalVector = new Vector();
  
  //***************************************************************
  // Function Enumeration
  //***************************************************************
  
  public static final class FunctionEnum extends tridium.foundation.Enum
  {
    /**
     * Short tag such as "AVG", returned by getAbbrTag and shown as the node's display type.
     */
    private String abbrTag;
    
    public final int getTypeCode()   { return 17; }
    public final String getAbbrTag() { return abbrTag; }
    protected final Vector getOrdinalVector() { return ordinalVector; }
    public final tridium.foundation.Enum getDefault()   { return DEFAULT; }
    
    /**
     * o is the ordinal and t the tag passed to the base Enum; a is the abbreviation. The constants
     * below use ordinals 0 to 19 in declaration order.
     */
    FunctionEnum(int o, String t, String a)
    {
      super(o,t);
      abbrTag = a;
    }
  }
  
  public static final FunctionEnum MINIMUM    = new FunctionEnum(0,"minimum",   "MIN");
  public static final FunctionEnum MAXIMUM    = new FunctionEnum(1,"maximum",   "MAX");
  public static final FunctionEnum SUMMATION  = new FunctionEnum(2,"summation", "SUM");
  public static final FunctionEnum AVERAGE    = new FunctionEnum(3,"average",   "AVG");
  public static final FunctionEnum DIFFERENCE = new FunctionEnum(4,"difference","DIFF");
  public static final FunctionEnum ABS        = new FunctionEnum(5,"abs",       "ABS");
  public static final FunctionEnum SQRT       = new FunctionEnum(6,"sqrt",      "SQRT");
  public static final FunctionEnum LN         = new FunctionEnum(7,"ln",        "LN");
  public static final FunctionEnum LOG        = new FunctionEnum(8,"log",       "LOG");
  public static final FunctionEnum EXP        = new FunctionEnum(9,"exp",       "EXP");
  public static final FunctionEnum SIN        =new FunctionEnum(10,"sin",       "SIN");
  public static final FunctionEnum COS        =new FunctionEnum(11,"cos",       "COS");
  public static final FunctionEnum TAN        =new FunctionEnum(12,"tan",       "TAN");
  public static final FunctionEnum ASIN       =new FunctionEnum(13,"asin",      "ASIN");
  public static final FunctionEnum ACOS       =new FunctionEnum(14,"acos",      "ACOS");
  public static final FunctionEnum ATAN       =new FunctionEnum(15,"atan",      "ATAN");
  public static final FunctionEnum RESET      =new FunctionEnum(16,"reset",     "RESET");
  public static final FunctionEnum MULT       =new FunctionEnum(17,"multiplication","MULT");
  public static final FunctionEnum DIV        =new FunctionEnum(18,"division",  "DIV");
  public static final FunctionEnum POW        =new FunctionEnum(19,"power",     "POW");
  
  /**
   * Serves both as FunctionEnum.getDefault and as the initial value of the FUNCTION property, so a
   * new node sums its inputs.
   */
  public static final FunctionEnum DEFAULT = SUMMATION;
    
  
  //***************************************************************
  // Property and Action Indices and NodeInfo
  //***************************************************************

  public static final int FIRST_INDEX = 13;
  
  /**
   * Property indices 13 through 34 are contiguous; the static block registers each under its
   * index, and LAST_INDEX equals the highest one.
   */
  public static final int PRESENT_VALUE           = 13;
  public static final int STATUS_OUTPUT           = 14;
  public static final int PRIORITIZED_OUTPUT      = 15;
  public static final int STATUS_INPUT_A          = 16;
  public static final int STATUS_INPUT_B          = 17;
  public static final int STATUS_INPUT_C          = 18;
  public static final int STATUS_INPUT_D          = 19;
  public static final int DEFAULT_A               = 20;
  public static final int DEFAULT_B               = 21;
  public static final int DEFAULT_C               = 22;
  public static final int DEFAULT_D               = 23;
  public static final int FUNCTION                = 24;
  public static final int UNITS                   = 25;
  public static final int OUTPUT_HIGH_LIMIT       = 26;
  public static final int OUTPUT_LOW_LIMIT        = 27;
  public static final int PRIORITY_FOR_WRITING    = 28;
  public static final int DECIMAL_FORMAT          = 29;
  public static final int OUT_OF_SERVICE          = 30;
  public static final int RELIABILITY             = 31;
  public static final int COV_INCREMENT           = 32;
  public static final int INPUT_HIGH_LIMIT        = 33;
  public static final int INPUT_LOW_LIMIT         = 34;
  
  public static final int LAST_INDEX = 34;
  /**
   * Chained to ControlNode.nodeInfo and given LAST_INDEX; getStaticInfo returns this one table for
   * every MathNode.
   */
  protected static final NodeInfo nodeInfo = new NodeInfo(ControlNode.nodeInfo,LAST_INDEX);
  
  static
  {
    nodeInfo.add(PRESENT_VALUE , "presentValue"     ,7 ,0     ,138,new DsFloat()).addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(UNITS);
    nodeInfo.add(STATUS_OUTPUT , "statusOutput"     ,"sOut" ,44 ,8    ,1226,new DsFloatStatus()).addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(UNITS);
    nodeInfo.add(PRIORITIZED_OUTPUT,"prioritizedOutput"  ,"pOut",42 ,8    ,1226,new DsFloatPriority()).addFacets().setFormat(DECIMAL_FORMAT).setEngUnits(UNITS);
    // Each status input names its default property through setInputDefault. Those defaults are
    // NaN, which the NaN-skipping helpers treat as an absent input.
    nodeInfo.add(STATUS_INPUT_A  , "statusInputA"   ,"sInA" ,44 ,8    ,1194,new DsFloatStatus()).addFacets().setFormat(DECIMAL_FORMAT).setInputDefault(DEFAULT_A);
    nodeInfo.add(STATUS_INPUT_B  , "statusInputB"   ,"sInB" ,44 ,8    ,1194,new DsFloatStatus()).addFacets().setFormat(DECIMAL_FORMAT).setInputDefault(DEFAULT_B);
    nodeInfo.add(STATUS_INPUT_C  , "statusInputC"   ,"sInC" ,44 ,8    ,1194,new DsFloatStatus()).addFacets().setFormat(DECIMAL_FORMAT).setInputDefault(DEFAULT_C);
    nodeInfo.add(STATUS_INPUT_D  , "statusInputD"   ,"sInD" ,44 ,8    ,1194,new DsFloatStatus()).addFacets().setFormat(DECIMAL_FORMAT).setInputDefault(DEFAULT_D);
    // A NaN default means an unconnected input contributes nothing to MIN, MAX, SUM, AVG or MULT.
    nodeInfo.add(DEFAULT_A       , "defaultA"      ,7 ,4     ,8196,new DsFloat(Float.NaN));
    nodeInfo.add(DEFAULT_B       , "defaultB"      ,7 ,4     ,8196,new DsFloat(Float.NaN));
    nodeInfo.add(DEFAULT_C       , "defaultC"      ,7 ,4     ,8196,new DsFloat(Float.NaN));
    nodeInfo.add(DEFAULT_D       , "defaultD"      ,7 ,4     ,8196,new DsFloat(Float.NaN));
    nodeInfo.add(FUNCTION        , "function"      ,19 ,4     ,8196,new DsEnum(DEFAULT)).addFacets(1);
    nodeInfo.add(UNITS           , "units"         ,19 ,4     ,8196,new DsEnum(EngUnitsEnum.NO_UNITS));
    nodeInfo.add(OUTPUT_HIGH_LIMIT,"outputHighLimit"     ,7 ,4     ,4,new DsFloat(Float.NaN));
    nodeInfo.add(OUTPUT_LOW_LIMIT, "outputLowLimit"      ,7 ,4     ,4,new DsFloat(Float.NaN));
    nodeInfo.add(PRIORITY_FOR_WRITING,"priorityForWriting",19 ,4     ,4,new DsEnum(ControlPriorityEnum.LEVEL_16));
    nodeInfo.add(DECIMAL_FORMAT  , "decimalFormat"    ,33 ,7     ,8196,new DsDecimalFormat());
    nodeInfo.add(OUT_OF_SERVICE  , "outOfService"     ,1 ,0     ,132,new DsBoolean());
    nodeInfo.add(RELIABILITY     , "reliability"      ,19 ,0     ,136,new DsEnum(ReliabilityEnum.NO_FAULT_DETECTED));
    nodeInfo.add(COV_INCREMENT   , "covIncrement"     ,7 ,4     ,4,new DsFloat());
    // The input limits are read only by the RESET function, as the bounds of the input range
    // mapped onto the output limits.
    nodeInfo.add(INPUT_HIGH_LIMIT, "inputHighLimit"     ,7 ,4     ,4,new DsFloat(Float.NaN));
    nodeInfo.add(INPUT_LOW_LIMIT , "inputLowLimit"      ,7 ,4     ,4,new DsFloat(Float.NaN));
  }
  
  public String getType()         { return "Math"; }
  /**
   * Shows the abbreviation of the currently selected function, for example "SQRT" when FUNCTION is
   * set to SQRT.
   */
  public String getDisplayType()  { return getEnum(FUNCTION).getAbbrTag(); }
  public int getSummaryStringProperty() { return PRESENT_VALUE; }

  //***************************************************************
  // Working variables
  //***************************************************************

  private DsFloatStatus statusInputA;
  private DsFloatStatus statusInputB;
  private DsFloatStatus statusInputC;
  private DsFloatStatus statusInputD;
  private DsFloatStatus statusOutput;
  private DsFloatPriority prioritizedOutput;
  private DsStatusFlags statusFlags;
  private ReliabilityEnum reliability;
  private DsEnum dsReliability;
  private DsFloat presentValue;
 
  /**
   * Holds the last result that passed isChangeOfValue. It is not set in initExecutable, so it
   * starts at 0.0f and the first non-zero result is compared against zero.
   */
  private float lastUpdateValue;

  //***************************************************************
  // Initialization
  //***************************************************************
  
  public void initExecutable()
  {
    // Allocated once here and reused by every execute call; execute dereferences them, so it
    // throws NullPointerException if run before this.
    statusInputA     = new DsFloatStatus();
    statusInputB     = new DsFloatStatus();
    statusInputC     = new DsFloatStatus();
    statusInputD     = new DsFloatStatus();
    statusOutput     = new DsFloatStatus();
    prioritizedOutput= new DsFloatPriority();
    statusFlags      = new DsStatusFlags();
    reliability      = ReliabilityEnum.NO_FAULT_DETECTED;
    dsReliability    = new DsEnum(reliability);
    presentValue     = new DsFloat();
  }
  
  public void execute()
  {
    // FUNCTION holds one of the constants above, so the branches below compare by reference.
    FunctionEnum function = (FunctionEnum)getEnum(FUNCTION);
    float hOut = getFloat(OUTPUT_HIGH_LIMIT);
    float lOut = getFloat(OUTPUT_LOW_LIMIT);
    float hIn  = getFloat(INPUT_HIGH_LIMIT);
    float lIn  = getFloat(INPUT_LOW_LIMIT);
    ControlPriorityEnum posPriority = 
      ((ControlPriorityEnum)getEnum(PRIORITY_FOR_WRITING));
    // Starts as NaN so the NaN-skipping min, max and add helpers take the first non-NaN input as
    // their starting value. A function branch that is not taken leaves NaN.
    float result = Float.NaN;
        
    boolean oos = getBoolean(OUT_OF_SERVICE);
    
    // When out of service, reading is skipped, so the working inputs keep their last read values
    // and the result is recomputed from those.
    if (!oos)
    {
      readInput(STATUS_INPUT_A,statusInputA);
      readInput(STATUS_INPUT_B,statusInputB);
      readInput(STATUS_INPUT_C,statusInputC);
      readInput(STATUS_INPUT_D,statusInputD);
    }

    if (function == MINIMUM)
    {
      // Example: inputs 5, NaN, 2, 7 give min(NaN,5)=5, then 5, then 2, then 2. If all four are
      // NaN, the result stays NaN.
      result = min(           result,statusInputA.getFloat());
      result = min(result,statusInputB.getFloat());
      result = min(result,statusInputC.getFloat());
      result = min(result,statusInputD.getFloat());
    }
    else if (function == MAXIMUM)
    {
      result = max(           result,statusInputA.getFloat());
      result = max(result,statusInputB.getFloat());
      result = max(result,statusInputC.getFloat());
      result = max(result,statusInputD.getFloat());
    }
    else if (function == AVERAGE)
    {
      // count tallies only non-NaN inputs. Example: 4, NaN, 6, NaN gives count 2, sum 10, result
      // 5. If every input is NaN, the sum stays NaN, and NaN divided by 0 is still NaN.
      int count = 0;
      
      count = count(count, statusInputA.getFloat());
      count = count(count, statusInputB.getFloat());
      count = count(count, statusInputC.getFloat());
      count = count(count, statusInputD.getFloat());
      result = add(       result,statusInputA.getFloat());
      result = add(result,statusInputB.getFloat());
      result = add(result,statusInputC.getFloat());
      result = add(result,statusInputD.getFloat());
      result /= (float)count;
    }
    else if (function == SUMMATION)
    {
      // NaN inputs are skipped, so inputs 3, NaN, NaN, 4 sum to 7.
      result = add(       result,statusInputA.getFloat());
      result = add(result,statusInputB.getFloat());
      result = add(result,statusInputC.getFloat());
      result = add(result,statusInputD.getFloat());
    }
    else if (function == DIFFERENCE)
      result = statusInputA.getFloat()-statusInputB.getFloat();
    else if (function == ABS)
      result = LibMath.abs(statusInputA.getFloat());
    else if (function == SQRT)
      result = LibMath.sqrt(statusInputA.getFloat());
    else if (function == LN)
      result = LibMath.ln(statusInputA.getFloat());
    else if (function == LOG)
      result = LibMath.log(statusInputA.getFloat());
    else if (function == EXP)
      result = LibMath.exp(statusInputA.getFloat());
    else if (function == SIN)
      result = LibMath.sin(statusInputA.getFloat());
    else if (function == COS)
      result = LibMath.cos(statusInputA.getFloat());
    else if (function == TAN)
      result = LibMath.tan(statusInputA.getFloat());
    else if (function == ASIN)
      result = LibMath.asin(statusInputA.getFloat());
    else if (function == ACOS)
      result = LibMath.acos(statusInputA.getFloat());
    else if (function == ATAN)
      result = LibMath.atan(statusInputA.getFloat());
    else if (function == RESET)
      result = reset(statusInputA.getFloat(),lIn,lOut,hIn,hOut);
    else if (function == MULT)
      result = multiply(statusInputA.getFloat(),statusInputB.getFloat(),statusInputC.getFloat(),statusInputD.getFloat());
    else if (function == DIV)
    {
      // A B of zero yields NaN rather than an infinity. A NaN B fails the equality test, and the
      // division itself then gives NaN.
      if(statusInputB.getFloat() == 0)
        result = Float.NaN;
      else 
        result = statusInputA.getFloat()/statusInputB.getFloat();
    }
    else if (function == POW)
      result = LibMath.pow(statusInputA.getFloat(),statusInputB.getFloat());
    
    // Every function except RESET is clamped to the output limits; RESET already maps onto
    // lOut..hOut itself. A NaN result stays NaN. NaN limits are ignored by min and max, so a NaN
    // limit means no clamp on that side.
    if (function != RESET && !Float.isNaN(result))
      result = max(lOut,min(hOut,result));

    // Reliability is reassessed only while in service; when out of service it keeps the value from
    // the last in-service cycle.
    if(!oos)
    {
      // A fault on any one of the four inputs marks the node unreliable, whichever function is
      // selected.
      if (statusInputA.isFault() || statusInputB.isFault() || statusInputC.isFault() || statusInputD.isFault())
        reliability = ReliabilityEnum.UNRELIABLE_OTHER;
      else
        reliability = ReliabilityEnum.NO_FAULT_DETECTED;
    }
    
    // statusFlags is replaced each cycle by the returned flags. Its out-of-service and fault bits
    // are then set from the current property and reliability.
    statusFlags = getStatusFlagsCopy();
    statusFlags.setOutOfService(getBoolean(OUT_OF_SERVICE));
    statusFlags.setFault(reliability.isFault());
       
    statusOutput.setStatusFlags(statusFlags);
    
    // The level is written every cycle from priorityForWriting, even when the value below is not
    // updated.
    prioritizedOutput.setLevelNull(false);
    prioritizedOutput.setLevel(posPriority);
    
    // Only a changed value updates statusOutput, presentValue and prioritizedOutput. Otherwise
    // they keep their previous value while the flags and level above are still refreshed.
    if(isChangeOfValue(result)) // --- check for COV
    {
      statusOutput.setFloat(result);
      presentValue.setFloat(result);
      set(PRESENT_VALUE, presentValue, getHandle());
      prioritizedOutput.setFloat(result);
    }

    // Reliability is published every cycle, including the value kept over from an in-service cycle
    // while out of service.
    dsReliability.setEnum(reliability);
    set(RELIABILITY, dsReliability, getHandle());
    
    // status flags property
    set(1, statusFlags, getHandle());

    // Both outputs are written every cycle, carrying the last value that passed the
    // change-of-value test.
    writeOutput(STATUS_OUTPUT, statusOutput);
    writeOutput(PRIORITIZED_OUTPUT, prioritizedOutput);
  }

  /**
   * Returns true and records result in lastUpdateValue when the output should change. A move
   * between NaN and a number always counts; NaN after NaN and an unchanged value never do.
   * Otherwise the move must reach covIncrement. Example with covIncrement 0.5 and last value 10.0:
   * 10.4 is rejected and 10.0 kept, so a later 10.6 is accepted because it is measured from 10.0,
   * not 10.4.
   */
  private final boolean isChangeOfValue(float result)
  {
    if (Float.isNaN(result)) // --- nothing to add or last add was nan
    {
      if (Float.isNaN(lastUpdateValue)) // --- previous also nan
        return false;
      else
      {
        lastUpdateValue = result; // --- update 
        return true;
      }
    }
    else if (Float.isNaN(lastUpdateValue)) // --- update 
    {
      lastUpdateValue = result;
      return true;
    }
    
    if (result == lastUpdateValue)
      return false;
  
    if (java.lang.Math.abs(lastUpdateValue - result) >= getFloat(COV_INCREMENT)) // --- check for change
    {
      lastUpdateValue = result;
      return true;
    }
    
    return false;
  }

  /**
   * NaN-skipping sum: a NaN on either side returns the other operand, so the result is NaN only
   * when both are NaN.
   */
  private final static float add (float result, float value)
  {
    if (Float.isNaN(result))
      return value;
    if (Float.isNaN(value))
      return result;
    return result + value;
  }

  /**
   * Adds one for each non-NaN value, giving the divisor used by AVERAGE.
   */
  private final static int count (int result, float value)
  {
    if (Float.isNaN(value))
      return result;
    return result + 1;
  }

  /**
   * Return the maximum of the two values.  A NaN value is ignored
   * and the other value is returned.
   */
  private final static float max (float result, float value)
  {
    if (Float.isNaN(result))
      return value;
    if (Float.isNaN(value))
      return result;
    return java.lang.Math.max(result, value);
  }

  /**
   * Return the minimum of the two values.  A NaN value is ignored
   * and the other value is returned.
   */
  private final static float min (float result, float value)
  {
    if (Float.isNaN(result))
      return value;
    if (Float.isNaN(value))
      return result;
    return java.lang.Math.min(result, value);
  }  

  /**
   * Multiplies the non-NaN inputs into a running product that starts at 1.0; for example, 2, NaN,
   * 3, NaN gives 6.
   */
  private final static float multiply (float inputA, float inputB, float inputC, float inputD)
  {
    float result = 1.0f;
    
    if(!Float.isNaN(inputA))
      result = result * inputA;
    if(!Float.isNaN(inputB))
      result = result * inputB;
    if(!Float.isNaN(inputC))
      result = result * inputC;
    if(!Float.isNaN(inputD))
      result = result * inputD;

    return result;
  }
  
  /**
   * Linearly maps input A from lIn..hIn onto lOut..hOut, holding lOut below the range and hOut
   * above it. Example with lIn 0, hIn 100, lOut 4, hOut 20 and A 50: (16/100)*50+4 = 12, while A
   * -5 gives 4. A NaN A fails both comparisons and yields NaN.
   */
  private final static float reset(float inputA, float lIn, float lOut, float hIn, float hOut)
  {
    return  inputA < lIn ? lOut : (inputA > hIn ? hOut : ((hOut - lOut) / (hIn - lIn)) * (inputA - lIn) + lOut);
  }
  
  //**************************************************************
  // Node info
  //**************************************************************
  
  public NodeInfo getStaticInfo() { return nodeInfo; }

}
