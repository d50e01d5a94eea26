package tridium.foundation.util;

/**
 * A growable vector of ints, which may optionally be kept sorted.
 *
 */
public class IntVector implements java.io.Externalizable
{

  /**
   * Sort mode denoting that the class will use a sort in order to implement find().
   * @see IntVector#IntVector
   */
  public static final int INCREASING       = 1;
  /**
   * Sort mode denoting that the class will use a reverse sort in order to implement find().
   * @see IntVector#IntVector
   */
  public static final int DECREASING  = 2;
  /**
   * Sort mode constant denoting that the class will use a linear search in order to implement find().
   * @see IntVector#IntVector
   */
  public static final int NONE       = 3;
  /** This constant indicates that the increment is to be twice the current size.
    * @see IntVector#IntVector
    */
  public static final int DOUBLE = -1;

  /** Grow the list.
    */
  private final synchronized void grow()
    {
    // The growth step is the current length when DOUBLE, otherwise the fixed increment; either way
    // it is forced to at least 1, so an empty array or a zero or negative increment still grows.
    int inc;

    if(increment == DOUBLE)
    {
      inc = list.length;
    }
    else
    {
      inc = increment;
    }

    // Without this floor a zero-length list with DOUBLE would "grow" by 0 and the following store
    // would overflow the array.
    if(inc < 1)
    {
      inc = 1;
    }

    int[] temp = new int[list.length + inc];

    System.arraycopy(list, 0, temp, 0, list.length);

    list = temp;
    }

  /**
   * Add an item to the list.
   * @param val
   */
  public synchronized void add(int val)
    {
    // Making room here covers the append path; insertAt checks again for the sorted path.
    if(size == list.length)
    {
      grow();
    }

    // In a sorted mode the value goes to its ordered slot instead of the end, so duplicates land
    // next to an equal element.
    if(sortMode == NONE)
    {
      list[size++] = val;
    }
    else
    {
      // if this method returns, then the point where we need to insert
      // is simply where we find it.
      insertAt(val, getInsertPoint(val));
    }
    }

  /**
   * Returns the current capacity of the vector.
   *
   * @return the number of items this vector can support before resizing.
   */
  public final int capacity()
    {
    return(list.length);
    }

  /**
   * Clones the vector.
    *
   * @return an identical clone of this object.
   */
  public synchronized Object clone()
    {
    // The clone keeps the same capacity, increment and sort mode, and copies the whole backing
    // array, including slots past size.
    IntVector ret = new IntVector(initSize, increment, sortMode);
    ret.size = size;
    ret.list = new int[list.length];

    System.arraycopy(list, 0, ret.list, 0, list.length);

    return(ret);
    }

  /**
   * @return true if the vector contains the given integer (as determined by
   * <code>==</code>).
   *
   * @param val the guy to find.
   */
  public final boolean contains(int val)
    {
    return(find(val) != -1);
    }

  /**
   * @return the element at the index.
    *
   * @param i the index.
   */
  public final synchronized int elementAt(int i)
    {
    // Only the upper bound is checked here; a negative index fails on the array access itself.
    if(i < size)
    {
      return(list[i]);
    }

    throw(new ArrayIndexOutOfBoundsException(i));
    }

  /**
   * Ensure that the vector has at least the given capacity.
    *
   * @param min the minimum number of items the vector must be able to handle without resizing.
   */
  public final synchronized void ensureCapacity(int min)
    {
    // The comparison is against size, not capacity, so a call with a min above size but below the
    // current length shrinks the array to min.
    if(size < min)
    {
      int[] temp = new int[min];

      System.arraycopy(list, 0, temp, 0, size);

      list = temp;
    }
    }

  /**
   * @return the first element in the vector.
   */
  public final synchronized int firstElement()
    {
    // No size check: on an empty vector this returns whatever is left in slot 0, or throws if the
    // capacity is 0.
    return(list[0]);
    }

  /**
   * @return the index of the argument, or -1 if not found.
   *
   * @param val the guy to find.
   */
  public final int indexOf(int val)
    {
    return(indexOf(val, 0));
    }

  /**
   * @param val the guy to find.
   * @param start the index to start at.
   * @return the index of the argument, starting at the start index, or -1 if not found.
   */
  public final int indexOf(int val, int start)
    {
    // Always a linear scan from start, regardless of sort mode.
    for(int i=start; i<size; i++)
      if(list[i] == val)
      {
        return(i);
      }

    return(-1);
    }

  /**
   * Insert an element at the given index.
   *
   * @param val the value to be inserted.
   * @param insertPoint the location that we are inserting at.
   */
  private final synchronized void insertAt(int val, int insertPoint)
    {
    // is there room?
    if(this.size == this.list.length)
    {
      grow();
    }

    // shift everything right.
    System.arraycopy(this.list, insertPoint, this.list, insertPoint+1, this.size-insertPoint);

    // copy our data in
    this.list[insertPoint] = val;

    // up the size count.
    this.size++;
    }

  /**
   * @return true if the vector is empty.
   */
  public final boolean isEmpty()
    {
    return(this.size == 0);
    }

  /**
   * @return the last element in the vector.
   */
  public final int lastElement()
    {
    // Throws ArrayIndexOutOfBoundsException on an empty vector, since the index becomes -1.
    return(this.list[this.size-1]);
    }

  /**
   * @return the index of the argument, or -1 if not found.
   *
   * @param val the guy to find.
   */
  public final int lastIndexOf(int val)
    {
    return(lastIndexOf(val, this.size-1));
    }

  /**
   * @return the index of the argument, starting at the start index, or -1 if not found.
   *
   * @param val the guy to find.
   * @param start the index to start at.
   */
  public final int lastIndexOf(int val, int start)
    {
    // clamp the start to the last element.
    if(start > this.size-1)
    {
      start = this.size-1;
    }

    // nothing to search when empty.
    if(this.size == 0)
    {
      return(-1);
    }

    // find.
    for(int i=start; i>-1; i--)
      if(this.list[i] == val)
      {
        return(i);
      }

    return(-1);
    }

  /**
    * Remove all the elements.  Don't destroy the capacity.
    */
  public final void removeAll()
    {
    // Old values stay in the array and reappear if setSize grows again without clearing; setSize
    // does zero the new slots.
    this.size = 0;
    }

  /**
   * Remove the first occurrence of the value from the vector.
   *
   * @param val the value to remove.
   */
  public final synchronized void remove(int val)
    {
    // find() uses the sort mode, so for a sorted vector the index found is any matching entry, not
    // necessarily the first.
    int x = find(val);

    if(x >= 0)
    {
      removeAt(x);
    }
    }

  /**
   * Removes the element at the given index.
    *
   * @param i the index of the element to be removed.
   */
  public final synchronized void removeAt(int i)
    {
    if(this.size == 0)
      return;

    if(this.size > 1)
    {
      // Shifts the tail left over slot i. With size 1 nothing is copied and only the count drops,
      // whatever i was.
      System.arraycopy(this.list, i+1, this.list, i, this.size - (i+1));
    }

    this.size--;
    }

  /**
   * Sets this vector at the given index.
   *
   * @param v the new value
   * @param i the index of the item
   */
  public synchronized void setAt(int v, int i)
    {
    if(i >= this.size)
    {
      throw(new ArrayIndexOutOfBoundsException(i));
    }

    this.list[i] = v;
    }

  /**
   * Sets the number of items this vector holds.
    * @param newSize the new length.  If the new size is smaller, then the
    *  call is a truncate.  If the new size is bigger, then new slots will be created.
   */
  public final synchronized void setSize(int newSize)
    {
    // normalize.
    if(newSize == this.size)
    {
      return;
    }

    // truncating?
    if(newSize < this.size)
    {
      // Negative sizes are clamped to 0, which empties the vector.
      this.size = Math.max(0, newSize);
    }
    // growing.
    else
    {
      // grow the vector?
      if(newSize > this.list.length)
      {
        ensureCapacity(newSize);
      }

      // initialize the new slots
      for(int i=this.size; i<newSize; i++)
      {
        // Slots may hold values left by removeAt or removeAll, so they are cleared to 0 here.
        this.list[i] = 0;
      }

      this.size = newSize;
    }
    }

  /**
   * @return the size of the vector.
   */
  public final int size()
    {
    return(this.size);
    }

  /** Convert the vector to a String.
    * @return the vector as a string.
    */
  public synchronized String toString()
    {
    // The buffer size is only an initial capacity hint; the StringBuffer grows as needed.
    StringBuffer s = new StringBuffer(this.size*3);  // 3 digits per number {xxx } one for the delim and two for the numbers.

    // go through numbers just putting each one as it goes.
    // this method works for 0..n elements.
    for(int i=0; i<this.size-1; i++)
    {
      s.append(this.list[i]);
      s.append(' ');
    }

    // the "last" element does not have the space tagged
    // on the end.
    if(this.size > 0)
    {
      s.append(this.list[this.size-1]);
      // The format is the elements, then ": size,capacity", e.g. "4 7 9: 3,4".
      return(s.toString() + ": " + this.size + "," + this.list.length);
    }

    return("empty: " + this.size + "," + this.list.length);
    }

  /**
    * Truncate the extra space on the vector.
    */
  public synchronized void trimToSize()
    {
    // After this, capacity equals size; with size 0 the next add works because grow() adds at
    // least 1.
    this.list = this.toIntArray();

    this.size = this.list.length;
    }

  /** @return the vector as an int[].
    */
  public synchronized int[] toIntArray()
    {
    int[] temp = new int[size];

    System.arraycopy(this.list, 0, temp, 0, this.size);

    return(temp);
    }

  /** Reverses the order of the list.
    */
  public synchronized void reverse()
    {
    // if zero length, don't bother.
    if(this.size == 0)
    {
      return;
    }

    // Swaps pairs working inward; for an odd size the middle element stays in place. A sorted
    // vector is not re-flagged, so after this find() may fail.
    for(int x=0, y=this.size-1; x < y; x++, y--)
    {
      int temp = this.list[x];
      this.list[x] = this.list[y];
      this.list[y] = temp;
    }
    }

  /**
   * @return the index of the value, or -1 if not found.
   */
  public int find(int which)
    {
    // standard get rid of 0 length stuff.
    if(size == 0)
    {
      return(-1);
    }

    // was no sort selected? then search linearly.
    if(this.sortMode == IntVector.NONE)
    {
      for(int i=0; i<this.size; i++)
      {
        if(this.list[i] == which)
        {
          return(i);
        }
      }

      return(-1);
    }

    // otherwise, binary search the sorted list.
    int s = 0;
    // s and e bound the search; both endpoints and the midpoint are checked on each pass, so an
    // answer at either edge is found.
    int e = size-1;
    int g = (s+e) / 2;

    for(;;)
    {
      // did we make it? this first statement never matches, unless it matches
      // in the original case, in which case 0 or size-1 will be a match.
      if(list[g] == which)
      {
        return(g);
      }
      else if(list[s] == which)
      {
        return(s);
      }
      // this one will match if there is only one element left.
      else if(list[e] == which)
      {
        return(e);
      }

      // no more elements to consider?
      if(s >= e-1)
      {
        break;
      }

      // no rather, continue
      else
      {
        if(sortMode == INCREASING)
        {
          // The range only narrows to [s,g] or [g,s..e]; g stays in the range because its own
          // value was already checked.
          if(which < list[g])
          {
            e = g;
          }
          else
          {
            s = g;
          }
        }
        else
        {
          // DECREASING mirrors the comparison: larger values lie toward the front.
          if(which > list[g])
          {
            e = g;
          }
          else
          {
            s = g;
          }
        }

        g = (s + e) / 2;
      }
    }

    // didn't find it.
    return(-1);
    }

  /**
    * reset the IntVector to "brand new".
    */
  public synchronized void reset()
    {
    // This drops the current array and allocates a fresh one of the constructor's initial size.
    list = new int[ initSize ];  // want to "start over".

    size = 0;
    }

  /** Copy another IntVector freeing previously allocated space.
    * @param other the IntVector from which this one is to be
    * set up.
    */
  public void copyFrom(IntVector other)
    {
    size = other.size;
    this.initSize = other.initSize;
    this.increment = other.increment;

    this.sortMode = other.sortMode;

    // The backing array is reused when the lengths already match; otherwise it is replaced. The
    // whole array is copied, not just size entries.
    if(list.length != other.list.length)
    {
      list = new int[ other.list.length ];
    }

    System.arraycopy(other.list, 0, list, 0, other.list.length);
    }

  /**
   * @return an index where the value should be inserted.
   */
  private final synchronized int getInsertPoint(int which)
    {
    // standard get rid of 0 length stuff.
    if(size == 0)
    {
      return(0);
    }

    // was no sort selected? then stick it on the end.
    if(sortMode == IntVector.NONE)
    {
      return(this.size);
    }

    // otherwise, binary search the sorted list.
    int s = 0;
    // The same bracketing search as find(); an equal value returns its index, so duplicates are
    // inserted before it.
    int e = this.size-1;
    int g = (s+e) / 2;

    for(;;)
    {
      // did we make it? this first statement never matches, unless it matches
      // in the original case, in which case 0 or size-1 will be a match.
      if(list[g] == which)
      {
        return(g);
      }
      else if(list[s] == which)
      {
        return(s);
      }
      // this one will match if there is only one element left.
      else if(list[e] == which)
      {
        return(e);
      }

      // no more elements to consider?
      if(s >= e-1)
      {
        break;
      }

      // no rather, continue
      else
      {
        if(sortMode == INCREASING)
        {
          if(which < list[g])
          {
            e = g;
          }
          else
          {
            s = g;
          }
        }
        else
        {
          if(which > list[g])
          {
            e = g;
          }
          else
          {
            s = g;
          }
        }

        // recalculate g
        g = (s + e) / 2;
      }
    }

    // didn't find it.
    if(sortMode == INCREASING)
    {
      // After the loop s and e are adjacent or equal. For INCREASING, e.g. [2,5] with 3: list[s] <
      // 3 and list[e] >= 3, so it goes at e=1; with 9 both are smaller, so it goes at e+1=2; with
      // 1 it goes at s=0.
      if(list[s] < which)
      {
        if(list[ e ] < which)
        {
          return(e+1);
        }
        else
        {
          return(e);
        }
      }
      else
      {
        return(s);
      }
    }
    else
    {
      // The DECREASING case is the mirror: e.g. [9,4] with 6 goes at e=1, with 1 at 2, with 12 at
      // 0.
      if(list[s] > which)
      {
        if(list[ e ] > which)
        {
          return(e+1);
        }
        else
        {
          return(e);
        }
      }
      else
      {
        return(s);
      }
    }
    }

  /**
   * The field order must match writeExternal: capacity, size, initSize, increment, sort mode, then
   * the elements.
   */
  public void readExternal(java.io.ObjectInput stream) throws java.io.IOException
    {
    // get the real size of the vector
    this.list = new int [ stream.readInt() ];

    // get the notional size of the vector
    this.size = stream.readInt();

    // get the initial size of the vector for reset operations
    this.initSize = stream.readInt();

    // get the size increment
    this.increment = stream.readInt();

    // get the sort mode.
    this.sortMode = stream.readInt();

    // get the elements
    for(int i=0; i<this.list.length; i++)
    {
      // The full capacity is read, matching what writeExternal writes.
      this.list[i] = stream.readInt();
    }
    }

  /**
   * The whole backing array is written, including slots past size.
   */
  public void writeExternal(java.io.ObjectOutput stream) throws java.io.IOException
    {
    // store the real size of the vector
    stream.writeInt( list.length );

    // store the notional size of the vector
    stream.writeInt( this.size );

    // store the initial size of the vector for reset operations
    stream.writeInt( this.initSize );

    // store the size increment
    stream.writeInt( this.increment );

    // store the sort mode.
    stream.writeInt( this.sortMode );

    // put the elements
    for(int i=0; i<this.list.length; i++)
    {
      stream.writeInt( this.list[i] );
    }
    }

  /**
   * Constructs an empty vector with a capacity of two elements.
   */
  public IntVector()
    {
    this(2, DOUBLE, NONE);
    }
  /**
   * Constructs an empty vector with a given capacity and standard increment.
    *
   * @param initialSize the initial capacity of the vector
   */
  public IntVector(int initialSize)
    {
    this(initialSize, DOUBLE, NONE);
    }
  /**
   * Constructs an empty vector with a given capacity and increment.
    *
   * @param initialSize the initial capacity of the vector
   * @param sizeIncrement the amount the vector gets larger when full.
   * If -1, then size is doubled on every resize.
   */
  public IntVector(int initialSize, int sizeIncrement)
    {
    this(initialSize, sizeIncrement, NONE);
    }

  /**
   * Constructs an empty vector with a given capacity and increment.
    *
   * @param initialSize the initial capacity of the vector
   * @param sizeIncrement the amount the vector gets larger when full.
   * If -1, then size is doubled on every resize.
   * @param sortDirection the sort mode (INCREASING, DECREASING or NONE).
   */
  public IntVector(int initialSize, int sizeIncrement, int sortDirection)
    {
    this.initSize = initialSize;
    this.increment = sizeIncrement;

    this.sortMode = sortDirection;

    // A negative initialSize makes this throw NegativeArraySizeException.
    this.list = new int[initialSize];
    this.size = 0;
    }

  private int[] list;
  private int size;
  private int initSize;
  private int increment;
  private int sortMode;
}
