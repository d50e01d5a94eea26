/*
 * Carries a byte buffer of at most MAX_LENGTH bytes, written as a 16-bit length followed by the
 * raw bytes. getBuffer and getByteArray hand back the stored array itself, so a caller that
 * changes it changes this object.
 */
package tridium.datax.types;

import java.io.IOException;

import tridium.datax.DxObject;
import tridium.datax.io.DxInputStream;
import tridium.datax.io.DxOutputStream;

public class DxByteArray extends DxObject
{  
  public String getString() 
  { 
    return "byteArray[" + buffer.length + "]";
  }

  public byte[] getByteArray() { return buffer; }
  public byte[] getBuffer() { return buffer; }
  public void setBuffer(byte[] val)
  {
    // Enforced here so the length written later fits its field; a null array throws
    // NullPointerException on this check.
    if (val.length > MAX_LENGTH)
      throw new IllegalArgumentException("DxByteArray limit: " + MAX_LENGTH);
    buffer = val; 
  }

  public void writeExternal(DxOutputStream os) throws IOException
  {
    // readExternal accepts lengths up to 65535, more than setBuffer allows, so a buffer loaded
    // that way is rejected here.
    if (buffer.length > MAX_LENGTH) throw new IOException("Buffer too big!");
    os.writeShort(buffer.length);
    os.write(buffer, 0, buffer.length);
  }

  public void readExternal(DxInputStream is) throws IOException
  {
    buffer = new byte[is.readUnsignedShort()];
    is.readFully(buffer, 0, buffer.length);
  }

  public DxByteArray() { super(17); }
  public DxByteArray(byte[] buf) 
  { 
    super(17); 
    setBuffer(buf);
  }

  protected DxByteArray(int type)
  { 
    super(type); 
  }

  /**
   * 32767 is the largest signed 16-bit value, matching the short length field.
   */
  public static final int MAX_LENGTH = 32767;
  private static final byte[] EMPTY = new byte[0];
  private byte[] buffer = EMPTY;
}
