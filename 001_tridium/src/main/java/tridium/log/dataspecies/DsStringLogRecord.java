/*
 * Stores one text entry and the time it was logged as a log record. DsLogRecord handles the
 * timestamp during comparison, copying and serialization and passes the string to the hooks here.
 * The export methods describe and fill two columns, timestamp then value.
 */
package tridium.log.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.datax.DxObject;
import tridium.datax.DxSetMetaData;
import tridium.datax.DxSetRow;
import tridium.datax.types.DxString;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;

public class DsStringLogRecord extends DsLogRecord
{
  //
  // Public Interface
  //

  public static final String VALUE_ELEMENT = "value";

  public final String getValue() { return value; }
  public final void setValue(String value) { this.value = value; }

  public int getTypeCode() { return 90; }

  public Object clone() { return new DsStringLogRecord(this); }

  /**
   * value is never null after construction with a non-null argument; the String constructor or
   * setValue can make it null, and two null values compare equal.
   */
  protected boolean doEquals(Object obj)
  {
    if (obj instanceof DsStringLogRecord)
    {
      DsStringLogRecord tObj = (DsStringLogRecord)obj;
      return value == null ? tObj.value == null : value.equals(tObj.value);
    }
    else
      return false;
  }

  protected void doCopyFrom(Object obj)
  {
    DsStringLogRecord tObj = (DsStringLogRecord)obj;
    value = tObj.value;
  }

  /**
   * Returns null when value is null; the base toString then shows the word null.
   */
  public String doToString(FacetValues facets) { return value; }

  protected void doWriteExternal(ObjectOutput out) throws IOException
  {
    // writeUTF cannot take null, so a null value is written as an empty string and comes back from
    // readExternal as an empty string, not null. writeUTF also throws UTFDataFormatException when
    // the encoded text exceeds 65535 bytes.
    if (value == null)
      out.writeUTF("");
    else
      out.writeUTF(value);
  }

  protected void doReadExternal(ObjectInput in) throws IOException
  {
    value = in.readUTF();
  }

  public DxSetMetaData getDxSetMetaData(FacetValues facets)
  {
    // Unlike the integer record, this adds no column attributes from the facets.
    DxSetMetaData mdata = new DxSetMetaData(DX_TYPES, DX_NAMES);
    return mdata;
  }

  public DxSetRow toDxSetRow(FacetValues facets)
  {
    // Element order must match DX_TYPES and DX_NAMES.
    DxObject[] values =
    {
      getDxTimestamp(),
      new DxString(value),
    };

    return new DxSetRow(values);
  }

  public DataSpeciesInfo getInfo() { return info; }


  //
  // Private
  //

  static private int[] DX_TYPES = { 10, 9 };
  static private String[] DX_NAMES = { TIMESTAMP_ELEMENT, VALUE_ELEMENT };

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
   * Starts empty, so a record built with the no-argument constructor serializes and prints without
   * needing a null check.
   */
  private String value = "";


  //
  // FACTORY
  //

  static protected final DataSpeciesInfo info =
    new DataSpeciesInfo(DsStringLogRecord.loadedClass != null ? DsStringLogRecord.loadedClass : (DsStringLogRecord.loadedClass = classForName("tridium.log.dataspecies.DsStringLogRecord")));

  static private Class loadedClass;

  static
  {
    info.setProgramAccessible(false);

    info.add(TIMESTAMP_ELEMENT, 62, 0);
    info.add(VALUE_ELEMENT, 9, 0);
  }


  //
  // CONSTRUCTORS
  //

  public DsStringLogRecord() {}

  public DsStringLogRecord(String value)
  {
    // Stamps the current time; the no-argument constructor leaves the timestamp at zero.
    super(System.currentTimeMillis());
    this.value = value;
  }

  public DsStringLogRecord(DsStringLogRecord copyFrom)
  {
    copyFrom(copyFrom);
  }

}
