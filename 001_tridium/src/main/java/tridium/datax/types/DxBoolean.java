/*
 * Wraps a single boolean as a DxObject, converting it to and from text and writing it to the
 * stream as one boolean value. Comparison asks the other object for its boolean through
 * getBoolean, so it works against any DxObject that answers that call.
 */
package tridium.datax.types;

import java.io.IOException;

import tridium.datax.DxObject;
import tridium.datax.DxTypeMismatchException;
import tridium.datax.io.DxInputStream;
import tridium.datax.io.DxOutputStream;

public final class DxBoolean extends DxObject
{  
  /**
   * Orders false before true: this true against other false returns 1, the reverse returns -1, and
   * equal values return 0.
   */
  public final int compareTo(DxObject other) throws DxTypeMismatchException
  { 
    boolean b2 = other.getBoolean(); 
    if (value == b2) return 0; 
    else return value ? 1 : -1; 
  }
  
  public final boolean getBoolean() { return value; }
  public final String getString() { return String.valueOf(value); }

  public final void setBoolean(boolean val) { value = val; }
  /**
   * Boolean's string constructor yields true only for "true" in any case, so "TRUE" gives true
   * while "yes" or null gives false.
   */
  public final void setString(String val) { value = new Boolean(val).booleanValue(); }

  public final void writeExternal(DxOutputStream os) throws IOException
  {
    os.writeBoolean(value);
  }

  public final void readExternal(DxInputStream is) throws IOException
  {
    value = is.readBoolean();
  }

  public DxBoolean() { super(4); }
  public DxBoolean(boolean val) { super(4); value = val; }
  public DxBoolean(Boolean val) { super(4); value = val.booleanValue(); }
  
  private boolean value;
}
