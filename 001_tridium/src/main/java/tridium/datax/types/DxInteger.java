/*
 * Wraps an int as a DxObject, widening to long, float and double and writing the value as one int.
 * Comparison goes through the other object's getInt, so a DxDouble peer holding 2.9 compares as 2.
 */
package tridium.datax.types;

import java.io.IOException;

import tridium.datax.DxObject;
import tridium.datax.DxTypeMismatchException;
import tridium.datax.io.DxInputStream;
import tridium.datax.io.DxOutputStream;

public final class DxInteger extends DxObject
{  
  /**
   * Returns 1 when this is larger and -1 when the other is; e.g. this 5 against other 9 gives -1.
   */
  public final int compareTo(DxObject other) throws DxTypeMismatchException
  { 
    int i2 = other.getInt(); 
    if (i2 == value) return 0; 
    else return (i2 > value) ? -1 : 1; 
  }
  
  public final int getInt() { return value; }
  public final long getLong() { return (long)value; }
  /**
   * A float holds 24 bits of precision, so larger ints may round, e.g. 16777217 becomes
   * 16777216.0f.
   */
  public final float getFloat() { return (float)value; }
  public final double getDouble() { return (double)value; }
  public final String getString() { return String.valueOf(value); }

  public final void setInt(int val) { value = val; }
  /**
   * Throws NumberFormatException for "1.5", blank text or values outside the int range.
   */
  public final void setString(String val) { value = Integer.parseInt(val); }

  public final void writeExternal(DxOutputStream os) throws IOException
  {
    os.writeInt(value);
  }

  public final void readExternal(DxInputStream is) throws IOException
  {
    value = is.readInt();
  }

  public DxInteger() { super(5); }
  public DxInteger(int val) { super(5); value = val; }
  public DxInteger(Integer val) { super(5); value = val.intValue(); }
  
  private int value;
}
