package tridium.web.calendar.pub;

/**
 * A <code>CalendarListener</code> is a listener for calendar event changes on a
 * <code>WebCalendarModel</code>.
 */
public interface CalendarListener
{
  /**
   * Notification that a change has occured to the <code>WebCalendarModel</code>.
   * @param model the <code>WebCalendarModel</code> that changed.
   */
  public void calendarChanged(WebCalendarModel model);
}
