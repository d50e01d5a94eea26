/*
 * Wraps a byte array, which may be null, together with radix and separator settings. Serialization
 * writes a length prefix, with -1 standing for null, and reading grows its buffer in steps. clone
 * and copyFrom assign the same array reference, so changes to the bytes show through both objects.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;

/**
 * DsByteArray represents a array of byte values.
 */
public final class DsByteArray
  extends DataSpecies
{

  public final byte[] getByteArray() { return value; }
  public final void setByteArray(byte[] x) { value = x; }

  public final int getTypeCode() { return 12; }

  public final boolean equals(Object o2)
  {
    // Compares array contents, so two DsByteArray objects holding equal bytes in separate arrays
    // are equal.
    if (o2 instanceof DsByteArray)
      return Arrays.equals(((DsByteArray)o2).value, value);
    return false;
  }

  public final Object clone()
    {
        DsByteArray r = new DsByteArray();
        r.copyFrom(this);
        return r;
    }

  public final void copyFrom(Object o)
  {
     value = ((DsByteArray)o).value;
     radix = ((DsByteArray)o).radix;
     seperator = ((DsByteArray)o).seperator;
   }


    public final String toString(tridium.foundation.FacetValues facets)
    {
        // A null array prints as the text "null".
        if (value == null) return "null";
        return tridium.foundation.util.TextUtil.formatByteArray(value);
    }

    public final String getEditorClassName()
    { return "tridium.ui.editors.DsByteArrayEditor"; }

////////////////////////////////////////////////////////////////
// Externalizable methods
////////////////////////////////////////////////////////////////

  public final void writeExternal(ObjectOutput out)
    throws IOException
  {
    // -1 marks a null array; otherwise the length precedes the bytes, so an empty array writes 0
    // and nothing after it.
    if( value == null ) out.writeInt( -1 );
    else {
        out.writeInt(value.length);
        out.write(value);
    }
  }

  public final void readExternal(ObjectInput in)
    throws IOException
  {
      // Mirrors writeExternal: -1 restores null, any other negative length is rejected, and 0
      // yields an empty array.
      int len = in.readInt();
      if( len == -1 )
      {
          value = null;
      }
      else if( len < 0 )
      {
          throw new IOException("Invalid byte array length: " + len);
      }
      else
      {
          value = readBytes(in, len);
      }
  }

  /**
   * Reads len bytes in chunks, starting at no more than 65536 and doubling capacity up to len, so
   * memory grows only as data arrives and a short stream ends in an EOFException from readFully.
   * For len 200000 it reads 65536, grows to 131072 and reads 65536 more, then grows to 200000 and
   * reads the last 68928.
   */
  private static byte[] readBytes(ObjectInput in, int len)
    throws IOException
  {
    byte[] buf = new byte[ Math.min(len, 65536) ];
    int off = 0;
    while (true)
    {
      in.readFully(buf, off, buf.length - off);
      off = buf.length;
      if (off >= len) return buf;
      // The doubling is done in long so that a buffer above 2^30 bytes doesn't overflow int before
      // Math.min caps it at len.
      byte[] grown = new byte[ (int)Math.min((long)len, (long)buf.length * 2) ];
      System.arraycopy(buf, 0, grown, 0, off);
      buf = grown;
    }
  }

////////////////////////////////////////////////////////////////
// Reflective methods
////////////////////////////////////////////////////////////////

   public final int rrGetObjectCount()
     { return 2; }


  public final DataSpeciesInfo getInfo()
    { return info; }

  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException cnfe)
    {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

  protected static final DataSpeciesInfo info =
    new DataSpeciesInfo(DsByteArray.dsByteArrayClass != null ?
    DsByteArray.dsByteArrayClass :
    (DsByteArray.dsByteArrayClass = loadClass("tridium.foundation.dataspecies.DsByteArray")));

  private static Class dsByteArrayClass;

  static
  {
    info.setProgramAccessible(false);
    info.add("byteArray", 12, 0);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public byte[] value;

  /**
   * Copied by copyFrom and clone and set by the constructors, but not serialized.
   */
  private int radix = 16;
  private char seperator = ':';

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public DsByteArray()
    {
    }

  public DsByteArray(byte[] value)
  {
    this.value = value;
  }

  public DsByteArray(int radix, char seperator)
  {
    this.radix = radix;
    this.seperator = seperator;
  }

  public DsByteArray(byte[] value, int radix, char seperator)
  {
    this.value = value;
    this.radix = radix;
    this.seperator = seperator;
  }

}
