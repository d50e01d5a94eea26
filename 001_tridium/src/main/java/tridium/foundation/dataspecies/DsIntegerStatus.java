/*
 * Pairs an int value with the status flags inherited from DsStatusFlags. It moves that pair
 * between copies, text, the Dx form and a compact binary form. Equality and copying also accept
 * other DsIntegerSource types; then only the int takes part, and flags are ignored or reset.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.datax.DxObject;
import tridium.datax.DxTypeMismatchException;
import tridium.datax.types.DxIntegerStatus;
import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;

/**
 * DsIntegerStatus couples an integer value and a set of standard
 * status flags together.
 *
 */
public class DsIntegerStatus 
  extends DsStatusFlags
  implements DsIntegerSource
{  
  ///////////////////////////////////////////////////////////////
  // Properties
  ///////////////////////////////////////////////////////////////

  /**
   * Get the 32-bit integer value.
   */
  public int getInt() { return value; }

  /**
   * Set the 32-bit integer value.
   */
  public void setInt(int value) { this.value = value; }

  /**
   * Get the 32-bit integer value.
   */
  public int getValue() { return value; }

  /**
   * Set the 32-bit integer value.
   */
  public void setValue(int value) { this.value = value; }

  ///////////////////////////////////////////////////////////////
  // Constructors
  ///////////////////////////////////////////////////////////////

  public DsIntegerStatus() {}

  public DsIntegerStatus(int value, byte flags)
  {
    // The flags go to the superclass before the value is stored.
    super(flags);
    this.value = value;
  }

  public DsIntegerStatus(int value, DsStatusFlags status)
  {
    super(status);
    this.value = value;
  }

  ///////////////////////////////////////////////////////////////
  // Info
  ///////////////////////////////////////////////////////////////

  protected static final DataSpeciesInfo info = new DataSpeciesInfo(DsIntegerStatus.class);
  static
  {
    // Registers the statusFlags and status properties from the flag superclass alongside the value
    // property, so property access sees both parts.
    info.add("statusFlags", 59, 128);
    info.add("status",      59, 2);
    info.add("value",       5,  0);
  }
  
  ///////////////////////////////////////////////////////////////
  // Convenience API
  ///////////////////////////////////////////////////////////////

  public int getTypeCode()
  {
    return 50;
  }  

  public void fallbackToDefaultValue(DataSpecies defaultValue)
  {
    // Only the int is taken from the default; the current flags stay as they are. The argument
    // must implement DsIntegerSource or the cast throws ClassCastException.
    value = ((DsIntegerSource)defaultValue).getInt();
  }
    
  ///////////////////////////////////////////////////////////////
  // Object
  ///////////////////////////////////////////////////////////////

  public Object clone()
  {
    return new DsIntegerStatus(value, flags);
  }

  public boolean equals(Object obj)
  {
    if (obj instanceof DsIntegerStatus)
    {
      DsIntegerStatus rhs = (DsIntegerStatus)obj;
      // Two status objects match only when both flags and value agree.
      return flags == rhs.flags && value == rhs.value;
    }
    // Any other integer source, such as a DsIntegerTrigger, is compared by int alone. A trigger
    // holding 7 therefore equals a status of 7, whatever its flags.
    if (obj instanceof DsIntegerSource)
      return ((DsIntegerSource)obj).getInt() == value;
    return false;
  }

  public void copyFrom(Object obj) 
  { 
    if (obj instanceof DsIntegerStatus)
    {
      DsIntegerStatus that = (DsIntegerStatus)obj;
      flags = that.flags;
      value = that.value;
    }
    else
    {
      // A plain integer source has no flags, so copying from one clears the flags to 0.
      flags = 0;
      value = ((DsIntegerSource)obj).getInt();
    }
  }

  public String toString(FacetValues fv)
  {
    String valStr = fv != null ? fv.toTag(value) : String.valueOf(value);
    // The value text, either a facet tag or a decimal number, goes to the superclass, which adds
    // the flag text.
    return appendSuperString(valStr, fv);
  }

  ///////////////////////////////////////////////////////////////
  // DxSupport
  ///////////////////////////////////////////////////////////////

  public boolean supportsDxObject()
  {
    return true;
  }

  public DxObject toDxObject()
  {
    // The superclass helper converts the flags, which are paired with the value in the Dx form;
    // newFromDxObject does the reverse.
    return new DxIntegerStatus(value, toDxStatusFlags());
  }

  public DataSpecies fromDxObject(DxObject dx)
    throws DxTypeMismatchException
  {
    // Returns a new instance rather than updating this one.
    return newFromDxObject(dx);
  }
  
  public static DsIntegerStatus newFromDxObject(DxObject dx)
    throws DxTypeMismatchException
  {
    return new DsIntegerStatus(dx.getInt(), fromDxStatusFlags(dx));
  }

  ///////////////////////////////////////////////////////////////
  // Externalizable
  ///////////////////////////////////////////////////////////////

  public void writeExternal(ObjectOutput out) throws IOException
  {
    // The layout is one flag byte followed by a four-byte int, five bytes in all; readExternal
    // reads the same order.
    out.writeByte(flags);
    out.writeInt(value);
  }
  
  public void readExternal(ObjectInput in) throws IOException
  {
    this.flags = in.readByte();
    this.value = in.readInt();
  }
                                                   
  ///////////////////////////////////////////////////////////////
  // DataSpecies
  ///////////////////////////////////////////////////////////////

  public DataSpeciesInfo getInfo() { return info; }
  
  ///////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////

  private int value;
}
