/*
 * Pairs an int with inherited status flags; the flags are written first and the int after, and
 * readExternal reads them in that order. getString shows the value then the flag list, e.g. "42:
 * {inAlarm,down}" when bits 0x01 and 0x20 are set.
 */
package tridium.datax.types;

import java.io.IOException;

import tridium.datax.io.DxInputStream;
import tridium.datax.io.DxOutputStream;

public final class DxIntegerStatus extends DxStatusFlags
{  
  public final int getInt() { return value; }
  public final long getLong() { return (long)value; }
  public final float getFloat() { return (float)value; }
  public final double getDouble() { return (double)value; }
  public final String getString() { return String.valueOf(value) + ": " + super.getString();  }

  /**
   * Builds a new flags-only object, so the copy carries no int value and changes to it leave this
   * object alone.
   */
  public final DxStatusFlags getStatusFlags()
  {
    return new DxStatusFlags(this);
  }

  public final void setInt(int val) { value = val; } 

  public final void writeExternal(DxOutputStream os) throws IOException
  {
    super.writeExternal(os);
    os.writeInt(value);
  }

  public final void readExternal(DxInputStream is) throws IOException
  {    
    super.readExternal(is);
    value = is.readInt();
  }

  /**
   * A null status leaves the flags at zero, the "{ok}" state.
   */
  public DxIntegerStatus() { super(13, null); }
  public DxIntegerStatus(int val) { super(13, null); value = val; }
  public DxIntegerStatus(Integer val) { super(13, null); value = val.intValue(); }
  public DxIntegerStatus(int val, DxStatusFlags status) { super(13, status); value = val; }

  private int value;
}
