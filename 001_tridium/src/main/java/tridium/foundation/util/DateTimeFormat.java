package tridium.foundation.util;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tridium.foundation.dataspecies.DsDateTime;

/**
 * DateTimeFormat formats a DsDateTime with a SimpleDateFormat pattern, e.g.
 * "HH:mm:ss dd-MMM-yyyy z", in the DsDateTime's own time zone. Month and weekday names are
 * passed through getLocalizedString, which subclasses override to translate them.
 */
public class DateTimeFormat
{

////////////////////////////////////////////////////////////////
// Formatting
////////////////////////////////////////////////////////////////

  public String format(DsDateTime dt)
  {
    // The symbols are built on first use, not in the constructor, since a subclass's lookup
    // is not set up until its constructor has run.
    if (symbols == null) symbols = localize(new DateFormatSymbols(Locale.ENGLISH));
    // A new SimpleDateFormat is made per call because each value may carry a different time zone,
    // and SimpleDateFormat is not thread-safe to share.
    SimpleDateFormat f = new SimpleDateFormat(pattern, symbols);
    // The output shows dt's own zone, not the JVM default.
    f.setTimeZone(dt.getTimeZone());
    return f.format(new Date(dt.getTimeMillis()));
  }

  /**
   * Return the text for an English month or weekday name such as "Jan" or "Monday"; this
   * base class returns it unchanged.
   */
  protected String getLocalizedString(String key)
  {
    return key;
  }

  /**
   * Only month and weekday names go through getLocalizedString; AM/PM and era text stay English.
   */
  private DateFormatSymbols localize(DateFormatSymbols s)
  {
    // The symbols start from English, so getLocalizedString always receives English keys such as
    // "Jan".
    s.setMonths(localize(s.getMonths()));
    s.setShortMonths(localize(s.getShortMonths()));
    s.setWeekdays(localize(s.getWeekdays()));
    s.setShortWeekdays(localize(s.getShortWeekdays()));
    return s;
  }

  private String[] localize(String[] names)
  {
    // The symbol arrays carry empty slots (the 13th month, weekday 0), which stay empty.
    for (int i=0; i<names.length; ++i)
      if (names[i].length() > 0) names[i] = getLocalizedString(names[i]);
    return names;
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * @throws IllegalArgumentException if the pattern is invalid.
   */
  public DateTimeFormat(String pattern)
  {
    // Parsed once here so a bad pattern fails now; AlarmServlet then falls back to its default.
    new SimpleDateFormat(pattern);
    // Only the pattern is kept; a formatter is built on each format call.
    this.pattern = pattern;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private String pattern;
  /**
   * Built once on first format and then shared by every later call.
   */
  private DateFormatSymbols symbols;
}
