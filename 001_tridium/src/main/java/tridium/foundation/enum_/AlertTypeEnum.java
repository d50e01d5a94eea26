/*
 * Fixed set of three alert kinds (change-of-state count, runtime and equipment failure) with
 * ordinals 0 to 2 and camel-case tags; DEFAULT is the first of them.
 */
package tridium.foundation.enum_;

import java.util.Vector;

import tridium.foundation.Enum;

public final class AlertTypeEnum extends Enum
{

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static Vector ordinalVector = new Vector();

////////////////////////////////////////////////////////////////
// Enumerated constants
////////////////////////////////////////////////////////////////

  public static final AlertTypeEnum
    CHANGE_OF_STATE_COUNT = new AlertTypeEnum(0, "changeOfStateCount"),
    RUNTIME = new AlertTypeEnum(1, "runtime"),
    EQUIPMENT_FAILURE = new AlertTypeEnum(2, "equipmentFailure"),
    DEFAULT = CHANGE_OF_STATE_COUNT;

////////////////////////////////////////////////////////////////
// Enum
////////////////////////////////////////////////////////////////

  /**
   * @undoc
   */
  public final int getTypeCode()
  {
    return 1;
  }

  /**
   * @undoc
   */
  public static final AlertTypeEnum parseId(int id)
  {
    // Resolves an id by calling the inherited instance method valueOfId on DEFAULT and casting the
    // result to AlertTypeEnum.
    return (AlertTypeEnum)DEFAULT.valueOfId(id);
  }

  /**
   * @undoc
   */
  public static final AlertTypeEnum parseTag(String tag)
  {
    // Same approach as parseId but keyed by the tag string, for example "runtime" for RUNTIME.
    return (AlertTypeEnum)DEFAULT.valueOfTag(tag);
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
  private AlertTypeEnum(int ordinal, String tag)
  {
    // Private so only the three constants above are created; ordinal and tag go straight to the
    // Enum base constructor.
    super(ordinal, tag);
  }

}
