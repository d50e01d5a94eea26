/*
 * Wraps a single byte as a DataSpecies, with equality, copying, decimal text and one-byte
 * serialization all based on that value. The value field is public, so code can change it without
 * going through setByte.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;

/**
 * DsByte represent the 8-bit integer byte primitive
 * value.
 */
public final class DsByte
  extends DataSpecies
{

  public final byte getByte() { return value; }
  public final void setByte(byte x) { value = x; }

  public final int getTypeCode() { return 3; }

  /**
   * Only another DsByte can be equal, and the comparison is by byte value.
   */
  public final boolean equals(Object o2)
  {
    if (o2 instanceof DsByte)
      return ((DsByte)o2).value == value;
    return false;
  }

  public final Object clone() { return new DsByte(value); }

  /**
   * Casts to DsByte, so any other argument throws ClassCastException.
   */
  public final void copyFrom(Object o)
    { value = ((DsByte)o).value; }

    /**
     * Formats in radix 10 whatever facets are passed.
     */
    public final String toString(tridium.foundation.FacetValues facets)
    {
        return tridium.foundation.util.TextUtil.formatByte(value, 10);
    }

    public final String getEditorClassName()
    { return "tridium.ui.editors.DsByteEditor"; }


////////////////////////////////////////////////////////////////
// Externalizable methods
////////////////////////////////////////////////////////////////

  public final void writeExternal(ObjectOutput out)
    throws IOException
  {
    // Writes exactly one byte, which readExternal reads back.
    out.writeByte(value);
  }

  public final void readExternal(ObjectInput in)
    throws IOException
  {
    value = in.readByte();
  }

////////////////////////////////////////////////////////////////
// Reflective methods
////////////////////////////////////////////////////////////////

  public final DataSpeciesInfo getInfo()
    { return info; }

  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException cnfe)
    {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

  protected static final DataSpeciesInfo info =
    new DataSpeciesInfo(DsByte.dsByteClass != null ?
    DsByte.dsByteClass :
    (DsByte.dsByteClass = loadClass("tridium.foundation.dataspecies.DsByte")));

  private static Class dsByteClass;

  static
  {
    // Hides the type from program access and registers a single byte property.
    info.setProgramAccessible(false);
    info.add("byte", 3, 0);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public byte value;

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public DsByte() {}

  public DsByte(byte value)
  {
    this.value = value;
  }

}
