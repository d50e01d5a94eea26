/*
 * Renders a DsDateRange as the start date, a space, the lexicon's text for to, another space and
 * the end date. Both dates go through the DateEntryFormat given at construction.
 */
package tridium.web.schedule;

import tridium.foundation.dataspecies.DsCalendarEntry;
import tridium.foundation.dataspecies.DsDateRange;
import tridium.web.util.Lexicon;

public class DateRangeEntryFormat
  extends EntryFormat
{
  private DateEntryFormat dateFormat;

  public String formatEntry(DsCalendarEntry entry, Lexicon lexicon)
  {
    DsDateRange range = (DsDateRange)entry;

    return new StringBuffer()
      .append(this.dateFormat.formatEntry(range.getStartDate(), lexicon))
      .append(' ')
      .append(lexicon.getText("to"))
      .append(' ')
      .append(this.dateFormat.formatEntry(range.getEndDate(), lexicon))
      .toString();
  }

  public DateRangeEntryFormat(DateEntryFormat dateFormat)
  {
    this.dateFormat = dateFormat;
  }

}
