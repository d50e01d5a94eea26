/*
 * Closed set of two action constants, direct and reverse, each built once with an integer ordinal
 * and a tag; DEFAULT is not a third constant but a second name for DIRECT.
 */
package tridium.foundation.enum_;

import java.util.Vector;

import tridium.foundation.Enum;

/**
 * With a private constructor, the constants below are the only instances this class creates, so
 * two ActionEnum values can be compared by identity.
 */
public final class ActionEnum extends Enum
{

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static Vector ordinalVector = new Vector();

////////////////////////////////////////////////////////////////
// Enumerated constants
////////////////////////////////////////////////////////////////

  public static final ActionEnum
    DIRECT  = new ActionEnum(0, "direct"),
    REVERSE = new ActionEnum(1, "reverse"),
    DEFAULT = DIRECT;

////////////////////////////////////////////////////////////////
// Enum
////////////////////////////////////////////////////////////////

  /**
   * @undoc
   */
  public final int getTypeCode()
  {
    // Fixed code 0 identifies this enum type; each enum in this package returns its own distinct
    // code.
    return 0;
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
    // Returns the very same object as DIRECT, since DEFAULT only aliases it.
    return DEFAULT;
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Not externally constructable.
   */
  private ActionEnum(int ordinal, String tag)
  {
    super(ordinal, tag);
  }

}
