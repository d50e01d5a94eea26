/*
 * Formats a DsWeekNDay, which holds a month, a week and a day of week, from a pattern such as
 * MMM-W-EEE. The constructor splits the pattern into month, week and weekday elements plus literal
 * text. formatEntry then joins their output in pattern order. The parsing loop works like the one
 * in DateEntryFormat, but with M, W and E as the field letters.
 */
package tridium.web.schedule;

import java.util.Vector;

import tridium.foundation.dataspecies.DsCalendarEntry;
import tridium.foundation.dataspecies.DsWeekNDay;
import tridium.web.util.Lexicon;

public class WeekNDayEntryFormat
  extends EntryFormat
{
  private class MonthElement extends FormatElement
  {
    private int len;

    public MonthElement(int len) {
      super();
      this.len = len;
    }

    public String get(DsCalendarEntry entry, Lexicon lexicon)
    {
      DsWeekNDay d = (DsWeekNDay)entry;
      int month = d.getMonth();

      // The month is zero-based as in DateEntryFormat: M and MM print the number plus one, MMM the
      // short name and longer runs the full name.
      if (this.len == 1)
      {
        return Integer.toString(month + 1);
      }

      if (this.len == 2)
      {
        ++month;
        return month < 10 ? "0" + month : Integer.toString(month);
      }

      return ScheduleUtil.getMonthString(month, this.len == 3, lexicon);
    }
  }


//////////////////////////////////////////////////////////////////////////
// WeekElement
//////////////////////////////////////////////////////////////////////////

  private class WeekElement extends FormatElement
  {
    public WeekElement() {
      super();
    }

    /**
     * The run length of W is not used: W and WW both print getWeekString's text, so week 2 shows
     * 8-14 by default.
     */
    public String get(DsCalendarEntry entry, Lexicon lexicon)
    {
      DsWeekNDay d = (DsWeekNDay)entry;
      return ScheduleUtil.getWeekString(d.getWeek(), lexicon);
    }
  }


//////////////////////////////////////////////////////////////////////////
// WeekdayElement
//////////////////////////////////////////////////////////////////////////

  private class WeekdayElement extends FormatElement
  {
    private int len;

    public WeekdayElement(int len) {
      super();
      this.len = len;
    }

    public String get(DsCalendarEntry entry, Lexicon lexicon)
    {
      DsWeekNDay d = (DsWeekNDay)entry;
      // Adds one because getWeekdayString expects 1 to 7. Exactly three E characters give the
      // short name, and any other run length gives the full name.
      return ScheduleUtil.getWeekdayString(d.getDayOfWeek() + 1, this.len == 3, lexicon);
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
    // With MMM-W-EEE, month 2, week 1 and day 1 give the mar text, -, 1-7 by default, - and the
    // mon text.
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

  public WeekNDayEntryFormat(String pattern)
  {
    parse(pattern);
  }

//////////////////////////////////////////////////////////////////////////
// Parse
//////////////////////////////////////////////////////////////////////////

  private final void parse(String pattern)
  {
    this.elements = new Vector(5);

    int i = 0;
    int cnt = pattern.length();


    // Each pass consumes one run of M, W or E, or a literal stretch up to the next of those
    // letters, so i always grows.
    while (i < cnt)
    {
      int base = i;
      char ch = pattern.charAt(i);

      if (ch == 'M')
      {
        i = advance(pattern, cnt, i, 'M');
        this.elements.addElement(new MonthElement(i - base));
      }
      else if (ch == 'W')
      {
        i = advance(pattern, cnt, i, 'W');
        this.elements.addElement(new WeekElement());
      }
      else if (ch == 'E')
      {
        i = advance(pattern, cnt, i, 'E');
        this.elements.addElement(new WeekdayElement(i - base));
      }
      else
      {
        // A d or y here is ordinary text, unlike in DateEntryFormat.
        while (i < cnt && ch != 'M' && ch != 'W' && ch != 'E')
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
