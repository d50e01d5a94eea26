package tridium.datax.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tridium.datax.DxConst;
import tridium.datax.DxException;
import tridium.datax.DxSet;

/**
 * DxIOUtil provides methods for converting the DxSet
 * types into binary form and back again.
 */
public class DxIOUtil
  implements DxConst
{
  /**
   * Create a DxOutputStream from an OutputStream.  The
   * header (magic number and protocol revision) is written
   * and flushed before the stream is returned.
   */  
  public static DxOutputStream createOutput(OutputStream out)
    throws IOException
  {
    // write header: magic number, major and minor revision
    writeInt(out, 195948557);
    // Major revision 1, minor 0; createInput rejects any other major revision.
    writeInt(out, 1);
    writeInt(out, 0);
    // Flushing makes the header reach the peer before any payload is written.
    out.flush();
    
    return new DxOutputStream(out, 1, 0);
  }
  
  /**
   * Create a DxInputStream from an InputStream.  The
   * header is read and validated first; an IOException is
   * thrown if the magic number or major revision does not match.
   */
  public static DxInputStream createInput(InputStream in)
    throws IOException
  {
    // read and validate header
    int magic = readInt(in);
    // A mismatch shows in hex in the message to ease comparison with the expected constant.
    if (magic != 195948557)
      throw new IOException("Invalid magic number: 0x" + Integer.toHexString(magic));
    
    int major = readInt(in);
    int minor = readInt(in);
    // Only the major revision must match; any minor revision is accepted.
    if (major != 1)
      throw new IOException("Incompitable protocol revisions: " + "1.0" + " != " + major + "." + minor);

    return new DxInputStream(in, major, minor);
  }
  
  /**
   * Write a DxSet to an OutputStream.  The raw
   * stream is flushed before returning.
   */
  public static void writeSet(OutputStream out, DxSet data)
    throws DxException, IOException
  {
    DxOutputStream buf = createOutput(out);
    data.writeExternal(buf);
    // Flushes the buffered data stream so the whole set reaches out.
    buf.flush();
  }
  
  /**
   * Read a DxSet from an InputStream.  The raw stream is
   * assumed to already be buffered. 
   */
  public static DxSet readSet(InputStream in)
    throws DxException, IOException
  {
    DxInputStream buf = createInput(in);
    DxSet data = new DxSet();
    data.readExternal(buf);
    return data;
  }
  
  /**
   * Write a 32-bit int in big-end format to an OutputStream.
   */
  public static void writeInt(OutputStream out, int v)
    throws IOException
  {
    // Big-endian: 0x01020304 is written as the bytes 01 02 03 04.
    out.write((v >>> 24) & 0xFF);
    out.write((v >>> 16) & 0xFF);
    out.write((v >>>  8) & 0xFF);
    out.write((v >>>  0) & 0xFF);
  }
  
  /**
   * Read a 32-bit int in big-end format from an InputStream.
   */
  public static int readInt(InputStream in)
    throws IOException
  {
    int ch1 = in.read();
    int ch2 = in.read();
    int ch3 = in.read();
    int ch4 = in.read();
    // read() returns -1 at end of stream, so any negative byte makes the OR negative and signals a
    // short read.
    if ((ch1 | ch2 | ch3 | ch4) < 0)
      throw new EOFException();
   
    return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
  }
  
}
