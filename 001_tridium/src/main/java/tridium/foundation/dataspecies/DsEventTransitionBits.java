package tridium.foundation.dataspecies;

import tridium.foundation.DataSpeciesInfo;

/**
 * DsEventTransitionBits represents three boolean values used to enable/disable
 * events based on on which two states of a three state event algorithm a transition
 * occurs between. 
 *
 */
public class DsEventTransitionBits extends DsGenericBitString
{
  /**
   * Number of bits.
   */
  public static final int NUM_EVENT_TRANSITION_BITS = 3;
  
  /**
   * Bit indexes.
   */
  public static final int TO_OFFNORMAL = 0;
  /**
   * Bit indexes must stay within 0 to NUM_EVENT_TRANSITION_BITS - 1 and line up with the positions
   * in tags.
   */
  public static final int TO_FAULT     = 1;
  public static final int TO_NORMAL    = 2;
  
  /**
   * Return True if a transition to the offnormal state is allowed.
   */
  public final boolean isToOffnormal() { return getBit(TO_OFFNORMAL); }
  public final void setToOffnormal(boolean v) { setBit(TO_OFFNORMAL, v); }
  public final void clearToOffnormal() { clearBit(TO_OFFNORMAL); }

  /**
   * Return True if a transition to the fault state is allowed.
   */
  public final boolean isToFault() { return getBit(TO_FAULT); }
  public final void setToFault(boolean v) { setBit(TO_FAULT, v); }
  public final void clearToFault() { clearBit(TO_FAULT); }

  /**
   * Return True if a transition to the normal state is allowed.
   */
  public final boolean isToNormal() { return getBit(TO_NORMAL); }
  public final void setToNormal(boolean v) { setBit(TO_NORMAL, v); }
  public final void clearToNormal() { clearBit(TO_NORMAL); }
  
  // Internal tags for each bit in this bit string.
  private final static String  tags[] = { "to-offnormal", "to-fault", "to-normal" };

  /////////////////////////////////////////////////////////
  // DsEventTransitionBits
  /////////////////////////////////////////////////////////

  /** Get the number of elements in this bit string */
  public int getBitLength() { return NUM_EVENT_TRANSITION_BITS; }
  public String[] getBitTags() { return tags; }

  /////////////////////////////////////////////////////////
  // DataSpecies
  /////////////////////////////////////////////////////////
  

  public int getTypeCode() { return 37; }

  public Object clone() { return new DsEventTransitionBits(this); }

  public boolean equals(Object other)
  {
    // The subclass type check comes first, so a plain DsGenericBitString with the same bits is not
    // equal to this.
    if (other instanceof DsEventTransitionBits)
    {
      return super.equals(other);
    }
    else
    {
      return false;
    }
  }
  

  /////////////////////////////////////////////////////////
  // DataSpeciesInfo (BMetaClassInfo)
  /////////////////////////////////////////////////////////

  public DataSpeciesInfo getInfo() { return info; }
  
  /**
   * Nullary Constructor
   */
  public DsEventTransitionBits()
  {
  }  
  
  /**
   * Initializing Constructor which sets all bits to the given value.
   * 
   * @param value Value to be assigned to all bits of this DsEventTransitionBits.
   */
  public DsEventTransitionBits(boolean value)
  {
    // This sets all three bits to the same value, so passing true enables every transition.
    for (int i = 0; i < NUM_EVENT_TRANSITION_BITS; i++)
    {
      setBit(i, value);
    }
  }
  
  /**
   * Copy Constructor.
   */
  public DsEventTransitionBits(DsEventTransitionBits other)
  {
    super(other);
  }

////////////////////////////////////////////////////////////////
// static info
////////////////////////////////////////////////////////////////

  private static Class dsEventTransitionBitsClass;
  protected static final DataSpeciesInfo info = new DataSpeciesInfo(dsEventTransitionBitsClass != null ? dsEventTransitionBitsClass : (dsEventTransitionBitsClass = loadClass("tridium.foundation.dataspecies.DsEventTransitionBits")));

  static final Class loadClass(String className)
  { 
    try { return Class.forName(className); } 
    catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  }

  static
  {
    // Introspection fields are added in the same order as the bit indexes.
    info.add("toOffnormal",  1, 0);
    info.add("toFault",      1, 0);
    info.add("toNormal",     1, 0);
  }
}
