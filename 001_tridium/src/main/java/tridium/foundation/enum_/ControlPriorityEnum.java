package tridium.foundation.enum_;

/**
 * Ordinals run 1 to 16 and match the level number, so there is no ordinal 0. Each constant also
 * carries a full display tag.
 */
public final class ControlPriorityEnum extends tridium.foundation.Enum
{
  /**
   * Each enum class in this package returns its own type code. This one is 4.
   */
  public final int getTypeCode() { return 4; }

//////////////////////////////////////////////////////////////////////////
// Ordinal and ID Access
//////////////////////////////////////////////////////////////////////////

 /**
  * @return the Vector of ordinals; package access for global access.
  */
  protected final java.util.Vector getOrdinalVector() { return ordinalVector; }
  /**
   * Static fields are set up in the order they appear. This Vector must stay above the constants,
   * or any use of it while the constructors run would see null.
   */
  private static java.util.Vector ordinalVector = new java.util.Vector();

 /**
  * @return the IntHashtable of IDs; package access for global access.
  */
  protected final tridium.nre.util.IntHashtable getIdHashtable() { return idHashtable; }
  /**
   * The same ordering rule applies: keep this field above the LEVEL_ constants.
   */
  private static tridium.nre.util.IntHashtable idHashtable = new tridium.nre.util.IntHashtable();

 /**
  * @return the Hashtable of tags; package access for global access.
  */
  protected final java.util.Hashtable getTagHashtable() { return tagHashtable; }
  /**
   * The same ordering rule applies: keep this field above the LEVEL_ constants.
   */
  private static java.util.Hashtable tagHashtable = new java.util.Hashtable();

 /**
  * By calling this method instead of DEFAULT.valueOfId directly,
  * the class is forced to load.
  *
  * @return the Enum that corresponds with the given commandPriority.
  */
  public static final ControlPriorityEnum parseId(int commandPriority)
  {
    // DEFAULT is only the object the lookup is called on. The result depends on commandPriority,
    // not on DEFAULT.
    return (ControlPriorityEnum)DEFAULT.valueOfId(commandPriority);
  }

 /**
  * By calling this method instead of DEFAULT.valueOfOrdinal directly,
  * the class is forced to load.
  *
  * @return the Enum that corresponds with the given controlPriority.
  */
  public static final ControlPriorityEnum parseOrdinal(int controlPriority)
  {
    // For example, parseOrdinal(8) gives LEVEL_8 (MANUAL_OPERATOR), because ordinals equal level
    // numbers.
    return (ControlPriorityEnum)DEFAULT.valueOfOrdinal(controlPriority);
  }

 /**
  * By calling this method instead of DEFAULT.valueOfTag directly,
  * the class is forced to load.
  *
  * @return the Enum that corresponds with the given tag.
  */
  public static final ControlPriorityEnum parseTag(String tag)
  {
    return (ControlPriorityEnum)DEFAULT.valueOfTag(tag);
  }

//////////////////////////////////////////////////////////////////////////
// Commandable Priority
//////////////////////////////////////////////////////////////////////////

  public static final ControlPriorityEnum LEVEL_1  = new ControlPriorityEnum(1,  "level_1",  "Manual Life Safety (1)");
  /**
   * Lower numbers are the higher priorities. The full tag ends with the level number in brackets
   * so it can be shown as is.
   */
  public static final ControlPriorityEnum LEVEL_2  = new ControlPriorityEnum(2,  "level_2",  "Automatic Life Safety (2)");
  public static final ControlPriorityEnum LEVEL_3  = new ControlPriorityEnum(3,  "level_3",  "Special Program A (3)");
  public static final ControlPriorityEnum LEVEL_4  = new ControlPriorityEnum(4,  "level_4",  "Special Program B (4)");
  public static final ControlPriorityEnum LEVEL_5  = new ControlPriorityEnum(5,  "level_5",  "Critical Equipment Control (5)");
  public static final ControlPriorityEnum LEVEL_6  = new ControlPriorityEnum(6,  "level_6",  "Minimum On Off (6)");
  public static final ControlPriorityEnum LEVEL_7  = new ControlPriorityEnum(7,  "level_7",  "Special Program C (7)");
  public static final ControlPriorityEnum LEVEL_8  = new ControlPriorityEnum(8,  "level_8",  "Manual Operator (8)");
  public static final ControlPriorityEnum LEVEL_9  = new ControlPriorityEnum(9,  "level_9",  "Demand Limiting (9)");
  public static final ControlPriorityEnum LEVEL_10 = new ControlPriorityEnum(10, "level_10", "Special Program D (10)");
  public static final ControlPriorityEnum LEVEL_11 = new ControlPriorityEnum(11, "level_11", "Temperature Override (11)");
  public static final ControlPriorityEnum LEVEL_12 = new ControlPriorityEnum(12, "level_12", "Stop Optimization (12)");
  public static final ControlPriorityEnum LEVEL_13 = new ControlPriorityEnum(13, "level_13", "Start Optimization (13)");
  public static final ControlPriorityEnum LEVEL_14 = new ControlPriorityEnum(14, "level_14", "Duty Cycling (14)");
  public static final ControlPriorityEnum LEVEL_15 = new ControlPriorityEnum(15, "level_15", "Outside Air Optimization (15)");
  public static final ControlPriorityEnum LEVEL_16 = new ControlPriorityEnum(16, "level_16", "Schedule (16)");

 /**
  * The MANUAL_LIFE_SAFETY priority.
  */
  public static final ControlPriorityEnum MANUAL_LIFE_SAFETY = LEVEL_1;

 /**
  * The AUTOMATIC_LIFE_SAFETY priority.
  */
  public static final ControlPriorityEnum AUTOMATIC_LIFE_SAFETY = LEVEL_2;

 /**
  * The CRITICAL_EQUIPMENT_CONTROL priority.
  */
  public static final ControlPriorityEnum CRITICAL_EQUIPMENT_CONTROL = LEVEL_5;

 /**
  * The MINIMUM_ON_OFF priority.
  */
  public static final ControlPriorityEnum MINIMUM_ON_OFF = LEVEL_6;

 /**
  * The MANUAL_OPERATOR priority.
  */
  public static final ControlPriorityEnum MANUAL_OPERATOR = LEVEL_8;

 /**
  * The full tag of the relinquish default.
  */
  public static final String RELINQUISH_DEFAULT_FULL_TAG = "Relinquish Default";

 /**
  * The DEFAULT (SCHEDULE) priority.
  */
  public static final ControlPriorityEnum DEFAULT = LEVEL_16;

  /**
   * Returns LEVEL_16, the schedule level, not a separate relinquish-default value.
   */
  public final tridium.foundation.Enum getDefault()
  {
    return DEFAULT;
  }

//////////////////////////////////////////////////////////////////////////
// Full Tag
//////////////////////////////////////////////////////////////////////////

 /**
  * @return the full tag of this ControlPriorityEnum.
  */
  public final String getFullTag() { return fullTag; }
  /**
   * Set once in the constructor. The base class holds only the ordinal and the short tag.
   */
  private String fullTag;

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

 /**
  * The private constructor.
  *
  * @param ordinal The ordinal of this ControlPriorityEnum.
  * @param tag The tag (string representation) of this ControlPriorityEnum.
  * @param fullTag The full name tag of this ControlPriorityEnum.
  */
  private ControlPriorityEnum(int ordinal, String tag, String fullTag)
  {
    // The base class takes only the ordinal and tag. The full tag stays in this class.
    super(ordinal, tag);
    this.fullTag = fullTag;
  }
}
