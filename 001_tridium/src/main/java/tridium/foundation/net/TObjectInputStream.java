package tridium.foundation.net;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;

import tridium.foundation.TRuntimeException;

/**
 * TObjectInputStream implements the ObjectInput interface.
 * 
 */
public class TObjectInputStream
  extends DataInputStream
    implements ObjectInput
{

  /**
   * Creates an TObjectInputStream wrapped around the given InputStream.
   * @param in the wrapped <code>java.io.InputStream</code>.
   */
  public TObjectInputStream(InputStream in)
  {
    super(in);
  }

  public Object readObject()
    throws IOException
  {
    throw new TRuntimeException(701);
  }

  /**
   * Reads in a masked String.
   * @return String - the masked String.
   */
  public String readString()
    throws IOException
  {
    String str = readUTF();
    if (str.equals(NULL_STRING)) str = null;
    return str;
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

} //class TObjectInputStream
