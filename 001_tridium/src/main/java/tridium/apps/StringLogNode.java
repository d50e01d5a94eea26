/*
 * A log control node that records its input as string log records, logging only when the input's
 * string form differs from the newest logged record. The static block adjusts the metadata
 * inherited from LogControlNode and appends the input property at INPUT_PROP. postInitLinks marks
 * that input unbound when nothing is linked to it, then copies it into value. buildRecord and
 * isChangeOfValue both convert with toString(null), so stored records and comparisons use the same
 * text.
 */
package tridium.apps;

import tridium.foundation.DataSpecies;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsFlexBinding;
import tridium.foundation.node.NodeInfo;
import tridium.log.LogControlNode;
import tridium.log.dataspecies.DsLogRecord;
import tridium.log.dataspecies.DsStringLogRecord;

public class StringLogNode
  extends LogControlNode
{
  public int[] getViews() { return new int[] { 8, 2, 3 }; }
  public int getDefaultView() { return 8; }
  public boolean isChartable() { return false; }

///////////////////////////////////////////////////////////////
// TridiumClass
///////////////////////////////////////////////////////////////

  public NodeInfo getStaticInfo() { return nodeInfo; }
  /**
   * Built from the parent's NodeInfo and sized by LAST_INDEX, so it has room for the input slot
   * appended below.
   */
  protected static final NodeInfo nodeInfo = new NodeInfo(LogControlNode.nodeInfo, StringLogNode.LAST_INDEX);

  static
  {
    nodeInfo.property(24).setDefaultValue(new DsEnum(LogControlNode.COV_MODE));
    nodeInfo.property(28).setFlag(1);
    nodeInfo.property(29).setFlag(1);
    nodeInfo.property(30).setFlag(1);
    nodeInfo.add(StringLogNode.INPUT_PROP, "input", "in", 40, 8, 1194, new DsFlexBinding());
  }


//////////////////////////////////////////////////////////////
// Newable
//////////////////////////////////////////////////////////////

  public final int getInputProperty() { return INPUT_PROP; }
  public String getType() { return "StringLog"; }

  public void initExecutable()
  {
    super.initExecutable();
  }

/////////////////////////////////////////////////////////////
// Implementation
/////////////////////////////////////////////////////////////

  public static final int FIRST_INDEX = 31;
  public static final int INPUT_PROP = FIRST_INDEX+0;
  /**
   * INPUT_PROP is the only property added here, so LAST_INDEX must move if another property is
   * appended.
   */
  public static final int LAST_INDEX = INPUT_PROP;

  /** set our 'input' property to unbound if it isn't linked */
  protected void postInitLinks()
  {
    super.postInitLinks();

    /* Set to unbound, and reset value to a copy of the input */
    if (!isPropertyLinked(INPUT_PROP))
      set(INPUT_PROP, new DsFlexBinding.DsUnbound(), getHandle());

    // Runs after the unbound check, so value is a clone of either the linked input or the new
    // unbound placeholder.
    value = (DataSpecies)get(INPUT_PROP).clone();
  }

  protected DsLogRecord buildRecord(DataSpecies v)
  {
    return new DsStringLogRecord(v.toString(null));
  }

  /**
   * Cache of the newest logged record; null means isChangeOfValue reads it from the buffer on the
   * next check.
   */
  private DsStringLogRecord lastRec;
  protected boolean isChangeOfValue(DataSpecies v)
  {
    String s = v.toString(null);

    if (lastRec == null)
    {
      lastRec = (DsStringLogRecord)getBuffer().getLastRecord();
      if (lastRec == null)
      {
        // An empty buffer counts as a change, so the first value is always logged.
        return true;
      }
    }

    if ((!lastRec.getValue().equals(s)))
    {
      // Dropping the cache makes the next check read the buffer again. For example, with last "ON"
      // and input "OFF" this returns true and clears lastRec.
      lastRec = null; // reload the last record on the next check
      return true;
    }

    return false;
  }

}
