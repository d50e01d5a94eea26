package tridium.apps.calendar;

/**
 * Callback interface that receives CalendarEvent objects through calendarChange.
 */
public interface CalendarListener {
    public abstract void calendarChange(CalendarEvent calendarevent);
}
