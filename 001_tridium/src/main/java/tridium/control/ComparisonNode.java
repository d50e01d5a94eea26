/*
 * Compares two float inputs with a selectable operator and publishes the result three ways: a
 * plain boolean, a status boolean with status flags, and a prioritized command whose level and
 * true or false meaning are configurable. initExecutable must run before execute, because execute
 * reuses the working objects it allocates. On each pass execute reads both inputs unless the node
 * is out of service, then runs calculate. It derives reliability from input faults and builds
 * flags from a copy of the node's own. Last, it stores reliability and flags and writes the three
 * outputs. While out of service, the inputs and reliability keep their values from the last
 * in-service pass.
 */
package tridium.control;

import java.util.Vector;

import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsBooleanPriority;
import tridium.foundation.dataspecies.DsBooleanStatus;
import tridium.foundation.dataspecies.DsDecimalFormat;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsFloatStatus;
import tridium.foundation.dataspecies.DsStatusFlags;
import tridium.foundation.enum_.BooleanCmdEnum;
import tridium.foundation.enum_.ControlPriorityEnum;
import tridium.foundation.enum_.ReliabilityEnum;
import tridium.foundation.node.ControlNode;
import tridium.foundation.node.NodeInfo;
import tridium.foundation.tags.DsBooleanEnumTags;

public class ComparisonNode
  extends ControlNode
{

////////////////////////////////////////////////////////////////
// Enums
////////////////////////////////////////////////////////////////

  public static final class FunctionEnum
    extends tridium.foundation.Enum
  {
    public final int getTypeCode() { return 18; }
    /**
     * fullTag is the operator text, such as "A >= B", that getDisplayType shows.
     */
    public final String getFullTag() { return fullTag;      }
    protected final Vector getOrdinalVector() { return ordinalVector; }
    public final tridium.foundation.Enum getDefault() { return DEFAULT; }

    /**
     * The constructor is package-private; the six constants below are built with ordinals 0 to 5.
     */
    FunctionEnum(int ord, String name, String fullTag)
    { super(ord, name); this.fullTag = fullTag; }
    private String fullTag;
  }

  /**
   * Initialised ahead of the constants, so it already exists while they are constructed.
   */
  private static Vector ordinalVector = new Vector();
  public static final FunctionEnum A_GT_B     = new FunctionEnum(0, "A_GT_B", "A > B");
  public static final FunctionEnum A_GTE_B    = new FunctionEnum(1, "A_GTE_B", "A >= B");
  public static final FunctionEnum A_EQU_B    = new FunctionEnum(2, "A_EQU_B", "A = B");
  public static final FunctionEnum A_LT_B     = new FunctionEnum(3, "A_LT_B", "A < B");
  public static final FunctionEnum A_LTE_B    = new FunctionEnum(4, "A_LTE_B", "A <= B");
  public static final FunctionEnum A_NE_B     = new FunctionEnum(5, "A_NE_B", "A != B");

  /**
   * DEFAULT is A > B; getDefault returns it, and the function property starts with it.
   */
  public static final FunctionEnum DEFAULT    = A_GT_B;

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  public static final int FIRST_INDEX             = 13;
  /**
   * Indexes continue from 13, after the parent's; the constant PRIORTIZED_OUTPUT is registered
   * under the name "prioritizedOutput".
   */
  public static final int STATUS_INPUT_A          = FIRST_INDEX +  0;
  public static final int STATUS_INPUT_B          = FIRST_INDEX +  1;
  public static final int PRIORTIZED_OUTPUT       = FIRST_INDEX +  2;
  public static final int STATUS_OUTPUT           = FIRST_INDEX +  3;
  public static final int PRESENT_VALUE           = FIRST_INDEX +  4;
  public static final int DEFAULT_A               = FIRST_INDEX +  5;
  public static final int DEFAULT_B               = FIRST_INDEX +  6;
  public static final int FUNCTION                = FIRST_INDEX +  7;
  public static final int PRIORITY_FOR_WRITING    = FIRST_INDEX +  8;
  public static final int DECIMAL_FORMAT          = FIRST_INDEX +  9;
  public static final int ACTIVE_INACTIVE_TEXT    = FIRST_INDEX + 10;
  public static final int OUT_OF_SERVICE          = FIRST_INDEX + 11;
  public static final int RELIABILITY             = FIRST_INDEX + 12;
  public static final int TRUE_COMMAND            = FIRST_INDEX + 13;
  public static final int FALSE_COMMAND           = FIRST_INDEX + 14;
  public static final int LAST_INDEX              = FIRST_INDEX + 14;

////////////////////////////////////////////////////////////////
// NodeInfo
////////////////////////////////////////////////////////////////

  protected static final NodeInfo nodeInfo = new NodeInfo(ControlNode.nodeInfo, LAST_INDEX);

  static
  {
    // Each input takes its format from decimalFormat and is tied by setInputDefault to defaultA or
    // defaultB.
    nodeInfo.add(STATUS_INPUT_A,       "statusInputA",         "sInA",         44,  8,    1192,    new DsFloatStatus()).addFacets().setFormat(DECIMAL_FORMAT).setInputDefault(DEFAULT_A);
    nodeInfo.add(STATUS_INPUT_B,       "statusInputB",         "sInB",         44,  8,    1192,    new DsFloatStatus()).addFacets().setFormat(DECIMAL_FORMAT).setInputDefault(DEFAULT_B);
                       
    // All three outputs take their wording from activeInactiveText, which defaults to "true" and
    // "false".
    nodeInfo.add(PRIORTIZED_OUTPUT,    "prioritizedOutput",    "pOut",         24,  8,    1224,    new DsBooleanPriority()).addFacets().setTags(ACTIVE_INACTIVE_TEXT);
    nodeInfo.add(STATUS_OUTPUT,        "statusOutput",         "sOut",         26,  8,    1224,    new DsBooleanStatus()).addFacets().setTags(ACTIVE_INACTIVE_TEXT);
    nodeInfo.add(PRESENT_VALUE,        "presentValue",                          1,  0,     200,    new DsBoolean()).addFacets().setTags(ACTIVE_INACTIVE_TEXT);
    
    nodeInfo.add(DEFAULT_A,            "defaultA",                              7,  4,    8196,    new DsFloat()).addFacets().setFormat(DECIMAL_FORMAT);
    nodeInfo.add(DEFAULT_B,            "defaultB",                              7,  4,    8196,    new DsFloat()).addFacets().setFormat(DECIMAL_FORMAT);
    nodeInfo.add(FUNCTION,             "function",                             19,  4,    8196,    new DsEnum(DEFAULT)).addFacets(1);

    // Priority defaults to LEVEL_16, and trueCommand and falseCommand to TRUE and FALSE, so by
    // default the prioritized output follows the comparison.
    nodeInfo.add(PRIORITY_FOR_WRITING, "priorityForWriting",                   19,  4,       4,    new DsEnum(ControlPriorityEnum.LEVEL_16));
    nodeInfo.add(DECIMAL_FORMAT,       "decimalFormat",                        33,  7,    8196,    new DsDecimalFormat());
    nodeInfo.add(ACTIVE_INACTIVE_TEXT, "activeInactiveText",                   70,  7,    8196,    new DsBooleanEnumTags("true", "false"));
    nodeInfo.add(OUT_OF_SERVICE,       "outOfService",                          1,  0,     132,    new DsBoolean());
    nodeInfo.add(RELIABILITY,          "reliability",                          19,  0,     136,    new DsEnum(ReliabilityEnum.NO_FAULT_DETECTED));
    nodeInfo.add(TRUE_COMMAND,         "trueCommand",                          19,  4,       4,    new DsEnum(BooleanCmdEnum.TRUE));
    nodeInfo.add(FALSE_COMMAND,        "falseCommand",                         19,  4,       4,    new DsEnum(BooleanCmdEnum.FALSE));
  }

  public String getType()           { return "Comparison"; }
  /**
   * The display type is the selected operator's text, so it changes whenever function changes.
   */
  public String getDisplayType()    { return getEnum(FUNCTION).getFullTag(); }
  public int getSummaryStringProperty()  { return PRESENT_VALUE; }

////////////////////////////////////////////////////////////////
// Execution
////////////////////////////////////////////////////////////////

  private DsFloatStatus     statusInputA;
  private DsFloatStatus     statusInputB;
  private DsBooleanPriority prioritizedOutput;
  private DsBooleanStatus   statusOutput;
  private DsBoolean         presentValue;
  private DsStatusFlags     statusFlags;
  private ReliabilityEnum   reliability;
  private DsEnum            dsReliability;

  /**
   * Allocates the working objects that execute reuses across passes and resets reliability to no
   * fault; the parent's setup runs first.
   */
  protected void initExecutable()
  {
    super.initExecutable();
    statusInputA              = new DsFloatStatus();
    statusInputB              = new DsFloatStatus();
    prioritizedOutput         = new DsBooleanPriority();
    statusOutput              = new DsBooleanStatus();
    presentValue              = new DsBoolean();
    statusFlags               = new DsStatusFlags();
    reliability               = ReliabilityEnum.NO_FAULT_DETECTED;
    dsReliability             = new DsEnum(reliability);
  }
  
  public void execute()
  {
    // Out of service skips readInput, so calculate works on the input values from the last
    // in-service read.
    boolean outOfService = getBoolean(OUT_OF_SERVICE);

    if (!outOfService)
    {
      readInput(STATUS_INPUT_A,statusInputA);
      readInput(STATUS_INPUT_B, statusInputB);
    }
    
    // The comparison runs even when out of service; with A 5.0, B 5.0 and function A >= B,
    // presentValue becomes true.
    presentValue.value = calculate(statusInputA.getFloat(), statusInputB.getFloat());

    ControlPriorityEnum pri = (ControlPriorityEnum)getEnum(PRIORITY_FOR_WRITING);

    if (!outOfService)
    {
      // A fault on either input marks the node unreliable; when out of service, the previous
      // reliability is kept.
      if(statusInputA.isFault() || statusInputB.isFault())
      {
        reliability = ReliabilityEnum.UNRELIABLE_OTHER;
      }
      else
      {
        reliability = ReliabilityEnum.NO_FAULT_DETECTED;
      }
    }     
    
    // Flags start from a copy of the node's current flags, then out-of-service and fault are
    // overwritten, with fault following reliability.
    statusFlags = getStatusFlagsCopy();
    statusFlags.setOutOfService(getBoolean(OUT_OF_SERVICE));
    statusFlags.setFault(reliability.isFault()); 
    
    // The level is set and marked non-null before the branch, so a command other than TRUE or
    // FALSE can then mark it null instead of writing a value.
    prioritizedOutput.setLevel(pri);
    prioritizedOutput.setLevelNull(false);
    
    if (presentValue.value)
    {
      // For a true result, trueCommand picks the output: TRUE writes true, FALSE writes false, and
      // anything else leaves the stored boolean unchanged and marks the level null.
      BooleanCmdEnum cmd = (BooleanCmdEnum)getEnum(TRUE_COMMAND);
      if (cmd == BooleanCmdEnum.TRUE)       prioritizedOutput.setBoolean(true);
      else if (cmd == BooleanCmdEnum.FALSE) prioritizedOutput.setBoolean(false);
      else prioritizedOutput.setLevelNull(true);
    }
    else
    {
      // The false branch mirrors this through falseCommand, so setting falseCommand to TRUE drives
      // the output true on false results.
      BooleanCmdEnum cmd = (BooleanCmdEnum)getEnum(FALSE_COMMAND);
      if (cmd == BooleanCmdEnum.FALSE)      prioritizedOutput.setBoolean(false );
      else if (cmd == BooleanCmdEnum.TRUE)  prioritizedOutput.setBoolean(true);
      else prioritizedOutput.setLevelNull(true);
    }
    // The status output carries the raw comparison on every pass, ignoring the command mapping.
    statusOutput.setBoolean(presentValue.getBoolean());
    
    statusOutput.setStatusFlags(statusFlags);
    
    // The single dsReliability object is updated in place before it is stored.
    dsReliability.setEnum(reliability);
    
    set(RELIABILITY, dsReliability, getHandle());
    set(1, statusFlags, getHandle());   
    // The outputs are written last, after reliability and flags are stored.
    writeOutput(PRESENT_VALUE, presentValue);
    writeOutput(PRIORTIZED_OUTPUT, prioritizedOutput);
    writeOutput(STATUS_OUTPUT, statusOutput);
  }
  
  /**
   * Uses Java float comparison with exact equality, so NaN on either side makes every function
   * false except A != B, which is true; an unrecognised function also gives false.
   */
  protected boolean calculate(float A, float B)
  {
    boolean rc = false;
    FunctionEnum fe = (FunctionEnum)getEnum(FUNCTION);
    if (fe == A_GT_B)
    {
      if(A > B)   rc = true;
    }
    else if (fe == A_GTE_B)
    {
      if(A >= B)  rc = true;
    }
    else if (fe == A_EQU_B)
    {
      if(A == B)  rc = true;
    }
    else if (fe == A_LT_B)
    {
      if(A < B)   rc = true;
    }
    else if (fe == A_LTE_B)
    {
      if(A <= B)  rc = true;
    }
    else if (fe == A_NE_B)
    {
      if(A != B)  rc = true;
    }
    return rc;
  }

  public NodeInfo getStaticInfo() { return nodeInfo; }
}
