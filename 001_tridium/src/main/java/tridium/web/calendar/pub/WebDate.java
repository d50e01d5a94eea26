/*
 * Represents one calendar date whose year, zero-based month and day of month may each be -1 to
 * match any value. It compares, orders and serialises such dates. The day of week is computed
 * lazily through CalendarUtil and cached until a setter changes a field.
 */
package tridium.web.calendar.pub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class WebDate extends WebCalendarEntry
{

  public int getType()
  {
    return 0;
  }

  public int getYear()
  {
    return year;
  }

  public void setYear(int y)
  {
    // Any field change invalidates the cached weekday by resetting it to NOT_SET.
    dayOfWeek = -69;
    year = y;
  }

  public int getMonth()
  {
    return month;
  }

  public void setMonth(int m)
  {
    dayOfWeek = -69;
    month = m;
  }

  public int getDayOfMonth()
  {
    return dayOfMonth;
  }

  public void setDayOfMonth(int d)
  {
    dayOfWeek = -69;
    dayOfMonth = d;
  }

  /**
   * Computed on the first call after construction or a setter, then reused.
   */
  public int getDayOfWeek()
  {
    if(dayOfWeek == -69)
      dayOfWeek = CalendarUtil.getDayOfWeek(year, month, dayOfMonth);
    return dayOfWeek;
  }

  public WebDate getCopy()
  {
    return new WebDate(year, month, dayOfMonth);
  }

  public boolean equals(Object obj)
  {
    if(!(obj instanceof WebDate))
      return false;
    WebDate rhs = (WebDate)obj;
    return year == rhs.year && month == rhs.month && dayOfMonth == rhs.dayOfMonth;
  }

  /**
   * Unlike equals, a -1 on either side matches any value, so (-1, 11, 25) is equivalent to (2020,
   * 11, 25).
   */
  public boolean isEquivalent(Object obj)
  {
    if(!(obj instanceof WebDate))
      return false;
    WebDate rhs = (WebDate)obj;
    if(rhs.year != -1 && year != -1 && rhs.year != year)
      return false;
    if(rhs.month != -1 && month != -1 && rhs.month != month)
      return false;
    return rhs.dayOfMonth == -1 || dayOfMonth == -1 || rhs.dayOfMonth == dayOfMonth;
  }

  public boolean includes(WebDate date)
  {
    return equals(year, date.year) && equals(month, date.month) && equals(dayOfMonth, date.dayOfMonth);
  }

  public boolean includesMonthAndYear(int m, int y)
  {
    return (month == m || month == -1 || m == -1) && (year == y || year == -1 || y == -1);
  }

  /**
   * Compares year, then month, then day, skipping any level where either side is -1, and the first
   * differing level decides. For example, (2020, 2, 5) is before (2020, 3, 1) because 2 < 3. When
   * every compared level agrees but includes is false, it returns true.
   */
  public boolean isBefore(WebDate date)
  {
    if(includes(date))
      return false;
    if(year != -1 && date.year != -1 && year != date.year)
      return year < date.year;
    if(month != -1 && date.month != -1 && month != date.month)
      return month < date.month;
    if(dayOfMonth != -1 && date.dayOfMonth != -1 && dayOfMonth != date.dayOfMonth)
      return dayOfMonth < date.dayOfMonth;
    else
      return true;
  }

  /**
   * Mirror of isBefore with the comparisons reversed.
   */
  public boolean isAfter(WebDate date)
  {
    if(includes(date))
      return false;
    if(year != -1 && date.year != -1 && year != date.year)
      return year > date.year;
    if(month != -1 && date.month != -1 && month != date.month)
      return month > date.month;
    if(dayOfMonth != -1 && date.dayOfMonth != -1 && dayOfMonth != date.dayOfMonth)
      return dayOfMonth > date.dayOfMonth;
    else
      return true;
  }

  /**
   * Adds one to the month, so month 0 prints as 1.
   */
  public String toString()
  {
    return (new StringBuffer()).append(month + 1).append("/").append(dayOfMonth).append("/").append(year).toString();
  }

  public void writeToDataOutputStream(DataOutputStream dout)
    throws IOException
  {
    super.writeToDataOutputStream(dout);
    dout.writeInt(year);
    dout.writeInt(month);
    dout.writeInt(dayOfMonth);
  }

  /**
   * Reads only the three fields; the type code written ahead of them by the superclass must
   * already have been consumed by the caller.
   */
  public static WebCalendarEntry readFromDataInputStream(DataInputStream din)
    throws IOException
  {
    int y = din.readInt();
    int m = din.readInt();
    int d = din.readInt();
    return new WebDate(y, m, d);
  }

  public WebDate(int y, int m, int d)
  {
    dayOfWeek = -69;
    year = y;
    month = m;
    dayOfMonth = d;
  }

  /**
   * Marks the cached weekday as not yet computed.
   */
  public static final int NOT_SET = -69;
  private int year;
  private int month;
  private int dayOfMonth;
  private int dayOfWeek;
}
