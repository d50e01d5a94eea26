/*
 * Wraps a String as a DxObject, parsing it on demand into int, long, float or double and writing
 * it as one UTF string. A failed parse becomes a DxTypeMismatchException carrying this type and
 * the requested one, using the codes the numeric classes pass to DxObject: 5 int, 6 long, 7 float,
 * 8 double.
 */
package tridium.datax.types;

import java.io.IOException;

import tridium.datax.DxObject;
import tridium.datax.DxTypeMismatchException;
import tridium.datax.io.DxInputStream;
import tridium.datax.io.DxOutputStream;

public final class DxString extends DxObject
{  
  /**
   * Compares lexicographically against the other object's toString(), not its getString().
   */
  public final int compareTo(DxObject other)
  { 
    return value.compareTo(other.toString());
  }

  public final int getInt() throws DxTypeMismatchException
  {
    // Any parse failure, e.g. "12a" or "3.5" for an int, is rethrown as a type mismatch.
    try { return Integer.parseInt(value); } 
    catch(Exception e) { throw new DxTypeMismatchException(type, 5); }
  }

  public final long getLong() throws DxTypeMismatchException
  {
    try { return new Long(value).longValue(); } 
    catch(Exception e) { throw new DxTypeMismatchException(type, 6); }
  }

  public final float getFloat() throws DxTypeMismatchException
  {
    try { return new Float(value).floatValue(); } 
    catch(Exception e) { throw new DxTypeMismatchException(type, 7); }
  }

   public final double getDouble() throws DxTypeMismatchException
  {
    try { return new Double(value).doubleValue(); } 
    catch(Exception e) { throw new DxTypeMismatchException(type, 8); }
  }
  
  /**
   * Null when built with the default constructor and never set, since only setString replaces null
   * with "".
   */
  public final String getString() { return value; }

  public final void setString(String val) 
  {
    if (val == null) this.value = "";
    else this.value = val;
  }

  public final void writeExternal(DxOutputStream os) throws IOException
  {
    // A null value is sent as "", so it reads back as an empty string.
    if (value == null) os.writeUTF("");
    else os.writeUTF(value);
  }

  public final void readExternal(DxInputStream is) throws IOException
  {
    value = is.readUTF();
  }

  public DxString() { super(9); }
  public DxString(String val) { super(9); setString(val); }
  
  private String value;
}
