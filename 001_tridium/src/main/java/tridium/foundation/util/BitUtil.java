package tridium.foundation.util;

/**
 * Bit manipulation helpers.
 */
public class BitUtil
{

  /**
   * Return the index of the lowest bit set in a mask, e.g. 0x1000 gives 12. A mask with no bit
   * set gives 32.
   */
  public static int bitToIndex(int bit)
  {
    int index = 0;
    while (index < 32 && (bit & (1 << index)) == 0) index++;
    return index;
  }

}
