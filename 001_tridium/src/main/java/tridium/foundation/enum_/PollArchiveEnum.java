package tridium.foundation.enum_;

/**
 * PollArchiveEnum is used by components for defining the group archive 
 * to which they belong.
 */
final public class PollArchiveEnum extends tridium.foundation.Enum
{
  /**
   * The type code is 38.
   */
  public final int getTypeCode() { return 38; }

//////////////////////////////////////////////////////////////////////////
// Ordinal and ID Access
//////////////////////////////////////////////////////////////////////////

 /**
  * @return the Vector of ordinals; package access for global access.
  */
  protected final java.util.Vector getOrdinalVector() { return ordinalVector; }
  /**
   * Keep this above the constants, because static fields are set up in textual order.
   */
  private static java.util.Vector ordinalVector = new java.util.Vector();

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  final static public PollArchiveEnum ARCHIVE_DISABLED = new PollArchiveEnum(0, "archive_disabled");
  
  /**
   * Each group number is one less than its ordinal. For example, ARCHIVE_GROUP_3 has ordinal 4.
   */
  final static public PollArchiveEnum ARCHIVE_GROUP_0 = new PollArchiveEnum(1, "archive_group_0");  
  final static public PollArchiveEnum ARCHIVE_GROUP_1 = new PollArchiveEnum(2, "archive_group_1");  
  final static public PollArchiveEnum ARCHIVE_GROUP_2 = new PollArchiveEnum(3, "archive_group_2");  
  final static public PollArchiveEnum ARCHIVE_GROUP_3 = new PollArchiveEnum(4, "archive_group_3");  
  final static public PollArchiveEnum ARCHIVE_GROUP_4 = new PollArchiveEnum(5, "archive_group_4");  
  final static public PollArchiveEnum ARCHIVE_GROUP_5 = new PollArchiveEnum(6, "archive_group_5");  
  final static public PollArchiveEnum ARCHIVE_GROUP_6 = new PollArchiveEnum(7, "archive_group_6");  
  final static public PollArchiveEnum ARCHIVE_GROUP_7 = new PollArchiveEnum(8, "archive_group_7");

 /**
  * Group g has ordinal g + 1, since ordinal 0 is ARCHIVE_DISABLED.
  */
  final public static PollArchiveEnum forGroup(int g)
  {
    // For example, g = 0 gives ordinal 1, which is ARCHIVE_GROUP_0, and g = 7 gives ordinal 8. g =
    // -1 gives ARCHIVE_DISABLED.
    return (PollArchiveEnum) DEFAULT.valueOfOrdinal(g + 1);
  }
  
  /**
   * Returns DEFAULT at call time. By then static setup has finished, even though DEFAULT is
   * declared further down.
   */
  final public tridium.foundation.Enum getDefault()
  {
    return DEFAULT;
  }

  /**
   * Must stay after ARCHIVE_DISABLED, or DEFAULT would be null.
   */
  public static final PollArchiveEnum DEFAULT = ARCHIVE_DISABLED;

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

 /**
  *
  * @param ordinal The ordinal of this PollArchiveEnum.
  * @param tag The string tag of this PollArchiveEnum.
  */
  private PollArchiveEnum(int ordinal, String tag)
  {
    super(ordinal, tag);
  }
}
