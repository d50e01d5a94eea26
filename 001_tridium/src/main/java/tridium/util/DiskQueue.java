/*
 * Keeps a bounded first-in, first-out queue of Externalizable objects in a FilePStore, so entries
 * outlive the process. Entries sit under ring indices 0 to maxSize - 1. A HeaderRec under
 * HEADER_INDEX records the count, the first entry's index and the next insert index, and every
 * enqueue and dequeue rewrites it. All public operations are synchronized on the instance, and
 * enqueue and dequeue wake waiting threads with notifyAll, so producers block while the queue is
 * full and consumers while it is empty. Reopening an existing store checks the stored version and
 * keeps the stored capacity.
 */
package tridium.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.pstore.FilePStore;
import tridium.pstore.PStoreException;

public class DiskQueue
{

  public final static int HEADER_INDEX = -1;
  /**
   * Wait-time value meaning block without limit; 0 means fail or return at once without waiting.
   */
  public final static long NEVER = -1L;

  public String getFileName() { return fileName; }

  synchronized public
  void close()
  {
    if (pstore != null)
    {
      try { pstore.closePStore(); }
      catch (Exception ex) {}
    }
  }

  synchronized public
  boolean isEmpty()
  {
    return header.count == 0;
  }

  synchronized public
  boolean isFull()
  {
    return header.count == header.maxSize;
  }

  synchronized public
  int getSize()
  {
    return header.count;
  }

  synchronized public
  void enqueue(Externalizable obj)
    throws IOException
  {
    enqueue(obj, NEVER);
  }

  /**
   * A positive waitTime waits once and throws if the queue is still full, even after an early
   * wakeup. An interrupt becomes IllegalStateException.
   */
  synchronized public
  void enqueue(Externalizable obj, long waitTime)
    throws IOException
  {
    try
    {
      while(isFull())
      {
        if (waitTime == NEVER)
        {
          wait();
        }
        else if (waitTime == 0L)
        {
          throw new IllegalStateException("queue full");
        }
        else
        {
          wait(waitTime);
          if (isFull())
            throw new IllegalStateException("queue full");
        }
      }
    }
    catch (InterruptedException e)
    {
      throw new IllegalStateException("wait interrupted");
    }

    // The entry is stored before the header changes, so a failed create leaves the queue's header
    // unchanged.
    try { pstore.create(header.last, obj); }
    catch (PStoreException e) { throw new IOException("cannot update pstore"); }

    // update the header
    if (header.first == -1) header.first = 0;
    // Trace with maxSize 3 on an empty queue: first goes from -1 to 0, the entry lands at 0, and
    // last becomes 1 with count 1. After three adds, last wraps back to 0.
    header.last = (header.last + 1) % header.maxSize;
    header.count++;
    writeHeader();

    // tell others we've added an entry
    notifyAll();
  }

  synchronized public
  Externalizable head()
    throws IOException
  {
    return head(NEVER);
  }

  /**
   * Returns the oldest entry without removing it. Unlike dequeue, an interrupt gives null rather
   * than an exception.
   */
  synchronized public
  Externalizable head(long waitTime)
    throws IOException
  {
    // a wakeup that finds the queue empty again waits out the rest of the time
    long end = System.currentTimeMillis() + waitTime;
    try
    {
      while(isEmpty())
      {
        if (waitTime == NEVER)
        {
          wait();
        }
        else if (waitTime == 0L)
        {
          return null;
        }
        else
        {
          long remaining = end - System.currentTimeMillis();
          if (remaining <= 0) return null;
          wait(remaining);
        }
      }
    }
    catch (InterruptedException e)
    {
      return null;
    }

    Externalizable obj = null;
    // header.first is a real index here because the loop above only exits on a non-empty queue.
    try { obj = pstore.read(header.first); }
    catch (PStoreException e) { throw new IOException("cannot read from pstore"); }

    return obj;
  }

  synchronized public
  Externalizable dequeue()
    throws IOException
  {
    return dequeue(NEVER);
  }

  /**
   * Removes and returns the oldest entry. With waitTime NEVER, end is computed but never
   * consulted.
   */
  synchronized public
  Externalizable dequeue(long waitTime)
    throws IOException
  {
    // a wakeup that finds the queue empty again waits out the rest of the time
    long end = System.currentTimeMillis() + waitTime;
    try
    {
      while(isEmpty())
      {
        if (waitTime == NEVER)
        {
          wait();
        }
        else if (waitTime == 0L)
        {
          return null;
        }
        else
        {
          long remaining = end - System.currentTimeMillis();
          if (remaining <= 0) return null;
          wait(remaining);
        }
      }
    }
    catch (InterruptedException e)
    {
      throw new IOException("interrupted during dequeue");
    }

    Externalizable obj = null;
    try { obj = pstore.read(header.first); }
    catch (PStoreException e) { throw new IOException("cannot read from pstore"); }

    int oldFirst = header.first;
    // Trace with maxSize 3, first 2 and count 1: the entry at 2 is read, first wraps to 0 and
    // count drops to 0. The empty-state reset then sets first to -1 and last to 0.
    header.first = (header.first + 1) % header.maxSize;
    header.count--;
    if (header.count == 0) {
      header.first = -1;
      header.last = 0;
    }
    // The header is saved before the old entry is deleted, so a failed delete cannot put that
    // entry back into the queue.
    writeHeader();
    if (oldFirst != -1)
    {
      // error ignored
      try { pstore.delete(oldFirst); }
      catch (PStoreException e) {}
    }

    // tell others we've dequeued an entry
    notifyAll();

    return obj;
  }

////////////////////////////////////////////////////////////////
// HeaderRec
////////////////////////////////////////////////////////////////

  public static
  class HeaderRec implements Externalizable
  {
    /**
     * Capacity, fixed when the store is created and read back on every open.
     */
    public int maxSize;
    public int count;   // count of entries present
    public int first;   // index of first entry
    public int last;    // index at which next entry will be inserted
    /**
     * Compared exactly against the version passed when reopening.
     */
    public float version;

    public HeaderRec() { this(0.0f, 0); }
    /**
     * An empty header has first at -1 until the first enqueue and last at 0.
     */
    public HeaderRec(float version, int maxSize)
    {
      this.version = version;
      this.maxSize = maxSize;
      count = 0;
      first = -1;
      last  = 0;
    }

    public String toString()
    {
      return "count: " + count + ", first: " + first + ", last: " + last;
    }

    /**
     * Field order must match writeExternal: version, maxSize, count, first, last.
     */
    public void readExternal(ObjectInput in)
      throws IOException
    {
      version = in.readFloat();
      maxSize = in.readInt();
      count   = in.readInt();
      first   = in.readInt();
      last    = in.readInt();
    }

    public void writeExternal(ObjectOutput out)
      throws IOException
    {
      out.writeFloat(version);
      out.writeInt(maxSize);
      out.writeInt(count);
      out.writeInt(first);
      out.writeInt(last);
    }
  }

////////////////////////////////////////////////////////////////
// Creation
////////////////////////////////////////////////////////////////

  public DiskQueue(String fileName, int maxSize)
    throws IOException
  {
    this(fileName, 0.0f, maxSize);
  }

  /**
   * maxSize is used only when the store is new; an existing store keeps its own capacity.
   */
  public DiskQueue(String fileName, float version, int maxSize)
    throws IOException
  {
    this.fileName = fileName;
    pstore = new FilePStore(fileName);
    if (pstore.exists())
      doOpen(version);
    else
      doCreate(version, maxSize);
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  private final
  void doOpen(float version)
    throws IOException
  {
    try
    {
      pstore.openPStore();
      // The entry under HEADER_INDEX must be a HeaderRec, or the cast throws ClassCastException.
      header = (HeaderRec)pstore.read(HEADER_INDEX);
      // Float comparison is exact: a store created with version 1.0 rejects an open with 1.01.
      if (header.version != version)
        throw new IOException("Version mismatch: "
          + header.version + " != " + version);
    }
    catch (PStoreException e)
    {
      throw new IOException("Cannot open pstore: " + e.getMessage());
    }
  }

  private final
  void doCreate(float version, int maxSize)
    throws IOException
  {
    try
    {
      pstore.createPStore();
      header = new HeaderRec(version, maxSize);
      pstore.create(HEADER_INDEX, header);
    }
    catch (PStoreException e)
    {
      throw new IOException("Cannot create pstore: " + e.getMessage());
    }
  }

  private final
  void writeHeader()
    throws IOException
  {
    // Overwrites the stored header in place, which is how each enqueue and dequeue persists its
    // changes.
    try { pstore.update(HEADER_INDEX, header); }
    catch (PStoreException e) { throw new IOException("cannot write header"); }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private FilePStore pstore;
  private HeaderRec  header;
  private String     fileName;
}
