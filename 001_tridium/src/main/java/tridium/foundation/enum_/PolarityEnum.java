package tridium.foundation.enum_;

public final class PolarityEnum extends tridium.foundation.Enum
{
  /**
   * The type code is 12.
   */
  public final int getTypeCode() { return 12; }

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
  * By calling this method instead of DEFAULT.valueOfId directly,
  * the class is forced to load.
  *
  * @return the PolarityEnum that corresponds with the given BACnet int.
  */
  public static final PolarityEnum parseId(int id)
  {
    // Only 0 (NORMAL) and 1 (REVERSE) are defined. There is no lookup by tag here.
    return (PolarityEnum)DEFAULT.valueOfId(id);
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  public static final PolarityEnum NORMAL  = new PolarityEnum(0, "normal");
  public static final PolarityEnum REVERSE = new PolarityEnum(1, "reverse");

  /**
   * Must be declared after NORMAL.
   */
  public static final PolarityEnum DEFAULT = NORMAL;

  public final tridium.foundation.Enum getDefault()
  {
    return DEFAULT;
  }

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

 /**
  * Private constructor.
  *
  * @param ordinal The ordinal for this Enum.
  * @param tag The tag for this Enum.
  */
  private PolarityEnum(int ordinal, String tag)
  {
    super(ordinal, tag);
  }
}
