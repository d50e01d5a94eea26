/*
 * Emits an analog override as a DsFloatPriority on prioritizedOutput, at the priority level held
 * in slot 13. The output starts marked level-null. doOverrideCommand fills it with the
 * overrideValue slot and clears that mark, and doCancelOverride sets the mark again at a given
 * level. AnalogOverrideNodeApi writes overrideValue through doSetOverrideValue. Every write reuses
 * the single prioritizedOutput object, so the float from the last override stays in it after a
 * cancel.
 */
package tridium.control;

import tridium.api.NodeApi;
import tridium.foundation.DataSpecies;
import tridium.foundation.dataspecies.DsDecimalFormat;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsFloatPriority;
import tridium.foundation.enum_.ControlPriorityEnum;
import tridium.foundation.node.NodeCommandArg;
import tridium.foundation.node.NodeInfo;

/**
 * AnalogOverrideNode writes an analog override value as a prioritized output
 *
 */
public class AnalogOverrideNode extends OverrideNode
{

////////////////////////////////////////////////////////////////
// Slot Constants
////////////////////////////////////////////////////////////////

  public static final int FIRST_INDEX = 18;
  
  /**
   * These slots start at 18, continuing after OverrideNode's slots.
   */
  public static final int OVERRIDE_VALUE           = 18;
  public static final int PRIORITIZED_OUTPUT       = 19;
  public static final int DECIMAL_FORMAT           = 20;
  
  public static final int LAST_INDEX               = 20;

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  protected static final NodeInfo nodeInfo = new NodeInfo(OverrideNode.nodeInfo, LAST_INDEX);
  
  static
  {
    nodeInfo.add(OVERRIDE_VALUE, "overrideValue", 7, 4, 4, new DsFloat()).addFacets().setFormat(DECIMAL_FORMAT);
    nodeInfo.add(PRIORITIZED_OUTPUT, "prioritizedOutput", "pOut", 42, 8, 1224, new DsFloatPriority()).addFacets().setFormat(DECIMAL_FORMAT);
    nodeInfo.add(DECIMAL_FORMAT, "decimalFormat", 33, 7, 8196, new DsDecimalFormat());
  }

  public String getType()               { return "AnalogOverride"; }  
  public String getDisplayType()        { return "AOvrd"; }
  public int    getSummaryStringProperty() { return PRIORITIZED_OUTPUT; }

////////////////////////////////////////////////////////////////
// Private Transient fields
////////////////////////////////////////////////////////////////

  private DsFloatPriority prioritizedOutput;
  private DsFloat floatValue;

////////////////////////////////////////////////////////////////
// Execution
////////////////////////////////////////////////////////////////

  protected void initExecutable()
  {
    super.initExecutable();
    prioritizedOutput = new DsFloatPriority();
    // slot 13 holds the override priority level
    prioritizedOutput.setLevel((getEnum(13)).getId());
    // The output starts marked level-null.
    prioritizedOutput.setLevelNull(true);
    // Written during init so downstream nodes see the level-null state before any override
    // command.
    writeOutput(PRIORITIZED_OUTPUT, prioritizedOutput);
  }
  
////////////////////////////////////////////////////////////////
// Api
////////////////////////////////////////////////////////////////

  protected NodeApi createApi() { return new AnalogOverrideNodeApi(this); }

////////////////////////////////////////////////////////////////
// Command Support
////////////////////////////////////////////////////////////////

  protected NodeCommandArg getOverrideArg()
  {
    NodeCommandArg arg = new NodeCommandArg(get(OVERRIDE_VALUE));
    arg.setFacets(getFacetValues(OVERRIDE_VALUE));
    return arg;
  }
  
  protected void doOverrideCommand()
  {
    // The level is read again from slot 13 on each override, so a change made since init applies
    // to the next override.
    prioritizedOutput.setLevel((getEnum(13)).getId());
    prioritizedOutput.setLevelNull(false);
    // The value is read from overrideValue when the command runs. Later changes to that slot do
    // not reach the output until the next override command.
    prioritizedOutput.setFloat(getFloat(OVERRIDE_VALUE));
    writeOutput(PRIORITIZED_OUTPUT, prioritizedOutput);
  }
  
  /**
   * The cast assumes the caller passes a DsFloat, as AnalogOverrideNodeApi does.
   */
  public void doSetOverrideValue(DataSpecies value, int who)
  {
    set(OVERRIDE_VALUE, (DsFloat)value, who);
  }
  
  protected void doCancelOverride(ControlPriorityEnum level)
  {
    // The level comes from the argument rather than slot 13, so it can differ from the level the
    // override was issued at. Only the level and the level-null mark change here.
    prioritizedOutput.setLevel(level.getId());
    prioritizedOutput.setLevelNull(true);
    writeOutput(PRIORITIZED_OUTPUT, prioritizedOutput);
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public NodeInfo getStaticInfo() { return nodeInfo; }

}
