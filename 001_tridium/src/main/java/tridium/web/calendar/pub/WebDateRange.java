/*
 * Represents an inclusive span between two WebDate values, possibly with wildcard fields, and
 * tests dates and months against it. It serialises as its two endpoints, each with its own leading
 * type code.
 */
package tridium.web.calendar.pub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class WebDateRange extends WebCalendarEntry
{

  public int getType()
  {
    return 1;
  }

  public WebDate getStartDate()
  {
    return startDate;
  }

  public void setStartDate(WebDate start)
  {
    startDate = start;
  }

  public WebDate getEndDate()
  {
    return endDate;
  }

  public void setEndDate(WebDate end)
  {
    endDate = end;
  }

  public boolean equals(Object obj)
  {
    if(!(obj instanceof WebDateRange))
      return false;
    WebDateRange range = (WebDateRange)obj;
    return startDate.equals(range.startDate) && endDate.equals(range.endDate);
  }

  /**
   * True when the start is on or before the date and the end is on or after it.
   */
  public boolean includes(WebDate date)
  {
    return (startDate.includes(date) || startDate.isBefore(date)) && (endDate.includes(date) || endDate.isAfter(date));
  }

  /**
   * Also matches a month lying wholly inside the range. For start (2020, 0, 15) and end (2020, 2,
   * 10), month 1 of 2020 touches neither endpoint, but the whole-month date (2020, 1, -1) falls
   * between them.
   */
  public boolean includesMonthAndYear(int m, int y)
  {
    return startDate.includesMonthAndYear(m, y) || endDate.includesMonthAndYear(m, y) || includes(new WebDate(y, m, -1));
  }

  public String toString()
  {
    return (new StringBuffer()).append(startDate).append(" to ").append(endDate).toString();
  }

  public void writeToDataOutputStream(DataOutputStream dout)
    throws IOException
  {
    super.writeToDataOutputStream(dout);
    startDate.writeToDataOutputStream(dout);
    endDate.writeToDataOutputStream(dout);
  }

  /**
   * The range's own type code has already been read by the caller. Each nested date must be
   * preceded by type 0, otherwise an IllegalStateException stops the read.
   */
  public static WebCalendarEntry readFromDataInputStream(DataInputStream din)
    throws IOException
  {
    int type = din.readInt();
    if(type != 0)
      throw new IllegalStateException((new StringBuffer()).append("Expected WebDate type, got ").append(type).toString());
    WebDate start = (WebDate)WebDate.readFromDataInputStream(din);
    type = din.readInt();
    if(type != 0)
      throw new IllegalStateException((new StringBuffer()).append("Expected WebDate type, got ").append(type).toString());
    WebDate end = (WebDate)WebDate.readFromDataInputStream(din);
    return new WebDateRange(start, end);
  }

  public WebDateRange(WebDate start, WebDate end)
  {
    startDate = start;
    endDate = end;
  }

  private WebDate startDate;
  private WebDate endDate;
}
