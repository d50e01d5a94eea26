/*
 * Formats a WebDateRange as "start to end": each date goes through the shared DateEntryFormat,
 * joined by the lexicon's "to" text between single spaces.
 */
package tridium.web.calendar.pub;

import tridium.web.pub.Lexicon;

public class DateRangeEntryFormat
  extends EntryFormat
{

////////////////////////////////////////////////////////////////////////////////
// Format
////////////////////////////////////////////////////////////////////////////////

  public String formatEntry(WebCalendarEntry entry, Lexicon lex)
  {
    WebDateRange drange = (WebDateRange)entry;
    StringBuffer buf = new StringBuffer();
    buf.append(dateFormat.formatEntry(drange.getStartDate(), lex)).
      append(' ').append(lex.getText("to")).append(' ').
      append(dateFormat.formatEntry(drange.getEndDate(), lex));
    return buf.toString();
  }

////////////////////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////////////////////

  public DateRangeEntryFormat(DateEntryFormat dateFormat)
  {
    this.dateFormat = dateFormat;
  }

  /**
   * The date format supplied by EntryFormat.make, so both ends use the same pattern as single
   * dates.
   */
  private DateEntryFormat dateFormat;

}
