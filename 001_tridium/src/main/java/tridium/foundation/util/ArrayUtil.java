package tridium.foundation.util;

import java.lang.reflect.Array;

/**
 * ArrayUtil grows and shrinks arrays by one element. The Object versions work on arrays of any
 * component type: the caller passes the new array, already sized, so the result can be cast back
 * to the caller's array type.
 */
public class ArrayUtil
{

////////////////////////////////////////////////////////////////
// Object arrays
////////////////////////////////////////////////////////////////

  /**
   * Copy the old array into the start of the new one and put the element in its last slot.
   * @return the new array.
   */
  public static Object add(Object oldArray, Object newArray, Object element)
  {
    // newArray must be at least one longer than oldArray. The element goes in newArray's last
    // slot, so with oldArray length 3 and newArray length 4, slots 0 to 2 are copied and the
    // element lands in slot 3.
    int len = Array.getLength(oldArray);
    System.arraycopy(oldArray, 0, newArray, 0, len);
    Array.set(newArray, Array.getLength(newArray) - 1, element);
    return newArray;
  }

  /**
   * Copy every element of the old array but the one at index into the new one, which is one
   * shorter.
   * @return the new array.
   */
  public static Object remove(Object oldArray, Object newArray, int index)
  {
    int len = Array.getLength(oldArray);
    // index must be within 0 to len-1, and newArray must be exactly one shorter. With len 5 and
    // index 2, slots 0 to 1 are copied as they are.
    System.arraycopy(oldArray, 0, newArray, 0, index);
    // Then old slots 3 to 4 shift down into 2 to 3.
    System.arraycopy(oldArray, index + 1, newArray, index, len - index - 1);
    return newArray;
  }

////////////////////////////////////////////////////////////////
// int arrays
////////////////////////////////////////////////////////////////

  /**
   * @return a copy of the array with the value appended.
   */
  public static Object add(int[] array, int value)
  {
    int[] result = new int[array.length + 1];
    System.arraycopy(array, 0, result, 0, array.length);
    result[array.length] = value;
    return result;
  }

  /**
   * @return a copy of the array without the element at index.
   */
  public static Object remove(int[] array, int index)
  {
    // The result is an int[] and must be cast back by the caller. An empty array throws
    // NegativeArraySizeException here.
    return remove(array, new int[array.length - 1], index);
  }

}
