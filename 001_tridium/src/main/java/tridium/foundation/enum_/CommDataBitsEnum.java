/*
 * Serial data-bit settings 5 to 8, whose ids equal the bit count itself; DEFAULT is eight bits.
 * Besides the ordinal vector, each comm enum here keeps a static id hashtable, exposed through
 * getIdHashtable.
 */
package tridium.foundation.enum_;

import java.util.Vector;

import tridium.foundation.Enum;
import tridium.nre.util.IntHashtable;

public final class CommDataBitsEnum extends Enum
{

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static Vector ordinalVector = new Vector();
  /**
   * Static fields initialize in textual order, so this table already exists when the constants
   * below are constructed.
   */
  private static IntHashtable idHashtable = new IntHashtable();

////////////////////////////////////////////////////////////////
// Enumerated constants
////////////////////////////////////////////////////////////////

  public static final CommDataBitsEnum
    DATA_BITS_5  = new CommDataBitsEnum(5, "dataBits_5"),
    DATA_BITS_6  = new CommDataBitsEnum(6, "dataBits_6"),
    DATA_BITS_7  = new CommDataBitsEnum(7, "dataBits_7"),
    DATA_BITS_8  = new CommDataBitsEnum(8, "dataBits_8"),
    DEFAULT      = DATA_BITS_8;

////////////////////////////////////////////////////////////////
// Enum
////////////////////////////////////////////////////////////////

  /**
   * @undoc
   */
  public final int getTypeCode()
  {
    return 34;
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
  public static final CommDataBitsEnum parseTag(String tag)
  {
    return (CommDataBitsEnum)DEFAULT.valueOfTag(tag);
  }

  /**
   * Parse by integer id.
   */
  public static final CommDataBitsEnum parseId(int id)
  {
    // Ids are the bit counts 5 to 8 rather than positions counted from 0, so the argument is the
    // count itself, for example 7 for DATA_BITS_7.
    return (CommDataBitsEnum)DEFAULT.valueOfId(id);
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Not externally constructable.
   */
  private CommDataBitsEnum(int ordinal, String tag)
  {
    // Here the ordinal is the bit count, handed with the tag to the Enum base constructor.
    super(ordinal, tag);
  }

}
