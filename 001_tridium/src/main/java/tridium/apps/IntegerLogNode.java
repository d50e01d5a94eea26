/*
 * Logs an integer-with-status input into the inherited buffer, either as raw values or as
 * differences from the previously logged value, and charts the buffer as a float series labeled
 * with engineering units. isChangeOfValue decides whether an input is logged by comparing only its
 * integer with the last value it accepted. buildRecord then builds the record and keeps the
 * LAST_VALUE property current in both modes.
 */
package tridium.apps;

import tridium.foundation.DataSpecies;
import tridium.foundation.FacetValues;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsIntegerStatus;
import tridium.foundation.dataspecies.DsStatusFlags;
import tridium.foundation.enum_.EngUnitsEnum;
import tridium.foundation.node.NodeInfo;
import tridium.log.LogControlNode;
import tridium.log.dataspecies.DsIntegerLogRecord;
import tridium.log.dataspecies.DsLogRecord;
import tridium.web.cx.pub.data.FloatRecord;
import tridium.web.cx.pub.data.Series;

public class IntegerLogNode extends LogControlNode
{

  ////////////////////////////////////////////////////////////////
  // Info
  ////////////////////////////////////////////////////////////////

  public final static int FIRST_INDEX      = 31;
  /**
   * Indices 31 through 34 follow the inherited properties, and LAST_INDEX is UNITS (34).
   */
  public final static int STATUS_INPUT     = FIRST_INDEX;
  public final static int DELTA_LOGGING    = FIRST_INDEX + 1;
  public final static int LAST_VALUE       = FIRST_INDEX + 2;
  public final static int UNITS            = FIRST_INDEX + 3;
  public final static int LAST_INDEX       = UNITS;

  protected final static NodeInfo nodeInfo = new NodeInfo(LogControlNode.nodeInfo,
                                                          LAST_INDEX);
  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  static
  {
    nodeInfo.property(24).setDefaultValue(new DsEnum(LogControlNode.COV_MODE));

    // The input's facets take engineering units from UNITS, and buildChartSeries labels the chart
    // with the same property.
    nodeInfo.add(STATUS_INPUT, "statusInput", "sIn", 50, 8, 1194, new DsIntegerStatus()).addFacets().setEngUnits(UNITS);
    nodeInfo.add(DELTA_LOGGING, "deltaLogging", 1, 4, 4, new DsBoolean(false));
    // LAST_VALUE starts at 0, so the first delta record after startup holds the full input value.
    nodeInfo.add(LAST_VALUE, "lastValue", 5, 8, 5, new DsInteger(0));
    nodeInfo.add(UNITS, "units", 19, 4, 8196, new DsEnum(EngUnitsEnum.DEFAULT));
  }

  ////////////////////////////////////////////////////////////////
  // Facets
  ////////////////////////////////////////////////////////////////

  public final int getInputProperty()
  {
    return STATUS_INPUT;
  }

  public FacetValues getBufferFacets()
  {
    // Buffer facets are copied from the input's facets, so stored records carry the same units.
    return getFacetValues(STATUS_INPUT);
  }

  /**
   * Each buffered record must be a DsIntegerLogRecord. Its int becomes the float value of a point,
   * and the label is the abbreviated tag of UNITS.
   */
  protected Series buildChartSeries(String label)
  {
    DataSpecies[] recs   = getBuffer().getLogRecords();
    FloatRecord[] floatRecs = new FloatRecord[recs.length];
    for(int i=0; i<floatRecs.length; i++)
    {
      DsIntegerLogRecord logRecord = (DsIntegerLogRecord) recs[i];
      floatRecs[i] = new FloatRecord(logRecord.getTimestampMillis(), logRecord.getInt());
    }

    return new Series(label, getEnum(UNITS).getAbbrTag(), floatRecs);
  }

  ////////////////////////////////////////////////////////////////
  // Node
  ////////////////////////////////////////////////////////////////

  public String getType() {return "IntegerLog";}

  ////////////////////////////////////////////////////////////////
  // ExecutableNode
  ////////////////////////////////////////////////////////////////

  public void initExecutable()
  {
    super.initExecutable();
    lastRecordValue = new DsIntegerStatus();
  }

  protected DsLogRecord buildRecord(DataSpecies input)
  {
    // Example in delta mode: LAST_VALUE 100 and input 130 give a record of 30, and LAST_VALUE
    // becomes 130. The subtraction is plain int arithmetic and wraps on overflow.
    if (getBoolean(DELTA_LOGGING))
    {
      DsIntegerStatus is = (DsIntegerStatus)input;
      int li = getInt(LAST_VALUE);
      int diff = is.getInt() - li;
      setInt(LAST_VALUE, is.getInt(), getHandle());
      lastRecordValue.setInt(diff);
      // Status flags come from the input while the value is the difference.
      lastRecordValue.setStatusFlags((DsStatusFlags)input);
      return new DsIntegerLogRecord(lastRecordValue);
    }

    lastRecordValue.copyFrom(input);
    // LAST_VALUE is updated in raw mode too, so switching to delta mode later subtracts the most
    // recent logged value.
    setInt(LAST_VALUE, ((DsIntegerStatus)input).getInt(), getHandle());
    return new DsIntegerLogRecord(lastRecordValue);
  }

  protected boolean isChangeOfValue(DataSpecies input)
  {
    DsIntegerStatus bs = (DsIntegerStatus)input;
    // The first input is cloned and counts as a change. Only the integer is compared, so a change
    // in status flags alone is not logged; on a change the baseline is refreshed by copying the
    // input in.
    if (lastCovValue == null) {lastCovValue = (DsIntegerStatus)input.clone(); return true;}
    if (lastCovValue.getInt() != ((DsIntegerStatus)input).getInt())
      {lastCovValue.copyFrom(input); return true;}
    return false;
  }

  /**
   * Created in initExecutable and reused for every record built.
   */
  private DsIntegerStatus lastRecordValue;
  /**
   * Last value accepted by isChangeOfValue, kept separate from the buffer's own records.
   */
  private DsIntegerStatus lastCovValue;

  ////////////////////////////////////////////////////////////////
  // NodeRef
  ////////////////////////////////////////////////////////////////

  public NodeInfo getStaticInfo() {return nodeInfo;}
}
