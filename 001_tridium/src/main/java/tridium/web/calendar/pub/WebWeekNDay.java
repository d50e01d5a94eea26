/*
 * Describes a recurring day by month, week-of-month band and weekday, each -1 for any, and decides
 * whether a concrete WebDate falls on it. Weeks 1 to 5 name the fixed day bands in WEEK_TABLE, and
 * week 6 names the last seven days of the month.
 */
package tridium.web.calendar.pub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class WebWeekNDay extends WebCalendarEntry
{

  public int getType()
  {
    return 2;
  }

  public int getMonth()
  {
    return month;
  }

  public void setMonth(int m)
  {
    month = m;
  }

  public int getWeek()
  {
    return week;
  }

  public void setWeek(int w)
  {
    week = w;
  }

  public int getDayOfWeek()
  {
    return dayOfWeek;
  }

  public void setDayOfWeek(int d)
  {
    dayOfWeek = d;
  }

  public boolean equals(Object obj)
  {
    if(!(obj instanceof WebWeekNDay))
      return false;
    WebWeekNDay rhs = (WebWeekNDay)obj;
    return month == rhs.month && week == rhs.week && dayOfWeek == rhs.dayOfWeek;
  }

  /**
   * Checks the month, then the week band, then the weekday, which the date computes on demand.
   */
  public boolean includes(WebDate date)
  {
    if(!equals(month, date.getMonth()))
      return false;
    if(!inWeek(date))
      return false;
    if(dayOfWeek == -1)
      return true;
    return equals(date.getDayOfWeek(), dayOfWeek);
  }

  /**
   * Only the month is tested; any year matches.
   */
  public boolean includesMonthAndYear(int m, int y)
  {
    return month == m || month == -1 || m == -1;
  }

  /**
   * Week 6 depends on month length: in a 30-day month the test d > 23 accepts days 24 to 30. Other
   * weeks use the table bands, so week 3 accepts 15 to 21. For the table lookup, week must be -1
   * or 1 to 6.
   */
  public boolean inWeek(WebDate date)
  {
    int d = date.getDayOfMonth();
    if(d == -1)
      return true;
    if(week == 6)
      return d > CalendarUtil.getDaysInMonth(date.getMonth(), date.getYear()) - 7;
    if(week == -1)
      return true;
    else
      return d >= WEEK_TABLE[0][week - 1] && d <= WEEK_TABLE[1][week - 1];
  }

  /**
   * Maps a day to its band, for example 16 to 3. Days outside 1 to 31 give -1, and 6 is never
   * returned.
   */
  public static int getWeek(int dayOfMonth)
  {
    if(dayOfMonth == -1)
      return -1;
    for(int i = 0; i < WEEK_TABLE[0].length; i++)
      if(dayOfMonth >= WEEK_TABLE[0][i] && dayOfMonth <= WEEK_TABLE[1][i])
        return i + 1;

    return -1;
  }

  public String toString()
  {
    return (new StringBuffer()).append(month).append(", ").append(week).append(", ").append(dayOfWeek).toString();
  }

  public void writeToDataOutputStream(DataOutputStream dout)
    throws IOException
  {
    super.writeToDataOutputStream(dout);
    dout.writeInt(month);
    dout.writeInt(week);
    dout.writeInt(dayOfWeek);
  }

  public static WebCalendarEntry readFromDataInputStream(DataInputStream din)
    throws IOException
  {
    int m = din.readInt();
    int w = din.readInt();
    int d = din.readInt();
    return new WebWeekNDay(m, w, d);
  }

  public WebWeekNDay(int m, int w, int d)
  {
    month = m;
    week = w;
    dayOfWeek = d;
  }

  private static final int LOW = 0;
  private static final int HIGH = 1;
  /**
   * Row LOW holds each band's first day and row HIGH its last.
   */
  private static final int WEEK_TABLE[][] = {
    {1, 8, 15, 22, 29}, {
      7, 14, 21, 28, 31
    }
  };
  private int month;
  private int week;
  private int dayOfWeek;

}
