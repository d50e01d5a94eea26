/*
 * Three archive modes, disabled, local and remote, held as singleton constants with ordinals 0 to
 * 2; DEFAULT aliases ARCHIVE_DISABLED.
 */
package tridium.foundation.enum_;

import java.util.Vector;

import tridium.foundation.Enum;

/**
 * Unlike several enums here it declares no parseId or parseTag, so callers reach values through
 * the constants or inherited methods.
 */
public final class ArchiveModeEnum extends Enum
{

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static Vector ordinalVector = new Vector();

////////////////////////////////////////////////////////////////
// Enumerated constants
////////////////////////////////////////////////////////////////

  public static final ArchiveModeEnum
    ARCHIVE_DISABLED  = new ArchiveModeEnum(0, "archive_disabled"),
    ARCHIVE_LOCAL = new ArchiveModeEnum(1, "archive_local"),
    ARCHIVE_REMOTE = new ArchiveModeEnum(2, "archive_remote"),
    DEFAULT   = ARCHIVE_DISABLED;


////////////////////////////////////////////////////////////////
// Enum
////////////////////////////////////////////////////////////////

  /**
   * @undoc
   */
  public final int getTypeCode()
  {
    return 2;
  }

  /**
   * @undoc
   */
  protected final Vector getOrdinalVector()
  {
    // Hands out the static vector owned by this class alone; it is declared before the constants,
    // so it is already initialized when their constructors run.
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
  private ArchiveModeEnum(int ordinal, String tag)
  {
    super(ordinal, tag);
  }

}
