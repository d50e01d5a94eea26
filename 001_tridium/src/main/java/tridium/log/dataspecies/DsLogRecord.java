/*
 * Provides the shared base for timestamped log records: it owns the time in milliseconds and fixes
 * the order in which each record is compared, copied, printed and serialized. Each final method
 * handles the timestamp first and then calls the matching hook for the subclass's own data, so
 * subclasses never handle the timestamp in those paths.
 */
package tridium.log.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.datax.DxSetMetaData;
import tridium.datax.DxSetRow;
import tridium.datax.types.DxTimestamp;
import tridium.foundation.DataSpecies;
import tridium.foundation.FacetValues;
import tridium.foundation.dataspecies.DsDateTime;
import tridium.foundation.dataspecies.DsTimestamp;

public abstract class DsLogRecord extends DataSpecies
{
  //
  // Public Interface
  //

  public static final String TIMESTAMP_ELEMENT = "tstamp";

  public final long getTimestampMillis() { return timestamp; }
  public final void setTimestampMillis(long millis) { timestamp = millis; }

  public final DsTimestamp getTstamp() { return new DsTimestamp(timestamp); }
  public final void setTstamp(DsTimestamp millis) { timestamp = millis.getMillis(); }

  public final DxTimestamp getDxTimestamp() { return new DxTimestamp(timestamp); }

  public final boolean equals(Object obj)
  {
    if (obj instanceof DsLogRecord)
    {
      DsLogRecord tObj = (DsLogRecord)obj;
      // Timestamps are compared first, so doEquals runs only on records with the same time.
      return timestamp == tObj.timestamp && doEquals(tObj);
    }
    else
      return false;
  }

  protected abstract boolean doEquals(Object obj);

  public final void copyFrom(Object obj)
  {
    // The cast throws ClassCastException for a non-record argument before the timestamp changes.
    timestamp = ((DsLogRecord)obj).timestamp;
    doCopyFrom(obj);
  }

  protected abstract void doCopyFrom(Object obj);

  public final String toString(FacetValues facets)
  {
    DsDateTime datetime = new DsDateTime(timestamp);
    // Joins the formatted date and the subclass text with an equals sign between them.
    return datetime.toString(facets) + " = " + doToString(facets);
  }

  public abstract String doToString(FacetValues facets);

  public final void writeExternal(ObjectOutput out) throws IOException
  {
    // The wire layout is an eight-byte timestamp followed by the subclass payload; readExternal
    // reads in the same order, so the two hooks must mirror each other.
    out.writeLong(timestamp);
    doWriteExternal(out);
  }

  protected abstract void doWriteExternal(ObjectOutput out) throws IOException;

  public final void readExternal(ObjectInput in) throws IOException
  {
    timestamp = in.readLong();
    doReadExternal(in);
  }

  protected abstract void doReadExternal(ObjectInput in) throws IOException;

  public abstract DxSetMetaData getDxSetMetaData(FacetValues facets);
  public abstract DxSetRow toDxSetRow(FacetValues facets);

  public abstract int getTypeCode();

  public abstract Object clone();


  //
  // Private
  //

  private long timestamp;


  //
  // Constructors
  //

  public DsLogRecord() {}

  public DsLogRecord(long timestamp)
  {
    this.timestamp = timestamp;
  }

  public DsLogRecord(DsLogRecord copyFrom)
  {
    timestamp = copyFrom.timestamp;
  }
}
