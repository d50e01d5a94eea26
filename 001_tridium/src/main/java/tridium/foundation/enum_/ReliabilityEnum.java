package tridium.foundation.enum_;

public final class ReliabilityEnum extends tridium.foundation.Enum
{
  /**
   * The type code is 13.
   */
  public final int getTypeCode() { return 13; }

//////////////////////////////////////////////////////////////////////////
// Ordinal and ID Access
//////////////////////////////////////////////////////////////////////////

 /**
  * @return the Vector of ordinals; package access for global access.
  */
  protected final java.util.Vector getOrdinalVector() { return ordinalVector; }
  /**
   * Keep this above the constants so it exists while they are built.
   */
  private static java.util.Vector ordinalVector = new java.util.Vector();

 /**
  * Indicates whether this Enum value indicates a "fault" or not.
  *
  * @return true if this Enum indicates a fault.
  */
  public final boolean isFault() { return this != NO_FAULT_DETECTED; }

 /**
  * By calling this method instead of DEFAULT.valueOfId directly,
  * the class is forced to load.
  *
  * @return the ReliabilityEnum that corresponds with the given BACnet int.
  */
  public static final ReliabilityEnum parseId(int id)
  {
    // Ids equal the ordinals 0 to 8.
    return (ReliabilityEnum)DEFAULT.valueOfId(id);
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  public static final ReliabilityEnum NO_FAULT_DETECTED = new ReliabilityEnum(0, "no_fault_detected");
  public static final ReliabilityEnum NO_SENSOR         = new ReliabilityEnum(1, "no_sensor");
  public static final ReliabilityEnum OVER_RANGE        = new ReliabilityEnum(2, "over_range");
  public static final ReliabilityEnum UNDER_RANGE       = new ReliabilityEnum(3, "under_range");
  public static final ReliabilityEnum OPEN_LOOP         = new ReliabilityEnum(4, "open_loop");
  public static final ReliabilityEnum SHORTED_LOOP      = new ReliabilityEnum(5, "shorted_loop");
  /**
   * The tag "no_output_value" does not match the constant name NO_OUTPUT. Lookups by tag must use
   * the tag.
   */
  public static final ReliabilityEnum NO_OUTPUT         = new ReliabilityEnum(6, "no_output_value");
  public static final ReliabilityEnum UNRELIABLE_OTHER  = new ReliabilityEnum(7, "unreliable_other");
  public static final ReliabilityEnum PROCESS_ERROR     = new ReliabilityEnum(8, "process_error");

  /**
   * Must follow NO_FAULT_DETECTED, or DEFAULT would be null.
   */
  public static final ReliabilityEnum DEFAULT = NO_FAULT_DETECTED;

  public final tridium.foundation.Enum getDefault()
  {
    return DEFAULT;
  }

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

 /**
  *
  * @param ordinal The ordinal of this ReliabilityEnum.
  * @param tag The string tag for this ReliabilityEnum.
  */
  private ReliabilityEnum(int ordinal, String tag)
  {
    super(ordinal, tag);
  }
}
