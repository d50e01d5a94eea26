/*
 * Edits a WebDateRange as two DateEditors stacked in a 2×1 grid. The start editor is on top and
 * the end editor below, and every get or set goes straight to the matching editor.
 */
package tridium.web.calendar.pub;

import java.awt.GridLayout;

import tridium.web.pub.Lexicon;

public class DateRangeEditor
  extends WebCalendarEntryEditor
{

  /**
   * Builds a new range from the two editors' current values each time it is called.
   */
  public Object getValue()
  { return new WebDateRange((WebDate)startEditor.getValue(),
                            (WebDate)endEditor.getValue()); }

  public void setValue(WebCalendarEntry entry)
  {
    WebDateRange drange = (WebDateRange)entry;
    startEditor.setValue(drange.getStartDate());
    endEditor.setValue(drange.getEndDate());
  }

  public WebDate getStartDate()
  { return (WebDate)startEditor.getValue(); }

  public void setStartDate(WebDate date)
  { startEditor.setValue(date); }

  public WebDate getEndDate()
  { return (WebDate)endEditor.getValue(); }

  public void setEndDate(WebDate date)
  { endEditor.setValue(date); }

  public DateRangeEditor(WebDateRange def, Lexicon lex)
  {
    setLayout(new GridLayout(2,1));
    startEditor = new DateEditor(def.getStartDate(), lex);
    endEditor = new DateEditor(def.getEndDate(), lex);
    add(startEditor);
    add(endEditor);
  }

  public DateEditor startEditor;
  public DateEditor endEditor;

}
