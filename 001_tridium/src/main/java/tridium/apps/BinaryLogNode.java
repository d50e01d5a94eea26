/*
 * Logs a boolean-with-status input into the inherited log buffer and draws the buffer as a
 * two-state chart. It adds two properties after the ones inherited from LogControlNode and changes
 * the defaults of inherited properties 24 and 28. isChangeOfValue compares each input with the
 * newest buffered record, buildRecord turns an accepted input into a DsBooleanLogRecord, and
 * buildChartSeries maps the stored records to 0/1 points named by the active/inactive text.
 */
package tridium.apps;

import tridium.foundation.DataSpecies;
import tridium.foundation.FacetValues;
import tridium.foundation.dataspecies.DsBooleanStatus;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.node.NodeInfo;
import tridium.foundation.tags.DsBooleanEnumTags;
import tridium.log.LogControlNode;
import tridium.log.dataspecies.DsBooleanLogRecord;
import tridium.log.dataspecies.DsLogRecord;
import tridium.web.cx.pub.data.EnumRecord;
import tridium.web.cx.pub.data.Series;

public class BinaryLogNode extends LogControlNode
{

  ////////////////////////////////////////////////////////////////
  // Info
  ////////////////////////////////////////////////////////////////

  public final static int FIRST_INDEX      = 31;
  /**
   * Indices start at 31, after the inherited properties, so STATUS_INPUT is 31 and
   * ACTIVE_INACTIVE_TEXT and LAST_INDEX are both 32.
   */
  public final static int STATUS_INPUT     = FIRST_INDEX;
  public final static int ACTIVE_INACTIVE_TEXT = FIRST_INDEX + 1;
  public final static int LAST_INDEX       = ACTIVE_INACTIVE_TEXT;

  /**
   * Sized through LAST_INDEX on top of the parent's info; getStaticInfo hands this object out.
   */
  protected final static NodeInfo nodeInfo = new NodeInfo(LogControlNode.nodeInfo,
                                                          LAST_INDEX);
  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  static
  {
    nodeInfo.property(24).setDefaultValue(new DsEnum(LogControlNode.COV_MODE));
    nodeInfo.property(28).setDefaultValue(new DsEnum(LogControlNode.AREA_CHART)).setFlag(2);

    // The input's facets take their tags from ACTIVE_INACTIVE_TEXT, so inputs and the chart share
    // the same state names.
    nodeInfo.add(STATUS_INPUT, "statusInput", "sIn", 26, 8, 1194, new DsBooleanStatus()).addFacets().setTags(ACTIVE_INACTIVE_TEXT);

    nodeInfo.add(ACTIVE_INACTIVE_TEXT, "activeInactiveText", 70, 7, 8196, new DsBooleanEnumTags());
  }

  ////////////////////////////////////////////////////////////////
  // Facets
  ////////////////////////////////////////////////////////////////

  public FacetValues getBufferFacets()
  {
    // Buffer facets are built from the same tags as the input, so stored records read with the
    // same names.
    return new FacetValues(getTags(ACTIVE_INACTIVE_TEXT));
  }

  /**
   * Each buffered record must be a DsBooleanLogRecord or the cast throws. True maps to 1 and false
   * to 0, so an empty buffer gives a series with no points.
   */
  protected Series buildChartSeries(String label)
  {
    DataSpecies[] recs   = getBuffer().getLogRecords();
    EnumRecord[] enumRecs = new EnumRecord[recs.length];
    for(int i=0; i<enumRecs.length; i++)
    {
      DsBooleanLogRecord logRecord = (DsBooleanLogRecord) recs[i];
      int val = logRecord.getBoolean() ? 1 : 0;
      enumRecs[i] = new EnumRecord(logRecord.getTimestampMillis(), val);
    }

    DsBooleanEnumTags tags = (DsBooleanEnumTags)get(ACTIVE_INACTIVE_TEXT);
    // The order matters because a point's value is its index here: 0 shows the inactive text and 1
    // the active text.
    String[] tagArray = { tags.getInactive(), tags.getActive() };
    return new Series(label, tagArray, enumRecs);
  }

  ////////////////////////////////////////////////////////////////
  // LogControlNode
  ////////////////////////////////////////////////////////////////

  public final int getInputProperty()
  {
    return STATUS_INPUT;
  }

  ////////////////////////////////////////////////////////////////
  // Node
  ////////////////////////////////////////////////////////////////

  public String getType() {return "BinaryLog";}

  ////////////////////////////////////////////////////////////////
  // ExecutableNode
  ////////////////////////////////////////////////////////////////

  public void initExecutable()
  {
    super.initExecutable();
    // A single status object is created here and reused by buildRecord for every record it builds.
    lastRecordValue = new DsBooleanStatus();
  }

  protected DsLogRecord buildRecord(DataSpecies input)
  {
    // The input is copied into the reused status object, then wrapped in a new log record.
    lastRecordValue.copyFrom(input);
    return new DsBooleanLogRecord(lastRecordValue);
  }

  /**
   * The newest buffered record is looked up lazily and cached. An empty buffer counts as a change.
   * A differing value clears the cache so the next call reads the buffer again rather than the old
   * record; an equal value returns false and keeps the cache.
   */
  protected boolean isChangeOfValue(DataSpecies input)
  {
    DsBooleanStatus bs = (DsBooleanStatus)input;
    if (lastRec == null)
    {
      lastRec = (DsBooleanLogRecord) getBuffer().getLastRecord();
      if (lastRec == null) return true;
    }
    if (lastRec.getStatusValue().equals(bs) == false)
    {
      lastRec = null;
      return true;
    }
    return false;
  }

  private DsBooleanStatus lastRecordValue;
  private DsBooleanLogRecord lastRec;

  ////////////////////////////////////////////////////////////////
  // NodeRef
  ////////////////////////////////////////////////////////////////

  public NodeInfo getStaticInfo() {return nodeInfo;}
}
