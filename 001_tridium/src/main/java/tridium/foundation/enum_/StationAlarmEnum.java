package tridium.foundation.enum_;

public final class StationAlarmEnum extends tridium.foundation.Enum
{
  /**
   * The type code is 14.
   */
  public final int getTypeCode() { return 14; }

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

 /**
  * By calling this method instead of DEFAULT.valueOfId directly,
  * the class is forced to load.
  *
  * @return the StationAlarmEnum that corresponds with the given id.
  */
  public static final StationAlarmEnum parseId(int id)
  {
    // Ids equal the ordinals 0 to 12.
    return (StationAlarmEnum)DEFAULT.valueOfId(id);
  }

 /**
  * By calling this method instead of DEFAULT.valueOfTag directly,
  * the class is forced to load.
  *
  * @return the StationAlarmEnum that corresponds with the given tag.
  */
  public static final StationAlarmEnum parseTag(String tag)
  {
    // Tags are camelCase, for example "stationUp", unlike the snake_case tags in the other enums
    // here.
    return (StationAlarmEnum)DEFAULT.valueOfTag(tag);
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  public static final StationAlarmEnum STATION_UP  = new StationAlarmEnum(0, "stationUp");
  public static final StationAlarmEnum STATION_DOWN  = new StationAlarmEnum(1, "stationDown");
  /**
   * Alarm and recovery values come in pairs with adjacent ordinals, for example 3 and 5, 6 and 7,
   * 8 and 9.
   */
  public static final StationAlarmEnum STATION_BOOT  = new StationAlarmEnum(2, "stationBoot");

  public static final StationAlarmEnum POWER_LOST  = new StationAlarmEnum(3, "powerLost");
  public static final StationAlarmEnum POWER_LOST_SHUTDOWN  = new StationAlarmEnum(4, "powerLostShutdown");
  public static final StationAlarmEnum POWER_RESTORED = new StationAlarmEnum(5, "powerRestored"); 
  
  public static final StationAlarmEnum BATTERY_FAILED = new StationAlarmEnum(6, "batteryTestFailed"); 
  public static final StationAlarmEnum BATTERY_PASSED = new StationAlarmEnum(7, "batteryTestPassed");

  /**
   * The constant says CPU but the tag says "mainBoardTemp". Lookups by tag must use the tag.
   */
  public static final StationAlarmEnum CPU_TEMP_CRITICAL = new StationAlarmEnum(8, "mainBoardTempCritical");
  public static final StationAlarmEnum CPU_TEMP_OK = new StationAlarmEnum(9, "mainBoardTempOk");

  /**
   * VOLTAGE_ALERT has no matching recovery value.
   */
  public static final StationAlarmEnum VOLTAGE_ALERT = new StationAlarmEnum(10, "voltageAlert"); 
  
  public static final StationAlarmEnum FAN_SPD_CRITICAL = new StationAlarmEnum(11, "fanSpeedCritical");
  public static final StationAlarmEnum FAN_SPD_OK = new StationAlarmEnum(12, "fanSpeedOk");  
  
  /**
   * Must be declared after STATION_UP.
   */
  public static final StationAlarmEnum DEFAULT = STATION_UP;

  public final tridium.foundation.Enum getDefault()
  {
    return DEFAULT;
  }

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

 /**
  *
  * @param ordinal The ordinal of this StationAlarmEnum.
  * @param tag The string tag for this StationAlarmEnum.
  */
  private StationAlarmEnum(int ordinal, String tag)
  {
    super(ordinal, tag);
  }
}
