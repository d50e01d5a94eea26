/*
 * Reads the local date and time, prints it as fixed-width fields, and uses rsh to run /bin/date
 * with that text on the host named by the first argument.
 */
package tridium.util;

import java.io.CharArrayWriter;

import tridium.foundation.dataspecies.DsDateTime;

public class ChorusDateUtil
{
  public static void main(String[] args)
  {
    try
    {
      DsDateTime dateTime = DsDateTime.currentDateTime();
      CharArrayWriter contents = new CharArrayWriter();
      FormattedPrintWriter out =
        new FormattedPrintWriter(contents);

      out.setDefaultPadNumbers(true);
      out.reset();
      // The text is the literal 99, then the month plus one, the day, hour and minute, a dot, and
      // the seconds, each at width 2.
      out.setWidth(2).print("99");
      out.setWidth(2).print(dateTime.getMonthOfYear() + 1);
      out.setWidth(2).print(dateTime.getDayOfMonth());
      out.setWidth(2).print(dateTime.getHour());
      out.setWidth(2).print(dateTime.getMinute());
      out.print(".");
      out.setWidth(2).print(dateTime.getSecond());

      String s = "rsh " + args[0] + " arun /bin/date " + contents.toString();

      Runtime.getRuntime().exec(s);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
