/*
 * Carries one boolean as a DsTrigger, exposing it through several getter and setter pairs that all
 * read and write the same field. Equality, cloning, copying and serialization use only that
 * boolean, so any DsBooleanSource can be compared with or copied into a trigger.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpeciesInfo;

/**
 * DsBooleanTrigger is a DsTrigger carrying a boolean value.
 */
public final class DsBooleanTrigger
  extends tridium.foundation.dataspecies.DsTrigger
  implements tridium.foundation.dataspecies.DsBooleanSource
{

  public final int getTypeCode() { return 27; }

  public final boolean isValue() { return value; }
  public final void setValue(boolean value) { this.value = value; }

  public final boolean isBoolean() { return value; }

  public final boolean getBoolean() { return value; }
  public final void setBoolean(boolean x) { value = x; }

  /**
   * Equal to any DsBooleanSource holding the same boolean, including a DsBooleanStatus whatever
   * its flags; objects that are not sources are not equal.
   */
  public final boolean equals(Object o2)
  {
    if (o2 instanceof DsBooleanSource)
      return ((DsBooleanSource)o2).getBoolean() == value;
    return false;
  }

  public final Object clone() { return new DsBooleanTrigger(value); }

  /**
   * Accepts any DsBooleanSource; other types throw ClassCastException.
   */
  public final void copyFrom(Object o)
    { value = ((DsBooleanSource)o).getBoolean(); }

  public final String getEditorClassName()
    { return "tridium.ui.editors.DsBooleanEditor"; }

////////////////////////////////////////////////////////////////
// Externalizable methods
////////////////////////////////////////////////////////////////

  public final void writeExternal(ObjectOutput out)
    throws IOException
  {
    // The serialized form is a single boolean, read back by readExternal.
    out.writeBoolean(value);
  }

  public final void readExternal(ObjectInput in)
    throws IOException
  {
    value = in.readBoolean();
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
    new DataSpeciesInfo(DsBooleanTrigger.dsBooleanTriggerClass != null ?
    DsBooleanTrigger.dsBooleanTriggerClass :
    (DsBooleanTrigger.dsBooleanTriggerClass = loadClass("tridium.foundation.dataspecies.DsBooleanTrigger")));

  private static Class dsBooleanTriggerClass;

  static
  {
    info.add("value", 1, 0);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private boolean value;

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public DsBooleanTrigger() {}

  public DsBooleanTrigger(boolean value)
  {
    this.value = value;
  }

  /**
   * Unboxes the argument, so a null Boolean throws NullPointerException.
   */
  public DsBooleanTrigger(Boolean value)
  {
    this.value = value.booleanValue();
  }

  /**
   * Reads the DsBoolean's value field directly, which works because both classes share a package.
   */
  public DsBooleanTrigger(DsBoolean x)
  {
    this.value = x.value;
  }

}
