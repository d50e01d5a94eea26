/*
 * Keeps log records in a fixed-capacity ring and drops the oldest when a new one arrives and there
 * is no room. The array has one slot more than the capacity: top is the slot just before the
 * oldest record and bottom is the next slot to write, so records run from top+1 to bottom-1 with
 * wraparound. The buffer is empty when bottom is one slot after top and full when the two are
 * equal. Size, enumeration, first and last records, archive counts, serialization and export all
 * read through that pair.
 */
package tridium.log.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.Vector;

import tridium.datax.DxSet;
import tridium.datax.DxSetMetaData;
import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.DsTable;
import tridium.foundation.FacetValues;

/**
 * DsLogRecordBuffer is a specified size array for storing
 * log records.
 */
public class DsLogRecordBuffer extends DataSpecies {

////////////////////////////////////////////////////////////////
// Public Interface
////////////////////////////////////////////////////////////////

  /**
   * If we never get anything added, our first append will
   * go into bucket 1.
   */
  private static final int TOP_INIT = 0;

  /**
   * If we never get anything added, our first append will
   * go into bucket 1.
   */
  private static final int BOTTOM_INIT = 1;

  /**
   * Is the array full.
   */
  public final boolean isFull()
  {
    // Equality arises once writes wrap around: with capacity 3 (an array of 4), three appends fill
    // slots 1, 2 and 3 and move bottom to 0, which equals top.
    return (bottom == top);
  }

  /**
   * Is the array empty.
   */
  public final boolean isEmpty()
  {
    return size() == 0;
  }

  /**
   * Size of the most recent log records.
   */
  public final int size()
  {
    if (buffer == null)
      return 0;

    // The slot at top is never counted. After bottom wraps below top, the count is the slots from
    // top+1 to the array end plus those from 0 to bottom-1.
    if (isFull())
      return buffer.length - 1;  // -1 for the top index update
    else if (bottom < top)
      return (bottom + (buffer.length-1)) - top; // wrap around case
    else
      return bottom - (top+1);
  }

  /**
   * Size of the buffer.
   */
  public final int capacity()
  {
    if (buffer == null)
      return 0;

    return buffer.length - 1;
  }

  /**
   * isFullOfUnarchivedRecords tests if and only if the buffer is
   * full and the entire buffer contains records newer than the specified
   * timeStamp.
   */
  public final boolean isFullOfUnarchivedRecords(long timeStamp)
  {
    // Relies on records having been appended in time order: if the oldest record is newer than
    // timeStamp, every record is.
    if (!isFull())
      return false; // can't be if there is space available

    DsLogRecord firstRec = getFirstRecord();
    long recentTime = firstRec.getTimestampMillis();

    return recentTime > timeStamp;
  }

  public final int getArchivedRecordCount(long timeStamp)
  {
    // Counts from the oldest record and stops at the first one newer than timeStamp, so records at
    // or before it count as archived; this also assumes time order.
    int count = 0;
    Enumeration e = getRecords();

    while(e.hasMoreElements())
    {
      DsLogRecord rec = (DsLogRecord)e.nextElement();
      if (rec.getTimestampMillis() > timeStamp)
        return count;

      count++;
    }

    return count;
  }

  public final int getUnarchivedRecordCount(long timeStamp)
  {
    return size() - getArchivedRecordCount(timeStamp);
  }

  public final int getPercentageUnarchived(long timeStamp)
  {
    int capacity = capacity();
    if (capacity == 0)
      return 0;
    // Measured against capacity, not size: 50 unarchived records in a capacity of 200 give 25, and
    // the result is truncated toward zero.
    return (int)(100.0F * getUnarchivedRecordCount(timeStamp) / capacity);
  }

  /**
   * Get an enumeration of the records in the table. This
   * enumeration is guaranteed to move through the log from
   * oldest to newest.
   */
  public final Enumeration getRecords()
  {
    if (buffer == null)
      return new Enumerator(true);
    else
      return new Enumerator();
  }

  /**
   * Get the oldest record in the table.
   */
  public final DsLogRecord getFirstRecord()
  {
    // On an empty buffer this reads the slot after top, which holds null in a newly allocated
    // array.
    if (buffer == null)
      return null;
    else
      return buffer[(top + 1) % buffer.length];
  }

  /**
   * Get the newest record in the table.
   */
  public final DsLogRecord getLastRecord()
  {
    if (buffer == null)
      return null;
    else
    {
      // The newest record sits just before bottom; when bottom is 0 it is in the last slot.
      int pos = bottom - 1;
      if (pos < 0)
        pos = buffer.length - 1;
      return buffer[pos];
    }
  }

  /**
   * Change the size of the log. The current contents of the log
   * are copied over to the new array.
   */
  public synchronized void resetSize(int n)
  {
    // n is the capacity, so the array needs n+1 slots.
    if (buffer != null && buffer.length == n+1)
      return; // already the correct size

    DsLogRecordBuffer oldBuf = null;

    if (buffer == null)
    {
      buffer = new DsLogRecord[n+1];
    }
    else
    {
      // The old contents are copied before the array is replaced. Re-appending them oldest first
      // means a smaller capacity keeps only the newest n; for example, 5 records in capacity 3
      // keep the last 3.
      oldBuf = new DsLogRecordBuffer(this);
      buffer = new DsLogRecord[n+1];
    }

    top = TOP_INIT;
    bottom = BOTTOM_INIT;

    if (oldBuf != null)
    {
      Enumeration e = oldBuf.getRecords();
      while(e.hasMoreElements())
        append((DsLogRecord)e.nextElement());
    }

    return;
  }

  /**
   * Append a new log record. This will overwrite the oldest
   * record if there is no more room available.
   */
  public synchronized void append(DsLogRecord record)
  {
    try
    {
      // Advancing top before the write drops the oldest record, so the ring stays full instead of
      // overflowing.
      if (isFull())
        top = (top + 1) % buffer.length;

      buffer[bottom] = record;
      bottom = (bottom + 1) % buffer.length;
    }
    catch(RuntimeException e)
    {
      // Prints the indices and every slot, then rethrows the same exception, for example the
      // NullPointerException raised when no array exists yet.
      System.out.println("PROBLEM: DsLogRecordBuffer.append");
      dump();
      throw e;
    }
  }

  /**
   * Get the log records from the table.
   */
  public synchronized DataSpecies[] getLogRecords()
  {
    DataSpecies[] ds = new DataSpecies[size()];

    Enumeration e = getRecords();
    int pos = 0;
    while(e.hasMoreElements())
      ds[pos++] = (DataSpecies)e.nextElement();

    return ds;
  }

  /**
   * Set the log records.
   */
  public void setLogRecords(DataSpecies[] ds)
  {
    // An empty input removes the array, so size, capacity and the enumeration all report nothing.
    if (ds.length <= 0)
    {
      buffer = null;
      top = TOP_INIT;
      bottom = BOTTOM_INIT;
      return;
    }

    // An existing array longer than the input keeps its length, so capacity does not shrink;
    // otherwise capacity becomes exactly ds.length. Each element must be a DsLogRecord or the cast
    // in the loop fails.
    if (buffer != null && buffer.length > ds.length)
    {
      buffer = new DsLogRecord[buffer.length];
    }
    else
    {
      buffer = new DsLogRecord[ds.length+1];
    }

    top = TOP_INIT;
    bottom = BOTTOM_INIT;
    for(int i=0; i<ds.length; i++)
      append((DsLogRecord)ds[i]);
  }

////////////////////////////////////////////////////////////////
// Public / From DataSpecies
////////////////////////////////////////////////////////////////

  public int getTypeCode() { return 91; }

  public Object clone() { return new DsLogRecordBuffer(this); }

  public boolean equals(Object obj) { return false; }

  public DsLogRecordBuffer emptyClone()
  {
    DsLogRecordBuffer copy = new DsLogRecordBuffer();
    if (buffer != null)
    {
      copy.buffer = new DsLogRecord[buffer.length];
    }
    copy.top = TOP_INIT;
    copy.bottom = BOTTOM_INIT;
    return copy;
  }

  public void copyFrom(Object obj)
  {
    DsLogRecordBuffer src = (DsLogRecordBuffer)obj;
    if (src.buffer == null)
    {
      buffer = null;
      top = TOP_INIT;
      bottom = BOTTOM_INIT;
    }
    else
    {
      buffer = new DsLogRecord[src.buffer.length];
      top = src.top;
      bottom = src.bottom;
      // Only the array is copied; the record objects are shared by both buffers.
      System.arraycopy(src.buffer, 0, buffer, 0, buffer.length);
    }
  }

  public String toString(FacetValues facets)
  {
    if (buffer == null)
      return "null";

    String s = "\n";
    s += "    top=" + top + "\n";
    s += "    bottom=" + bottom + "\n";
    s += "    full=" + isFull() + "  size=" + size() + "\n";
    s += "    first = " + getFirstRecord() + "\n";
    s += "    last  = " + getLastRecord() + "\n";

    return s;
  }

  public synchronized void writeExternal(ObjectOutput out)
    throws IOException
  {
    int size = size();
    // Writes only -1 when there is nothing to save. Otherwise it writes the array length, the
    // record count, a class code taken from the newest record, then each record oldest first.
    // readExternal creates every record from that one class.
    if (buffer == null || buffer.length < 1 || size < 1)
    {
      out.writeInt(-1);
      return;
    }

    out.writeInt(buffer.length);
    out.writeInt(size);
    out.writeInt(DsTable.classToCode(getLastRecord().getClass()));

    Enumeration e = getRecords();
    while(e.hasMoreElements())
    {
      DsLogRecord logRecord = (DsLogRecord)e.nextElement();
      logRecord.writeExternal(out);
    }
  }

  public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    try
    {
      // Resets to the empty state first, so a -1 header leaves a buffer with no array.
      buffer = null;
      top = TOP_INIT;
      bottom = BOTTOM_INIT;

      int bufferLen = in.readInt();
      if (bufferLen == -1)
        return;
      if (bufferLen < 1)
        throw new IOException("Invalid buffer length: " + bufferLen);

      int count = in.readInt();
      // count may not exceed the capacity, which is one less than the stored array length.
      if (count < 0 || count > bufferLen - 1)
        throw new IOException("Invalid record count: " + count);

      Class rClass = DsTable.codeToClass(in.readInt());

      buffer = new DsLogRecord[bufferLen];

      // Records fill slots 1 to count in order, as fresh appends would: a length of 4 with 3
      // records ends with bottom at 0, equal to top, so the buffer reads as full.
      top = 0;
      for(int i=0; i<count; i++)
      {
        buffer[bottom] = (DsLogRecord)rClass.newInstance();
        buffer[bottom].readExternal(in);
        bottom = (bottom + 1) % buffer.length;
      }
    }
    catch(Exception e)
    {
      // Any failure, including the IOExceptions thrown above, reaches the caller as
      // IllegalStateException after the stack trace is printed.
      e.printStackTrace(System.out);
      throw new IllegalStateException("DsLogRecordBuffer.readExternal");
    }
  }

  public synchronized DxSet toDxSet(FacetValues facets, long startTime, long endTime)
  {
    DxSetMetaData mdata = null;
    Vector v = new Vector();

    Enumeration e = getRecords();
    while(e.hasMoreElements())
    {
      DsLogRecord logRecord = (DsLogRecord)e.nextElement();
      // Column metadata comes from the oldest record even if that record falls outside the time
      // range; an empty buffer leaves it null.
      if (mdata == null)
        mdata = logRecord.getDxSetMetaData(facets);

      // Both bounds are exclusive, so a record stamped exactly at startTime or endTime is left
      // out.
      if (logRecord.getTimestampMillis() > startTime &&
          logRecord.getTimestampMillis() < endTime)
      {
        v.addElement(logRecord.toDxSetRow(facets));
      }
    }

    return new DxSet(mdata, v);
  }


////////////////////////////////////////////////////////////////
// Public / Debug
////////////////////////////////////////////////////////////////

  public void dump()
  {
    System.out.println("top    = " + top);
    System.out.println("bottom = " + bottom);
    if (buffer != null)
      for(int i=0; i<buffer.length; i++)
        System.out.println("  " + i + "  " + buffer[i]);
    else
      System.out.println("buffer = null");
  }

  public DataSpeciesInfo getInfo() { return info; }

  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }


////////////////////////////////////////////////////////////////
// Inner Class
////////////////////////////////////////////////////////////////

  class Enumerator implements Enumeration
  {
    public boolean hasMoreElements()
    {
      if (isEmpty)
        return false;
      // Compares against the buffer's current bottom, so iteration ends after the newest record;
      // on an empty ring the start index already equals bottom.
      return i != bottom;
    }

    public Object nextElement()
    {
      Object obj = buffer[i];
      i++;
      if (i >= buffer.length)
        i = 0;

      return obj;
    }

    public Enumerator()
    {
      this(false);
    }

    public Enumerator(boolean isEmpty)
    {
      this.isEmpty = isEmpty;
      if (!isEmpty)
        i = (top + 1) % buffer.length;
    }

    private boolean isEmpty = false;
    private int i;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private DsLogRecord[] buffer;
  private int top = TOP_INIT;
  private int bottom = BOTTOM_INIT;


////////////////////////////////////////////////////////////////
// FACTORY
////////////////////////////////////////////////////////////////

  static protected final DataSpeciesInfo info =
    new DataSpeciesInfo(DsLogRecordBuffer.loadedClass != null ? DsLogRecordBuffer.loadedClass : (DsLogRecordBuffer.loadedClass = classForName("tridium.log.dataspecies.DsLogRecordBuffer")));

  static private Class loadedClass;

  static
  {
    info.setProgramAccessible(false);

    info.add("logRecords", -3, 64);
  }


////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public DsLogRecordBuffer() { }
  public DsLogRecordBuffer(DsLogRecordBuffer copyFrom)
  {
    // Delegates to copyFrom, so the new buffer gets its own array but shares the record objects.
    copyFrom(copyFrom);
  }

}
