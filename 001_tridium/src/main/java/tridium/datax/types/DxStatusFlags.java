/*
 * Keeps the six status bits named in TAGS in one int and is the base for the value-plus-status
 * types, which call the protected constructor with their own type code and write these flags
 * before their value. Each bit has a getter that tests it and a setter that sets or clears just
 * that bit; the whole int is written and read as one int.
 */
package tridium.datax.types;

import java.io.IOException;

import tridium.datax.DxObject;
import tridium.datax.DxTypeMismatchException;
import tridium.datax.io.DxInputStream;
import tridium.datax.io.DxOutputStream;

public class DxStatusFlags extends DxObject
{
  /**
   * A flag value of 0 ranks above any non-zero one; among non-zero values the larger number ranks
   * higher. E.g. this 0 against 4 gives 1, this 4 against 0 gives -1, and this 1 against 4 gives
   * -1.
   */
  public int compareTo(DxObject other) throws DxTypeMismatchException
  { 
    int cur = other.getInt(); 
    if (cur == flags) return 0; 
    if (flags == 0) return 1;
    if (cur == 0 || cur > flags) return -1;
    return 1; 
  }

  public int getInt() { return flags; }
  public String getString()
  {
    if (flags == 0) return "{ok}";
    StringBuffer s = new StringBuffer();
    s.append('{');
    // x walks the bits 0x01 to 0x20 in step with TAGS, so flags 0x05 prints
    // "{inAlarm,overridden}"; bits above 0x20 have no name, so 0x40 alone prints "{}".
    int x = 1;
    boolean first = true;
    for(int i=0; i<TAGS.length; ++i, x <<= 1)
      if ((x & flags) != 0)
      {
        if (first) first = false; else s.append(',');        
        s.append(TAGS[i]);
      }
    s.append('}');
    return s.toString();
  }

  /**
   * Returns this object itself; the status subclasses instead return a new flags-only copy.
   */
  public DxStatusFlags getStatusFlags() { return this; }

  public final int getFlags() { return flags; }

  public final boolean isInAlarm() { return (flags & IN_ALARM_BIT) != 0; }
  /**
   * Setting ORs the bit in and clearing ANDs it out, leaving other bits untouched, as in each
   * setter below; e.g. clearing fault on 0x03 gives 0x01.
   */
  public final void setInAlarm(boolean b)
  {
    if (b) flags |= IN_ALARM_BIT;
    else flags &= ~IN_ALARM_BIT;
  }

  public final boolean isFault() { return (flags & FAULT_BIT) != 0; }
  public final void setFault(boolean b)
  {
    if (b) flags |= FAULT_BIT;
    else flags &= ~FAULT_BIT;
  }

  public final boolean isOverridden() { return (flags & OVERRIDDEN_BIT) != 0; }
  public final void setOverridden(boolean b)
  {
    if (b) flags |= OVERRIDDEN_BIT;
    else flags &= ~OVERRIDDEN_BIT;
  }

  public final boolean isOutOfService() { return (flags & OUT_OF_SERVICE_BIT) != 0; }
  public final void setOutOfService(boolean b)
  {
    if (b) flags |= OUT_OF_SERVICE_BIT;
    else flags &= ~OUT_OF_SERVICE_BIT;
  }

  public final boolean isUnackedAlarm() { return (flags & UNACKED_ALARM_BIT) != 0; }
  public final void setUnackedAlarm(boolean b)
  {
    if (b) flags |= UNACKED_ALARM_BIT;
    else flags &= ~UNACKED_ALARM_BIT;
  }

  public final boolean isDown() { return (flags & DOWN_BIT) != 0; }
  public final void setDown(boolean b)
  {
    if (b) flags |= DOWN_BIT;
    else flags &= ~DOWN_BIT;
  }

  public void writeExternal(DxOutputStream os) throws IOException
  {
    os.writeInt(flags);
  }

  public void readExternal(DxInputStream is) throws IOException
  {
    flags = is.readInt();
  }

  public DxStatusFlags() { super(11); }
  public DxStatusFlags(int f) { super(11); flags = f; }
  /**
   * A null source leaves the flags at 0, the "{ok}" state.
   */
  public DxStatusFlags(DxStatusFlags f) 
  { 
    super(11); 
    if (f != null) flags = f.flags; 
  }

  /**
   * Lets subclasses supply their own type code while copying flags the same way as the public copy
   * constructor.
   */
  protected DxStatusFlags(int type, DxStatusFlags f)
  {
    super(type);
    if (f != null) flags = f.flags;
  }

  private int flags;

  /**
   * Order must match the bit values below, since getString names bit 1 << i with TAGS[i].
   */
  public static final String[] TAGS = { "inAlarm", "fault", "overridden", "outOfService", "unackedAlarm", "down" };

  public static final int IN_ALARM_BIT      = 0x0001;
  public static final int FAULT_BIT         = 0x0002;
  public static final int OVERRIDDEN_BIT    = 0x0004;
  public static final int OUT_OF_SERVICE_BIT = 0x0008;
  public static final int UNACKED_ALARM_BIT = 0x0010;
  public static final int DOWN_BIT          = 0x0020;
}
