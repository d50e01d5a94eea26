package tridium.foundation.enum_;

/**
 * Ordinals 0 to 5 are contiguous. DEFAULT is CHANGE_OF_BITSTRING, the value with ordinal 0.
 */
public final class EventTypeEnum extends tridium.foundation.Enum
{
  /**
   * The type code is 7.
   */
  public final int getTypeCode() { return 7; }

//////////////////////////////////////////////////////////////////////////
// Ordinal and ID Access
//////////////////////////////////////////////////////////////////////////

 /**
  * @return the Vector of ordinals; package access for global access.
  */
  protected final java.util.Vector getOrdinalVector() { return ordinalVector; }
  /**
   * Keep this above the constants, because static fields are set up in order.
   */
  private static java.util.Vector ordinalVector = new java.util.Vector();

 /**
  * By calling this method instead of DEFAULT.valueOfId directly,
  * the class is forced to load.
  *
  * @return the EventTypeEnum that corresponds with the given BACnet int.
  */
  public static final EventTypeEnum parseId(int id)
  {
    // Ids equal the ordinals below. For example, 5 gives OUT_OF_RANGE.
    return (EventTypeEnum)DEFAULT.valueOfId(id);
  }

 /**
  * By calling this method instead of DEFAULT.valueOfTag directly,
  * the class is forced to load.
  *
  * @return the EventTypeEnum that corresponds with the given tag.
  */
  public static final EventTypeEnum parseTag(String tag)
  {
    return (EventTypeEnum)DEFAULT.valueOfTag(tag);
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  public static final EventTypeEnum CHANGE_OF_BITSTRING  = new EventTypeEnum(0, "change_of_bitstring");
  public static final EventTypeEnum CHANGE_OF_STATE      = new EventTypeEnum(1, "change_of_state");
  public static final EventTypeEnum CHANGE_OF_VALUE      = new EventTypeEnum(2, "change_of_value");
  public static final EventTypeEnum COMMAND_FAILURE      = new EventTypeEnum(3, "command_failure");
  public static final EventTypeEnum FLOATING_LIMIT       = new EventTypeEnum(4, "floating_limit");
  public static final EventTypeEnum OUT_OF_RANGE         = new EventTypeEnum(5, "out_of_range");

  /**
   * Must follow CHANGE_OF_BITSTRING in the file, or DEFAULT would be null.
   */
  public static final EventTypeEnum DEFAULT = CHANGE_OF_BITSTRING;

  public final tridium.foundation.Enum getDefault()
  {
    return DEFAULT;
  }

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

 /**
  *
  * @param ordinal The BACnet value of this EventTypeEnum.
  * @param tag The string tag for this EventTypeEnum.
  */
  private EventTypeEnum(int ordinal, String tag)
  {
    super(ordinal, tag);
  }
}
