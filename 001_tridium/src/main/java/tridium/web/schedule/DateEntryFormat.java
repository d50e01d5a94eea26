/*
 * Turns a date pattern such as dd-MMM-yyyy into a list of field and literal-text elements, then
 * renders a DsDate by joining each element's output in pattern order. The constructor parses the
 * pattern once, and formatEntry can then be called any number of times against the same element
 * list. Runs of d, M and y become day, month and year elements sized by the run length. Every
 * other stretch of characters is copied through unchanged. A field whose stored value is 0xff
 * prints as asterisks, one per pattern character in its run.
 */
package tridium.web.schedule;

import java.util.Vector;

import tridium.foundation.dataspecies.DsCalendarEntry;
import tridium.foundation.dataspecies.DsDate;
import tridium.web.util.Lexicon;

public class DateEntryFormat
  extends EntryFormat
{
  private class YearElement extends FormatElement
  {
    /**
     * Number of y characters in the run; 2 or fewer gives a two-digit year, more gives the full
     * number.
     */
    private int len;

    public YearElement(int len) {
      super();
      this.len = len;
    }

    public String get(DsCalendarEntry entry, Lexicon lexicon)
    {
      DsDate date = (DsDate)entry;
      int year = date.getYear();
      // A year of 0xff prints as len asterisks, so yyyy gives ****.
      if (year == 0xff)
      {
        return EntryFormat.wildcard(this.len);
      }

      if (this.len <= 2)
      {
        // Drops the centuries: 2024 - 20 * 100 = 24, and 2005 becomes 5, which the next line pads
        // to 05.
        year -= year / 100 * 100;
        return year < 10 ? "0" + year : Integer.toString(year);
      }

      return Integer.toString(year);
    }
  }



//////////////////////////////////////////////////////////////////////////
// MonthElement
//////////////////////////////////////////////////////////////////////////

  private class MonthElement extends FormatElement
  {
    private int len;

    public MonthElement(int len) {
      super();
      this.len = len;
    }

    public String get(DsCalendarEntry entry, Lexicon lexicon)
    {
      DsDate date = (DsDate)entry;
      int month = date.getMonthOfYear();
      if (month == 0xff)
      {
        return EntryFormat.wildcard(this.len);
      }

      // Months are stored from zero, so the numeric forms add one: month 0 prints 1 with M and 01
      // with MM.
      if (this.len == 1)
      {
        return Integer.toString(month + 1);
      }

      if (this.len == 2)
      {
        ++month;
        return month < 10 ? "0" + month : Integer.toString(month);
      }

      // Exactly three M characters ask for the short month name from the lexicon; four or more ask
      // for the full name.
      return ScheduleUtil.getMonthString(month, this.len == 3, lexicon);
    }
  }

//////////////////////////////////////////////////////////////////////////
// DayElement
//////////////////////////////////////////////////////////////////////////

  private class DayElement extends FormatElement
  {
    private int len;

    public DayElement(int len) {
      super();
      this.len = len;
    }

    public String get(DsCalendarEntry entry, Lexicon lexicon)
    {
      DsDate date = (DsDate)entry;
      int day = date.getDayOfMonth();

      if (day == 0xff)
      {
        return EntryFormat.wildcard(this.len);
      }

      // Only a single d prints the day unpadded; any longer run pads to two digits, so 7 becomes
      // 07.
      if (this.len == 1)
      {
        return Integer.toString(day);
      }

      return day < 10 ? "0" + day : Integer.toString(day);
    }

  }

//////////////////////////////////////////////////////////////////////////
// Representation
//////////////////////////////////////////////////////////////////////////

  private Vector elements;

//////////////////////////////////////////////////////////////////////////
// Formatting
//////////////////////////////////////////////////////////////////////////

  public String formatEntry(DsCalendarEntry entry, Lexicon lexicon)
  {
    // Appends each element's text in pattern order; for dd-MMM-yyyy and 5 January 2024 that gives
    // 05, -, the short January text, - and 2024.
    StringBuffer buf = new StringBuffer(11);
    int cnt = this.elements.size();

    for (int i = 0; i < cnt; i++)
    {
      FormatElement elem = (FormatElement)this.elements.elementAt(i);
      buf.append(elem.get(entry, lexicon));
    }

    return buf.toString();
  }

//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////

  public DateEntryFormat(String pattern)
  {
    parse(pattern);
  }

//////////////////////////////////////////////////////////////////////////
// Parse
//////////////////////////////////////////////////////////////////////////

  private final void parse(String pattern)
  {
    // Each pass consumes one maximal run, either a field run through advance or a literal stretch
    // up to the next d, M or y, so i grows by at least one every time.
    this.elements = new Vector(5);

    int i = 0;
    int cnt = pattern.length();


    while (i < cnt)
    {
      int base = i;
      char ch = pattern.charAt(i);

      if (ch == 'd')
      {
        i = advance(pattern, cnt, i, 'd');
        this.elements.addElement(new DayElement(i - base));
      }
      else if (ch == 'M')
      {
        i = advance(pattern, cnt, i, 'M');
        this.elements.addElement(new MonthElement(i - base));
      }
      else if (ch == 'y')
      {
        i = advance(pattern, cnt, i, 'y');
        this.elements.addElement(new YearElement(i - base));
      }
      else
      {
        // There is no quoting, so a d, M or y anywhere in the pattern starts a field; for dd/MM
        // this loop collects just the slash.
        while (i < cnt && ch != 'd' && ch != 'M' && ch != 'y')
        {
          ++i;

          if (i < cnt)
          {
            ch = pattern.charAt(i);
          }

        }

        this.elements.addElement(new TextElement(pattern.substring(base, i)));
      }

    }

  }

}
