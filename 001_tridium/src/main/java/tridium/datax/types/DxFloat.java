/*
 * Wraps a float as a DxObject, written as one float on the stream. getDouble widens without loss,
 * while getInt and getLong truncate toward zero, e.g. 3.7f gives 3.
 */
package tridium.datax.types;

import java.io.IOException;

import tridium.datax.DxObject;
import tridium.datax.DxTypeMismatchException;
import tridium.datax.io.DxInputStream;
import tridium.datax.io.DxOutputStream;

public final class DxFloat extends DxObject
{  
  /**
   * Reads the other through getFloat, so a DxDouble peer is narrowed to float before comparing;
   * returns 1 when this is larger and -1 when the other is.
   */
  public final int compareTo(DxObject other) throws DxTypeMismatchException
  { 
    float f2 = other.getFloat(); 
    if (f2 == value) return 0; 
    else return (f2 > value) ? -1 : 1; 
  }
  
  public final int getInt() { return (int)value; }
  public final long getLong() { return (long)value; }
  public final float getFloat() { return value; }
  public final double getDouble() { return value; }
  public final String getString() { return String.valueOf(value); }
  public final void setFloat(float val) { value = val; }
  /**
   * Float's string constructor throws NumberFormatException for text that is not a number.
   */
  public final void setString(String val) { value = new Float(val).floatValue(); }

  public final void writeExternal(DxOutputStream os) throws IOException
  {
    os.writeFloat(value);
  }

  public final void readExternal(DxInputStream is) throws IOException
  {
    value = is.readFloat();
  }

  public DxFloat() { super(7); }
  public DxFloat(float val) { super(7); value = val; }
  public DxFloat(Float val) { super(7); value = val.floatValue(); }
  
  private float value;
}
