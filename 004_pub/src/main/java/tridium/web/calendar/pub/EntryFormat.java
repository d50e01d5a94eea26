/*
 * Maps an entry's type code to a formatter and caches one formatter per lexicon pattern, in a
 * separate table for each type, so repeated lookups reuse instances. Type 0 builds a date
 * formatter. Type 1 wraps the type-0 formatter for the same pattern in a range formatter. Type 2
 * builds a week-and-day formatter. format() picks the formatter by the entry's type and delegates
 * to formatEntry.
 */
package tridium.web.calendar.pub;

import java.util.Hashtable;

import tridium.web.pub.Lexicon;

/**
 *  EntryFormat is an abstract class that formats entries.  The 
 *  format is defined in the lexicon.
 */
public abstract class EntryFormat
{
  /**
   * Each table is keyed by the pattern string and is never cleared here, so entries live as long
   * as the class.
   */
  private static Hashtable dateFormats = new Hashtable();
  private static Hashtable rangeFormats = new Hashtable();
  private static Hashtable wndFormats = new Hashtable();

  /**
   *  EntryFormat.make creates (or returns a cached) format instance of
   *  the specified type.
   */
  public static EntryFormat make(int type, Lexicon lexicon)
  {
    EntryFormat ret = null;
    EntryFormat copy = null;
    String format = null;
    switch (type)
    {
      case 0 : // date
        format = lexicon.get("date.format", "dd-MMM-yyyy");
        synchronized (dateFormats)
        {
          ret = (EntryFormat) dateFormats.get(format);
          if (ret == null)
          {
            ret = new DateEntryFormat(format);
            dateFormats.put(format, ret);
          }
        }
        break;

      case 1 : // date range
        format = lexicon.get("date.format", "dd-MMM-yyyy");
        synchronized (rangeFormats)
        {
          ret = (EntryFormat) rangeFormats.get(format);
          if (ret == null)
          {
            // This recursive call locks dateFormats while rangeFormats is still held, so these
            // locks are always taken in range-then-date order.
            copy = make(0, lexicon);
            ret = new DateRangeEntryFormat((DateEntryFormat)copy);
            rangeFormats.put(format, ret);
          }
        }
        break;

      case 2 : // week and day
        format = lexicon.get("weekNDay.format", "MMM-W-EEE");
        synchronized (wndFormats)
        {
          ret = (EntryFormat) wndFormats.get(format);
          if (ret == null)
          {
            ret = new WeekNDayEntryFormat(format);
            wndFormats.put(format, ret);
          }
        }
        break;

      default:
        // Any code other than 0, 1 or 2 fails here instead of returning null.
        throw new IllegalStateException("Unsupported entry type: " + type);
    }
    return ret;
  }

  /**
   *  EntryFormat.format provides a convenience capability to format an entry.
   */
  public static String format(WebCalendarEntry entry, Lexicon lexicon)
  {
    EntryFormat format = make(entry.getType(), lexicon);
    return format.formatEntry(entry, lexicon);
  }

  public abstract String formatEntry(WebCalendarEntry entry, Lexicon lexicon);

  protected int advance(String str, int lim, int idx, char c)
  {
    // Returns the first index at or after idx, below lim, whose char differs from c. For example,
    // "ddMM" with idx 0, lim 4 and c 'd' gives 2.
    for (; ((idx < lim) && (str.charAt(idx) == c)); idx++);
    return idx;
  }

  protected abstract class FormatElement
  {
    public abstract String get(WebCalendarEntry entry, Lexicon lexicon);
  }

  protected class TextElement
    extends FormatElement
  {
    private String txt;

    public String get(WebCalendarEntry entry, Lexicon lexicon)
    {
      return txt;
    }

    public TextElement(String txt)
    {
      this.txt = txt;
    }
  }

  private final static String wild = "************";
  public static String wildcard(int len)
  {
    // A len of 3 gives "***", and any len above 12 throws StringIndexOutOfBoundsException.
    return wild.substring(0, len);
  }
}
