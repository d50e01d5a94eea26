/*
 * Holds six boolean status indicators packed into the low six bits of one byte, flags, and exposes
 * them through named getters and setters, index-based bit methods, text formatting, conversion to
 * and from DxStatusFlags, and one-byte external serialization. Every path reads or writes that
 * same byte. The named setters and setStatusBit use the same masks, so the two styles can be mixed
 * freely. The static block registers the six fields with the shared species info when the class
 * loads, and getInfo returns that object.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.datax.DxObject;
import tridium.datax.DxTypeMismatchException;
import tridium.datax.types.DxStatusFlags;
import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.TIllegalArgumentException;

/**
 * This data species is used modeling a set of boolean state flags
 * which conveys status or condition indicators for a control data point.
 * 
 */
public class DsStatusFlags
  extends DataSpecies
{

////////////////////////////////////////////////////////////////
// Declarations
////////////////////////////////////////////////////////////////

  /** There are 6 status flags **/
  public static final int NUM_STATUS_FLAGS  = 6;
  
  /** Indexed array of status flag "tagNames". **/
  private static final String[] STATUS_TAGS = DxStatusFlags.TAGS;

////////////////////////////////////////////////////////////////
// Status flag bit masks and indices
////////////////////////////////////////////////////////////////

  public static final byte IN_ALARM_BIT       = 1 <<  0;
  /**
   * Each mask equals 1 shifted left by the matching index constant below, so setFault(v) and
   * setStatusBit(FAULT_INDEX, v) change the same bit, value 2.
   */
  public static final byte FAULT_BIT          = 1 <<  1;  
  public static final byte OVERRIDDEN_BIT     = 1 <<  2;
  public static final byte OUT_OF_SERVICE_BIT = 1 <<  3;
  public static final byte UNACKED_ALARM_BIT  = 1 <<  4; 
  public static final byte DOWN_BIT           = 1 <<  5;
  
  /**
   * Valid indices run from 0 to NUM_STATUS_FLAGS-1, which is 0 to 5. The bit-method range checks
   * and the toString loop rely on this range.
   */
  public static final int IN_ALARM_INDEX       = 0;
  public static final int FAULT_INDEX          = 1;
  public static final int OVERRIDDEN_INDEX     = 2;
  public static final int OUT_OF_SERVICE_INDEX = 3;  
  public static final int UNACKED_ALARM_INDEX  = 4;
  public static final int DOWN_INDEX           = 5;

////////////////////////////////////////////////////////////////
// Species Info
////////////////////////////////////////////////////////////////

  protected static final DataSpeciesInfo info = new DataSpeciesInfo(DsStatusFlags.class);

  /**
   * The fields are registered in the same order as the index constants, 0 through 5.
   */
  static
  {
    info.add("inAlarm", 1, 0);
    info.add("fault", 1, 0);
    info.add("overridden", 1, 0);
    info.add("outOfService", 1, 0);
    info.add("unackedAlarm", 1, 0);
    info.add("down", 1, 256);
  }

////////////////////////////////////////////////////////////////
// Status Flags
////////////////////////////////////////////////////////////////
  
  public final boolean isInAlarm()                { return (flags & IN_ALARM_BIT) != 0; }
  /**
   * Setting ORs the mask in, and clearing ANDs with its complement. The compound assignment
   * narrows back to byte, and the other bits stay unchanged. For example, flags 0x20 with
   * setInAlarm(true) gives 0x21, and setInAlarm(false) then gives 0x20 again.
   */
  final public void setInAlarm(boolean value)     { if (value) flags |= IN_ALARM_BIT;  else flags &= ~IN_ALARM_BIT; }
  public final boolean isFault()                  { return (flags & FAULT_BIT) != 0; }
  final public void setFault(boolean value)       { if (value) flags |= FAULT_BIT;  else flags &= ~FAULT_BIT; }
  public final boolean isOverridden()             { return (flags & OVERRIDDEN_BIT) != 0; }
  final public void setOverridden(boolean value)  { if (value) flags |= OVERRIDDEN_BIT;  else flags &= ~OVERRIDDEN_BIT; }
  public final boolean isOutOfService()           { return (flags & OUT_OF_SERVICE_BIT) != 0; }
  final public void setOutOfService(boolean value){ if (value) flags |= OUT_OF_SERVICE_BIT;  else flags &= ~OUT_OF_SERVICE_BIT; }
  public final boolean isUnackedAlarm()           { return (flags & UNACKED_ALARM_BIT) != 0; }
  final public void setUnackedAlarm(boolean value){ if (value) flags |= UNACKED_ALARM_BIT;  else flags &= ~UNACKED_ALARM_BIT; }
  public final boolean isDown()                   { return (flags & DOWN_BIT) != 0; }
  final public void setDown(boolean value)        { if (value) flags |= DOWN_BIT;  else flags &= ~DOWN_BIT; }
  /**
   * The byte widens to int. Flags changed only through the setters stay within 0 to 63, so the
   * result is never negative for them.
   */
  public final int getFlags(){ return (int)flags; }

  /**
   * Returns a new, independent instance, so changing it does not touch this object.
   */
  public final DsStatusFlags getStatusFlags() { return new DsStatusFlags(flags); }
  public final void setStatusFlags(DsStatusFlags f) { flags = f.flags; }
  public final boolean areStatusFlagsEqual(DsStatusFlags f) { return flags == f.flags; }

  /**
   * Returns this object itself rather than a copy, unlike getStatusFlags, so changes made through
   * the result show up here.
   */
  public final DsStatusFlags getStatus()      { return this; }
  public final void setStatus(DsStatusFlags f) { flags = f.flags; }
  public void fallbackToDefaultValue(DataSpecies f) {}

////////////////////////////////////////////////////////////////
// Get/Set Status Bit Methods
////////////////////////////////////////////////////////////////

  public final boolean getStatusBit(int i) { return (flags & (1 << i)) != 0; }
  /**
   * Rejects an index outside 0 to 5 before shifting. For example, i=3 builds mask 8, which is
   * OUT_OF_SERVICE_BIT, and i=6 throws.
   */
  public final void setStatusBit(int i, boolean val) 
  { 
    if ((i > NUM_STATUS_FLAGS-1) || (i < 0))
      throw new TIllegalArgumentException(202, i);
    int mask = (1 << i);
    if (val) flags |= mask; else flags &= ~mask; 
  }
  public final void setStatusBit(int i)  
  { 
    if ((i > NUM_STATUS_FLAGS-1) || (i < 0))
      throw new TIllegalArgumentException(202, i);
    flags |= (1 << i); 
  }
  public final void clearStatusBit(int i) 
  { 
    if ((i > NUM_STATUS_FLAGS-1) || (i < 0))
      throw new TIllegalArgumentException(202);
    flags &= ~(1 << i); 
  }
  public final int getStatusBitLength() { return NUM_STATUS_FLAGS; }
  public final String[] getStatusBitTags() { return STATUS_TAGS; }

////////////////////////////////////////////////////////////////
// DataSpecies
////////////////////////////////////////////////////////////////

  public int getTypeCode() { return 59; }

  /**
   * The copy holds only the flags byte, so it is fully independent of this object.
   */
  public Object clone() { return new DsStatusFlags(flags); }

  public void copyFrom(Object o) { flags = ((DsStatusFlags)o).flags; }

  /**
   * Two instances are equal exactly when all six bits match. Any non-DsStatusFlags argument,
   * including null, gives false.
   */
  public boolean equals(Object o) { 
    if (!(o instanceof DsStatusFlags)) return false;
    return flags == ((DsStatusFlags)o).flags; 
  }

  public String toString(FacetValues facets)
  {
    return toString(this, facets);
  }

  public static String toString(DsStatusFlags statusFlags, FacetValues facets)
  {
    // With no bit set, the text is the fixed "{ok}" instead of empty braces.
    if (statusFlags.flags == 0) return "{ok}";
    
    String str = "{";
    for (int i=0; i<statusFlags.getStatusBitLength(); i++)
    {
      if (statusFlags.getStatusBit(i)) 
      {
        // str is longer than "{" only after a first tag has been added, so the separator goes
        // between tags and never before the first one. For example, flags 0x21 gives "{" plus tag
        // 0, ", ", tag 5, "}".
        if (str.length() > 1) str += ", ";
        str += STATUS_TAGS[i];
      }
    }
    return str + "}";
  }

  /**
   * With null facets the format stays 1, which falls to the default case. Formats 2 and 3 return
   * str unchanged, and every other format appends " : " followed by the braces text.
   */
  public String appendSuperString(String str, FacetValues facets)
  {
    byte defaultFormat = 1;
    if (facets != null) defaultFormat = facets.getStringFormat();
    switch(defaultFormat)
    {
      case 2 :
      case 3 :
        return str;
      default:
        return str + " : " + toString(this, facets);
    }     
  }

////////////////////////////////////////////////////////////////
// DxObject
////////////////////////////////////////////////////////////////

  public boolean supportsDxObject() { return getClass().getName().equals("tridium.foundation.dataspecies.DsStatusFlags"); }

  /**
   * Returns true only when the runtime class is exactly DsStatusFlags, so a subclass reports false
   * unless it overrides this.
   */
  public DxObject toDxObject() { return (DxObject)new DxStatusFlags(flags); }

  public DxStatusFlags toDxStatusFlags() { return new DxStatusFlags(flags); }

  public DataSpecies fromDxObject(DxObject dx) throws DxTypeMismatchException { return (DataSpecies)fromDxStatusFlags(dx); }

  public static DsStatusFlags fromDxStatusFlags(DxObject dx) throws DxTypeMismatchException 
  { 
    DxStatusFlags stat = dx.getStatusFlags();
    // The int from DxStatusFlags is narrowed to its low eight bits.
    return new DsStatusFlags((byte)stat.getFlags()); 
  }

////////////////////////////////////////////////////////////////
// Java Serialization
////////////////////////////////////////////////////////////////

  public void writeExternal(ObjectOutput out) throws IOException
  {
    // Writes exactly one byte. readExternal reads one byte back, so the two must stay paired.
    out.writeByte(flags);
  }

  public void readExternal(ObjectInput in) throws IOException
  {
    flags = in.readByte();  
  }

////////////////////////////////////////////////////////////////
// rr
////////////////////////////////////////////////////////////////

  public int rrGetObjectCount() { return 1; }

////////////////////////////////////////////////////////////////
// DataSpecies static
////////////////////////////////////////////////////////////////

  public DataSpeciesInfo getInfo() { return info; }

  /**
   * Loads the named class, rethrowing a ClassNotFoundException
   * as a NoClassDefFoundError.
   */
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException e)
    {
      // NoClassDefFoundError is unchecked, so a caller such as a static field initializer needs no
      // try block or throws clause.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public DsStatusFlags() { flags = 0; }
  
  public DsStatusFlags(byte flags) { this.flags = flags; }

  public DsStatusFlags(DsStatusFlags orig) { this.flags = orig.flags; }
  
  public DsStatusFlags(DxStatusFlags dxStatusFlags) { this.flags = (byte)dxStatusFlags.getFlags(); }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /** bit field for status flags **/
  protected byte flags;
}
