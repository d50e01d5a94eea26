/*
 * Event object carrying the CalendarNode it came from, read through getSource.
 */
package tridium.apps.calendar;

import tridium.apps.CalendarNode;

public class CalendarEvent {
    private CalendarNode source;

    public CalendarNode getSource() {
        return source;
    }

    public CalendarEvent(CalendarNode calendarnode) {
        source = calendarnode;
    }
}
