package tridium.apps.calendar;

import tridium.foundation.TException;

/**
 * Calendar-specific TException whose constructors each pass a numeric code, with optional
 * arguments, an int or a cause, straight to the matching TException constructor.
 */
public class CalendarException extends TException {
    public CalendarException(int i) {
        super(i);
    }

    public CalendarException(int i, Object aobj[]) {
        super(i, aobj);
    }

    public CalendarException(int i, Object obj) {
        super(i, obj);
    }

    public CalendarException(int i, Throwable throwable) {
        super(i, throwable);
    }

    public CalendarException(int i, int j) {
        super(i, j);
    }

    public CalendarException(int i, Object aobj[], Throwable throwable) {
        super(i, aobj, throwable);
    }
}
