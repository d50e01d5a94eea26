/*
 * Specializes the integer log for inputs that hold discrete states named by a STATE_TEXT tag set.
 * Its static block adds STATE_TEXT, swaps the input's unit facets for those tags, sets flag 1 on
 * UNITS and DELTA_LOGGING, and keeps delta logging off by default. Logging behavior is inherited
 * unchanged; only the chart differs, drawing each value as an index into the state names.
 */
package tridium.apps;

import tridium.foundation.DataSpecies;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.node.NodeInfo;
import tridium.foundation.tags.DsIntegerEnumTags;
import tridium.log.LogControlNode;
import tridium.log.dataspecies.DsIntegerLogRecord;
import tridium.web.cx.pub.data.EnumRecord;
import tridium.web.cx.pub.data.Series;

public class MultistateLogNode extends IntegerLogNode
{

  ////////////////////////////////////////////////////////////////
  // Info
  ////////////////////////////////////////////////////////////////

  public final static int FIRST_INDEX      = IntegerLogNode.LAST_INDEX + 1;
  /**
   * Takes the next index after IntegerLogNode's last one (34), so it is 35.
   */
  public final static int STATE_TEXT       = FIRST_INDEX;
  public final static int LAST_INDEX       = STATE_TEXT;

  /**
   * Hides the parent's nodeInfo field; getStaticInfo returns this extended copy.
   */
  protected final static NodeInfo nodeInfo = new NodeInfo(IntegerLogNode.nodeInfo,
                                                          LAST_INDEX);
  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  static
  {
    nodeInfo.property(28).setDefaultValue(new DsEnum(LogControlNode.AREA_CHART)).setFlag(2);

    nodeInfo.add(STATE_TEXT, "stateText", 71, 7, 8196, DsIntegerEnumTags.newOffOnFast());
    // Existing facets are cleared first so the parent's units facet is replaced by the state tags
    // instead of sitting beside them.
    nodeInfo.property(STATUS_INPUT).clearFacets().addFacets().setTags(STATE_TEXT);

    nodeInfo.property(UNITS).setFlag(1);
    nodeInfo.property(DELTA_LOGGING).setFlag(1).setDefaultValue(new DsBoolean(false));
  }

  ////////////////////////////////////////////////////////////////
  // Facets
  ////////////////////////////////////////////////////////////////

  protected Series buildChartSeries(String label)
  {
    // Each buffered record must be a DsIntegerLogRecord.
    DataSpecies[] recs   = getBuffer().getLogRecords();
    EnumRecord[] enumRecs = new EnumRecord[recs.length];

    DsIntegerEnumTags tags = (DsIntegerEnumTags)get(STATE_TEXT);
    String[] zeroBasedTags = tags.getZeroIndexedTags();

    for(int i=0; i<enumRecs.length; i++)
    {
      DsIntegerLogRecord logRecord = (DsIntegerLogRecord) recs[i];
      // The logged integer is converted to its position in the zero-indexed tag array, so each
      // point's value selects the matching label in zeroBasedTags.
      int index = tags.valueToZeroIndex(logRecord.getInt());
      enumRecs[i] = new EnumRecord(logRecord.getTimestampMillis(), index);
    }

    return new Series(label, zeroBasedTags, enumRecs);
  }

  ////////////////////////////////////////////////////////////////
  // Node
  ////////////////////////////////////////////////////////////////

  public String getType() {return "MultistateLog";}

  ////////////////////////////////////////////////////////////////
  // NodeRef
  ////////////////////////////////////////////////////////////////

  public NodeInfo getStaticInfo() {return nodeInfo;}
}
