/*
 * Serial stop-bit settings of one, one and a half, or two bits as singleton constants with tag and
 * id lookups; DEFAULT is one stop bit.
 */
package tridium.foundation.enum_;

import java.util.Vector;

import tridium.foundation.Enum;
import tridium.nre.util.IntHashtable;

/**
 * Ids are 1 for one bit, 2 for two bits and 3 for one and a half, so id 3 means 1.5 stop bits
 * rather than three, and no constant uses id 0.
 */
public final class CommStopBitsEnum extends Enum
{

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static Vector ordinalVector = new Vector();
  /**
   * Declared ahead of the constants so this static table exists when they are constructed.
   */
  private static IntHashtable idHashtable = new IntHashtable();

////////////////////////////////////////////////////////////////
// Enumerated constants
////////////////////////////////////////////////////////////////

  public static final CommStopBitsEnum
    STOP_BITS_1  = new CommStopBitsEnum(1, "stopBit_1"),
    STOP_BITS_1_5= new CommStopBitsEnum(3, "stopBits_1_5"),
    STOP_BITS_2  = new CommStopBitsEnum(2, "stopBits_2"),
    DEFAULT      = STOP_BITS_1;

////////////////////////////////////////////////////////////////
// Enum
////////////////////////////////////////////////////////////////

  /**
   * @undoc
   */
  public final int getTypeCode()
  {
    return 35;
  }

  /**
   * @undoc
   */
  protected final Vector getOrdinalVector()
  {
    return ordinalVector;
  }

  /**
   * @undoc
   */
  protected final IntHashtable getIdHashtable()
  {
    return idHashtable;
  }

  /**
   * Parse by tag string value.
   */
  public static final CommStopBitsEnum parseTag(String tag)
  {
    // Tags differ in form: one bit uses "stopBit_1" in the singular while the others start with
    // "stopBits_", so a tag lookup must use the exact spelling.
    return (CommStopBitsEnum)DEFAULT.valueOfTag(tag);
  }

  /**
   * Parse by integer id.
   */
  public static final CommStopBitsEnum parseId(int id)
  {
    return (CommStopBitsEnum)DEFAULT.valueOfId(id);
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Not externally constructable.
   */
  private CommStopBitsEnum(int ordinal, String tag)
  {
    super(ordinal, tag);
  }

}
