/*
 * Defines the seven weekdays as constants of a framework Enum subclass, each built from an
 * ordinal, a short tag and a full name. The ordinal and tag go to the superclass, and the full
 * name stays here for getFullTag. Lookups by id, ordinal or tag are all routed through the DEFAULT
 * instance's valueOf methods and cast back to WeekdayEnum. The class also gives the superclass a
 * fixed type code and one ordinal vector shared by all the constants.
 */
package tridium.foundation.enum_;

import java.util.Vector;

public final class WeekdayEnum
  extends tridium.foundation.Enum
{

  private WeekdayEnum(int ordinal, String tag, String fullTag)
  {
    // The superclass keeps the ordinal and tag; only the full name is held by this class.
    super(ordinal, tag);
    this.fullTag = fullTag;
  }

//////////////////////////////////////////////////////////////////
// The following methods supply the registration information for TEnums
//////////////////////////////////////////////////////////////////

  public final int getTypeCode()
  {
    // The same fixed code is returned for every instance, whatever its ordinal.
    return 15;
  }

  /**
   * Declared above the constants, so Java's static initialization creates it before their
   * constructors run; moved below them, it would still be null while they are built.
   */
  private static Vector ordinalVector = new Vector();

  protected final Vector getOrdinalVector()
  {
    return ordinalVector;
  }

  public final String getFullTag()
  {
    return fullTag;
  }

//////////////////////////////////////////////////////////////////
// Some standard parse methods
//////////////////////////////////////////////////////////////////

  public static final WeekdayEnum parseId(int id)
  {
    // The result comes from DEFAULT's lookup, cast to this class.
    return (WeekdayEnum) DEFAULT.valueOfId(id);
  }

  public static final WeekdayEnum parseOrdinal(int ordinal)
  {
    return (WeekdayEnum) DEFAULT.valueOfOrdinal(ordinal);
  }

  public static final WeekdayEnum parseTag(String tag)
  {
    return (WeekdayEnum) DEFAULT.valueOfTag(tag);
  }

//////////////////////////////////////////////////////////////////
// Return the defaultEnum for this TEnum
//////////////////////////////////////////////////////////////////

  public final tridium.foundation.Enum getDefault()
  {
    return DEFAULT;
  }

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  public static final WeekdayEnum SUN = new WeekdayEnum(0, "Sun", "Sunday");
  public static final WeekdayEnum MON = new WeekdayEnum(1, "Mon", "Monday");
  public static final WeekdayEnum TUE = new WeekdayEnum(2, "Tue", "Tuesday");
  public static final WeekdayEnum WED = new WeekdayEnum(3, "Wed", "Wednesday");
  public static final WeekdayEnum THU = new WeekdayEnum(4, "Thu", "Thursday");
  public static final WeekdayEnum FRI = new WeekdayEnum(5, "Fri", "Friday");
  public static final WeekdayEnum SAT = new WeekdayEnum(6, "Sat", "Saturday");

  /**
   * DEFAULT aliases SUN and must stay below SUN, or it would capture null during static
   * initialization and the parse methods would fail.
   */
  public static final WeekdayEnum DEFAULT = SUN;

  /**
   * Set once, in the constructor, from the third argument.
   */
  private String fullTag;

}
