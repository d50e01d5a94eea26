/*
 * Stores a fixed number of Externalizable records in a ring of equal-sized slots inside a
 * RandomAccessFile, and overwrites the oldest record once the ring is full. A small header holding
 * the slot size and record limit comes first, followed by maxRecords + 1 slots. One slot holds a
 * FileMarker with the count and the first and last record slots, and after each write that marker
 * sits in the slot after the newest record. Opening scans the slots for the marker. Each write
 * puts the record where the marker was and rewrites the marker one slot further on. Records pass
 * through a RecordWriter or RecordReader buffer that pads or bounds each one to the slot size, and
 * write and read are synchronized on the instance.
 */
package tridium.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Enumeration;

import tridium.foundation.net.TObjectInputStream;
import tridium.foundation.net.TObjectOutputStream;

public class CircularFile
{

  /**
   * Serializes into the buffer first, so an oversize record is reported and dropped before
   * anything on disk changes. Trace with maxRecords 3 (indexMod 4): records A, B and C land in
   * slots 0, 1 and 2, and the marker moves to 3. Writing D fills slot 3, count stays 3 and current
   * wraps to 0, which equals first. So first moves to 1 and the marker overwrites A.
   */
  public synchronized void write(Externalizable record) throws IOException
  {
    seekTo(current);
    if (!recordWriter.write(record))
    {
      System.out.println("Max record size exceeded: " + getSize(record) + " > " + header.recordSize);
      return;
    }

    recordWriter.writeToOutput(raf);
    if (fileMarker.recordCount == 0)
    {
      fileMarker.first = fileMarker.last = 0;
    }
    else
    {
      fileMarker.last = current;
    }
    // Count is capped at maxRecords; past that, each write replaces the oldest record.
    if (fileMarker.recordCount < header.maxRecords)
    {
      fileMarker.recordCount++;
    }
    current = (current + 1) % indexMod;
    // When the marker is about to land on the oldest record, that record is given up and first
    // moves one slot on.
    if (fileMarker.first == current)
    {
      fileMarker.first = (fileMarker.first + 1) % indexMod;
    }
    // Seeking again is needed because current may have wrapped back to slot 0.
    seekTo(current);
    recordWriter.write(fileMarker);
    recordWriter.writeToOutput(raf);
  }

  /**
   * Loads the whole slot rec into the reader's buffer and lets record deserialize from its start.
   */
  public synchronized void read(int rec, Externalizable record) throws IOException, ClassNotFoundException
  {
    seekTo(rec);
    recordReader.readByteArray(raf);
    recordReader.read(record);
  }

  /**
   * Walks in ring order from the marker's first slot to its last, creating one recordType instance
   * per slot. The bounds are copied when the enumerator is built, so later writes do not move
   * them.
   */
  public class CircularEnumerator implements Enumeration
  {
    public boolean hasMoreElements()
    {
      // An empty file reports no elements even though more starts out true.
      return fileMarker.recordCount == 0 ? false : more;
    }

    public Object nextElement()
    {
      if (!more)
      {
        return null;
      }
      // The endIndex slot is still read on this call; more turns false only once that slot is
      // reached.
      if (current == endIndex)
      {
        more = false;
      }
      try
      {
        // Class.newInstance needs an accessible no-argument constructor.
        Externalizable result = (Externalizable)recordType.newInstance();
        read(current, result);
        current = (current + 1) % indexMod;
        return result;
      }
      catch (Exception ex)
      {
        // A read or instantiation failure returns null and still advances current, so callers
        // may get null elements.
        current = (current + 1) % indexMod;
        return null;
      }
    }

    private Class recordType;
    private int startIndex;
    private int endIndex;
    /**
     * Shadows the outer current, so enumerating never moves the write position.
     */
    private int current;
    private boolean more = true;


    public CircularEnumerator(Class recordType)
    {
      if (!Externalizable.class.isAssignableFrom(recordType))
        throw new IllegalArgumentException("Record type must be Externalizable.");
      this.recordType = recordType;
      this.startIndex = fileMarker.first;
      this.endIndex = fileMarker.last;
      this.current = startIndex;
    }

  }

  /**
   * Measures a record by serializing it into a scratch stream; any Throwable, Errors included,
   * yields -1.
   */
  public static int getSize(Externalizable e)
  {
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream(40);
      TObjectOutputStream oos = new TObjectOutputStream(baos);
      e.writeExternal(oos);
      oos.flush();
      return baos.size();
    }
    catch (Throwable t)
    {
    }
    return -1;
  }

  public void close()
  {
    try
    {
      raf.close();
    }
    catch (Exception ex)
    {
    }
  }

  private final void seekTo(int rec) throws IOException
  {
    // Slot rec starts headerOffset bytes in, plus recordSize bytes per earlier slot. For example,
    // offset 8, size 40 and slot 2 give byte 88.
    raf.seek(headerOffset + (header.recordSize * rec));
  }

  /**
   * Scans slots 0..maxRecords for a marker whose readExternal sets valid. fileMarker is
   * left holding the found marker and its slot is returned.
   */
  private final int locateFileMarker() throws IOException
  {
    try
    {
      // One marker object is reused for every slot. Its readExternal sets valid false unless the
      // same sentinel int opens and closes the five ints it expects.
      fileMarker = new FileMarker();
      for (int i = 0; i < indexMod; i++)
      {
        seekTo(i);
        recordReader.readByteArray(raf);
        recordReader.read(fileMarker);
        if (fileMarker.valid)
        {
          return i;
        }
      }
    }
    catch (ClassNotFoundException ex)
    {
      // Only the message of the ClassNotFoundException is carried over into the IOException.
      throw new IOException(ex.getMessage());
    }
    throw new IOException("Cannot find file marker.");
  }

  public void dumpFile(Class recordType) throws IOException, ClassNotFoundException
  {
    dumpFile((PrintWriter)null, recordType);
  }

  public void dumpFile(PrintWriter out, Class recordType) throws IOException, ClassNotFoundException
  {
    if (out == null)
    {
      out = new PrintWriter(System.out);
    }
    Enumeration e = records(recordType);
    // An empty file prints a single notice line rather than nothing.
    if (!e.hasMoreElements())
    {
      out.println("Empty archive.");
      out.flush();
      return;
    }
    while (e.hasMoreElements())
    {
      // A slot that failed to read comes back null and prints as "null".
      out.println(e.nextElement());
    }
    out.flush();
  }

  public int getRecordCount()
  {
    return fileMarker.recordCount;
  }

  public Enumeration records(Class recordType)
  {
    return new CircularEnumerator(recordType);
  }

  /**
   * The size arguments take effect only when the file does not exist yet, since an existing file
   * keeps the sizes in its header. A new file is built, closed and reopened so that current is
   * found by the marker scan.
   */
  public static CircularFile open(String fileName, int maxRecords, int maxRecordSize, String accessMode) throws IOException
  {
    File f = new File(fileName);
    if (!f.exists())
    {
      CircularFile cf = new CircularFile(fileName, maxRecords, maxRecordSize);
      cf.close();
    }
    return new CircularFile(fileName, accessMode);
  }

  private int indexMod; // max records + 1
  private int headerOffset = 0;
  private int current;
  private RandomAccessFile raf;
  private HeaderRecord header;
  private FileMarker fileMarker;
  private TObjectOutputStream objOut;
  private RecordReader recordReader;
  private RecordWriter recordWriter;


  public CircularFile(String fileName, String accessMode) throws IOException
  {
    this(new File(fileName), accessMode);
  }

  /**
   * Reads the two header ints straight from the file, sizes the buffers from them, and makes the
   * marker's slot the next write position.
   */
  public CircularFile(File f, String accessMode) throws IOException
  {
    if (!f.exists())
    {
      throw new FileNotFoundException(f.getPath() + " not found.");
    }

    raf = new RandomAccessFile(f, accessMode);
    header = new HeaderRecord();
    // raf is a DataInput but not an ObjectInput, so the DataInput overload of readExternal runs
    // here.
    header.readExternal(raf);
    headerOffset = getSize(header);
    indexMod = header.maxRecords + 1;
    recordReader = new RecordReader(header.recordSize);
    recordWriter = new RecordWriter(header.recordSize);
    current = locateFileMarker();
  }

  public CircularFile(String fileName, int maxRecords, int maxRecordSize) throws IOException
  {
    this(new File(fileName), maxRecords, maxRecordSize);
  }



  /**
   * Creates the file with a header followed by one marker and refuses to overwrite an existing
   * file.
   */
  public CircularFile(File f, int maxRecords, int maxRecordSize) throws IOException
  {
    if (f.exists())
    {
      throw new IOException("File already exists.");
    }
    fileMarker = new FileMarker();
    // Slots are widened to hold at least the marker, so a requested size smaller than the marker's
    // serialized size is raised to it.
    maxRecordSize = Math.max(getSize(fileMarker), maxRecordSize);
    recordReader = new RecordReader(maxRecordSize);
    recordWriter = new RecordWriter(maxRecordSize);
    raf = new RandomAccessFile(f, "rw");
    header = new HeaderRecord(maxRecordSize, maxRecords);
    header.writeExternal(raf);
    indexMod = header.maxRecords + 1;
    headerOffset = getSize(header);
    // The marker is written at the file pointer left just after the header bytes.
    if (recordWriter.write(fileMarker))
    {
      recordWriter.writeToOutput(raf);
    }
  }

  /**
   * Serialized as five ints: sentinel, recordCount, first, last, sentinel. first and last stay -1
   * until a record is written.
   */
  public static class FileMarker implements Externalizable
  {
    public void readExternal(ObjectInput in) throws IOException
    {
      // A missing leading sentinel leaves recordCount, first and last holding their previous
      // values.
      if (in.readInt() != 69)
      {
        valid = false;
      }
      else
      {
        recordCount = in.readInt();
        first = in.readInt();
        last = in.readInt();
        if (in.readInt() != 69)
        {
          valid = false;
        }
        else
        {
          valid = true;
        }
      }
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
      out.writeInt(69);
      out.writeInt(recordCount);
      out.writeInt(first);
      out.writeInt(last);
      out.writeInt(69);
    }

    public int recordCount;
    public int first;
    public int last;
    /**
     * Only readExternal changes this flag; a newly built marker counts as valid.
     */
    public boolean valid = true;

    public String toString()
    {
      return "FileMarker: recordCount = " + recordCount + ", first = " + first + ", last = " + last;
    }

    public FileMarker()
    {
      recordCount = 0;
      first = last = -1;
    }
  }

  /**
   * Holds the slot size and record limit as two ints, in that order. The DataInput and DataOutput
   * overloads let it go straight to the RandomAccessFile. Because ObjectInput extends DataInput,
   * an ObjectInput argument selects the ObjectInput overload.
   */
  private static class HeaderRecord implements Externalizable
  {

    public void readExternal(ObjectInput in) throws IOException
    {
      recordSize = in.readInt();
      maxRecords = in.readInt();
    }

    public void readExternal(DataInput in) throws IOException
    {
      recordSize = in.readInt();
      maxRecords = in.readInt();
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
      out.writeInt(recordSize);
      out.writeInt(maxRecords);
    }

    public void writeExternal(DataOutput out) throws IOException
    {
      out.writeInt(recordSize);
      out.writeInt(maxRecords);
    }

    public int recordSize;
    public int maxRecords;

    public String toString()
    {
      return "Header: recordSize = " + recordSize + ", maxRecords = " + maxRecords;
    }

    public HeaderRecord()
    {
    }

    public HeaderRecord(int recordSize, int maxRecords)
    {
      this.recordSize = recordSize;
      this.maxRecords = maxRecords;
    }
  }

  /**
   * Uses one slot-sized array as the source of a single TObjectInputStream. readByteArray refills
   * and rewinds it, so each read starts at byte 0 of a slot.
   */
  private static class RecordReader extends ByteArrayInputStream
  {
    private int recordSize;
    private TObjectInputStream objIn;

    public void readByteArray(DataInput in) throws IOException
    {
      // readFully throws EOFException if the file ends before a full slot is read.
      in.readFully(buf, 0, recordSize);
      pos = 0;
      count = recordSize;
    }

    public void read(Externalizable e) throws IOException, ClassNotFoundException
    {
      e.readExternal(objIn);
    }

    public RecordReader(int recordSize)
    {
      super(new byte[recordSize]);
      this.recordSize = recordSize;
      objIn = new TObjectInputStream(this);
    }

  }

  /**
   * Collects one serialized record and writes it out as exactly recordSize bytes.
   */
  private static class RecordWriter extends ByteArrayOutputStream
  {
    private int recordSize;
    private TObjectOutputStream objOut;
    private byte[] pad;

    public boolean write(Externalizable e) throws IOException
    {
      reset();
      e.writeExternal(objOut);
      objOut.flush();
      // The buffer can grow past recordSize; false tells the caller the record does not fit.
      return size() <= recordSize;
    }

    public byte[] getByteArray()
    {
      byte[] result = new byte[recordSize];
      int len = size();
      // Short records are followed by zeros from pad and long ones are cut at recordSize. For
      // example, size 40 with 25 bytes buffered gives 25 data bytes and 15 zeros.
      if (recordSize > len)
      {
        System.arraycopy(buf, 0, result, 0, len);
        System.arraycopy(pad, 0, result, len, recordSize - len);
      }
      else
      {
        System.arraycopy(buf, 0, result, 0, recordSize);
      }
      return result;
    }

    public void writeToOutput(DataOutput out) throws IOException
    {
      int len = size();
      // Same padding and truncation rule as getByteArray, written straight to the output without a
      // copy.
      if (recordSize > len)
      {
        out.write(buf, 0, len);
        out.write(pad, 0, recordSize - len);
      }
      else
      {
        out.write(buf, 0, recordSize);
      }

    }

    public RecordWriter(int recordSize)
    {
      super(recordSize);
      this.recordSize = recordSize;
      try
      {
        objOut = new TObjectOutputStream(this);
      }
      catch (Exception ex)
      {
        // This is impossible
        throw new IllegalArgumentException("The impossible has happened.");
      }
      pad = new byte[recordSize];
    }
  }

}
