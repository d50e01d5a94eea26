package tridium.foundation.dataspecies;

/**
 * DsBitString declares methods implemented by any DataSpecies
 * that has a bit string surface.
 */
public interface DsBitString
{
 /**
   * Get the value of the bit at the specified index.
   */
  public boolean getBit(int i);

  /**
   * Set the value of the bit at the specified index.
   */
  public void setBit(int i, boolean b);

  /**
   * Set the value of the bit at the specified index to true.
   */
  public void setBit(int i);

  /**
   * Set the value of the bit at the specified index to false.
   */
  public void clearBit(int i);

  /**
   * Get the number of bits supported.
   */
  public int getBitLength();

  /**
   * Get the tags to use for display purposes.
   */
  public String[] getBitTags();
}
