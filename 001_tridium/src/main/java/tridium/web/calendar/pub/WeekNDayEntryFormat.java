/*
 * Turns a WebWeekNDay into text according to a pattern parsed once at construction. Runs of M, W
 * and E become month, week and weekday elements, and every other run becomes literal text.
 * Formatting concatenates each element's output in pattern order.
 */
package tridium.web.calendar.pub;

import java.util.Vector;

import tridium.web.pub.Lexicon;

public class WeekNDayEntryFormat extends EntryFormat
{

  /**
   * The entry must be a WebWeekNDay, since the elements cast it.
   */
  public String formatEntry(WebCalendarEntry entry, Lexicon lex)
  {
    StringBuffer buf = new StringBuffer(11);
    for(int i = 0; i < elements.size(); i++)
    {
      FormatElement e = (FormatElement)elements.elementAt(i);
      buf.append(e.get(entry, lex));
    }

    return buf.toString();
  }

  /**
   * s - e is the run length, so "MMM-W-EEE" yields month (3), text "-", week, text "-", weekday
   * (3).
   */
  private final void parse(String format)
  {
    elements = new Vector(5);
    for(int start = 0; start < format.length();)
    {
      int s = start;
      int e = start;
      char c = format.charAt(s);
      if(c == 'M')
      {
        s = advance(format, format.length(), s, 'M');
        this.elements.addElement(this.new MonthElement(s - e));
      } else
      if(c == 'W')
      {
        s = advance(format, format.length(), s, 'W');
        // The week element ignores how many W characters were given.
        elements.addElement(new WeekElement());
      } else
      if(c == 'E')
      {
        s = advance(format, format.length(), s, 'E');
        elements.addElement(this.new WeekdayElement(s - e));
      } else
      {
        // Literal text runs up to the next pattern letter or the end of the pattern.
        for(; s < format.length(); s++)
        {
          c = format.charAt(s);
          if(c == 'M' || c == 'W' || c == 'E')
            break;
        }

        elements.addElement(new TextElement(format.substring(e, s)));
      }
      start = s;
    }

  }

  private Vector elements;

  public WeekNDayEntryFormat(String format)
  {
    parse(format);
  }

  private class WeekdayElement extends FormatElement
  {

    public String get(WebCalendarEntry entry, Lexicon lex)
    {
      // Only a run of exactly three gives the short name.
      return CalendarUtil.getWeekdayString(((WebWeekNDay)entry).getDayOfWeek(), len == 3, lex);
    }

    private int len;

    public WeekdayElement(int len)
    {
      this.len = len;
    }
  }

  private class WeekElement extends FormatElement
  {

    public String get(WebCalendarEntry entry, Lexicon lex)
    {
      return CalendarUtil.getWeekString(((WebWeekNDay)entry).getWeek(), lex);
    }

    public WeekElement()
    {
    }
  }

  private class MonthElement extends FormatElement
  {

    /**
     * For month 2, length 1 gives "3", length 2 gives "03", length 3 the short name and any other
     * length the long name. Month -1 is handed to wildcard with the run length.
     */
    public String get(WebCalendarEntry entry, Lexicon lex)
    {
      int mon = ((WebWeekNDay)entry).getMonth();
      if(mon == -1)
        return wildcard(len);
      if(len == 1)
        return Integer.toString(mon + 1);
      if(len == 2)
        return ++mon >= 10 ? Integer.toString(mon) : (new StringBuffer()).append("0").append(mon).toString();
      else
        return CalendarUtil.getMonthString(mon, len == 3, lex);
    }

    private int len;

    public MonthElement(int len)
    {
      this.len = len;
    }
  }
}
