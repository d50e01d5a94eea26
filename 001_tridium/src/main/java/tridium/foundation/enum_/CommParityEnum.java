/*
 * Serial parity settings none, odd, even, mark and space with ids 0 to 4, exposed as singleton
 * constants with tag and id lookups; DEFAULT is none.
 */
package tridium.foundation.enum_;

import java.util.Vector;

import tridium.foundation.Enum;
import tridium.nre.util.IntHashtable;

/**
 * Constants are declared in a different order from their ids (even 2, mark 3, odd 1, none 0, space
 * 4), so construction order does not follow id order.
 */
public final class CommParityEnum extends Enum
{

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static Vector ordinalVector = new Vector();
  /**
   * Static and declared above the constants, so it is initialized before their constructors run;
   * getIdHashtable hands it out.
   */
  private static IntHashtable idHashtable = new IntHashtable();

////////////////////////////////////////////////////////////////
// Enumerated constants
////////////////////////////////////////////////////////////////

  public static final CommParityEnum
    PARITY_EVEN  = new CommParityEnum(2, "even"),
    PARITY_MARK  = new CommParityEnum(3, "mark"),
    PARITY_ODD   = new CommParityEnum(1, "odd"),
    PARITY_NONE  = new CommParityEnum(0, "none"),
    PARITY_SPACE = new CommParityEnum(4, "space"),
    DEFAULT      = PARITY_NONE;

////////////////////////////////////////////////////////////////
// Enum
////////////////////////////////////////////////////////////////

  /**
   * @undoc
   */
  public final int getTypeCode()
  {
    return 36;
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
  public static final CommParityEnum parseTag(String tag)
  {
    return (CommParityEnum)DEFAULT.valueOfTag(tag);
  }

  /**
   * Parse by integer id.
   */
  public static final CommParityEnum parseId(int id)
  {
    // Takes the numeric parity id, for example 1 for PARITY_ODD, and casts what valueOfId on
    // DEFAULT returns.
    return (CommParityEnum)DEFAULT.valueOfId(id);
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Not externally constructable.
   */
  private CommParityEnum(int ordinal, String tag)
  {
    super(ordinal, tag);
  }

}
