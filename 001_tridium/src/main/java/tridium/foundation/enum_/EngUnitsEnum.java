/*
 * Defines a closed set of engineering-unit constants, each carrying a numeric id, a tag, an
 * optional short abbreviation and a category index from 0 to 19. Constructing a constant appends
 * it to the Vector for its category in CATEGORY_LISTS, so the class initializer fills every
 * category list while it runs the constant declarations in source order. Callers can then walk a
 * category through getCategoryElements and getCategorySize, or turn an id back into a constant
 * with parseId, which forwards to the DEFAULT instance. The static collections, the category lists
 * and DEFAULT all depend on Java's top-to-bottom static initialization, so the order of
 * declarations in this class matters.
 */
package tridium.foundation.enum_;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import tridium.nre.util.IntHashtable;

/**
 * Unit enumeration whose instances come only from the private constructor, so the constants
 * declared below are the whole set.
 */
public class EngUnitsEnum
  extends tridium.foundation.Enum
{
  /**
   * Every unit returns the same fixed code, whatever its id or category.
   */
  public int getTypeCode() { return 5; }

  /**
   * Forwards the lookup to the DEFAULT instance because valueOfId is an instance method, then
   * casts the result to this type; what comes back for an unknown id is decided by valueOfId, not
   * here.
   */
  public static EngUnitsEnum parseId(int id) { return (EngUnitsEnum) DEFAULT.valueOfId(id); }

  /**
   * Gives the short display form when one was supplied and otherwise falls back to the tag, so
   * THERMS yields "therms" while VOLTS yields "V".
   */
  public final String getAbbrTag()
  {
    // Only null triggers the fallback; a non-empty abbreviation such as the one for
    // DEGREES_ANGULAR is returned as it is, and an empty string would be returned as well.
    if (abbreviation == null) return tag;
    return abbreviation;
  }

  public String getEditorClassName()
  {
    // Returned as a plain class-name string; this class does not load or check it.
    return "tridium.ui.editors.EngUnitsEnumEditor";
  }

  /**
   * One of the category constants AREA through OTHER, fixed at construction and never changed
   * afterwards.
   */
  public int getCategory() { return category; }

  /**
   * categoryIndex must lie between 0 and CATEGORY_TAGS.length - 1; any other value throws
   * ArrayIndexOutOfBoundsException from the array access. Elements come back in declaration order
   * rather than id order, so getCategoryElements(LENGTH) yields MILLIMETERS, METERS, INCHES, FEET,
   * MICROMETERS and then KILOMETERS.
   */
  public final static Enumeration getCategoryElements(int categoryIndex)
  {
    // Enumerates the live Vector held in CATEGORY_LISTS, so a change made through that public
    // array also shows up here.
    return CATEGORY_LISTS[categoryIndex].elements();
  }

  /**
   * Same index range as getCategoryElements; for example getCategorySize(AREA) is 2, counting
   * SQUARE_METERS and SQUARE_FEET.
   */
  public final static int getCategorySize(int categoryIndex)
  {
    // Reads the current size of the shared Vector; the count is only complete once class
    // initialization has run past the last constant.
    return CATEGORY_LISTS[categoryIndex].size();
  }

  /**
   * These three hooks give inherited code the static collections declared in this class, which
   * every EngUnitsEnum instance shares.
   */
  protected Vector getOrdinalVector()     { return ordinalVector; }
  protected IntHashtable getIdHashtable() { return idHashtable; }
  protected Hashtable getTagHashtable()   { return tagHashtable; }

  /**
   * Returns the same instance that parseId uses for its lookups, which is NO_UNITS.
   */
  public tridium.foundation.Enum getDefault() { return DEFAULT; }

///////////////////////////////////////////////////////////////
// Registry
///////////////////////////////////////////////////////////////

  private static Vector ordinalVector = new Vector();
  /**
   * These collections sit above the constants so that Java's textual static-initialization order
   * creates them before any constant is built; placed below the constants, they would still be
   * null while the constants were being constructed and would only be created afterwards.
   */
  private static IntHashtable idHashtable = new IntHashtable();
  private static Hashtable tagHashtable = new Hashtable();

  /**
   * Index into CATEGORY_TAGS and CATEGORY_LISTS; every constructor call passes one of the category
   * constants below.
   */
  private int category;
  /**
   * Null for units that have no short form, such as the currency placeholders; getAbbrTag covers
   * that case by falling back to the tag.
   */
  private String abbreviation;

///////////////////////////////////////////////////////////////
// Categories
///////////////////////////////////////////////////////////////

  public static final int AREA             =  0;
  /**
   * The category constants run without gaps from 0 to 19 and act as array indexes, so each value
   * must match the position of its name in CATEGORY_TAGS.
   */
  public static final int CURRENCY         =  1;
  public static final int ELECTRICAL       =  2;
  public static final int ENERGY           =  3;
  public static final int ENTHALPY         =  4;
  public static final int ENTROPY          =  5;
  public static final int FREQUENCY        =  6;
  public static final int HUMIDITY         =  7;
  public static final int LENGTH           =  8;
  public static final int LIGHT            =  9;
  public static final int MASS             = 10;
  public static final int MASS_FLOW        = 11;
  public static final int POWER            = 12;
  public static final int PRESSURE         = 13;
  public static final int TEMPERATURE      = 14;
  public static final int TIME             = 15;
  public static final int VELOCITY         = 16;
  public static final int VOLUME           = 17;
  public static final int VOLUMETRIC_FLOW  = 18;
  /**
   * OTHER is the highest index, 19, and is one less than CATEGORY_TAGS.length, which is 20.
   */
  public static final int OTHER            = 19;

  /**
   * Display names listed in category-index order, so CATEGORY_TAGS[TEMPERATURE] is "Temperature".
   * The length of this array also sets the size of CATEGORY_LISTS, so a new category needs both an
   * entry here and a matching index constant.
   */
  public static final String[] CATEGORY_TAGS =
  {
    "Area",
    "Currency",
    "Electrical",
    "Energy",
    "Enthalpy",
    "Entropy",
    "Frequency",
    "Humidity",
    "Length",
    "Light",
    "Mass",
    "MassFlow",
    "Power",
    "Pressure",
    "Temperature",
    "Time",
    "Velocity",
    "Volume",
    "Volumetric Flow",
    "Other"
  };

  /**
   * One list per category, held in a public array whose slots start out null until the static
   * block below fills them.
   */
  public static final Vector[] CATEGORY_LISTS = new Vector[CATEGORY_TAGS.length];
  /**
   * Must come before the first constant: the constructor calls addElement on
   * CATEGORY_LISTS[category], which would throw NullPointerException if the slot had not been
   * filled yet.
   */
  static
  {
    // Creates one empty Vector for each of the 20 tags so that every category index has a list,
    // including categories that end up with few members.
    for (int i = 0; i < CATEGORY_TAGS.length; i++)
      CATEGORY_LISTS[i] = new Vector();
  }

///////////////////////////////////////////////////////////////
// Constants
///////////////////////////////////////////////////////////////

  public static final EngUnitsEnum SQUARE_METERS = new EngUnitsEnum(AREA, 0, "square_meters", "sq m");
  /**
   * Arguments are category, id, tag and abbreviation in that order. Ids do not follow declaration
   * order, and a category outside 0 to 19 would throw from the array index during class
   * initialization, leaving the class unusable.
   */
  public static final EngUnitsEnum SQUARE_FEET   = new EngUnitsEnum(AREA, 1, "square_feet", "sq ft");
  /**
   * The ten currency units share one category and have no abbreviation, so getAbbrTag returns
   * their tags "currency1" through "currency10".
   */
  public static final EngUnitsEnum CURRENCY_1    = new EngUnitsEnum(CURRENCY, 105, "currency1", null);
  public static final EngUnitsEnum CURRENCY_2    = new EngUnitsEnum(CURRENCY, 106, "currency2", null);
  public static final EngUnitsEnum CURRENCY_3    = new EngUnitsEnum(CURRENCY, 107, "currency3", null);
  public static final EngUnitsEnum CURRENCY_4    = new EngUnitsEnum(CURRENCY, 108, "currency4", null);
  public static final EngUnitsEnum CURRENCY_5    = new EngUnitsEnum(CURRENCY, 109, "currency5", null);
  public static final EngUnitsEnum CURRENCY_6    = new EngUnitsEnum(CURRENCY, 110, "currency6", null);
  public static final EngUnitsEnum CURRENCY_7    = new EngUnitsEnum(CURRENCY, 111, "currency7", null);
  public static final EngUnitsEnum CURRENCY_8    = new EngUnitsEnum(CURRENCY, 112, "currency8", null);
  public static final EngUnitsEnum CURRENCY_9    = new EngUnitsEnum(CURRENCY, 113, "currency9", null);
  public static final EngUnitsEnum CURRENCY_10   = new EngUnitsEnum(CURRENCY, 114, "currency10", null);
  public static final EngUnitsEnum MILLIAMPERES  = new EngUnitsEnum(ELECTRICAL, 2, "milliamperes", "mA");
  public static final EngUnitsEnum AMPERES       = new EngUnitsEnum(ELECTRICAL, 3, "amperes", "A");
  public static final EngUnitsEnum OHMS          = new EngUnitsEnum(ELECTRICAL, 4, "ohms", "ohms");
  /**
   * Ids can skip ahead within a group: KILOHMS takes 122 although it sits between OHMS at 4 and
   * VOLTS at 5, and getCategoryElements still lists it in its declared position.
   */
  public static final EngUnitsEnum KILOHMS       = new EngUnitsEnum(ELECTRICAL, 122, "kilohms", "kohms");
  public static final EngUnitsEnum MEGOHMS       = new EngUnitsEnum(ELECTRICAL, 123, "megohms", "Mohms");
  public static final EngUnitsEnum VOLTS         = new EngUnitsEnum(ELECTRICAL, 5, "volts", "V");
  public static final EngUnitsEnum MILLIVOLTS    = new EngUnitsEnum(ELECTRICAL, 124, "millivolts", "mV");
  public static final EngUnitsEnum KILOVOLTS     = new EngUnitsEnum(ELECTRICAL, 6, "kilovolts", "kV");
  public static final EngUnitsEnum MEGAVOLTS     = new EngUnitsEnum(ELECTRICAL, 7, "megavolts", "MV");

  public static final EngUnitsEnum VOLT_AMPERES          = new EngUnitsEnum(ELECTRICAL, 8, "volt_amperes", "VA");
  public static final EngUnitsEnum KILOVOLT_AMPERES      = new EngUnitsEnum(ELECTRICAL, 9, "kilovolt_amperes", "kVA");
  public static final EngUnitsEnum MEGAVOLT_AMPERES      = new EngUnitsEnum(ELECTRICAL, 10, "megavolt_amperes", "MVA");
  public static final EngUnitsEnum VOLT_AMPERES_REACTIVE = new EngUnitsEnum(ELECTRICAL, 11, "volt_amperes_reactive", "VAR");
  public static final EngUnitsEnum KILOVOLT_AMPERES_REACTIVE = new EngUnitsEnum(ELECTRICAL, 12, "kilovolt_amperes_reactive", "kVAR");
  public static final EngUnitsEnum MEGAVOLT_AMPERES_REACTIVE = new EngUnitsEnum(ELECTRICAL, 13, "megavolt_amperes_reactive", "MVAR");
  /**
   * DEGREES_PHASE and POWER_FACTOR pass null, so their display form is the tag itself.
   */
  public static final EngUnitsEnum DEGREES_PHASE         = new EngUnitsEnum(ELECTRICAL, 14, "degrees_phase", null);
  public static final EngUnitsEnum POWER_FACTOR          = new EngUnitsEnum(ELECTRICAL, 15, "power_factor", null);
  public static final EngUnitsEnum JOULES                = new EngUnitsEnum(ENERGY, 16, "joules", "J");
  public static final EngUnitsEnum KILOJOULES            = new EngUnitsEnum(ENERGY, 17, "kilojoules", "kJ");
  public static final EngUnitsEnum KILOJOULES_PER_KILOGRAM = new EngUnitsEnum(ENERGY, 125, "kilojoules_per_kilogram", "kJ/kg");
  public static final EngUnitsEnum MEGAJOULES            = new EngUnitsEnum(ENERGY, 126, "megajoules", "MJ");
  public static final EngUnitsEnum WATT_HOURS            = new EngUnitsEnum(ENERGY, 18, "watt_hours", "whr");
  public static final EngUnitsEnum KILOWATT_HOURS        = new EngUnitsEnum(ENERGY, 19, "kilowatt_hours", "kwh");
  public static final EngUnitsEnum BTUS                  = new EngUnitsEnum(ENERGY, 20, "btus", "btu");
  public static final EngUnitsEnum THERMS                = new EngUnitsEnum(ENERGY, 21, "therms", null);
  public static final EngUnitsEnum TON_HOURS             = new EngUnitsEnum(ENERGY, 22, "ton_hours", null);
  public static final EngUnitsEnum JOULES_PER_KILOGRAM_DRY_AIR             = new EngUnitsEnum(ENTHALPY, 23, "joules_per_kilogram_dry_air", "J/kg (da)");
  public static final EngUnitsEnum BTUS_PER_POUND_DRY_AIR                  = new EngUnitsEnum(ENTHALPY, 24, "btus_per_pound_dry_air", "btu/lb (da)");
  public static final EngUnitsEnum JOULES_PER_DEGREE_KELVIN                = new EngUnitsEnum(ENTROPY, 127, "joules_per_degree_Kelvin", null);
  public static final EngUnitsEnum JOULES_PER_KILOGRAM_DEGREE_KELVIN       = new EngUnitsEnum(ENTROPY, 128, "joules_per_kilogram_degree_Kelvin", null);
  public static final EngUnitsEnum CYCLES_PER_HOUR                         = new EngUnitsEnum(FREQUENCY, 25, "cycles_per_hour", null);
  public static final EngUnitsEnum CYCLES_PER_MINUTE                       = new EngUnitsEnum(FREQUENCY, 26, "cycles_per_minute", null);
  public static final EngUnitsEnum HERTZ                                   = new EngUnitsEnum(FREQUENCY, 27, "hertz", "hz");
  public static final EngUnitsEnum KILOHERTZ                               = new EngUnitsEnum(FREQUENCY, 129, "kilohertz", "khz");
  public static final EngUnitsEnum MEGAHERTZ                               = new EngUnitsEnum(FREQUENCY, 130, "megahertz", "mhz");
  public static final EngUnitsEnum PER_HOUR                                = new EngUnitsEnum(FREQUENCY, 131, "per_hour", null);
  public static final EngUnitsEnum GRAMS_OF_WATER_PER_KILOGRAM_DRY_AIR     = new EngUnitsEnum(HUMIDITY, 28, "grams_of_water_per_kilogram_dry_air", "g/kg (da)");
  public static final EngUnitsEnum PERCENT_RELATIVE_HUMIDITY               = new EngUnitsEnum(HUMIDITY, 29, "percent_relative_humidity", "%RH");
  public static final EngUnitsEnum MILLIMETERS                             = new EngUnitsEnum(LENGTH, 30, "millimeters", "mm");
  public static final EngUnitsEnum METERS                                  = new EngUnitsEnum(LENGTH, 31, "meters", "m");
  public static final EngUnitsEnum INCHES                                  = new EngUnitsEnum(LENGTH, 32, "inches", "in");
  public static final EngUnitsEnum FEET                                    = new EngUnitsEnum(LENGTH, 33, "feet", "ft");
  public static final EngUnitsEnum WATTS_PER_SQUARE_FOOT                   = new EngUnitsEnum(LIGHT, 34, "watts_per_square_foot", "W/sq ft");
  public static final EngUnitsEnum WATTS_PER_SQUARE_METER                  = new EngUnitsEnum(LIGHT, 35, "watts_per_square_meter", "W/m2");
  public static final EngUnitsEnum LUMENS                                  = new EngUnitsEnum(LIGHT, 36, "lumens", "lm");
  public static final EngUnitsEnum LUXES                                   = new EngUnitsEnum(LIGHT, 37, "luxes", "lux");
  public static final EngUnitsEnum FOOT_CANDLES                            = new EngUnitsEnum(LIGHT, 38, "foot_candles", "ft_can");
  public static final EngUnitsEnum KILOGRAMS                               = new EngUnitsEnum(MASS, 39, "kilograms", "kg");
  public static final EngUnitsEnum POUNDS_MASS                             = new EngUnitsEnum(MASS, 40, "pounds_mass", "lb_mass");
  public static final EngUnitsEnum TONS                                    = new EngUnitsEnum(MASS_FLOW, 41, "tons", "tons");
  public static final EngUnitsEnum KILOGRAMS_PER_SECOND                    = new EngUnitsEnum(MASS_FLOW, 42, "kilograms_per_second", "kg/s");
  public static final EngUnitsEnum KILOGRAMS_PER_MINUTE                    = new EngUnitsEnum(MASS_FLOW, 43, "kilograms_per_minute", "kg/min");
  public static final EngUnitsEnum KILOGRAMS_PER_HOUR                      = new EngUnitsEnum(MASS_FLOW, 44, "kilograms_per_hour", "kg/hr");
  public static final EngUnitsEnum POUNDS_MASS_PER_MINUTE                  = new EngUnitsEnum(MASS_FLOW, 45, "pounds_mass_per_minute", "lb/min");
  public static final EngUnitsEnum POUNDS_MASS_PER_HOUR                    = new EngUnitsEnum(MASS_FLOW, 46, "pounds_mass_per_hour", "lb/hr");
  public static final EngUnitsEnum MILLIWATTS                              = new EngUnitsEnum(POWER, 132, "milliwatts", "mW");
  public static final EngUnitsEnum WATTS                                   = new EngUnitsEnum(POWER, 47, "watts", "W");
  public static final EngUnitsEnum KILOWATTS                               = new EngUnitsEnum(POWER, 48, "kilowatts", "kW");
  public static final EngUnitsEnum MEGAWATTS                               = new EngUnitsEnum(POWER, 49, "megawatts", "MW");
  public static final EngUnitsEnum BTUS_PER_HOUR                           = new EngUnitsEnum(POWER, 50, "btus_per_hour", "btu/hr");
  public static final EngUnitsEnum HORSEPOWER                              = new EngUnitsEnum(POWER, 51, "horsepower", "hp");
  public static final EngUnitsEnum TONS_REFRIGERATION                      = new EngUnitsEnum(POWER, 52, "tons_refrigeration", "tons_rfg");
  public static final EngUnitsEnum PASCALS                                 = new EngUnitsEnum(PRESSURE, 53, "pascals", "Pa");
  public static final EngUnitsEnum HECTOPASCALS                            = new EngUnitsEnum(PRESSURE, 133, "hectopascals", "hPa");
  public static final EngUnitsEnum KILOPASCALS                             = new EngUnitsEnum(PRESSURE, 54, "kilopascals", "kPa");
  public static final EngUnitsEnum MILLIBARS                               = new EngUnitsEnum(PRESSURE, 134, "millibars", "mbar");
  public static final EngUnitsEnum BARS                                    = new EngUnitsEnum(PRESSURE, 55, "bars", "bar");
  public static final EngUnitsEnum POUNDS_FORCE_PER_SQUARE_INCH            = new EngUnitsEnum(PRESSURE, 56, "pounds_force_per_square_inch", "psi");
  public static final EngUnitsEnum CENTIMETERS_OF_WATER                    = new EngUnitsEnum(PRESSURE, 57, "centimeters_of_water", null);
  public static final EngUnitsEnum INCHES_OF_WATER                         = new EngUnitsEnum(PRESSURE, 58, "inches_of_water", "inwc");
  public static final EngUnitsEnum MILLIMETERS_OF_MERCURY                  = new EngUnitsEnum(PRESSURE, 59, "millimeters_of_mercury", null);
  public static final EngUnitsEnum CENTIMETERS_OF_MERCURY                  = new EngUnitsEnum(PRESSURE, 60, "centimeters_of_mercury", null);
  public static final EngUnitsEnum INCHES_OF_MERCURY                       = new EngUnitsEnum(PRESSURE, 61, "inches_of_mercury", null);
  public static final EngUnitsEnum DEGREES_CELSIUS                         = new EngUnitsEnum(TEMPERATURE, 62, "degrees_Celsius", "\u00ba" + "C");
  public static final EngUnitsEnum DEGREES_KELVIN                          = new EngUnitsEnum(TEMPERATURE, 63, "degrees_Kelvin", "K");
  public static final EngUnitsEnum DEGREES_FAHRENHEIT                      = new EngUnitsEnum(TEMPERATURE, 64, "degrees_Fahrenheit", "\u00ba" + "F");
  public static final EngUnitsEnum DEGREE_DAYS_CELSIUS                     = new EngUnitsEnum(TEMPERATURE, 65, "degree_days_Celsius", "\u00ba" + "days_C");
  public static final EngUnitsEnum DEGREE_DAYS_FAHRENHEIT                  = new EngUnitsEnum(TEMPERATURE, 66, "degree_days_Fahrenheit", "\u00ba" + "days_F");
  public static final EngUnitsEnum YEARS                                   = new EngUnitsEnum(TIME, 67, "years", "yrs");
  public static final EngUnitsEnum MONTHS                                  = new EngUnitsEnum(TIME, 68, "months", "mnths");
  public static final EngUnitsEnum WEEKS                                   = new EngUnitsEnum(TIME, 69, "weeks", "wks");
  public static final EngUnitsEnum DAYS                                    = new EngUnitsEnum(TIME, 70, "days", "d");
  public static final EngUnitsEnum HOURS                                   = new EngUnitsEnum(TIME, 71, "hours", "hrs");
  public static final EngUnitsEnum MINUTES                                 = new EngUnitsEnum(TIME, 72, "minutes", "min");
  public static final EngUnitsEnum SECONDS                                 = new EngUnitsEnum(TIME, 73, "seconds", "sec");
  /**
   * Declared last among the time units, with id 256, so it is also last in the TIME list.
   */
  public static final EngUnitsEnum MILLISECONDS                            = new EngUnitsEnum(TIME, 256, "milliseconds", "ms");
  public static final EngUnitsEnum METERS_PER_SECOND                       = new EngUnitsEnum(VELOCITY, 74, "meters_per_second", "m/s");
  public static final EngUnitsEnum KILOMETERS_PER_HOUR                     = new EngUnitsEnum(VELOCITY, 75, "kilometers_per_hour", "km/h");
  public static final EngUnitsEnum FEET_PER_SECOND                         = new EngUnitsEnum(VELOCITY, 76, "feet_per_second", "ft/s");
  public static final EngUnitsEnum FEET_PER_MINUTE                         = new EngUnitsEnum(VELOCITY, 77, "feet_per_minute", "ft/min");
  public static final EngUnitsEnum MILES_PER_HOUR                          = new EngUnitsEnum(VELOCITY, 78, "miles_per_hour", "mph");
  public static final EngUnitsEnum CUBIC_FEET                              = new EngUnitsEnum(VOLUME, 79, "cubic_feet", "cu ft");
  public static final EngUnitsEnum CUBIC_METERS                            = new EngUnitsEnum(VOLUME, 80, "cubic_meters", "m3");
  public static final EngUnitsEnum IMPERIAL_GALLONS                        = new EngUnitsEnum(VOLUME, 81, "imperial_gallons", "igal");
  public static final EngUnitsEnum LITERS                                  = new EngUnitsEnum(VOLUME, 82, "liters", "l");
  public static final EngUnitsEnum US_GALLONS                              = new EngUnitsEnum(VOLUME, 83, "us_gallons", "gal");
  public static final EngUnitsEnum CUBIC_FEET_PER_MINUTE                   = new EngUnitsEnum(VOLUMETRIC_FLOW, 84, "cubic_feet_per_minute", "cfm");
  public static final EngUnitsEnum CUBIC_METERS_PER_SECOND                 = new EngUnitsEnum(VOLUMETRIC_FLOW, 85, "cubic_meters_per_second", "m3/s");
  public static final EngUnitsEnum CUBIC_METERS_PER_HOUR                   = new EngUnitsEnum(VOLUMETRIC_FLOW, 135, "cubic_meters_per_hour", "m3/hr");
  public static final EngUnitsEnum IMPERIAL_GALLONS_PER_MINUTE             = new EngUnitsEnum(VOLUMETRIC_FLOW, 86, "imperial_gallons_per_minute", "igal/min");
  public static final EngUnitsEnum LITERS_PER_SECOND                       = new EngUnitsEnum(VOLUMETRIC_FLOW, 87, "liters_per_second", "l/s");
  public static final EngUnitsEnum LITERS_PER_MINUTE                       = new EngUnitsEnum(VOLUMETRIC_FLOW, 88, "liters_per_minute", "l/min");
  public static final EngUnitsEnum LITERS_PER_HOUR                         = new EngUnitsEnum(VOLUMETRIC_FLOW, 136, "liters_per_hour", "l/hr");
  public static final EngUnitsEnum US_GALLONS_PER_MINUTE                   = new EngUnitsEnum(VOLUMETRIC_FLOW, 89, "us_gallons_per_minute", "gal/min");
  public static final EngUnitsEnum DEGREES_ANGULAR                         = new EngUnitsEnum(OTHER, 90, "degrees_angular", "" + "\u00ba");
  public static final EngUnitsEnum DEGREES_CELSIUS_PER_HOUR                = new EngUnitsEnum(OTHER, 91, "degrees_Celsius_per_hour", "\u00ba" + "C/hr");
  public static final EngUnitsEnum DEGREES_CELSIUS_PER_MINUTE              = new EngUnitsEnum(OTHER, 92, "degrees_Celsius_per_minute", "\u00ba" + "C/min");
  public static final EngUnitsEnum DEGREES_FAHRENHEIT_PER_HOUR             = new EngUnitsEnum(OTHER, 93, "degrees_Fahrenheit_per_hour", "\u00ba" + "F/hr");
  public static final EngUnitsEnum DEGREES_FAHRENHEIT_PER_MINUTE           = new EngUnitsEnum(OTHER, 94, "degrees_Fahrenheit_per_minute", "\u00ba" + "F/min");
  public static final EngUnitsEnum KILOWATT_HOURS_PER_SQUARE_METER         = new EngUnitsEnum(OTHER, 137, "kilowatt_hours_per_square_meter", "kwh/m2");
  public static final EngUnitsEnum KILOWATT_HOURS_PER_SQUARE_FOOT          = new EngUnitsEnum(OTHER, 138, "kilowatt_hours_per_square_foot", null);
  public static final EngUnitsEnum MEGAJOULES_PER_SQUARE_METER             = new EngUnitsEnum(OTHER, 139, "megajoules_per_square_meter", "MJ/m2");
  public static final EngUnitsEnum MEGAJOULES_PER_SQUARE_FOOT              = new EngUnitsEnum(OTHER, 140, "megajoules_per_square_foot", null);
  /**
   * DEFAULT is bound to this instance further down, so it is the receiver parseId uses and the
   * value getDefault returns.
   */
  public static final EngUnitsEnum NO_UNITS                                = new EngUnitsEnum(OTHER, 95, "no_units", "no_units");
  public static final EngUnitsEnum PARTS_PER_MILLION                       = new EngUnitsEnum(OTHER, 96, "parts_per_million", "ppm");
  public static final EngUnitsEnum PARTS_PER_BILLION                       = new EngUnitsEnum(OTHER, 97, "parts_per_billion", "ppb");
  public static final EngUnitsEnum PERCENT                                 = new EngUnitsEnum(OTHER, 98, "percent", "%");
  public static final EngUnitsEnum PERCENT_PER_SECOND                      = new EngUnitsEnum(OTHER, 99, "percent_per_second", "%/s");
  public static final EngUnitsEnum PER_MINUTE                              = new EngUnitsEnum(OTHER, 100, "per_minute", "/min");
  public static final EngUnitsEnum PER_SECOND                              = new EngUnitsEnum(OTHER, 101, "per_second", "/sec");
  public static final EngUnitsEnum PSI_PER_DEGREE_FAHRENHEIT               = new EngUnitsEnum(OTHER, 102, "psi_per_degree_Fahrenheit", "psi/" + "\u00ba" + "F");
  public static final EngUnitsEnum RADIANS                                 = new EngUnitsEnum(OTHER, 103, "radians", "rad");
  public static final EngUnitsEnum REVOLUTIONS_PER_MINUTE                  = new EngUnitsEnum(OTHER, 104, "revolutions_per_minute", "rpm");
  public static final EngUnitsEnum WATTS_PER_SQUARE_METER_DEGREE_KELVIN    = new EngUnitsEnum(OTHER, 141, "watts_per_square_meter_degree_Kelvin", "W/m2K");
  public static final EngUnitsEnum KILOGRAMS_PER_CUBIC_METER               = new EngUnitsEnum(OTHER, 257, "kilograms_per_cubic_meter", "kg/m3");
  /**
   * Although KILOBTUS is declared among units of other categories, it is appended to the ENERGY
   * list at this point, after TON_HOURS and the other energy units declared earlier.
   */
  public static final EngUnitsEnum KILOBTUS                                = new EngUnitsEnum(ENERGY, 258, "Kbtus", "Kbtu");
  public static final EngUnitsEnum MEGABTUS                                = new EngUnitsEnum(ENERGY, 259, "Mbtus", "Mbtu");
  public static final EngUnitsEnum RADIANS_PER_SECOND                      = new EngUnitsEnum(OTHER, 260, "radians_per_sec", "rad/s");
  public static final EngUnitsEnum DECIBELS                                = new EngUnitsEnum(OTHER, 261, "decibels", "dB");
  public static final EngUnitsEnum GRAMS                                   = new EngUnitsEnum(MASS, 262, "grams", "g");
  public static final EngUnitsEnum MILLIGRAMS                              = new EngUnitsEnum(MASS, 263, "milligrams", "mg");
  public static final EngUnitsEnum METRIC_TONS                             = new EngUnitsEnum(MASS, 264, "metric_tons", "tonne");
  public static final EngUnitsEnum MILLILITERS                             = new EngUnitsEnum(VOLUME, 265, "milliliters", "ml");
  public static final EngUnitsEnum KILOLITERS                              = new EngUnitsEnum(VOLUME, 266, "kiloliters", "kl");
  /**
   * Being declared after FEET, MICROMETERS follows it in the LENGTH list, even though ordering by
   * size would put it first.
   */
  public static final EngUnitsEnum MICROMETERS                             = new EngUnitsEnum(LENGTH, 267, "micrometers", "um");
  public static final EngUnitsEnum KILOMETERS                              = new EngUnitsEnum(LENGTH, 268, "kilometers", "km");
  public static final EngUnitsEnum MILLILITERS_PER_SECOND                  = new EngUnitsEnum(VOLUMETRIC_FLOW, 269, "milliliters_per_second", "ml/s");
  public static final EngUnitsEnum MEGAWATT_HOURS                          = new EngUnitsEnum(ENERGY, 270, "megawatt_hours", "Mwh");
  public static final EngUnitsEnum GALLONS_PER_HOUR                        = new EngUnitsEnum(VOLUMETRIC_FLOW, 271, "gallons_per_hour", "gal/hr");
  public static final EngUnitsEnum KILLOWATTS_PER_HOUR                     = new EngUnitsEnum(ENERGY, 272, "killowatts_per_hour", "kW/hr");
  public static final EngUnitsEnum DELTA_FAHREN                            = new EngUnitsEnum(TEMPERATURE, 273, "delta_fahrenheit", "deltaF");
  public static final EngUnitsEnum KILOAMPERES                             = new EngUnitsEnum(ELECTRICAL, 274, "kiloamperes", "kA");
  public static final EngUnitsEnum KILOJOULES_PER_KILOGRAM_DRY_AIR         = new EngUnitsEnum(ENTHALPY, 275, "kilojoules_per_kilogram_dry_air", "KJ/kg (da)");
  public static final EngUnitsEnum KILOGRAMS_WATER_PER_KILOGRAM_DRY_AIR    = new EngUnitsEnum(HUMIDITY, 276, "kg_of_water_per_kilogram_dry_air", "kg/kg (da)");
  public static final EngUnitsEnum CANDLES                                 = new EngUnitsEnum(LIGHT, 277, "candles", "cd");
  public static final EngUnitsEnum RAW_VALUE                               = new EngUnitsEnum(OTHER, 278, "raw_value", "Raw");
  public static final EngUnitsEnum KILOCALORIES_PER_HOUR                   = new EngUnitsEnum(POWER, 279, "kilocalories_per_hour", "kcal/h");
  /**
   * DEFAULT must stay below NO_UNITS: static fields are assigned in source order, so an earlier
   * declaration would copy a null reference.
   */
  public static final EngUnitsEnum PH_VALUE                                = new EngUnitsEnum(OTHER, 280, "ph_value", "pH");



///////////////////////////////////////////////////////////////
// Default
///////////////////////////////////////////////////////////////

  public static final EngUnitsEnum DEFAULT = NO_UNITS;

//////////////////////////////////////////////////////////////////////////
// EngUnitsEnum
//////////////////////////////////////////////////////////////////////////

  private EngUnitsEnum(int category, int id, String tag, String abbreviation)
  {
    // Java requires the superclass constructor to run first, so the id and tag go to the
    // superclass before category and abbreviation are set on this instance.
    super(id, tag);
    this.category = category;
    this.abbreviation = abbreviation;
    // Registration happens during construction, so each new constant joins its category list the
    // moment its declaration runs; this needs CATEGORY_LISTS to be filled already and category to
    // be between 0 and 19.
    CATEGORY_LISTS[category].addElement(this);
  }
}
