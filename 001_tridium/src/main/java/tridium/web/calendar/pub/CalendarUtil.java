/*
 * Static date arithmetic and localized names for the calendar classes, plus conversion between the
 * three entry kinds, type 0 date, 1 date range and 2 week and day. Months are zero-based as in
 * java.util.Calendar, and weekdays run from 1 = Sunday to 7 = Saturday; getDayOfWeek produces that
 * numbering and getWeekdayString reads it. getDayOfWeek and currentDate both reuse the one static
 * _cal and set it before each read. The conversion methods fall back to currentDate for an unknown
 * type.
 */
package tridium.web.calendar.pub;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import tridium.web.pub.Lexicon;

//////////////////////////////////////////////////////////////////////////
// CalendarUtil
//////////////////////////////////////////////////////////////////////////


public class CalendarUtil
{
  /**
   * One shared instance; every caller overwrites its date before reading, so it carries no state
   * between calls.
   */
  private static Calendar _cal = Calendar.getInstance(Locale.getDefault());

  public static boolean isLeapYear(int year)
  {
    // Leap years are divisible by 4, except centuries not divisible by 400
    // (1900 is not a leap year, 2000 is).

    if ( year % 4 == 0)
      {
        if ( year % 100 == 0 && year % 400 != 0)
          return false;
        else
          return true;
      }

      return false;
  }

  /**
   * month is zero-based, so 1 is February; any value outside 0 to 11 gives 0 days.
   */
  public static int getDaysInMonth(int month, int year)
  {
    int daysInMonth = 0;

    switch (month)
      {
      case 0:  //jan
        daysInMonth = 31;
        break;

      case 1:  //feb
        // February depends on the year: 2000 gives 29 and 1900 gives 28.
        daysInMonth = (isLeapYear(year)) ? 29 : 28;
        break;

      case 2:  //march
        daysInMonth = 31;
        break;

      case 3:  //april
        daysInMonth = 30;
        break;

      case 4:  //may
        daysInMonth = 31;
        break;

      case 5:  //june
        daysInMonth = 30;
        break;

      case 6:  //july
        daysInMonth = 31;
        break;

      case 7:  //aug
        daysInMonth = 31;
        break;

      case 8:  //sept
        daysInMonth = 30;
        break;

      case 9:  //oct
        daysInMonth = 31;
        break;

      case 10: //nov
        daysInMonth = 30;
        break;

      case 11: //dec
        daysInMonth = 31;
        break;

      default:
        daysInMonth = 0;
      }

    return daysInMonth;
  }

  /**
   * Counts the week rows a month grid needs, with weeks starting on Sunday.
   */
  public static int getCalendarRows(int month, int year)
  {
    // Number of days in the first row. A month starting on Wednesday (day of week 4) has 7 - 3 =
    // 4.
    int firstSundaysInWeek = 7 - (getDayOfWeek(year, month, 1) - 1);
    int daysInMonth = getDaysInMonth(month, year);
    // Rows for the remaining days, rounded up. With 31 days and 4 in the first row, 27 / 7 = 3
    // with remainder 6, so 4 extra rows and 5 in all.
    int extraRows = ( daysInMonth - firstSundaysInWeek) / 7;
    if ( (daysInMonth - firstSundaysInWeek) % 7 != 0)
      extraRows++;

    return 1 + extraRows;
  }

  public static int getDayOfWeek(int year, int month, int day)
  {
    // setTime(getTime()) makes the calendar recompute its fields from the new date before
    // DAY_OF_WEEK is read.
    _cal.set(year, month, day);
    _cal.setTime(_cal.getTime());
    int dow = _cal.get(java.util.Calendar.DAY_OF_WEEK) - 1;  // java.util.Calendar.DAY_OF_WEEK: 1 = Sunday
    dow = dow + 1;  // want 1 = Sunday
    if (dow < 1) dow += 7;

    return dow;
  }

  /**
   * weekday uses the 1 = Sunday numbering from getDayOfWeek; anything outside 1 to 7 returns
   * "***".
   */
  public static String getWeekdayString(int weekday, boolean abrev, Lexicon lex)
  {
    if( weekday < 1 || weekday > 7)
      {
        return("***");
      }

    String retString = null;
    if (abrev)
      {
        switch (weekday)
          {
          case 1:   retString = lex.getText("sun");  break;
          case 2:   retString = lex.getText("mon");  break;
          case 3:   retString = lex.getText("tue");  break;
          case 4:   retString = lex.getText("wed");  break;
          case 5:   retString = lex.getText("thu");  break;
          case 6:   retString = lex.getText("fri");  break;
          case 7:   retString = lex.getText("sat");  break;
          default:  retString = "***";
          }
      }

    else
      {
        switch (weekday)
          {
          case 1:   retString = lex.getText("sunday");  break;
          case 2:   retString = lex.getText("monday");  break;
          case 3:   retString = lex.getText("tuesday");  break;
          case 4:   retString = lex.getText("wednesday");  break;
          case 5:   retString = lex.getText("thursday");  break;
          case 6:   retString = lex.getText("friday");  break;
          case 7:   retString = lex.getText("saturday");  break;
          default:  retString = "***";
          }
      }

    return retString;
  }

  /**
   * month is zero-based; values outside 0 to 11 return "***". The "may" key serves both the short
   * and the full form.
   */
  public static String getMonthString(int month, boolean abrev, Lexicon lex)
  {
    if( month < 0 || month > 11)
      {
        return("***");
      }

    String retString = null;
    if (abrev)
      {
        switch (month)
          {
          case 0:   retString = lex.getText("jan");  break;
          case 1:   retString = lex.getText("feb");  break;
          case 2:   retString = lex.getText("mar");  break;
          case 3:   retString = lex.getText("apr");  break;
          case 4:   retString = lex.getText("may");  break;
          case 5:   retString = lex.getText("jun");  break;
          case 6:   retString = lex.getText("jul");  break;
          case 7:   retString = lex.getText("aug");  break;
          case 8:   retString = lex.getText("sep");  break;
          case 9:   retString = lex.getText("oct");  break;
          case 10:  retString = lex.getText("nov");  break;
          case 11:  retString = lex.getText("dec");  break;
          default:  retString = "***";
          }
      }

    else
      {
        switch (month)
          {
          case 0:   retString = lex.getText("january");  break;
          case 1:   retString = lex.getText("february");  break;
          case 2:   retString = lex.getText("march");  break;
          case 3:   retString = lex.getText("april");  break;
          case 4:   retString = lex.getText("may");  break;
          case 5:   retString = lex.getText("june");  break;
          case 6:   retString = lex.getText("july");  break;
          case 7:   retString = lex.getText("august");  break;
          case 8:   retString = lex.getText("september");  break;
          case 9:   retString = lex.getText("october");  break;
          case 10:  retString = lex.getText("november");  break;
          case 11:  retString = lex.getText("december");  break;
          default:  retString = "***";
          }
      }

    return retString;
  }

  /**
   * Weeks 1 to 5 name their day ranges of the month, each with the plain range as a second
   * argument, such as "1-7". -1 gives "*", 6 gives the last seven days, and any other value "???".
   */
  public static String getWeekString(int week, Lexicon lex)
  {
    String retString = null;

    switch (week)
      {
      case 1:   retString = lex.get("week1", "1-7");  break;
      case 2:   retString = lex.get("week2", "8-14");  break;
      case 3:   retString = lex.get("week3", "15-21");  break;
      case 4:   retString = lex.get("week4", "22-28");  break;
      case 5:   retString = lex.get("week5", "29-31");  break;
      case -1:  retString = "*";  break;
      case 6:   retString = lex.get("last7days", "last 7 days"); break;
      default:  retString = "???";
      }

    return retString;
  }

  /**
   * Builds today's date with a zero-based month and a 1-based day of the month, using the shared
   * _cal.
   */
  public static WebDate currentDate()
  {
    _cal.setTime(new Date(System.currentTimeMillis()));
    return new WebDate(_cal.get(java.util.Calendar.YEAR),
                        _cal.get(java.util.Calendar.MONTH),
                        _cal.get(java.util.Calendar.DATE));
  }

  /**
   * A date comes back as the same object, not a copy. A range gives its start date. A week-and-day
   * entry keeps its month but takes the current year and day: on the 15th it gives the 15th of
   * that month this year.
   */
  public static WebDate toDate(WebCalendarEntry entry)
  {
    switch(entry.getType())
      {
      case 0:  // date
        return (WebDate)entry;

      case 1:  // date range
        return ((WebDateRange)entry).getStartDate();

      case 2:  // week and day
        {
          WebDate tmpDate = currentDate();

          WebWeekNDay wnd = (WebWeekNDay)entry;
          int month = wnd.getMonth();
          return new WebDate(tmpDate.getYear(), month, tmpDate.getDayOfMonth());
        }

      default:
        return currentDate();
      }

  }

  public static WebDateRange toDateRange(WebCalendarEntry entry)
  {
    switch(entry.getType())
      {
      case 0:  // date
        // The start is the entry itself and the end is a copy, so the range covers one day.
        return new WebDateRange((WebDate)entry, ((WebDate)entry).getCopy());

      case 1:  // date range
        return (WebDateRange)entry;

      case 2:  // week and day
        {
          // A week-and-day entry first becomes a single date through toDate, then a one-day range.
          WebDate tmpDate = toDate(entry);
          return new WebDateRange(tmpDate,tmpDate.getCopy());
        }

      default:
        {
          WebDate tmpDate = currentDate();
          return new WebDateRange(tmpDate,tmpDate.getCopy());
        }

      }
  }

  /**
   * A date is split into its month, the week that WebWeekNDay.getWeek gives for its day, and its 1
   * = Sunday weekday. A range uses its start date, and a week-and-day entry is returned as it is.
   */
  public static WebWeekNDay toWeekNDay(WebCalendarEntry entry)
  {
    switch(entry.getType())
      {
      case 0:  // date
        {
          WebDate date = (WebDate)entry;
          return new WebWeekNDay(date.getMonth(), WebWeekNDay.getWeek(date.getDayOfMonth()),
                                 getDayOfWeek(date.getYear(), date.getMonth(),
                                              date.getDayOfMonth()));
        }

      case 1:  // date range
        return toWeekNDay(((WebDateRange)entry).getStartDate());

      case 2:  // week and day
        return (WebWeekNDay)entry;

      default:
        return toWeekNDay(currentDate());

      }
  }

}
