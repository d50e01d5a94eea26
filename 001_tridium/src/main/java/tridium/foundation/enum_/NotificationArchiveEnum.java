/*
 * Defines the fixed set of notification archive settings as singleton subclasses of the foundation
 * Enum, each holding an ordinal and a tag. The constructor is private, so the four constants below
 * are the only instances, and getDefault returns ARCHIVE_DISABLED.
 */
package tridium.foundation.enum_;

public final class NotificationArchiveEnum extends tridium.foundation.Enum
{
  /**
   * Type code of this Enum; it differs from every code returned by the other Enum classes in this
   * package.
   */
  public final int getTypeCode() { return 39; }

//////////////////////////////////////////////////////////////////////////
// Ordinal and ID Access
//////////////////////////////////////////////////////////////////////////

 /**
  * @return the Vector of ordinals; package access for global access.
  */
  protected final java.util.Vector getOrdinalVector() { return ordinalVector; }
  /**
   * Declared above the constants, so this Vector is already created when their constructors run.
   */
  private static java.util.Vector ordinalVector = new java.util.Vector();

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  public static final NotificationArchiveEnum ARCHIVE_DISABLED = new NotificationArchiveEnum(0, "archive_disabled");
  public static final NotificationArchiveEnum ARCHIVE_LOCAL = new NotificationArchiveEnum(1, "archive_local");
  public static final NotificationArchiveEnum ARCHIVE_REMOTE = new NotificationArchiveEnum(2, "archive_remote");
  public static final NotificationArchiveEnum ARCHIVE_LOCAL_NO_SQL = new NotificationArchiveEnum(3, "archive_local_no_SQL");

  /**
   * Must stay below the constants; placed above them, it would hold null.
   */
  public static final NotificationArchiveEnum DEFAULT = ARCHIVE_DISABLED;

  public final tridium.foundation.Enum getDefault()
  {
    return DEFAULT;
  }

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

 /**
  *
  * @param ordinal The ordinal of this NotificationArchiveEnum.
  * @param tag The string tag of this NotificationArchiveEnum.
  */
  private NotificationArchiveEnum(int ordinal, String tag)
  {
    // Ordinal and tag go only to the base class; unlike MonthEnum, this type keeps no full tag.
    super(ordinal, tag);
  }
}
