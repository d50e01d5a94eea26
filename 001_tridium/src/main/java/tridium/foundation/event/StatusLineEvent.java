package tridium.foundation.event;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * StatusLineEvent carries a status line message, or binary data,
 * together with a status code.
 */
public class StatusLineEvent
  extends TEvent
{

//////////////////////////////////////////////////////////////////
// Codes
//////////////////////////////////////////////////////////////////

  /* Id for status with no status code. */
  public static final int NULL   = 0;

  /* Id code for normal confirmation message. */
  public static final int NORMAL = 1;

  /* Id code for informational message (green background). */
  public static final int GREEN = 2;

  /* Id code for warning message (yellow background) */
  public static final int YELLOW = 3;

  /* Id code for error message (red background). */
  public static final int RED = 4;

  /* Id code for binary data that is not displayed on the status line. */
  public static final int BINARY = 5;

//////////////////////////////////////////////////////////////////
// Event Fields / Accessors
//////////////////////////////////////////////////////////////////

  public int getEventClass() { return STATUS_LINE_MASK; }

  public int getStatusCode() { return statusCode; }

  public String getMessage() { return message; }

  public byte[] getData() { return data; }

//////////////////////////////////////////////////////////////////
// Serialization
//////////////////////////////////////////////////////////////////

/**
   * Write externalizable fields.
   */
  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    // The status code goes as one byte, so only values from -128 to 127 survive the round trip.
    out.writeByte(statusCode);
    // A null message is written as an empty string, and the field is replaced with it.
    if (message == null) message = "";
    out.writeUTF(message);
    // data is written only for BINARY and must not be null then.
    if (statusCode == BINARY)
    {
      out.writeInt(data.length);
      out.write(data, 0, data.length);
    }
  }

  /**
   * Read externalizable fields.
   */
  public void readExternal(ObjectInput in)
    throws IOException
  {
    statusCode   = in.readByte();
    message      = in.readUTF();
    if (statusCode == BINARY)
    {
      int len = in.readInt();
      if (len < 0)
        throw new IOException("Invalid data length: " + len);
      // Starts at no more than 8192 bytes and doubles until len is reached, so a large declared
      // length cannot allocate memory before the bytes exist. For example, 20000 grows 8192,
      // 16384, 20000.
      byte[] buf = new byte[Math.min(len, 8192)];
      int n = 0;
      while (n < len)
      {
        if (n == buf.length)
          buf = Arrays.copyOf(buf, (int) Math.min(len, 2L * buf.length));
        // Fills the rest of the current buffer; readFully throws at end of stream rather than
        // returning early.
        in.readFully(buf, n, buf.length - n);
        n = buf.length;
      }
      data = buf;
    }
  }

//////////////////////////////////////////////////////////////////
// Constructors
//////////////////////////////////////////////////////////////////

  public StatusLineEvent(int handle)
  {
    // 260 is this event's id; the other constructors chain here.
    super(260, handle);
  }

  public StatusLineEvent(int handle, String message)
  {
    this(handle, NORMAL, message);
  }

  public StatusLineEvent(int handle, int statusCode, String message)
  {
    this(handle);
    this.statusCode = statusCode;
    this.message = message;
  }

  /**
   * Binary events keep the empty message, which is still written before the data.
   */
  public StatusLineEvent(int handle, byte[] data)
  {
    this(handle);
    statusCode = BINARY;
    this.data  = data;
  }

//////////////////////////////////////////////////////////////////
// Private Data
//////////////////////////////////////////////////////////////////

  /* Initialized to NULL by default. */
  private int    statusCode;

  /* Initialized to empty string by default. */
  private String message = "";

  /**
   * Set only for BINARY; it stays null for text events.
   */
  private byte []  data;

}
