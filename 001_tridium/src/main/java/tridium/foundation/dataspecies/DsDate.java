/*
 * Stores a calendar date whose year, month (0 to 11) and day may each be UNSPECIFIED (255), with a
 * weekday that may also be UNCALCULATED (254) and worked out only when it is read. The setters
 * keep the fields consistent: a day or month out of range rolls over into the next larger field,
 * and each setter clears the cached weekday. The comparison methods (isEquivalent, isBefore,
 * isAfter, includes) treat an UNSPECIFIED field on either side as a wildcard. Static helpers
 * convert between day of year, month and weekday and turn ids into names, and the fields are
 * serialized as four ints.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.TIllegalArgumentException;

/**
 * DsDate is a data representation for an arbitrary date with
 * combinations of unknown (null) fields.
 */

public class DsDate
     extends DsCalendarEntry
{
  public static final int MAX_MONTH = 11;
  public static final int MIN_MONTH = 0;
  public static final int MAX_DAY_OF_MONTH = 31;
  public static final int MIN_DAY_OF_MONTH = 1;
  public static final int MAX_DAY_OF_WEEK = 6;
  public static final int MIN_DAY_OF_WEEK = 0;
  public static final int SUNDAY    = 0;
  public static final int MONDAY    = 1;
  public static final int TUESDAY   = 2;
  public static final int WEDNESDAY = 3;
  public static final int THURSDAY  = 4;
  public static final int FRIDAY    = 5;
  public static final int SATURDAY  = 6;
  public static final int UNSPECIFIED   = 255;
  public static final int UNCALCULATED  = 254;
  public static final int[] MONTH_DAYS =
      new int[] { 31,28,31,30,31,30,31,31,30,31,30,31 };
  public static final String WEEKDAYS[] =
  {
    "Sun","Sunday","Mon","Monday","Tue","Tuesday",
    "Wed","Wednesday","Thu","Thursday","Fri","Friday",
    "Sat","Saturday"
  };
  public static final String[] MONTHS =
  {
    "Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"
  };

  /**
   * Static initializers run in source order, so dsDateClass, declared near the end of the class,
   * is still null here and loadClass runs exactly once to fill it.
   */
  protected static final DataSpeciesInfo info =
      new DataSpeciesInfo(DsDate.dsDateClass ==
                          null
                          ?
                          DsDate.dsDateClass =
                          loadClass("tridium.foundation.dataspecies.DsDate") :
                          DsDate.dsDateClass);

  static
  {
    info.add("year",5,0);
    info.add("month",19,0,10);
    info.add("day",5,0);
    info.add("weekday",19,0,15);
    info.add("nextDay",30,258);
    info.add("prevDay",30,258);
  }

  /**
   * Default field values give a fully specified date; DsDateRange's no-argument constructor relies
   * on them for both of its endpoints.
   */
  private int year = 1996;
  private int month = 9;
  private int dayOfMonth = 21;
  private int dayOfWeek = MONDAY; // 0=Sunday ... 6=Saturday.

  public DsDate()
  {
  }

  /**
   * creates a date with the dayOfWeek field
   * set to UNCALCULATED.
   */
  public DsDate(int year,int month,int dayOfMonth)
  {
    this(year,month,dayOfMonth,UNCALCULATED);
  }

  public DsDate(int year,int month,int dayOfMonth,int dayOfWeek)
  {
    // The setters run in a set order: each one may roll over or clamp the others and resets
    // dayOfWeek, so the given weekday is applied last to survive.
    setYear(year);
    setMonthOfYear(month);
    setDayOfMonth(dayOfMonth);
    setDayOfWeek(dayOfWeek);
  }

  public DsDate(long time)
  {
    // Any ArrayIndexOutOfBoundsException from the conversion is printed together with the input
    // time before it is rethrown unchanged.
    try
    {
      setDate(new Date(time));
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      System.out.println("time: " + time);
      e.printStackTrace();
      throw e;
    }
  }

  public DsDate(boolean unspecified)
  {
    if (unspecified)
    {
      // All four fields are assigned directly rather than through the setters, giving a wildcard
      // date that isEquivalent matches against any other date.
      year = month = dayOfMonth = dayOfWeek = UNSPECIFIED;
    }
    else
    {
      setDate(System.currentTimeMillis());
    }
  }

  public static DsDate currentDate()
  {
    return new DsDate(System.currentTimeMillis());
  }

  public boolean equals(Object obj)
  {
    if (obj == null)
    {
      return false;
    }
    try
    {
      DsDate d = (DsDate)obj;
      // Two dates with the same day, month and year are equal even if one has a computed weekday
      // and the other an UNCALCULATED one.
      return year==d.year&&month==d.month&&dayOfMonth==d.dayOfMonth; // ignoring dayOfWeek
    }
    catch (ClassCastException e)
    {
      return false;
    }
  }

  public boolean isEquivalent(DsDate dsdate)
  {
    // UNSPECIFIED acts as a wildcard: a field is compared only when both sides know it. For
    // example **-Oct-**** is equivalent to 21-Oct-1996, but not to 21-Nov-1996.
    if ((dsdate.allUnspecified())||(allUnspecified()))
    {
      return true;
    }
    if (dsdate.year!=UNSPECIFIED&&year!=UNSPECIFIED)
    {
      if (dsdate.year!=year)
      {
        return false;
      }
    }
    if (dsdate.month!=UNSPECIFIED&&month!=UNSPECIFIED)
    {
      if (dsdate.month!=month)
      {
        return false;
      }
    }
    if (dsdate.dayOfMonth!=UNSPECIFIED&&dayOfMonth!=UNSPECIFIED)
    {
      if (dsdate.dayOfMonth!=dayOfMonth)
      {
        return false;
      }
    }
    return true;
  }

  public boolean isNotEquivalent(DsDate dsdate)
  {
    return !isEquivalent(dsdate);
  }

  public boolean includes(DsDate dsdate)
  {
    return isEquivalent(dsdate);
  }

  public boolean includes(int month,int year)
  {
    // Each of the month and year passes if they match or if either side is UNSPECIFIED; the day is
    // not considered.
    if (this.month==month||this.month==UNSPECIFIED||month==UNSPECIFIED)
    {
      if (this.year==year||this.year==UNSPECIFIED||year==UNSPECIFIED)
      {
        return true;
      }
    }
    return false;
  }

  public boolean isBefore(DsDate dsdate)
  {
    // Fields are compared from most to least significant, skipping any pair where a side is
    // UNSPECIFIED, and the first known difference decides the result.
    if ((dsdate.allUnspecified())||(allUnspecified()))
    {
      return true;
    }
    if (dsdate.year!=UNSPECIFIED&&year!=UNSPECIFIED)
    {
      if (dsdate.year!=year)
      {
        return year<dsdate.year;
      }
    }
    if (dsdate.month!=UNSPECIFIED&&month!=UNSPECIFIED)
    {
      if (dsdate.month!=month)
      {
        return month<dsdate.month;
      }
    }
    if (dsdate.dayOfMonth!=UNSPECIFIED&&dayOfMonth!=UNSPECIFIED)
    {
      return dayOfMonth<dsdate.dayOfMonth;
    }
    // Reached only when the days could not both be compared. For example 21-Oct-1996 against
    // **-Oct-1996 passes the year and month checks, and because 21 differs from 255 this returns
    // true.
    return ((dsdate.year!=year)||(dsdate.month!=month)||(dsdate.dayOfMonth!=dayOfMonth));
  }

  public boolean isBefore(DsDate dsdate, boolean returnOnError)
  {
    try
    {
      return isBefore(dsdate);
    }
    catch (Exception ex)
    {
      return returnOnError;
    }
  }

  public boolean isNotBefore(DsDate dsdate, boolean returnOnError)
  {
    return !isBefore(dsdate, returnOnError);
  }

  public boolean isAfter(DsDate dsdate)
  {
    if ((dsdate.allUnspecified())||(allUnspecified()))
    {
      return true;
    }
    // The dates count as after when they are neither before nor equivalent; an all-UNSPECIFIED
    // date on either side is after everything, just as it is before everything.
    return !(isBefore(dsdate)||isEquivalent(dsdate));
  }

  public boolean isAfter(DsDate dsdate, boolean returnOnError)
  {
    try
    {
      return isAfter(dsdate);
    }
    catch (Exception ex)
    {
      return returnOnError;
    }
  }

  public boolean isNotAfter(DsDate dsdate, boolean returnOnError)
  {
    return !isAfter(dsdate, returnOnError);
  }

  public DsDate setDate(long time)
  {
    return setDate(new Date(time));
  }

  public DsDate setDate(Date date)
  {
    // The Date getters give the year minus 1900, a zero-based month and the weekday, all in the
    // default time zone.
    this.setValues(date.getYear()+1900,date.getMonth(),date.getDate(),date.getDay());
    return this;
  }

  public DsDate setValues(int year,int month,int day)
  {
    return this.setValues(year,month,day,UNCALCULATED);
  }

  public DsDate setValues(int year,int month,int day,int dOW)
  {
    setYear(year);
    setMonthOfYear(month);
    setDayOfMonth(day);
    setDayOfWeek(dOW);
    return this;
  }

  public int getYear()
  {
    return year;
  }

  public void setYear(int value)
  {
    setYear(value, true);
  }

  public void setYear(int yearValue, boolean adj)
  {
    // Worked out from the old year before it is replaced: a 29 February in a leap year that moves
    // to a non-leap year becomes 1 March.
    boolean toAdjust = ((adj) && isLeapYear(year) && month == 1 && dayOfMonth == 29);

    // Specified years below 1970 are clamped, so setYear(1965) stores 1970.
    if (yearValue<1970&&yearValue!=UNSPECIFIED)
    {
      year=1970;
    }
    else
    {
      year=yearValue;
    }
    if (adj)
    {
      if (toAdjust && !isLeapYear(year))
      {
        month = 2;
        dayOfMonth = 1;
      }
      // The yearValue argument, not the clamped year, is checked here. Any change clears the
      // weekday to UNCALCULATED, or to UNSPECIFIED when a field is unknown.
      if (yearValue==UNSPECIFIED||month==UNSPECIFIED||dayOfMonth==UNSPECIFIED)
      {
        dayOfWeek=UNSPECIFIED;
      }
      else
      {
        dayOfWeek=UNCALCULATED;
      }
    }
  }

  public tridium.foundation.enum_.MonthEnum getMonth()
  {
    int monthOfYear = getMonthOfYear();

    if (monthOfYear == UNSPECIFIED)
    {
      return null;
    }

    return tridium.foundation.enum_.MonthEnum.parseId(monthOfYear);
  }

  public void setMonth(tridium.foundation.enum_.MonthEnum me)
  {
    setMonthOfYear(me.id);
  }

  public int getMonthOfYear()
  {
    return month;
  }

  public void setMonthOfYear(int month)
  {
    setMonth(month, true);
  }

  protected void setMonth(int monthOfYear, boolean adj)
  {
    int years2Adjust = 0;

    if (adj)
    {
      if (monthOfYear == UNSPECIFIED)
      {
        dayOfWeek = UNSPECIFIED;
      }
      else
      {
        // Months out of range are normalized by whole years: 14 becomes 2 (March) with the year
        // plus 1, and -1 becomes 11 with the year minus 1.
        if (monthOfYear > 11)
        {
          while (monthOfYear > 11)
          {
            years2Adjust++;
            monthOfYear -= 12;
          }
        }
        else if (monthOfYear < 0)
        {
          while(monthOfYear < 0)
          {
            years2Adjust--;
            monthOfYear += 12;
          }
        }

        if (dayOfMonth != UNSPECIFIED)
        {
          // The day is clamped using the year as it was before the year carry, so 31 becomes 30
          // for April, or 29 for February 1996.
          int daysInMonth = getDaysInMonth(monthOfYear, year);

          if (dayOfMonth > daysInMonth)
          {
            dayOfMonth = daysInMonth;
          }
        }
      }
    }

    month = monthOfYear;

    // With an UNSPECIFIED year the carry is dropped, and setYear is not called to reset the
    // weekday.
    if (adj && year != UNSPECIFIED)
    {
      setYear(year+years2Adjust);
    }
  }

  public int getDay()
  {
    return getDayOfMonth();
  }

  public void setDay(int day)
  {
    setDayOfMonth(day);
  }

  public int getDayOfMonth()
  {
    return dayOfMonth;
  }

  public void setDayOfMonth(int day)
  {
    setDayOfMonth(day, true);
  }

  public void setDayOfMonth(int day, boolean adj)
  {
    if (day == UNSPECIFIED)
    {
      dayOfMonth = UNSPECIFIED;

      if (adj)
      {
        dayOfWeek = UNSPECIFIED;
      }
      return;
    }

    int maxDays = getDaysInMonth(month, year);
    int monthsToCarry = 0;
    int tempMonth = month;
    int tempYear = year;

    if (adj)
    {
      if (day > maxDays)
      {
        // Rolls over a whole month at a time. On 1997-02 with day 30, subtracting 28 leaves day 2
        // and a carry of one month, so the result is 2-Mar-1997. tempYear is used only for month
        // lengths; the real year changes through setMonthOfYear.
        while (day > (maxDays = getDaysInMonth(tempMonth, tempYear)))
        {
          day -= maxDays;

          if (tempMonth != UNSPECIFIED)
          {
            tempMonth++;
          }

          if (tempMonth > 11)
          {
            tempMonth = 0;
            tempYear++;
          }

          monthsToCarry++;
        }
      }
      else if (day < 1)
      {
        // Day 0 in March 1996 steps back to February, adds 29 and gives 29-Feb-1996 with a carry
        // of -1. With an UNSPECIFIED month, every step counts 31 days.
        while (day < 1)
        {
          // Steps back one month and adds that previous month's length.
          if (tempMonth != UNSPECIFIED)
          {
            tempMonth--;
          }

          if (tempMonth < 0)
          {
            tempMonth = 11;
            tempYear--;
          }

          monthsToCarry--;
          maxDays = getDaysInMonth(tempMonth, tempYear);
          day += maxDays;
        }
      }
    }

    dayOfMonth = day;

    if (adj && month != UNSPECIFIED)
    {
      // month+monthsToCarry may go past 11 or below 0, and setMonth turns that into a year change,
      // so 32-Dec gives 1-Jan of the next year. An UNSPECIFIED month takes no carry.
      setMonthOfYear(month+monthsToCarry);
    }
  }

  public tridium.foundation.enum_.WeekdayEnum getWeekday()
  {
    int weekdayId = getDayOfWeek();

    // a date with unspecified fields has no weekday
    if (weekdayId == UNSPECIFIED)
    {
      return null;
    }

    return
        tridium.foundation.enum_.WeekdayEnum.parseId(weekdayId);
  }

  public void setWeekday(tridium.foundation.enum_.WeekdayEnum we)
  {
    setDayOfWeek(we.id);
  }

  public int getDayOfWeek()
  {
    // A read may compute and store the weekday, so this getter can change dayOfWeek.
    checkDayOfWeek();
    return dayOfWeek;
  }

  /**
   * passing in  zero (zero=Sunday ... 6=Saturday)
   * does not change the date
   * checkDayOfWeek() is executed in getDayOfWeek()
   */
  public void setDayOfWeek(int value)
  {
    if (value==UNCALCULATED)
    {
      dayOfWeek=UNCALCULATED;
    }
    else
    {
      if (value!=UNSPECIFIED)
      {
        // Wraps into 0..6 modulo 7, so 9 becomes 2 (Tuesday) and -1 becomes 6 (Saturday);
        // UNSPECIFIED is stored as it is.
        while (value>MAX_DAY_OF_WEEK)
        {
          value-=MAX_DAY_OF_WEEK+1;
        }
        while (value<0)
        {
          value+=MAX_DAY_OF_WEEK+1;
        }
      }
      dayOfWeek=value;
    }
  }

  public void checkDayOfWeek()
  {
    // UNSPECIFIED is recomputed as well, but a date with unspecified fields keeps an UNSPECIFIED
    // weekday.
    if (dayOfWeek == UNCALCULATED || dayOfWeek == UNSPECIFIED)
    {
      dayOfWeek = anyUnspecified() ? UNSPECIFIED : getDayOfWeek(year, month, dayOfMonth);
    }
  }

  public void updateDayOfWeek()
  {
    // Recomputes without checking the current value, overwriting any stored weekday.
    dayOfWeek = getDayOfWeek(year, month, dayOfMonth);
  }

  public boolean allUnspecified()
  {
    return ((year == UNSPECIFIED) && (month == UNSPECIFIED) && (dayOfMonth == UNSPECIFIED));
  }

  public boolean anyUnspecified()
  {
    return ((year == UNSPECIFIED) || (month == UNSPECIFIED) || (dayOfMonth == UNSPECIFIED));
  }

  public static boolean isLeapYear(int anyYear)
  {
    if (anyYear == UNSPECIFIED) // the year could be anything so lets assume it is not...
    {
      return false;
    }

    // Gregorian rule: 1996 and 2000 are leap years, 1900 is not.
    return ( anyYear % 4 == 0 && ( anyYear % 100 != 0 || anyYear % 400 == 0 ) );
  }

  public DsDate getNextDay()
  {
    // Works on local copies, so the receiver is unchanged and a new DsDate is returned; the
    // initial dOW is always overwritten below.
    int dOW = dayOfWeek, m = month, d = dayOfMonth, y = year;

    if (d != UNSPECIFIED)
    {
      d++;

      // An UNSPECIFIED month counts as 31 days and an UNSPECIFIED year gives February 29 days, so
      // 28-Feb-1997 becomes 1-Mar-1997 but **-Feb with day 28 becomes day 29.
      if (d > getDaysInMonth(m, y))
      {
        d = 1;

        if (m != UNSPECIFIED)
        {
          if (++m > 11)
          {
            m = 0;

            if (y != UNSPECIFIED)
            {
              y++;
            }
          }
        }
      }
    }

    dOW = (y == UNSPECIFIED || m == UNSPECIFIED || d == UNSPECIFIED) ? UNSPECIFIED : getDayOfWeek(y, m, d);

    return new DsDate(y, m, d, dOW);
  }

  public DsDate getPrevDay()
  {
    int dOW = dayOfWeek, m = month, d = dayOfMonth, y = year;

    if (d != UNSPECIFIED)
    {
      d--;

      if (d < 1)
      {
        if (m != UNSPECIFIED)
        {
          if (--m < 0)
          {
            m = 11;

            if (y != UNSPECIFIED)
            {
              y--;
            }
          }

          d = getDaysInMonth(m, y);
        }
        else
        {
          // With the month unknown, stepping back from day 1 takes the largest possible month
          // length.
          d = 31;
        }
      }
    }

    dOW = (y == UNSPECIFIED || m == UNSPECIFIED || d == UNSPECIFIED) ? UNSPECIFIED : getDayOfWeek(y, m, d);

    return new DsDate(y, m, d, dOW);
  }

  public Date date()
  {
    int y = getYear(), m = getMonthOfYear(), d = getDayOfMonth();

    Date date = new Date();

    // unspecified fields keep the current date's values
    if (d != UNSPECIFIED)
    {
      // Setting the day to 1 first stops today's day from rolling over the month: on the 31st,
      // setting February would otherwise land in March. Unspecified fields and the time of day
      // come from now.
      date.setDate(1);
    }

    if (y != UNSPECIFIED)
    {
      date.setYear(y-1900);
    }

    if (m != UNSPECIFIED)
    {
      date.setMonth(m);
    }

    if (d != UNSPECIFIED)
    {
      date.setDate(d);
    }

    return date;
  }

  public static final int getDaysInMonth(int monthOfYear, int year)
  {
    if (monthOfYear == UNSPECIFIED)
    {
      // UNSPECIFIED gets the longest month and a February with an UNSPECIFIED year gets 29, so
      // callers never reject a day that could be valid. A month outside 0..11 indexes past
      // MONTH_DAYS.
      return 31;
    }

    if (monthOfYear != 1)
    {
      return MONTH_DAYS[monthOfYear];
    }

    return (year == UNSPECIFIED || isLeapYear(year)) ? 29 : MONTH_DAYS[monthOfYear];
  }

  public static final int getDaysInYear(int year)
  {
    if (year == UNSPECIFIED)
    {
      return 365;
    }

    return isLeapYear(year) ? 366 : 365;
  }

  public static final String getWeekdayString(int weekdayId)
  {
    if (weekdayId == UNSPECIFIED)
    {
      return "???";
    }

    if (weekdayId < 0 || weekdayId > 6)
    {
      throw new TIllegalArgumentException(203, weekdayId);
    }

    // WEEKDAYS holds a short and a full name for each day, at indexes 2*id and 2*id+1.
    return WEEKDAYS[ weekdayId * 2 ];
  }

  public static final String getFullWeekdayString(int weekdayId)
  {
    if (weekdayId == UNSPECIFIED)
    {
      return "???";
    }

    if (weekdayId < 0 || weekdayId > 6)
    {
      throw new TIllegalArgumentException(203, weekdayId);
    }

    return WEEKDAYS[(weekdayId * 2) + 1];
  }

  public static final String getMonthString(int monthOfYear)
  {
    if (monthOfYear == UNSPECIFIED)
    {
      return "???";
    }

    if (monthOfYear < 0 || monthOfYear > 11)
    {
      throw new TIllegalArgumentException(204, monthOfYear);
    }

    return MONTHS[monthOfYear];
  }

  /**
   * calculate the dayOfWeek of a date without invoking setValues()
   */
  public static final int getDayOfWeek(int year,int month,int dayOfMonth)
  {
    // The legacy Date constructor uses local time and is lenient, so out-of-range fields roll over
    // rather than fail.
    Date d = new Date(year - 1900,month,dayOfMonth);
    return d.getDay();
  }

  public static final int getDayOfYear(int year,int month,int dayOfMonth)
  {
    if (dayOfMonth == UNSPECIFIED)
    {
      throw new InconclusiveException();
    }
    if (month == UNSPECIFIED)
    {
      throw new InconclusiveException();
    }

    // Gives a zero-based day number: 1-Jan is 0, and 1-Mar-1996 is 31+29+0 = 60. An UNSPECIFIED
    // year counts February as 29 days.
    int result = 0;
    for (int i = 0; i < month; i++)
    {
      result += getDaysInMonth(i, year);
    }

    return result + dayOfMonth - 1;
  }

  public static final int getDayOfMonth(int year, int dayOfYear)
  {
    if (dayOfYear == UNSPECIFIED)
    {
      throw new InconclusiveException();
    }

    int month = 0;
    int daysInMonth = 0;

    // Takes a one-based day of year: 32 subtracts January's 31 and returns 1.
    while (dayOfYear > (daysInMonth = getDaysInMonth(month++, year)))
    {
      dayOfYear -= daysInMonth;
    }

    return dayOfYear;
  }

  public static final int getMonth(int year, int dayOfYear)
  {
    if (dayOfYear == UNSPECIFIED)
    {
      throw new InconclusiveException();
    }

    int month = 0;
    int daysInMonth = 0;

    // The post-increment leaves month one past the month that matched, so dayOfYear 32 returns 2
    // for February, one more than the zero-based month fields use.
    while (dayOfYear > (daysInMonth = getDaysInMonth(month++, year)))
    {
      dayOfYear -= daysInMonth;
    }

    return month;
  }

  public static final int getNextDayOfWeek(int day)
  {
    if (day == UNSPECIFIED)
    {
      return UNSPECIFIED;
    }

    switch (day)
    {
      case 0: return 1;
      case 1: return 2;
      case 2: return 3;
      case 3: return 4;
      case 4: return 5;
      case 5: return 6;
      case 6: return 0;
      // Ids outside 0..6 give UNSPECIFIED rather than an error.
      default: return UNSPECIFIED;
    }
  }

  public DsDate setToCurrentDate()
  {
    this.copyFrom(currentDate());
    return this;
  }

  public int getTypeCode() { return 30; }

  public Object clone()
  {
    // Goes through the four-argument constructor, so the copy passes through the setters again,
    // including the 1970 clamp.
    return new DsDate(year,month,dayOfMonth,dayOfWeek);
  }

  public void copyFrom(Object d)
  {
    DsDate date = (DsDate)d;
    year = date.year;
    month = date.month;
    dayOfMonth = date.dayOfMonth;
    // Copies the cached weekday as well as the date, whether UNCALCULATED or not.
    dayOfWeek = date.dayOfWeek;
  }

  public void copyWithCurrentYear(Object value)
  {
    this.copyFrom(value);

    if (year==UNSPECIFIED)
    {
      // Only the year is filled in; the weekday copied from value is left unchanged.
      year = this.currentDate().getYear();
    }
  }

  /**
   * Formats the date as day-Mon-year, using asterisks for unspecified
   * fields and prefixing the full weekday name when the facets ask for it.
   */
  public String toString(FacetValues fv)
  {
    StringBuffer sb = new StringBuffer(11);

    // The weekday must be resolved before it is tested, because an UNCALCULATED value would
    // otherwise index past WEEKDAYS.
    checkDayOfWeek();

    if ( fv != null && fv.isDisplayWeekday() && dayOfWeek != UNSPECIFIED )
    {
      sb.append(WEEKDAYS[ dayOfWeek * 2 + 1 ]).append(' ');
    }

    if (dayOfMonth != UNSPECIFIED)
    {
      // Days are not zero-padded, giving for example "Monday 21-Oct-1996", or "**-***-****" when
      // every field is unspecified.
      sb.append(dayOfMonth).append('-');
    }
    else
    {
      sb.append("**-");
    }

    if (month != UNSPECIFIED)
    {
      sb.append(MONTHS[month]);
    }
    else
    {
      sb.append("***");
    }

    sb.append('-');

    if (year != UNSPECIFIED)
    {
      sb.append(year);
    }
    else
    {
      sb.append("****");
    }

    return sb.toString();
  }

  public String getEditorClassName() { return "tridium.ui.editors.DsDateEditor"; }

  /**
   * Returns 1 when the year is UNSPECIFIED, and 0 otherwise.
   */
  public int getEntryType() { return (year == UNSPECIFIED) ? 1 : 0; }

  public void writeExternal(ObjectOutput out) throws IOException
  {
    // readExternal must read the four ints in this same order. It stores them as read, without
    // running any setter.
    out.writeInt(year);
    out.writeInt(month);
    out.writeInt(dayOfMonth);
    out.writeInt(dayOfWeek);
  }

  public void readExternal(ObjectInput in) throws IOException
  {
    year = in.readInt();
    month = in.readInt();
    dayOfMonth = in.readInt();
    dayOfWeek = in.readInt();
  }

  public DataSpeciesInfo getInfo()
  {
    return info;
  }

  //////////////////////////////////////////////////////////////////
  // Static Helper
  //////////////////////////////////////////////////////////////////

  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      // Turns a missing class into an Error, so the static initializer fails rather than the
      // method throwing a checked exception.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private static Class dsDateClass; // cached class reference used to build info
}
