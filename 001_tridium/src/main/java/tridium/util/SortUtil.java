package tridium.util;

import java.text.CollationKey;
import java.text.Collator;

/**
 * SortUtil consists of a class of static methods
 * to sort an array.
 *
 */

public final class SortUtil
{

  /** used to sort an array of Strings using a Shell Sort algorithm.
   * The source array is left unchanged.
   * @return new sorted array
   */
  public static final String[] sort(String[] src)
  {
    String[] clone = new String[src.length];
    System.arraycopy(src, 0, clone, 0, src.length);
    // src serves as the key array and clone is reordered, so src keeps its order.
    sort(src, clone);
    return clone;
  }


  /**
   * Reorders obj in place by the collation order of the matching entries
   * in key; the key array itself is not modified.
   */
  public static final void sort(String[] key, Object[] obj)
  {
    // The arrays must be the same length. The same array for both is rejected because obj is
    // reordered in place.
    if(key.length != obj.length || key == obj)
      throw new IllegalArgumentException();

    // Uses the default-locale Collator, so the order follows the locale, not the raw char values.
    Collator collator = Collator.getInstance();
    CollationKey[] c_key = new CollationKey[key.length];
    for(int x = 0; x < c_key.length; x++)
      c_key[x] = collator.getCollationKey(key[x]);

    //inplace Shell Sort
    int N = c_key.length;
    // Gaps halve down to 1: N=10 gives passes with h=5, 2 and 1. The final pass with h=1 is a
    // plain insertion sort, which guarantees the order.
    int h = N / 2; // increments
    
    for (; h >= 1; h /= 2)
    {
      //1st re-order elements into chunks of h
      for (int i = h; i < N; i++)
      {
        CollationKey t_key = c_key[i];
        Object t_obj = obj[i];
        int j = i;
        
        //2nd insertion sorting to the left
        while (j >= h && t_key.compareTo(c_key[j - h]) < 0)
        {
          c_key[j] = c_key[j-h];
          obj[j] = obj[j - h];
          j -= h;
        }
        c_key[j] = t_key;
        obj[j] = t_obj;
      }
    }
  }

}
