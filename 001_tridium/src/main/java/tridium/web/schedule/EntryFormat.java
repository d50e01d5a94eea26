/*
 * Base class for the calendar-entry formatters, plus the factory that picks one by entry type.
 * make reads the pattern from the lexicon, looks it up in a per-type cache keyed by the pattern
 * string, and on a miss builds and stores a formatter, so every entry that uses a given pattern
 * shares one parsed formatter. Subclasses parse their pattern into FormatElement objects with the
 * help of advance, wildcard and TextElement. Their formatEntry then joins the pieces. format is
 * the one-call path: choose a formatter, then render.
 */
package tridium.web.schedule;

import java.util.Hashtable;

import tridium.foundation.dataspecies.DsCalendarEntry;
import tridium.foundation.dataspecies.DsDate;
import tridium.foundation.dataspecies.DsDateRange;
import tridium.foundation.dataspecies.DsWeekNDay;
import tridium.web.util.Lexicon;

public abstract class EntryFormat
{

//////////////////////////////////////////////////////////////////////////
// Type Registry
//////////////////////////////////////////////////////////////////////////

  private static Hashtable dateFormats = new Hashtable();
  /**
   * Caches for range and week-and-day formatters, keyed by pattern string like dateFormats; make
   * reads and fills each one only inside a block synchronized on that table.
   */
  private static Hashtable rangeFormats = new Hashtable();
  private static Hashtable wndFormats = new Hashtable();

//////////////////////////////////////////////////////////////////////////
// Factory Methods
//////////////////////////////////////////////////////////////////////////

  public static EntryFormat make(DsCalendarEntry entry, Lexicon lexicon)
  {
    if (entry instanceof DsDate)
    {
      // The date pattern comes from the lexicon's date.format key, with dd-MMM-yyyy passed as the
      // default.
      String pattern = lexicon.get("date.format", "dd-MMM-yyyy");
      EntryFormat df;

      synchronized(dateFormats)
      {
        df = (EntryFormat)dateFormats.get(pattern);

        if (df == null)
        {
          df = new DateEntryFormat(pattern);
          dateFormats.put(pattern, df);
        }

      }

      return df;
    }
    else if (entry instanceof DsDateRange)
    {
      String pattern = lexicon.get("date.format", "dd-MMM-yyyy");
      EntryFormat df;

      synchronized(rangeFormats)
      {
        df = (EntryFormat)rangeFormats.get(pattern);

        if (df == null)
        {
          DateEntryFormat dateFormat;

          // A range formatter reuses the cached date formatter for the same pattern and creates
          // and caches it if it is absent. Locks are taken rangeFormats first, then dateFormats.
          // The date branch holds only dateFormats, so the two branches never lock in opposite
          // order.
          synchronized(dateFormats)
          {
            dateFormat = (DateEntryFormat)dateFormats.get(pattern);

            if (dateFormat == null)
            {
              dateFormat = new DateEntryFormat(pattern);
              dateFormats.put(pattern, dateFormat);
            }

          }

          df = new DateRangeEntryFormat(dateFormat);
          rangeFormats.put(pattern, df);
        }

      }

      return df;
    }
    else if (entry instanceof DsWeekNDay)
    {
      String pattern = lexicon.get("weekNDay.format", "MMM-W-EEE");
      EntryFormat df;

      synchronized(wndFormats)
      {
        df = (EntryFormat)wndFormats.get(pattern);

        if (df == null)
        {
          df = new WeekNDayEntryFormat(pattern);
          wndFormats.put(pattern, df);
        }

      }

      return df;
    }


    // Any other entry type ends here; a null entry also reaches this line and fails with
    // NullPointerException at getClass.
    throw new IllegalStateException(new StringBuffer()
                                    .append("Unsupported entry type: ")
                                    .append(entry.getClass().getName())
                                    .toString());
  }

//////////////////////////////////////////////////////////////////////////
// Utilities
//////////////////////////////////////////////////////////////////////////

  public static String format(DsCalendarEntry entry, Lexicon lexicon)
  {
    // Looks up or builds the formatter on each call, so callers do not need to hold one.
    return make(entry, lexicon).formatEntry(entry, lexicon);
  }

  public abstract String formatEntry(DsCalendarEntry entry, Lexicon lexicon);


  protected int advance(String pattern, int limit, int i, char ch)
  {
    // Returns the index just past the run of ch that starts at i, or limit. For yyyy-MM from 0
    // with y it returns 4, so the caller's run length is 4 - 0.
    while (i < limit && pattern.charAt(i) == ch)
    {
      ++i;
    }

    return i;
  }

  private static final String wild = "************";


  public static String wildcard(int len)
  {
    // len must be 0 to 12, the length of wild, or substring throws; 4 gives ****.
    return wild.substring(0, len);
  }

//////////////////////////////////////////////////////////////////////////
// FormatElement
//////////////////////////////////////////////////////////////////////////

  protected abstract class FormatElement
  {
    /**
     * Renders this element's piece of the output for one entry; elements are inner classes of the
     * format that owns them.
     */
    public abstract String get(DsCalendarEntry entry, Lexicon lexicon);
  }

//////////////////////////////////////////////////////////////////////////
// TextElement
//////////////////////////////////////////////////////////////////////////

  protected class TextElement extends FormatElement
  {
    private String txt;

    public TextElement(String txt)
    {
      super();
      this.txt = txt;
    }

    public String get(DsCalendarEntry entry, Lexicon lexicon)
    {
      // Literal text ignores the entry and the lexicon and returns the same string every time.
      return this.txt;
    }
  }
}
