/*
 * Names two bits of the generic bit string as low and high limit enables: bit 0 is the low limit
 * and bit 1 the high limit. The index constants, tag text and registered properties all line up on
 * these positions.
 */
package tridium.foundation.dataspecies;

import tridium.foundation.DataSpeciesInfo;

/**
 * DsLimitEnableBits is an integer bitstring where the bits
 * represent various limit enablement configuration options.
 *
 */
public class DsLimitEnableBits 
  extends DsGenericBitString
{  
  /**
   * Returned by getBitLength, so only bits 0 and 1 are in range. It must equal the number of
   * entries in tags.
   */
  public static final int NUM_LIMIT_ENABLE_BITS = 2;

  public static final int LOW_LIMIT  = 0;
  public static final int HIGH_LIMIT = 1;

  /**
   * Indexed by bit position: tags[LOW_LIMIT] is "low-limit" and tags[HIGH_LIMIT] is "high-limit".
   */
  private static final String[] tags =
  {
    "low-limit",
    "high-limit",
  };
  
  ///////////////////////////////////////////////////////////////
  // Properties
  ///////////////////////////////////////////////////////////////

  public final boolean isLowLimitEnabled() { return getBit(LOW_LIMIT); }
  public final void setLowLimitEnabled(boolean value) { setBit(LOW_LIMIT, value); }

  public final boolean isHighLimitEnabled() { return getBit(HIGH_LIMIT); }
  public final void setHighLimitEnabled(boolean value) { setBit(HIGH_LIMIT, value); }

  ///////////////////////////////////////////////////////////////
  // Convenience API
  ///////////////////////////////////////////////////////////////

  public int getBitLength() { return NUM_LIMIT_ENABLE_BITS; }

  public String[] getBitTags() { return tags; }

  public int getTypeCode()
  {
    return 53;
  }  
  
  ///////////////////////////////////////////////////////////////
  // Object
  ///////////////////////////////////////////////////////////////

  public Object clone() { return new DsLimitEnableBits(this); }

  public boolean equals(Object obj)
  {
    // Checks the type before the superclass compares bits, so another bit string type with the
    // same bits is not equal.
    if (!(obj instanceof DsLimitEnableBits)) return false;
    return super.equals(obj);
  }

  ///////////////////////////////////////////////////////////////
  // Constructor
  ///////////////////////////////////////////////////////////////

  public DsLimitEnableBits() {}
  public DsLimitEnableBits(DsLimitEnableBits bits) { super(bits); }

  ///////////////////////////////////////////////////////////////
  // DataSpecies
  ///////////////////////////////////////////////////////////////
  
  public DataSpeciesInfo getInfo() { return info; }

  protected static final DataSpeciesInfo info = new DataSpeciesInfo(DsLimitEnableBits.class);  
  static
  {
    // Property names match the isLowLimitEnabled and isHighLimitEnabled accessor pairs above.
    info.add("lowLimitEnabled",  1, 0);
    info.add("highLimitEnabled", 1, 0);
  }
}
