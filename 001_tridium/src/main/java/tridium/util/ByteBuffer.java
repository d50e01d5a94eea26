package tridium.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * ByteBuffer collects ints and UTF strings in DataOutput format into a growable byte array,
 * e.g. to build a datagram.
 */
public class ByteBuffer
{

////////////////////////////////////////////////////////////////
// Writing
////////////////////////////////////////////////////////////////

  public void writeInt(int v)
    throws IOException
  {
    out.writeInt(v);
  }

  public void writeUTF(String s)
    throws IOException
  {
    out.writeUTF(s);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * @return the bytes written so far.
   */
  public byte[] getBytes() { return bytes.toByteArray(); }

  /**
   * @return the number of bytes written so far.
   */
  public int getLength() { return bytes.size(); }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * @param size the initial capacity in bytes.
   */
  public ByteBuffer(int size)
  {
    bytes = new ByteArrayOutputStream(size);
    out = new DataOutputStream(bytes);
  }

  private ByteArrayOutputStream bytes;
  private DataOutputStream out;
}
