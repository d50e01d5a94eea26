/*
 * Holds a signed 32-bit int as a DsTrigger and exposes it through DsIntegerSource. getInt/setInt
 * and getValue/setValue are two views of the same field. Equality and copying accept any
 * DsIntegerSource and look only at its int.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpeciesInfo;

/**
 * DsIntegerTrigger is a trigger that carries a signed 32-bit integer value.
 *
 */
public final class DsIntegerTrigger
  extends DsTrigger
  implements DsIntegerSource
{  
  ///////////////////////////////////////////////////////////////
  // Properties
  ///////////////////////////////////////////////////////////////

  /**
   * Get the 32-bit integer value.
   */
  public final int getInt() { return value; }

  /**
   * Set the 32-bit integer value.
   */
  public final void setInt(int value) { this.value = value; }

  /**
   * Get the 32-bit integer value.
   */
  public final int getValue() { return value; }

  /**
   * Set the 32-bit integer value.
   */
  public final void setValue(int value) { this.value = value; }
  
  ///////////////////////////////////////////////////////////////
  // Constructors
  ///////////////////////////////////////////////////////////////

  public DsIntegerTrigger(int value) { this.value = value; }
  public DsIntegerTrigger() {}
  /**
   * Unboxes the argument, so a null Integer throws NullPointerException.
   */
  public DsIntegerTrigger(Integer value) { this.value = value; }  
  /**
   * Reads the DsInteger's field directly rather than through an accessor.
   */
  public DsIntegerTrigger(DsInteger integer) { this.value = integer.value; }  

  ///////////////////////////////////////////////////////////////
  // Convenience API
  ///////////////////////////////////////////////////////////////

  public final int getTypeCode()
  {
    return 51;
  }  
  
  ///////////////////////////////////////////////////////////////
  // Object
  ///////////////////////////////////////////////////////////////

  public final Object clone() { return new DsIntegerTrigger(value); }

  public final boolean equals(Object obj)
  {
    // Compares by int only, so a DsIntegerStatus with the same value equals this trigger whatever
    // its flags.
    if (obj instanceof DsIntegerSource)
      return ((DsIntegerSource)obj).getInt() == value;
    return false;
  }

  public final void copyFrom(Object obj) 
  { 
    // Takes the int from any integer source; other types throw ClassCastException.
    this.value = ((DsIntegerSource)obj).getInt();
  }

  ///////////////////////////////////////////////////////////////
  // FacetSupport
  ///////////////////////////////////////////////////////////////

  public final String getEditorClassName()
  {
    return "tridium.ui.editors.DsIntegerEditor";
  }

  ///////////////////////////////////////////////////////////////
  // Externalizable
  ///////////////////////////////////////////////////////////////

  public final void writeExternal(ObjectOutput out) throws IOException
  {
    // Writes one four-byte int, which readExternal reads back in the same form.
    out.writeInt(value);
  }
  
  public final void readExternal(ObjectInput in) throws IOException
  {
    this.value = in.readInt();
  }
                                                   
  ///////////////////////////////////////////////////////////////
  // DataSpecies
  ///////////////////////////////////////////////////////////////

  public final DataSpeciesInfo getInfo() { return info; }

  ///////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////

  private int value;
  protected static final DataSpeciesInfo info = new DataSpeciesInfo(DsIntegerTrigger.class);

  static
  {
    // Registers the single value property that getValue and setValue back.
    info.add("value", 5, 16);
  }
}
