/*
 * Wraps a signed 64-bit value as a DataSpecies. It converts to and from the Dx long type, prints
 * as decimal and serializes as eight bytes. Unlike the integer types, equality and copying accept
 * only another DsLong.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.datax.DxObject;
import tridium.datax.DxTypeMismatchException;
import tridium.datax.types.DxLong;
import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;

/**
 * DsLong represents a signed 64-bit integer value.
 *
 */
public final class DsLong
  extends DataSpecies
{
  ///////////////////////////////////////////////////////////////
  // Constructors
  ///////////////////////////////////////////////////////////////

  public DsLong() {}

  public DsLong(long value)
  {
    this.value = value;
  }

  ///////////////////////////////////////////////////////////////
  // Properties
  ///////////////////////////////////////////////////////////////

  /**
   * Get the 64-bit integer value.
   */
  public final long getLong() { return value; }

  /**
   * Set the 64-bit integer value.
   */
  public final void setLong(long value) { this.value = value; }

  ///////////////////////////////////////////////////////////////
  // Convenience API
  ///////////////////////////////////////////////////////////////

  public final int getTypeCode()
  {
    return 6;
  }

  ///////////////////////////////////////////////////////////////
  // Object
  ///////////////////////////////////////////////////////////////

  public final boolean equals(Object obj)
  {
    // Other numeric types never compare equal, even a DsInteger holding the same number.
    if (obj instanceof DsLong)
      return ((DsLong)obj).value == value;
    return false;
  }

  public final Object clone() { return new DsLong(value); }

  public final void copyFrom(Object obj)
  {
    // Any argument that is not a DsLong throws ClassCastException.
    value = ((DsLong)obj).value;
  }

  public final String toString(FacetValues fv)
  {
    // Facets are ignored and the result is plain decimal, so -42 gives "-42".
    return String.valueOf(value);
  }

  ///////////////////////////////////////////////////////////////
  // FacetSupport
  ///////////////////////////////////////////////////////////////

  public final String getEditorClassName()
  {
    return "tridium.ui.editors.DsLongEditor";
  }

  ///////////////////////////////////////////////////////////////
  // DxSupport
  ///////////////////////////////////////////////////////////////

  public final boolean supportsDxObject()
  {
    return true;
  }

  public final DxObject toDxObject()
  {
    return new DxLong(value);
  }

  public final DataSpecies fromDxObject(DxObject dx)
    throws DxTypeMismatchException
  {
    // Builds a new object from the long read out of the Dx value rather than updating this one.
    return new DsLong(dx.getLong());
  }

  ///////////////////////////////////////////////////////////////
  // Externalizable
  ///////////////////////////////////////////////////////////////

  public final void writeExternal(ObjectOutput out) throws IOException
  {
    // Eight bytes, which readExternal reads back in the same form.
    out.writeLong(value);
  }

  public final void readExternal(ObjectInput in) throws IOException
  {
    this.value = in.readLong();
  }

  ///////////////////////////////////////////////////////////////
  // DataSpecies
  ///////////////////////////////////////////////////////////////

  public final DataSpeciesInfo getInfo() { return info; }

  ///////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////

  public long value;
  protected static final DataSpeciesInfo info = new DataSpeciesInfo(DsLong.class);

  static
  {
    // Not program accessible; a single property named long exposes the value.
    info.setProgramAccessible(false);

    info.add("long", 6, 0);
  }

}
