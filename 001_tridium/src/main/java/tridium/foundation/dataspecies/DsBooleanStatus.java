/*
 * Pairs a boolean with the status flags inherited from DsStatusFlags, so one object carries both a
 * value and its status. The DxObject conversion, the text form, exact equality, copying and
 * serialization each handle both parts, while readers going through DsBooleanSource see only the
 * boolean.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;

/**
 * DsBooleanStatus extends {@link DsStatusFlags} with a setting in terms of
 * an boolean value.
 */
public class DsBooleanStatus
  extends tridium.foundation.dataspecies.DsStatusFlags
  implements tridium.foundation.dataspecies.DsBooleanSource
{

  public boolean getBoolean() { return value; }
  public void setBoolean(boolean x) { value = x; }

  public boolean isValue() { return value; }
  public void setValue(boolean x) { value = x; }

  /**
   * Takes only the boolean from the default and leaves the status flags as they are; the default
   * must implement DsBooleanSource or a ClassCastException follows.
   */
  public void fallbackToDefaultValue(DataSpecies defaultVal)
    { value = ((DsBooleanSource)defaultVal).getBoolean(); }

  public int getTypeCode() { return 26; }

  public Object clone()
    { return new DsBooleanStatus(value, flags); }

  /**
   * Two DsBooleanStatus objects must agree on flags and value; any other DsBooleanSource is
   * compared by its boolean alone, so a status with nonzero flags can equal a DsBooleanTrigger
   * holding the same value.
   */
  public boolean equals(Object o)
  {
    if (o instanceof DsBooleanStatus)
    {
      DsBooleanStatus o2 = (DsBooleanStatus) o;
      return (this.flags == o2.flags &&
              this.value == o2.value);
    }
    if (o instanceof DsBooleanSource)
      return ((DsBooleanSource)o).getBoolean() == value;
    return false;
  }

  /**
   * From another DsBooleanStatus both parts are copied; from any other DsBooleanSource the flags
   * are reset to 0 and only the boolean is taken. Other types throw ClassCastException.
   */
  public void copyFrom(Object o)
  {
    if ( o instanceof DsBooleanStatus ) {
        DsBooleanStatus other = (DsBooleanStatus)o;
        this.flags = other.flags;
        this.value = other.value;
    }
    else {
        this.flags = 0;
        this.value = ((DsBooleanSource)o).getBoolean();
    }
  }

  public String valueToString(tridium.foundation.FacetValues facets)
    { return (facets != null) ? facets.toTag(value) : ""+value; }

  /**
   * The value text, a facet tag or "true"/"false", is passed with the facets to the inherited
   * appendSuperString to build the full string.
   */
  public String toString(tridium.foundation.FacetValues facets)
    { return appendSuperString(valueToString(facets), facets); }

  public String getEditorClassName()
    { return "tridium.ui.editors.DsTextReadOnlyEditor"; }

  public boolean supportsDxObject() { return true; }

  public tridium.datax.DxObject toDxObject()
  {
    return new tridium.datax.types.DxBooleanStatus(value, toDxStatusFlags());
  }


  public tridium.foundation.DataSpecies fromDxObject(tridium.datax.DxObject dx)
    throws tridium.datax.DxTypeMismatchException
  {
    return newFromDxObject(dx);
  }

  /**
   * Builds the value from dx.getBoolean() and the flags from fromDxStatusFlags; fromDxObject
   * delegates here, so the receiver's own state plays no part.
   */
  public static DsBooleanStatus newFromDxObject(tridium.datax.DxObject dx)
    throws tridium.datax.DxTypeMismatchException
  {
    return new DsBooleanStatus(dx.getBoolean(), fromDxStatusFlags(dx));
  }
////////////////////////////////////////////////////////////////
// Externalizable methods
////////////////////////////////////////////////////////////////

  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    // Flags are written as one byte before the boolean, and readExternal reads them back in that
    // same order.
    out.writeByte(flags);
    out.writeBoolean(value);
  }

  public void readExternal(ObjectInput in)
    throws IOException
  {
    flags = in.readByte();
    value = in.readBoolean();
  }

////////////////////////////////////////////////////////////////
// Reflective methods
////////////////////////////////////////////////////////////////

  public tridium.foundation.DataSpeciesInfo getInfo()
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
    new DataSpeciesInfo(DsBooleanStatus.dsBooleanStatusClass != null ?
    DsBooleanStatus.dsBooleanStatusClass :
    (DsBooleanStatus.dsBooleanStatusClass = loadClass("tridium.foundation.dataspecies.DsBooleanStatus")));

  private static Class dsBooleanStatusClass;

  static
  {
    info.add("statusFlags", 59, 128);
    info.add("status", 59, 2);
    info.add("value", 1, 0);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private boolean value;

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public DsBooleanStatus()
  {
    value = false;
  }

  public DsBooleanStatus(boolean value, byte flags)
  {
    super(flags);
    this.value = value;
  }

  /**
   * Leaves the flags as the superclass no-argument constructor sets them.
   */
  public DsBooleanStatus(boolean value)
  {
    this.value = value;
  }

  public DsBooleanStatus(boolean value, DsStatusFlags status)
  {
    super(status);
    this.value = value;
  }

}
