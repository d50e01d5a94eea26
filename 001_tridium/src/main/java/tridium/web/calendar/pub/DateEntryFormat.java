/*
 * Formats a WebDate from a pattern such as "dd-MMM-yyyy". The constructor parses the pattern once
 * into a list of elements: day, month, year and literal text. formatEntry then joins each
 * element's output for the given date. A wildcard field (-1) prints as many '*' as its pattern run
 * is long.
 */
package tridium.web.calendar.pub;

import java.util.Vector;

import tridium.web.pub.Lexicon;

public class DateEntryFormat
  extends EntryFormat
{

////////////////////////////////////////////////////////////////////////////////
// Format
////////////////////////////////////////////////////////////////////////////////

  public String formatEntry(WebCalendarEntry entry, Lexicon lex)
  {
    // Initial size 11 fits the default pattern "dd-MMM-yyyy".
    StringBuffer buf = new StringBuffer(11);
    int n = elements.size();
    for(int i=0; i<n; i++)
      buf.append(((FormatElement)elements.elementAt(i)).get(entry, lex));
    return buf.toString();
  }

////////////////////////////////////////////////////////////////////////////////
// Elements
////////////////////////////////////////////////////////////////////////////////

  private class DayElement
    extends FormatElement
  {
    public DayElement(int len) { this.len = len; }
    public String get(WebCalendarEntry entry, Lexicon lex)
    {
      // Every element casts the entry to WebDate, so only dates may be passed.
      int day = ((WebDate)entry).getDayOfMonth();
      if (day == -1) return wildcard(len);
      if (len == 1) return Integer.toString(day);
      // Two or more d's pad to two digits, so day 5 is "05" with "dd" and "5" with "d".
      return day < 10 ? "0" + day : Integer.toString(day);
    }
    private int len;
  }

  private class MonthElement
    extends FormatElement
  {
    public MonthElement(int len) { this.len = len; }
    public String get(WebCalendarEntry entry, Lexicon lex)
    {
      int month = ((WebDate)entry).getMonth();
      if (month == -1) return wildcard(len);
      // The stored month is zero-based, so numeric forms add one: March (2) prints "3" with "M"
      // and "03" with "MM".
      if (len == 1) return Integer.toString(month + 1);
      if (len == 2)
        {
          month++;
          return month < 10 ? "0" + month : Integer.toString(month); 
        }
      // Three M's give the abbreviated name, four or more the full name.
      return CalendarUtil.getMonthString(month, len == 3, lex);
    }
    private int len;
  }

  private class YearElement
    extends FormatElement
  {
    public YearElement(int len) { this.len = len; }
    public String get(WebCalendarEntry entry, Lexicon lex)
    {
      int year = ((WebDate)entry).getYear();
      if (year == -1) return wildcard(len);
      if (len <= 2)
        {
          // One or two y's keep the last two digits: 2005 gives "05" and 2024 gives "24".
          int cent = 100 * (year / 100);
          year -= cent;
          return year < 10 ? "0" + year : Integer.toString(year);
        }
      return Integer.toString(year);
    }
    private int len;
  }

////////////////////////////////////////////////////////////////////////////////
// Parse
////////////////////////////////////////////////////////////////////////////////

  private final void parse(String fmt)
  {
    // "dd-MMM-yyyy" becomes five elements: day(2), text "-", month(3), text "-", year(4).
    elements = new Vector(5);
    for(int i=0, n=fmt.length(); i<n; )
      {
        int start = i;
        char c = fmt.charAt(i);
        if (c == 'd')
          {
            i = advance(fmt, n, i, 'd');
            elements.addElement(new DayElement(i-start));
          }
        else if (c == 'M')
          {
            i = advance(fmt, n, i, 'M');
            elements.addElement(new MonthElement(i-start));
          }
        else if (c == 'y')
          {
            i = advance(fmt, n, i, 'y');
            elements.addElement(new YearElement(i-start));
          }
        else
          {
            // Collects the run of characters up to the next d, M or y, or the end, as one literal.
            for(; i<n && c != 'd' && c != 'M' && c != 'y'; )
              if (++i < n) c = fmt.charAt(i);
            elements.addElement(new TextElement(fmt.substring(start, i)));
          }
      }
  }

  private Vector elements;

////////////////////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////////////////////

  public DateEntryFormat(String fmt)
  {
    parse(fmt);
  }

}
