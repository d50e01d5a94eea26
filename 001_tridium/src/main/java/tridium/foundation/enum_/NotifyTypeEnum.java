package tridium.foundation.enum_;

public final class NotifyTypeEnum extends tridium.foundation.Enum
{
  /**
   * The type code is 11.
   */
  public final int getTypeCode() { return 11; }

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
  * @return the NotifyTypeEnum that corresponds with the given BACnet int id.
  */
  public static final NotifyTypeEnum parseId(int id)
  {
    // Ids equal the ordinals 0 to 4. For example, 2 gives ACK_NOTIFICATION.
    return (NotifyTypeEnum)DEFAULT.valueOfId(id);
  }

 /**
  * By calling this method instead of DEFAULT.valueOfTag directly,
  * the class is forced to load.
  *
  * @return the NotifyTypeEnum that corresponds with the given tag.
  */
  public static final NotifyTypeEnum parseTag(String tag)
  {
    return (NotifyTypeEnum)DEFAULT.valueOfTag(tag);
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  public static final NotifyTypeEnum ALARM            = new NotifyTypeEnum(0, "alarm");
  public static final NotifyTypeEnum EVENT            = new NotifyTypeEnum(1, "event");
  public static final NotifyTypeEnum ACK_NOTIFICATION = new NotifyTypeEnum(2, "ack_notification");
  public static final NotifyTypeEnum ALERT            = new NotifyTypeEnum(3, "alert");
  public static final NotifyTypeEnum DISPLAY_ACK      = new NotifyTypeEnum(4, "display_ack");

  /**
   * Must follow ALARM, or DEFAULT would be null.
   */
  public static final NotifyTypeEnum DEFAULT = ALARM;

  public final tridium.foundation.Enum getDefault()
  {
    return DEFAULT;
  }

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

 /**
  *
  * @param ordinal The BACnet value of this NotifyTypeEnum.
  * @param tag The string tag for this NotifyTypeEnum.
  */
  private NotifyTypeEnum(int ordinal, String tag)
  {
    super(ordinal, tag);
  }

  /**
   * Names the editor class as a string. Renaming or moving that class breaks this silently at
   * compile time.
   */
  public final String getEditorClassName() { return "tridium.ui.editors.NotifyTypeEnumEditor"; }
}
