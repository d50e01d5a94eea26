package tridium.foundation.util;

/**
 * BitMap is a growable set of bits indexed from 0, used to remember which properties have
 * pending changes.
 */
public class BitMap
{

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Set the bit at index, growing the map as needed.
   */
  public synchronized void set(int index)
  {
    // Each int holds 32 bits, so index 37 is word 1, bit 5.
    int word = index >> 5;
    if (word >= words.length)
    {
      // Grows to at least double the length so repeated sets do not copy every time. With 2 words,
      // index 200 needs word 6, so the new length is 7.
      int[] temp = new int[Math.max(word + 1, words.length * 2)];
      System.arraycopy(words, 0, temp, 0, words.length);
      words = temp;
    }
    words[word] |= 1 << (index & 31);
  }

  /**
   * Return true if any bit is set.
   */
  public synchronized boolean areAnyBitsSet()
  {
    for (int i=0; i<words.length; ++i)
      if (words[i] != 0) return true;
    return false;
  }

  /**
   * Return the index of the lowest set bit, or -1 if none is set.
   * @param clear true to clear the bit returned.
   */
  public synchronized int getNextSetBit(boolean clear)
  {
    for (int i=0; i<words.length; ++i)
    {
      if (words[i] == 0) continue;
      int bit = BitUtil.bitToIndex(words[i]);
      // Clearing is optional so a caller can peek without consuming the bit.
      if (clear) words[i] &= ~(1 << bit);
      // Word 1, bit 5 gives index 37.
      return (i << 5) + bit;
    }
    return -1;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private int[] words = new int[2];
}
