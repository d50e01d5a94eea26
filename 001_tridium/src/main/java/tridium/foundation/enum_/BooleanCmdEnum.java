/*
 * Three-way boolean command, true, false or auto, as singleton constants; DEFAULT is AUTO, not
 * either boolean value.
 */
package tridium.foundation.enum_;

import java.util.Vector;

import tridium.foundation.Enum;

/**
 * Ordinals do not follow the usual 0-is-false rule: TRUE is 0, FALSE is 1 and AUTO is 2, so an id
 * must not be turned into a boolean by its numeric value.
 */
public final class BooleanCmdEnum extends Enum
{

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static Vector ordinalVector = new Vector();

////////////////////////////////////////////////////////////////
// Enumerated constants
////////////////////////////////////////////////////////////////

  public static final BooleanCmdEnum
    TRUE  = new BooleanCmdEnum(0, "true"),
    FALSE = new BooleanCmdEnum(1, "false"),
    AUTO  = new BooleanCmdEnum(2, "auto"),
    DEFAULT   = AUTO;


////////////////////////////////////////////////////////////////
// Enum
////////////////////////////////////////////////////////////////

  /**
   * @undoc
   */
  public final int getTypeCode()
  {
    return 3;
  }

  /**
   * @undoc
   */
  public static final BooleanCmdEnum parseId(int id)
  {
    // Resolves an id, for example 2 for AUTO, by calling valueOfId on DEFAULT and casting the
    // result to this type.
    return (BooleanCmdEnum)DEFAULT.valueOfId(id);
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
  public final Enum getDefault()
  {
    return DEFAULT;
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Not externally constructable.
   */
  private BooleanCmdEnum(int ordinal, String tag)
  {
    super(ordinal, tag);
  }

}
