package tridium.foundation.enum_;

/**
 * Ordinals 0 to 4 are contiguous, then UNKNOWN jumps to 64. Lookups should not assume a dense
 * range.
 */
public final class EventStateEnum extends tridium.foundation.Enum
{
  public final int getTypeCode() { return 6; }

//////////////////////////////////////////////////////////////////////////
// Ordinal and ID Access
//////////////////////////////////////////////////////////////////////////

 /**
  * @return the Vector of ordinals; package access for global access.
  */
  protected final java.util.Vector getOrdinalVector() { return ordinalVector; }
  /**
   * Must stay above the constants so it exists before any of them is constructed.
   */
  private static java.util.Vector ordinalVector = new java.util.Vector();

 /**
  * @return the IntHashtable of IDs; package access for global access.
  */
  protected final tridium.nre.util.IntHashtable getIdHashtable() { return idHashtable; }
  /**
   * Must also stay above the constants, for the same reason.
   */
  private static tridium.nre.util.IntHashtable idHashtable = new tridium.nre.util.IntHashtable();

 /**
  * Indicates whether this Enum value indicates an "alarm" or not.
  *
  * @return true if this Enum indicates an alarm.
  */
  public final boolean isInAlarm() { return this != NORMAL; }

 /**
  * Indicates whether this Enum value indicates an "off-normal" or not.
  *
  * @return true if this Enum indicates an off-normal.
  */
  public final boolean isOffnormal() { return this != NORMAL && this != FAULT; }

 /**
  * By calling this method instead of DEFAULT.valueOfId directly,
  * the class is forced to load.
  *
  * @param id the BACnet id of the EventStateEnum to retrieve.
  * @return the EventStateEnum that corresponds with the given id.
  */
  public static final EventStateEnum parseId(int id)
  {
    // Ids are the same numbers as the ordinals below, so 64 gives UNKNOWN.
    return (EventStateEnum)DEFAULT.valueOfId(id);
  }

 /**
  * By calling this method instead of DEFAULT.valueOfTag directly,
  * the class is forced to load.
  *
  * @param tag the tag of the EventStateEnum to retrieve.
  * @return the EventStateEnum that corresponds with the given tag.
  */
  public static final EventStateEnum parseTag(String tag)
  {
    return (EventStateEnum)DEFAULT.valueOfTag(tag);
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  public static final EventStateEnum NORMAL     = new EventStateEnum(0, "normal");
  /**
   * The checks below compare by identity. That works because the private constructor allows only
   * these instances.
   */
  public static final EventStateEnum FAULT      = new EventStateEnum(1, "fault");
  public static final EventStateEnum OFFNORMAL  = new EventStateEnum(2, "offnormal");
  public static final EventStateEnum HIGH_LIMIT = new EventStateEnum(3, "high_limit");
  public static final EventStateEnum LOW_LIMIT  = new EventStateEnum(4, "low_limit");
  /**
   * UNKNOWN counts as both in alarm and off-normal, since it is neither NORMAL nor FAULT.
   */
  public static final EventStateEnum UNKNOWN    = new EventStateEnum(64,"unknown");

  /**
   * Must follow NORMAL, or DEFAULT would be null.
   */
  public static final EventStateEnum DEFAULT = NORMAL;

  public final tridium.foundation.Enum getDefault()
  {
    return DEFAULT;
  }

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

 /**
  *
  * @param ordinal The BACnet value of this EventStateEnum.
  * @param tag The string tag for this EventStateEnum.
  */
  private EventStateEnum(int ordinal, String tag)
  {
    super(ordinal, tag);
  }
}
