package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;

/**
 * A calendar entry that matches dates by month, week of month and day of week, where any of the
 * three may be UNSPECIFIED (0xFF) to match anything.
 */
public class DsWeekNDay extends DsCalendarEntry {

///////////////////////////////////////////////////////////////////////////////
// Constants
///////////////////////////////////////////////////////////////////////////////

  // months of year
  public static final int MAX_MONTH    = 11;
  public static final int MIN_MONTH    = 0;

  // weeks of month: 1st week (days 1-7), 2nd week (days 8-14),
  // 3rd week (days 15-21), 4th week (days 22-28), 5th week (days 29-31),
  // & last 7 days (days monthSize-6 through monthSize)
  public static final int MAX_WEEK     = 6;
  public static final int MIN_WEEK     = 1;
  /**
   * Same value as UNSPECIFIED, so ANY_WEEK, UNSPECIFIED_WEEK and UNSPECIFIED are interchangeable
   * for the week field.
   */
  public static final int ANY_WEEK     = 255;

  // days of week:  sun, mon, tues, wed, thurs, fri, sat
  // corresponds to DsDate.getDayOfWeek()
  public static final int MAX_DAY_OF_WEEK = 6;
  public static final int MIN_DAY_OF_WEEK = 0;

  // the following correspond to DsDate.getDayOfWeek()
  public static final int SUNDAY         = 0;
  public static final int MONDAY         = 1;
  public static final int TUESDAY        = 2;
  public static final int WEDNESDAY      = 3;
  public static final int THURSDAY       = 4;
  public static final int FRIDAY         = 5;
  public static final int SATURDAY       = 6;

  // unspecified value, matches anything
  public static final int UNSPECIFIED     = 0xFF;
  public static final int UNSPECIFIED_WEEK = 0xFF;

  // first and last day of each week in month
  private static final int LOW = 0;
  private static final int HIGH = 1;
  /**
   * Row LOW holds the first day and row HIGH the last day of weeks 1-5, indexed by week - 1; week
   * 6 has no column and is computed from the month length.
   */
  private static final int [][] WEEK_TABLE =
  {{1, 8, 15, 22, 29},
   {7, 14, 21, 28, 31}};

///////////////////////////////////////////////////////////////////////////////
// DataSpeciesInfo
///////////////////////////////////////////////////////////////////////////////

  /**
   * @undoc
   */
  protected static final DataSpeciesInfo info = new DataSpeciesInfo(
    DsWeekNDay.class);

  static {
    info.setProgramAccessible(false);
    // Each field is added under the same settings; the field names must match the property getters
    // and setters below.
    info.add("month", 5, 0);
    info.add("week", 5, 0);
    info.add("dayOfWeek", 5, 0);
  }

  /**
   * Retrieve the DataSpeciesInfo for this DataSpecies.
   * @return the DataSpeciesInfo for this DataSpecies
   */
  public DataSpeciesInfo getInfo()
  {
    return info;
  }

///////////////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////////////

  /**
   * Construct a new instance with month, week, and dayOfWeek
   * set to 0.
   */
  public DsWeekNDay()
  {
  }

  /**
   * Construct a new instance.
   * @param month the value for month
   * @param week the value for week
   * @param dayOfWeek the value for dayOfWeek
   */
  public DsWeekNDay(int month, int week, int dayOfWeek)
  {
    this.month = month;
    this.week = week;
    this.dayOfWeek = dayOfWeek;
  }

  /**
   * Construct a new instance from a DsDate instance.
   * @param date the DsDate from which to initialize
   */
  public DsWeekNDay(DsDate date)
  {
    month = date.getMonthOfYear();
    // dayToWeek never returns MAX_WEEK, so an entry built from a date uses weeks 1-5; for example
    // the 30th gives week 5.
    week = dayToWeek(date.getDayOfMonth());
    dayOfWeek = date.getDayOfWeek();
  }

///////////////////////////////////////////////////////////////////////////////
// Access
///////////////////////////////////////////////////////////////////////////////

  /**
   * @undoc
   */
  public int getEntryType()
  {
    return 2;
  }

  /**
   * @undoc
   */
  public int getYear()
  {
    return UNSPECIFIED;
  }

  /**
   * @undoc
   */
  public int getMonth()
  {
    return month;
  }

/*
   * @undoc
   */
  public int getMonthOfYear()
  {
    return month;
  }

  /**
   * @undoc
   */
  public void setMonth(int month)
  {
    this.month = month;
  }

  /**
   * Retrieve the week property.  This must be in the range
   * MIN_WEEK to MAX_WEEK or the special value ANY_WEEK.
   * @return the week
   */
  public int getWeek()
  {
    return week;
  }

  /**
   * Set the week property.  This must be in the range
   * MIN_WEEK to MAX_WEEK or the special value ANY_WEEK.
   * @param week the week value
   */
  public void setWeek(int week)
  {
    this.week = week;
  }

  /**
   * Retrieve the dayOfWeek property.  This must be in the range
   * MIN_DAY_OF_WEEK to MAX_DAY_OF_WEEK or the special value UNSPECIFIED.
   * @return the dayOfWeek
   */
  public int getDayOfWeek()
  {
    return dayOfWeek;
  }

  /**
   * Set the dayOfWeek property.  This must be in the range
   * MIN_DAY_OF_WEEK to MAX_DAY_OF_WEEK or the special value UNSPECIFIED.
   * @param dayOfWeek the dayOfWeek value
   */
  public void setDayOfWeek(int dayOfWeek)
  {
    this.dayOfWeek = dayOfWeek;
  }

///////////////////////////////////////////////////////////////////////////////
// Utils
///////////////////////////////////////////////////////////////////////////////

  /**
   * @undoc
   */
  public boolean includes(DsDate date)
  {
    // is date in month?
    int m = date.getMonthOfYear();
    // An UNSPECIFIED month on either side counts as a match.
    if (month != UNSPECIFIED && m != UNSPECIFIED && month != m)
      return false;

    // is date in week?
    if (!inWeek(date.getDayOfMonth(), date.getMonthOfYear(), date.getYear()))
      return false;

    // is date in week day?
    int d = date.getDayOfWeek();
    if(dayOfWeek != UNSPECIFIED && d != UNSPECIFIED && dayOfWeek != d)
      return false;

    return true;
  }

  /**
   * @undoc
   */
  public boolean includes(int monthOfYear, int year)
  {
    if (monthOfYear == UNSPECIFIED || month == UNSPECIFIED)
      return true;
    return month == monthOfYear;
  }

  /**
   * @undoc
   */
  private final boolean inWeek(int dayOfMonth, int monthOfYear, int year)
  {
    // Week values outside 1..6 other than UNSPECIFIED fall through and match nothing; a week of 0
    // or less would index before the table.
    if(dayOfMonth == UNSPECIFIED || week == UNSPECIFIED)
      return true;

    // weeks 1-5 are fixed day ranges within the month,
    // week 6 is the last 7 days of the month
    if (week < MAX_WEEK)
      return dayOfMonth >= WEEK_TABLE[LOW][week - 1] &&
        dayOfMonth <= WEEK_TABLE[HIGH][week - 1];
    else if (week == MAX_WEEK)
    {
      // last 7 days
      int sz = DsDate.getDaysInMonth(monthOfYear, year);
      // Example: in a 30-day month this accepts days 24 through 30.
      return dayOfMonth > sz - 7 && dayOfMonth <= sz;
    }
    return false;
  }

  /**
   * @undoc
   */
  public static int dayToWeek(int day)
  {
    // Days outside 1-31 return UNSPECIFIED, which then matches any week.
    if(day >= WEEK_TABLE[LOW][0] && day <= WEEK_TABLE[HIGH][0])
      return 1;
    else if(day >= WEEK_TABLE[LOW][1] && day <= WEEK_TABLE[HIGH][1])
      return 2;
    else if(day >= WEEK_TABLE[LOW][2] && day <= WEEK_TABLE[HIGH][2])
      return 3;
    else if(day >= WEEK_TABLE[LOW][3] && day <= WEEK_TABLE[HIGH][3])
      return 4;
    else if(day >= WEEK_TABLE[LOW][4] && day <= WEEK_TABLE[HIGH][4])
      return 5;
    else
      return UNSPECIFIED;
  }

  /**
   * @undoc
   */
  public DsDate getDate()
  {
    // Starts from the current date so fields not set here, such as the year, keep today's values.
    DsDate date = DsDate.currentDate();

    if (month != UNSPECIFIED)
      date.setMonthOfYear(month);
    else date.setMonthOfYear(UNSPECIFIED);

    if(week != UNSPECIFIED)
    {
      if (week == MAX_WEEK)
        date.setDayOfMonth(DsDate.getDaysInMonth(month, UNSPECIFIED) - 6);
      else date.setDayOfMonth(WEEK_TABLE[LOW][week - 1]);
    }
    else date.setDayOfMonth(UNSPECIFIED);


    return date;
  }

  /**
   * @undoc
   */
  public int getTypeCode()
  {
    return 68;
  }

  /**
   * @undoc
   */
  public Object clone()
  {
    return new DsWeekNDay(month, week, dayOfWeek);
  }

  /**
   * @undoc
   */
  public void copyFrom(Object source)
  {
    DsWeekNDay that = (DsWeekNDay)source;
    month = that.month;
    week = that.week;
    dayOfWeek = that.dayOfWeek;
  }

  /**
   * @undoc
   */
  public boolean equals(Object that)
  {
    // check null
    if (that == null)
      return false;

    try
    {
      DsWeekNDay obj = (DsWeekNDay)that;

      // check for equal month, week, and dayOfWeek
      return month == obj.month && week == obj.week && dayOfWeek == obj.dayOfWeek;
    }
    catch(ClassCastException ex)
    {
      // source is not a DsWeekNDay
      return false;
    }
  }

///////////////////////////////////////////////////////////////////////////////
// BSerializable
///////////////////////////////////////////////////////////////////////////////

  /**
   * @undoc
   */
  public String toString(FacetValues facets)
  {
    // Produces, for example, a weekday name, a month name and "8-14"; UNSPECIFIED parts print as
    // "***".
    StringBuffer workBuffer = new StringBuffer(15);

    if(dayOfWeek != UNSPECIFIED)
      workBuffer.append(DsDate.WEEKDAYS[dayOfWeek * 2 + 1]);
    else workBuffer.append("***");

    workBuffer.append(' ');

    if (month != UNSPECIFIED)
      workBuffer.append(DsDate.MONTHS[month]);
    else workBuffer.append("***");

    workBuffer.append(' ');

    workBuffer.append(getRangeString(week));

    return workBuffer.toString();
  }

  /**
   * @undoc
   */
  public static String getRangeString(int week)
  {
    if (week == UNSPECIFIED) return "*-*";
    // Any other value must be 1..5 or the table lookup below throws.
    if (week == MAX_WEEK) return "last 7 days";

    StringBuffer sb = new StringBuffer();
    sb.append(WEEK_TABLE[LOW][week - 1]).append('-').append(WEEK_TABLE[HIGH][week - 1]);
    return sb.toString();
  }

  /**
   * @undoc
   */
  public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    // Reads fields in the same order writeExternal writes them; changing either order breaks
    // stored data.
    month = in.readInt();
    week = in.readInt();
    dayOfWeek = in.readInt();
  }

  /**
   * @undoc
   */
  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    out.writeInt(month);
    out.writeInt(week);
    out.writeInt(dayOfWeek);
  }

///////////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////////

  private int month;
  private int week;
  private int dayOfWeek;

}
