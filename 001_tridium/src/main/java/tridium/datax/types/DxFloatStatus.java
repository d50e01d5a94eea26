/*
 * Pairs a float with inherited status flags; the flags are written first and the float after, and
 * readExternal reads them back in that order. getString shows the value then the flag list, e.g.
 * "21.5: {fault}" when only the fault bit is set.
 */
package tridium.datax.types;

import java.io.IOException;

import tridium.datax.io.DxInputStream;
import tridium.datax.io.DxOutputStream;

public final class DxFloatStatus extends DxStatusFlags
{  
  public final int getInt() { return (int)value; }
  public final long getLong() { return (long)value; }
  public final float getFloat() { return value; }
  public final double getDouble() { return value; }
  public final String getString() { return String.valueOf(value) + ": " + super.getString();  }

  /**
   * Builds a new DxStatusFlags from the flag bits alone, so the copy drops the float and changes
   * to it leave this object alone.
   */
  public final DxStatusFlags getStatusFlags() 
  { 
    return new DxStatusFlags(this); 
  }

  public final void setFloat(float val) { value = val; } 

  public final void writeExternal(DxOutputStream os) throws IOException
  {
    super.writeExternal(os);
    os.writeFloat(value);
  }

  public final void readExternal(DxInputStream is) throws IOException
  {    
    super.readExternal(is);
    value = is.readFloat();
  }

  /**
   * Passing null status leaves the flags at zero, the "{ok}" state.
   */
  public DxFloatStatus() { super(14, null); }
  public DxFloatStatus(float val) { super(14, null); value = val; }
  public DxFloatStatus(Float val) { super(14, null); value = val.floatValue(); }
  public DxFloatStatus(float val, DxStatusFlags status) { super(14, status); value = val; }

  private float value;
}
