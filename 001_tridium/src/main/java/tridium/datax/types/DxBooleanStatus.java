/*
 * Pairs a boolean with the status flags inherited from DxStatusFlags. On the stream the flags go
 * first and the boolean follows, so readExternal must consume them in that same order; the text
 * form puts the value before the flag list, e.g. "true: {ok}".
 */
package tridium.datax.types;

import java.io.IOException;

import tridium.datax.io.DxInputStream;
import tridium.datax.io.DxOutputStream;

public final class DxBooleanStatus extends DxStatusFlags
{  
  public final boolean getBoolean() { return value; }
  public final String getString() { return String.valueOf(value) + ": " + super.getString(); }

  /**
   * Builds a new flags-only object from this one's bits, so changing it leaves this object's flags
   * alone.
   */
  public final DxStatusFlags getStatusFlags()
  {
    return new DxStatusFlags(this);
  }

  public final void setBoolean(boolean val) { value = val; } 

  public final void writeExternal(DxOutputStream os) throws IOException
  {
    super.writeExternal(os);
    os.writeBoolean(value);
  }

  public final void readExternal(DxInputStream is) throws IOException
  {
    super.readExternal(is);
    value = is.readBoolean();
  }

  /**
   * A null status leaves the inherited flags at zero, the "{ok}" state.
   */
  public DxBooleanStatus() { super(12, null); }
  public DxBooleanStatus(boolean val) { super(12, null); value = val; }
  public DxBooleanStatus(Boolean val) { super(12, null); value = val.booleanValue(); }
  public DxBooleanStatus(boolean val, DxStatusFlags status) { super(12, status); value = val; }

  private boolean value;
}
