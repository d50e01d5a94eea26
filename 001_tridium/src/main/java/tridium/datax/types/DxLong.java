/*
 * Wraps a long as a DxObject, written as one long, with getTimestamp returning the same raw value
 * as getLong. Narrowing getInt keeps only the low 32 bits, e.g. 4294967297 gives 1.
 */
package tridium.datax.types;

import java.io.IOException;

import tridium.datax.DxObject;
import tridium.datax.DxTypeMismatchException;
import tridium.datax.io.DxInputStream;
import tridium.datax.io.DxOutputStream;

public final class DxLong extends DxObject
{  
  /**
   * Reads the other through getLong, so a DxDouble peer holding 2.9 compares as 2; returns 1 when
   * this is larger and -1 when the other is.
   */
  public final int compareTo(DxObject other) throws DxTypeMismatchException
  { 
    long l2 = other.getLong(); 
    if (l2 == value) return 0; 
    else return (l2 > value) ? -1 : 1; 
  }
  
  public final int getInt() { return (int)value; }
  public final long getLong() { return value; }
  /**
   * float and double cannot hold every long exactly, so large values round.
   */
  public final float getFloat() { return (float)value; }
  public final double getDouble() { return (double)value; }
  public final long getTimestamp() { return value; }
  public final String getString() { return String.valueOf(value); }
  public final void setLong(long val) { value = val; }
  
  public final void writeExternal(DxOutputStream os) throws IOException
  {
    os.writeLong(value);
  }

  public final void readExternal(DxInputStream is) throws IOException
  {
    value = is.readLong();
  }

  public DxLong() { super(6); }
  public DxLong(long val) { super(6); value = val; }
  public DxLong(Long val) { super(6); value = val.longValue(); }
  
  private long value;
}
