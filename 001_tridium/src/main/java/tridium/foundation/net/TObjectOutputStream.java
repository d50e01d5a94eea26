package tridium.foundation.net;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.OutputStream;

import tridium.foundation.TRuntimeException;

/**
 * TObjectOutputStream implements the ObjectOutput interface.
 *
 */
public class TObjectOutputStream
  extends DataOutputStream
    implements ObjectOutput
{

  /**
   * Creates an TObjectOutputStream wrapped around the given OutputStream.
   * @param out the wrapped OutputStream.
   */
  public TObjectOutputStream(OutputStream out)
  {
    super(out);
  }

  /* object serialization is not supported by this stream.
   */
  public void writeObject(Object obj)
    throws IOException
  {
    throw new TRuntimeException(701);
  }

  /**
   * Writes out a masked String.
   * @param val the String.
   */
  public void writeString(String val)
    throws IOException
  {
    if (val==null)
      writeUTF(NULL_STRING);
    else
      super.writeUTF(val);
  }

////////////////////////////////////////////////////////////////
// Statics
////////////////////////////////////////////////////////////////

  /**
   * The null string value, used to support
   * writing out null strings (which UTF does
   * not do).
   */
  public static final String NULL_STRING = "";

} //class TObjectOutputStream
