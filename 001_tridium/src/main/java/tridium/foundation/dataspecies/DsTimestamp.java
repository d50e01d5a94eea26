/*
 * Wraps one instant as milliseconds since the epoch, with conversions to and from DsDateTime, Date
 * and DxTimestamp. Display goes through DsDateTime in the system time zone unless the facets
 * supply another. Serialisation writes and reads just the one long.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;
import java.util.TimeZone;

import tridium.datax.DxObject;
import tridium.datax.DxTypeMismatchException;
import tridium.datax.types.DxTimestamp;
import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.Sys;

public final class
DsTimestamp
  extends  DataSpecies
{
  //--------------------------------------
  // Construction and clone
  //--------------------------------------

  public DsTimestamp() {}
  public DsTimestamp(long millis)     { this.millis = millis; }
  public DsTimestamp(Date date)       { millis = date.getTime(); }

  public DsTimestamp(DsDateTime dt)       { millis = dt.getTimeMillis(); }


  public final Object clone()
  {
    return new DsTimestamp(millis);
  }

  //--------------------------------------
  // Pure State Access
  //--------------------------------------

  public final long getMillis()                    { return millis; }
  public final void setMillis(long millis)         { this.millis = millis; }

  /**
   * Builds a fresh DsDateTime on each call, so changing the result does not change this timestamp
   * until it is passed back through setDateTime.
   */
  public final DsDateTime getDateTime()                { return new DsDateTime(millis); }
  public final void setDateTime(DsDateTime dt)         { millis = dt.getTimeMillis(); }

  //--------------------------------------
  // Utils
  //--------------------------------------

  public final int getTypeCode()           { return 62; }


  public final boolean equals(Object o)
  {
    if (o instanceof DsTimestamp)
      return ((DsTimestamp)o).millis == millis;
    return false;
  }

  public final void copyFrom(Object o)
  {
    millis = ((DsTimestamp)o).millis;
  }

  public final String toString(FacetValues fv)
  {
    // A value of 0 is shown as the text null rather than as the epoch date.
    if (millis == 0) return "null";
    TimeZone tz = Sys.getTimeZone();
    // A non-null facet set replaces the system time zone with its own.
    if (fv != null)
    {
      tz = fv.getTimeZone();
    }
    return new DsDateTime(millis, tz).toString(fv);
  }

  //--------------------------------------
  // Dx Translation
  //--------------------------------------

  public final String getEditorClassName() { return "tridium.ui.editors.DsTextReadOnlyEditor"; }

  public final boolean supportsDxObject()   { return true;}
  
  public final DxObject toDxObject()
  {
    return new DxTimestamp(millis);
  }
  
  public final DataSpecies fromDxObject(DxObject dxObject)
    throws DxTypeMismatchException
  {
    // Returns a new instance built from the Dx timestamp and leaves this one unchanged.
    return new DsTimestamp(dxObject.getTimestamp());
  }

  //--------------------------------------
  // Readable
  //--------------------------------------

  public final void writeExternal(ObjectOutput out)
    throws IOException
  {
    // Writes the single long that readExternal reads back.
    out.writeLong(millis);
  }

  public final void readExternal(ObjectInput in)
    throws IOException
  {
    millis = in.readLong();
  }

  // ReadableRemote

  public final int rrGetObjectCount()      { return 1; }


  public final DataSpeciesInfo getInfo()
  {
    return info;
  }

  // statics
  private static Class dsTimestampClass;

  /**
   * The class is loaded by name once and cached before the shared info is built.
   */
  protected static final DataSpeciesInfo info = new DataSpeciesInfo(dsTimestampClass != null ? dsTimestampClass : (dsTimestampClass = loadClass("tridium.foundation.dataspecies.DsTimestamp")));

  static
  {
    // Marks the info program accessible and registers one field named dateTime, matching the
    // getDateTime and setDateTime pair.
    info.setProgramAccessible(true);
    info.add("dateTime", 32, 2);
  }

  static Class loadClass(String s)
  {
    try
    {
      // Turns ClassNotFoundException into an Error so this can run inside a static initialiser.
      return Class.forName(s);
    }
    catch (ClassNotFoundException ex)
    {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }


  //--------------------------------------
  // private/protected state
  //--------------------------------------

  private long  millis;
}
