package tridium.foundation.enum_;

public final class MonthEnum extends tridium.foundation.Enum
{
  /**
   * The type code is 10.
   */
  public final int getTypeCode() { return 10; }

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
  * @return the full tag of this MonthEnum.
  */
  public final String getFullTag() { return fullTag; }
  /**
   * Holds the full month name. The tag keeps the three-letter short form.
   */
  private String fullTag;

 /**
  * By calling this method instead of DEFAULT.valueOfId directly,
  * the class is forced to load.
  *
  * @return the MonthEnum that corresponds with the given BACnet int.
  */
  public static final MonthEnum parseId(int id)
  {
    // Ids and ordinals are both zero-based, so 0 is January and 11 is December.
    return (MonthEnum)DEFAULT.valueOfId(id);
  }

 /**
  * By calling this method instead of DEFAULT.valueOfOrdinal directly,
  * the class is forced to load.
  *
  * @return the MonthEnum that corresponds with the given ordinal.
  */
  public static final MonthEnum parseOrdinal(int ordinal)
  {
    // Zero-based: parseOrdinal(1) gives FEB. A one-based month number must be reduced by one
    // first.
    return (MonthEnum)DEFAULT.valueOfOrdinal(ordinal);
  }

 /**
  * By calling this method instead of DEFAULT.valueOfTag directly,
  * the class is forced to load.
  *
  * @return the MonthEnum that corresponds with the given tag.
  */
  public static final MonthEnum parseTag(String tag)
  {
    // Looks up by the short tag such as "Jan", not by the full name.
    return (MonthEnum)DEFAULT.valueOfTag(tag);
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

 /**
  * January enum.
  */
  public static final MonthEnum JAN = new MonthEnum(0, "Jan", "January");

 /**
  * February enum.
  */
  public static final MonthEnum FEB = new MonthEnum(1, "Feb", "February");

 /**
  * March enum.
  */
  public static final MonthEnum MAR = new MonthEnum(2, "Mar", "March");

 /**
  * April enum.
  */
  public static final MonthEnum APR = new MonthEnum(3, "Apr", "April");

 /**
  * May enum.
  */
  public static final MonthEnum MAY = new MonthEnum(4, "May", "May");

 /**
  * June enum.
  */
  public static final MonthEnum JUN = new MonthEnum(5, "Jun", "June");

 /**
  * July enum.
  */
  public static final MonthEnum JUL = new MonthEnum(6, "Jul", "July");

 /**
  * August enum.
  */
  public static final MonthEnum AUG = new MonthEnum(7, "Aug", "August");

 /**
  * September enum.
  */
  public static final MonthEnum SEP = new MonthEnum(8, "Sep", "September");

 /**
  * October enum.
  */
  public static final MonthEnum OCT = new MonthEnum(9, "Oct", "October");

 /**
  * November enum.
  */
  public static final MonthEnum NOV = new MonthEnum(10, "Nov", "November");

 /**
  * December enum.
  */
  public static final MonthEnum DEC = new MonthEnum(11, "Dec", "December");

  /**
   * Must follow JAN in the file, or DEFAULT would be null.
   */
  public static final MonthEnum DEFAULT = JAN;

  public final tridium.foundation.Enum getDefault()
  {
    return DEFAULT;
  }

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

 /**
  *
  * @param ordinal The ordinal of this MonthEnum.
  * @param tag The tag (string representation) of this MonthEnum.
  * @param fullTag The full name of this MonthEnum.
  */
  private MonthEnum(int ordinal, String tag, String fullTag)
  {
    // The base class takes only the ordinal and the short tag.
    super(ordinal, tag);
    this.fullTag = fullTag;
  }
}
