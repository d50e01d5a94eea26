/*
 * Stores one integer sample, its status flags and the time it was taken as a log record. The
 * timestamp lives in DsLogRecord, whose final equals, copyFrom, toString and externalization
 * methods handle it first and then call the do* hooks here for the DsIntegerStatus value. For
 * tabular export, getDxSetMetaData describes and toDxSetRow fills the same three columns in the
 * same order: timestamp, value, status.
 */
package tridium.log.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.datax.DxObject;
import tridium.datax.DxSetMetaData;
import tridium.datax.DxSetRow;
import tridium.datax.types.DxInteger;
import tridium.datax.types.DxString;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.dataspecies.DsIntegerSource;
import tridium.foundation.dataspecies.DsIntegerStatus;
import tridium.foundation.dataspecies.DsStatusFlags;
import tridium.foundation.enum_.EngUnitsEnum;

public class DsIntegerLogRecord extends DsLogRecord implements DsIntegerSource
{
  //
  // Public Interface
  //

  public static final String VALUE_ELEMENT = "value";
  public static final String STATUS_ELEMENT = "status";

  public final int getInt() { return value.getInt(); }
  public final void setInt(int n) { value.setInt(n); }

  public final int getValue() { return value.getInt(); }
  public final void setValue(int n) { value.setInt(n); }

  public final DsStatusFlags getStatus() { return value.getStatusFlags(); }
  public final void setStatus(DsStatusFlags status) { value.setStatusFlags(status); }

  public int getTypeCode() { return 87; }

  public Object clone() { return new DsIntegerLogRecord(this); }

  protected boolean doEquals(Object obj)
  {
    // Called only from DsLogRecord.equals after the timestamps have matched, so a true result here
    // means the whole record is equal.
    if (obj instanceof DsIntegerLogRecord)
    {
      DsIntegerLogRecord tObj = (DsIntegerLogRecord)obj;
      return value.equals(tObj.value);
    }
    else
      return false;
  }

  protected void doCopyFrom(Object obj)
  {
    // The cast throws ClassCastException if obj is another record type; the caller has already
    // copied the timestamp.
    DsIntegerLogRecord tObj = (DsIntegerLogRecord)obj;
    value.copyFrom(tObj.value);
  }

  public String doToString(FacetValues facets) { return value.toString(facets); }

  public void doWriteExternal(ObjectOutput out) throws IOException
  {
    value.writeExternal(out);
  }

  public void doReadExternal(ObjectInput in) throws IOException
  {
    value.readExternal(in);
  }

  public DxSetMetaData getDxSetMetaData(FacetValues facets)
  {
    // Column 1 is the value column, because DX_NAMES lists timestamp, value, status; tags and
    // units attach only to it, and NO_UNITS adds no units attribute.
    DxSetMetaData mdata = new DxSetMetaData(DX_TYPES, DX_NAMES);

    if (facets != null)
    {
      if (facets.getTags() != null)
        mdata.putColumnAttribute(1, "tags", facets.getTags().toDxObject());

      if (facets.getEngUnits() != null)
      {
        EngUnitsEnum eu = facets.getEngUnits();
        if (eu != EngUnitsEnum.NO_UNITS)
          mdata.putColumnAttribute(1, "units", new DxString(eu.getAbbrTag()));
      }
    }

    return mdata;
  }

  public DxSetRow toDxSetRow(FacetValues facets)
  {
    // Element order must match DX_TYPES and DX_NAMES so that each object lands under its own
    // column.
    DxObject[] values =
    {
      getDxTimestamp(),
      new DxInteger(value.getInt()),
      value.toDxStatusFlags(),
    };

    return new DxSetRow(values);
  }

  public DataSpeciesInfo getInfo() { return info; }


  //
  // Private
  //

  static private int[] DX_TYPES = { 10, 5, 11 };
  static private String[] DX_NAMES = { TIMESTAMP_ELEMENT, VALUE_ELEMENT, STATUS_ELEMENT };

  /**
   * Turns a missing class into NoClassDefFoundError, an unchecked error, so it can be called from
   * the static initializer of info.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * The field initializer runs before any constructor body, so value already exists when the copy
   * constructor calls copyFrom.
   */
  private DsIntegerStatus value = new DsIntegerStatus();


  //
  // FACTORY
  //

  static protected final DataSpeciesInfo info =
    new DataSpeciesInfo(DsIntegerLogRecord.loadedClass != null ? DsIntegerLogRecord.loadedClass : (DsIntegerLogRecord.loadedClass = classForName("tridium.log.dataspecies.DsIntegerLogRecord")));

  /**
   * Caches the resolved class; the info initializer above assigns it, and because this declaration
   * has no initializer it is not reset afterwards.
   */
  static private Class loadedClass;

  static
  {
    info.setProgramAccessible(false);

    info.add(TIMESTAMP_ELEMENT, 62, 0);
    info.add(VALUE_ELEMENT, 5, 0);
    info.add(STATUS_ELEMENT, 59, 0);
  }


  //
  // CONSTRUCTORS
  //

  public DsIntegerLogRecord() {}

  public DsIntegerLogRecord(DsIntegerStatus value)
  {
    // Stamps the record with the current clock time; the no-argument constructor leaves the
    // timestamp at zero.
    super(System.currentTimeMillis());
    this.value.copyFrom(value);
  }

  public DsIntegerLogRecord(DsIntegerLogRecord copyFrom)
  {
    copyFrom(copyFrom);
  }

}
