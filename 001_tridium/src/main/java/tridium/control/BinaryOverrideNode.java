/*
 * Provides a boolean override that publishes its result as a prioritized output. The override-on
 * and override-off commands store true or false in overrideValue and pass their integer argument
 * to the inherited doOverride, while command 52 calls doCancel. doOverrideCommand writes
 * overrideValue at the level from inherited enum 13, and doCancelOverride writes a nulled entry at
 * the level it is given. Both go through the one reused overridePriority object.
 */
package tridium.control;

import java.util.Vector;

import tridium.api.NodeApi;
import tridium.foundation.DataSpecies;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsBooleanPriority;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.enum_.ControlPriorityEnum;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.node.NodeCommandArg;
import tridium.foundation.node.NodeInfo;
import tridium.foundation.tags.DsBooleanEnumTags;

public class BinaryOverrideNode extends OverrideNode
{
  ////////////////////////////////////////////////////////////////
  // Indexes
  ////////////////////////////////////////////////////////////////

  public static final int FIRST_INDEX        = 18;
  public static final int OVERRIDE_VALUE     = 18;
  public static final int PRIORITIZED_OUTPUT = 19;
  public static final int ACTIVE_INACTIVE_TEXT = 20;
  public static final int LAST_INDEX         = 20;

  public static final int CMD_ID_FIRST = 54;
  /**
   * CMD_ID_LAST equals CMD_ID_OVERRIDE_OFF, so the range holds just these two ids.
   */
  public static final int CMD_ID_OVERRIDE_ON   = CMD_ID_FIRST + 0;
  public static final int CMD_ID_OVERRIDE_OFF  = CMD_ID_FIRST + 1;
  public static final int CMD_ID_LAST = 55;

  protected static final NodeInfo nodeInfo =
    new NodeInfo(OverrideNode.nodeInfo, LAST_INDEX);

  static
  {
    nodeInfo
      .add(OVERRIDE_VALUE, "overrideValue", 1, 4, 4, new DsBoolean());
    nodeInfo
      .add(PRIORITIZED_OUTPUT, "prioritizedOutput", "pOut", 24, 8, 1224,
           new DsBooleanPriority())
      .addFacets()
      .setTags(ACTIVE_INACTIVE_TEXT);
    nodeInfo
      .add(ACTIVE_INACTIVE_TEXT, "activeInactiveText", 70, 7, 532484,
           new DsBooleanEnumTags());
  }

  ////////////////////////////////////////////////////////////////
  // Node methods
  ////////////////////////////////////////////////////////////////

  public String getType() { return "BinaryOverride"; }

  public String getDisplayType() { return "BOvrd"; }
    
  public int getSummaryStringProperty() { return PRIORITIZED_OUTPUT; }

  ////////////////////////////////////////////////////////////////
  // ExecutableNode methods
  ////////////////////////////////////////////////////////////////

  protected void initExecutable()
  {
    super.initExecutable();

    this.overridePriority = new DsBooleanPriority();

    // Start out with a relinquished output at the override level
    this.overridePriority.setLevel(this.getEnum(13).getId());
    this.overridePriority.setLevelNull(true);
    // Written during init so the prioritized output holds a nulled entry before any override is
    // commanded.
    writeOutput(PRIORITIZED_OUTPUT, this.overridePriority);
  }

  ////////////////////////////////////////////////////////////////
  // BinaryOverrideNode methods
  ////////////////////////////////////////////////////////////////

    protected NodeApi createApi () {
	// Gives callers a BinaryOverrideNodeApi whose setOverrideValue reaches doSetOverrideValue.
	return new BinaryOverrideNodeApi(this);
    }

  ////////////////////////////////////////////////////////////////
  // Command Methods
  ////////////////////////////////////////////////////////////////

  protected void getCommands(Vector cmds)
  {
    super.getCommands(cmds);
    // Both override commands share one argument built from inherited property 16 and its facets.
    NodeCommandArg arg = new NodeCommandArg(get(16));
    arg.setFacets(getFacetValues(16));
    // Labels come from activeInactiveText; for example, an active text of On gives "override On".
    addCmd(cmds, CMD_ID_OVERRIDE_ON, "override " +
           ((DsBooleanEnumTags)get(ACTIVE_INACTIVE_TEXT)).getActive(), 0, arg);
    addCmd(cmds, CMD_ID_OVERRIDE_OFF, "override " +
           ((DsBooleanEnumTags)get(ACTIVE_INACTIVE_TEXT)).getInactive(), 0, arg);
    addCmd(cmds, 52, "cancel", 0);
  }

  protected boolean doCommand(NodeCommandEvent cmd)
  {
    switch(cmd.getCommandId())
      {
      case CMD_ID_OVERRIDE_ON:
        set(OVERRIDE_VALUE, new DsBoolean(true), cmd.getWho());
        // overrideValue is stored before doOverride, so the value is already in place when the
        // inherited override logic runs.
        doOverride((DsInteger)cmd.getArg(), cmd.getWho());
        break;
      case CMD_ID_OVERRIDE_OFF:
        set(OVERRIDE_VALUE, new DsBoolean(false), cmd.getWho());
        doOverride((DsInteger)cmd.getArg(), cmd.getWho());
        break;
      case 52:
        doCancel();
        break;
      default:
        return super.doCommand(cmd);
      }
    // Returns true for the three ids handled here; all others go to OverrideNode.
    return true;
  }

  ////////////////////////////////////////////////////////////////
  // OverrideNode methods
  ////////////////////////////////////////////////////////////////

  protected NodeCommandArg getOverrideArg()
  {
    NodeCommandArg  arg = new NodeCommandArg(get(OVERRIDE_VALUE));
    arg.setFacets(getFacetValues(OVERRIDE_VALUE));
    return arg; 
  }

  protected void doOverrideCommand()
  {

    // The level is re-read from inherited enum 13 on each override, so a changed level takes
    // effect on the next one; the null flag is cleared and overrideValue is written as the value.
    overridePriority.setLevel(getEnum(13).getId());
    overridePriority.setLevelNull(false);
    overridePriority.setBoolean(this.getBoolean(this.OVERRIDE_VALUE));
    writeOutput(PRIORITIZED_OUTPUT, overridePriority);
  }

  protected void doCancelOverride(ControlPriorityEnum priority)
  {
    // Cancelling keeps the last boolean but nulls the entry at the level the caller passes, which
    // may differ from enum 13.
    overridePriority.setLevel(priority.getId());
    overridePriority.setLevelNull(true);
    writeOutput(PRIORITIZED_OUTPUT, overridePriority);
  }

    /*
     * Set the override value.  This is the value that is written
     * through at the OverridePriority when the override is on.
     */
    public void doSetOverrideValue(DataSpecies value, int who) {
	set(OVERRIDE_VALUE, (DsBoolean)value, who);
    }
         
    
  ////////////////////////////////////////////////////////////////
  // NodeInfo
  ////////////////////////////////////////////////////////////////

  public NodeInfo getStaticInfo() { return nodeInfo; }

  ////////////////////////////////////////////////////////////////
  // State
  ////////////////////////////////////////////////////////////////

  private DsBooleanPriority   overridePriority;
}
