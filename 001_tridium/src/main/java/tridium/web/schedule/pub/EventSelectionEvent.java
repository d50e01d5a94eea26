/*
 * Carries a selection change: its source, the day index, and the selected time value, which may be
 * null.
 */
package tridium.web.schedule.pub;

public class EventSelectionEvent
{
  private Object src;
  private int day;
  private WebTimeValue tv;

  public Object getSource() { return this.src; }
  public int getDay() { return this.day; }
  public WebTimeValue getEvent() { return this.tv; }

  public EventSelectionEvent( Object src, int day, WebTimeValue tv )
  {
    this.src = src;
    this.day = day;
    this.tv = tv;
  }
}
