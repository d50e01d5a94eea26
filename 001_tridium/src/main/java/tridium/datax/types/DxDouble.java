/*
 * Wraps a double as a DxObject, offering narrowing casts to int, long and float and writing the
 * value as one double on the stream. Comparison reads the other object through getDouble, so an
 * integer or float peer is compared after widening.
 */
package tridium.datax.types;

import java.io.IOException;

import tridium.datax.DxObject;
import tridium.datax.DxTypeMismatchException;
import tridium.datax.io.DxInputStream;
import tridium.datax.io.DxOutputStream;

public final class DxDouble extends DxObject
{  
  /**
   * Returns 1 when this is larger, e.g. this 2.5 against other 1.0 gives 1, and -1 when the other
   * is larger.
   */
  public final int compareTo(DxObject other) throws DxTypeMismatchException
  { 
    double d2 = other.getDouble(); 
    if (d2 == value) return 0; 
    else return (d2 > value) ? -1 : 1; 
  }
  
  /**
   * The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
   */
  public final int getInt() { return (int)value; }
  public final long getLong() { return (long)value; }
  public final float getFloat() { return (float)value; }
  public final double getDouble() { return value; }
  public final String getString() { return String.valueOf(value); }
  public final void setDouble(double val) { value = val; }
  /**
   * Throws NumberFormatException for text that is not a number, such as "abc".
   */
  public final void setString(String val) { value = new Double(val).doubleValue(); }

  public final void writeExternal(DxOutputStream os) throws IOException
  {
    os.writeDouble(value);
  }

  public final void readExternal(DxInputStream is) throws IOException
  {
    value = is.readDouble();
  }

  public DxDouble() { super(8); }
  public DxDouble(double val) { super(8); value = val; }
  public DxDouble(Double val) { super(8); value = val.doubleValue(); }
  
  private double value;
}
