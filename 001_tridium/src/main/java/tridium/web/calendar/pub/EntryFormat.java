/*
 * Base class and cached factory for the formatters of the three entry types. make picks the
 * pattern from the lexicon and returns a formatter cached per pattern string, so lexicons with the
 * same pattern share one instance. format dispatches on the entry's type. Subclasses parse their
 * pattern into FormatElement lists with the help of advance and wildcard.
 */
package tridium.web.calendar.pub;

import java.util.Hashtable;

import tridium.web.pub.Lexicon;

public abstract class EntryFormat
{

////////////////////////////////////////////////////////////////////////////////
// Template Handling
////////////////////////////////////////////////////////////////////////////////

  public static EntryFormat make(int type, Lexicon lex)
  {
    String fmt = null;
    EntryFormat f = null;

    // Type codes match the entry types: 0 date, 1 date range, 2 week and day.
    switch(type)
      {
      case 0:  // date
        fmt = lex.get("date.format", "dd-MMM-yyyy");
        // Lookup and insertion happen under one lock, so one thread's check and put are not split
        // by another thread.
        synchronized(dateFormats)
          {
            f = (EntryFormat)dateFormats.get(fmt);
            if (f == null)
              {
                f = new DateEntryFormat(fmt);
                dateFormats.put(fmt, f);
              }
          }
        return f;

      case 1:  // date range
        fmt = lex.get("date.format", "dd-MMM-yyyy");
        synchronized(rangeFormats)
          {
            f = (EntryFormat)rangeFormats.get(fmt);
            if (f == null)
              {
                // A range formatter reuses the cached date formatter for the same date.format
                // pattern. This nests the dateFormats lock inside rangeFormats.
                DateEntryFormat dateFormat =
                  (DateEntryFormat)make(0, lex);
                f = new DateRangeEntryFormat(dateFormat);
                rangeFormats.put(fmt, f);
              }
          }
        return f;

      case 2:  // week and day
        fmt = lex.get("weekNDay.format", "MMM-W-EEE");
        synchronized(wndFormats)
          {
            f = (EntryFormat)wndFormats.get(fmt);
            if (f == null)
              {
                f = new WeekNDayEntryFormat(fmt);
                wndFormats.put(fmt, f);
              }
          }
        return f;

      default:
        // Any other type code throws.
        throw new IllegalStateException("Unsupported entry type: " + type);
      }
  }

  public static String format(WebCalendarEntry entry, Lexicon lex)
  {
    return make(entry.getType(), lex).formatEntry(entry, lex);
  }

  public abstract String formatEntry(WebCalendarEntry entry, Lexicon lex);

  /**
   * Cache tables keyed by pattern string, one for each entry type; entries are never removed.
   */
  private static Hashtable dateFormats  = new Hashtable();
  private static Hashtable rangeFormats = new Hashtable();
  private static Hashtable wndFormats   = new Hashtable();

////////////////////////////////////////////////////////////////////////////////
// Helpers
////////////////////////////////////////////////////////////////////////////////

  protected int advance(String fmt, int n, int i, char c)
  {
    // Returns the index just past the run of c starting at i: "ddd-" from 0 returns 3.
    for(; i < n && fmt.charAt(i) == c; i++);
    return i;
  }

  /**
   * Returns len asterisks. A len above the twelve in wild throws StringIndexOutOfBoundsException.
   */
  public static String wildcard(int len)
  {
    return wild.substring(0, len);
  }

  private static final String wild = "************";

////////////////////////////////////////////////////////////////////////////////
// FormatElement
////////////////////////////////////////////////////////////////////////////////

  protected abstract class FormatElement
  {
    public abstract String get(WebCalendarEntry entry, Lexicon lex);
  }

  /**
   * Literal text between fields, returned unchanged whatever the entry.
   */
  protected class TextElement
    extends FormatElement
  {
    public TextElement(String txt) { this.txt = txt; }
    public String get(WebCalendarEntry entry, Lexicon lex) { return txt; }
    private String txt;
  }

}
