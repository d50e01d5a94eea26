/*
 * Treats eight bits of the generic bit string as states 0 to 7. Each state is a named property
 * bound to its bit index. Equality checks the type, then uses the superclass bit comparison.
 */
package tridium.foundation.dataspecies;

import tridium.foundation.DataSpeciesInfo;

/**
 * MultistateBits is an integer bitstring where each of the bits
 * represents one state.
 *
 */
public class DsMultistateBits 
  extends DsGenericBitString
{
  public static final int MAX_STATE_BITS  = 8;

  /**
   * The array index equals the bit index, and these strings double as the property names
   * registered below.
   */
  private static final String[] TAGS =
  {
    "state0",
    "state1",
    "state2",
    "state3",
    "state4",
    "state5",
    "state6",
    "state7",
  };

  public int getBitLength() { return MAX_STATE_BITS; }

  public String[] getBitTags() { return TAGS; }

  public int getTypeCode()
  {
    return 54;
  }  

  ///////////////////////////////////////////////////////////////
  // Object
  ///////////////////////////////////////////////////////////////

  public Object clone() { return new DsMultistateBits(this); }

  public boolean equals(Object obj)
  {
    // Only another DsMultistateBits can match.
    if (!(obj instanceof DsMultistateBits)) return false;
    return super.equals(obj);
  }

  ///////////////////////////////////////////////////////////////
  // Constructor
  ///////////////////////////////////////////////////////////////

  public DsMultistateBits() {}
  
  public DsMultistateBits(boolean value)
  {
    // Sets all eight bits to the same value, so true marks every state as set.
    for (int i=0; i<MAX_STATE_BITS; ++i)
      setBit(i, value);    
  }

  public DsMultistateBits(DsMultistateBits bits) { super(bits); }

  ///////////////////////////////////////////////////////////////
  // DataSpecies
  ///////////////////////////////////////////////////////////////

  public DataSpeciesInfo getInfo() { return info; }

  protected static final DataSpeciesInfo info = new DataSpeciesInfo(DsMultistateBits.class);  
  static
  {
    info.setProgramAccessible(false);
    // setBitStringIndex ties each property to its bit, so property reads and writes land on the
    // matching bit.
    info.add(TAGS[0], 1, 512).setBitStringIndex(0);
    info.add(TAGS[1], 1, 512).setBitStringIndex(1);
    info.add(TAGS[2], 1, 512).setBitStringIndex(2);
    info.add(TAGS[3], 1, 512).setBitStringIndex(3);
    info.add(TAGS[4], 1, 512).setBitStringIndex(4);
    info.add(TAGS[5], 1, 512).setBitStringIndex(5);
    info.add(TAGS[6], 1, 512).setBitStringIndex(6);
    info.add(TAGS[7], 1, 512).setBitStringIndex(7);
  }
}
