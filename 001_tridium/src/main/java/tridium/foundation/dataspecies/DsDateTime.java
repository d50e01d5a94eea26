package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.Sys;
import tridium.foundation.enum_.MonthEnum;
import tridium.foundation.enum_.WeekdayEnum;

/**
 * DsDateTime is a combination of a DsDate and DsTime.
 * It can also convert its state into a Java long or Date.
 */
public class DsDateTime extends DataSpecies
{
/**
     * The constructor.
     */
    public DsDateTime()
    {
        // Starts with a timestamp and no elements, so the first element read builds date and time
        // from this instant in the zone from getTimeZone().
        timestamp = 845870400000L; // Oct 21, 1996 04:00 UTC
        // False makes checkElements() derive the date and time from the timestamp on first use.
        validElements = false;
    }

    public DsDateTime(DsDate date, DsTime time)
    {
        this(date, time, Sys.getTimeZone());
    }

    public DsDateTime(DsDate date, DsTime time, TimeZone timeZone)
    {
        this.time = time;
        // Links the time back to this container, which keeps a reference to the caller's DsTime
        // rather than a copy.
        this.time.setDateTimeContainer(this);
        this.date = date;
        tz = timeZone;
        validElements = true;
        // -1 marks the timestamp as stale; checkTimestamp() rebuilds it from the elements through
        // date().
        timestamp = -1;
    }

/**
     * The constructor.
     *
     * @param millisFromEpoch the milliseconds from Jan 1, 1970.
     */

    public DsDateTime(long millisFromEpoch)
    {
        // A null zone is replaced by the system zone in the next constructor.
        this(millisFromEpoch, null);
    }

    /**
     * The constructor.
     *
     * @param millisFromEpoch the milliseconds from Jan 1, 1970.
     * @param tz the time zone, or null for the system time zone.
     */
    public DsDateTime(long millisFromEpoch, TimeZone tz)
    {
        timestamp = millisFromEpoch;
        this.tz = tz;
        if (this.tz == null)
        {
            this.tz = Sys.getTimeZone();
        }

        // The elements are computed lazily from the timestamp in this zone.
        validElements = false;
    }

    /**
     * The constructor.
     *
     * @param setToCurrentDateTime true to initialize to the current date/time
     */
    public DsDateTime(boolean setToCurrentDateTime)
    {
        this(new DsDate(setToCurrentDateTime), new DsTime(setToCurrentDateTime));
    }

    /**
     * Get the current date/time.
     *
     * @return the current date/time
     */
    public static DsDateTime currentDateTime()
    {
        return new DsDateTime(DsDate.currentDate(), DsTime.currentTime(), Sys.getTimeZone());
    }

    /**
     * Get the difference in milliseconds between GMT and this DsDateTime in its current timezone
     * at the time represented by this DsDateTime.  This method accounts for daylight savings time.
     */
    public int getTimeZoneOffset()
    {
        // Ensures date and time exist before their fields are read.
        checkElements();

        DsDate now = null;
        DsTime nowTime = null;
        
        // The current date and time are fetched only when a field is "*", so "now" and "nowTime"
        // stay null when nothing is unspecified.
        if (date.anyUnspecified())
            now = DsDate.currentDate();
        if (time.anyUnspecified())
            nowTime = DsTime.currentTime();

        // Always evaluates the offset in the AD era.
        int era = GregorianCalendar.AD;
        int year = date.getYear();
        // 255 marks an unspecified ("*") field; the current value takes its place.
        if (year == 255)
        {
            year = now.getYear();
        }

        int month = date.getMonthOfYear();
        if (month == 255)
        {
            month = now.getMonthOfYear();
        }

        int day = date.getDayOfMonth();
        if (day == 255)
        {
            day = now.getDayOfMonth();
        }

        int dayOfWeek = date.getDayOfWeek();
        if (dayOfWeek == 255)
        {
            // The stored weekday counts from 0 while TimeZone.getOffset expects Calendar's 1-based
            // DAY_OF_WEEK, so one is added here and below.
            dayOfWeek = now.getDayOfWeek()+1;
        }
        else
        {
            dayOfWeek+= 1;
        }

        int hours = time.getHour();
        if (hours == 255)
        {
            hours = nowTime.getHour();
        }

        int minutes = time.getMinute();
        if (minutes == 255)
        {
            minutes = nowTime.getMinute();
        }

        int seconds = time.getSecond();
        if (seconds == 255)
        {
            seconds = nowTime.getSecond();
        }

        // The field holds hundredths of a second and is scaled by 10 to milliseconds in the offset
        // call.
        int millis = time.getHundredth();
        if (millis == 255)
        {
            millis = nowTime.getHundredth();
        }

        // Milliseconds into the day, for example 01:02:03.45 gives 450 + 3000 + 120000 + 3600000 =
        // 3723450.
        int offset = getTimeZone().getOffset(era, year, month, day, dayOfWeek,
                                             millis * 10 + seconds * 1000 + minutes * 60 * 1000 + hours * 60 * 60 * 1000);

        return offset;
    }

    /**
     * Get the {@link Date} value as a long representing time in milliseconds from the epoch.
     */
    public long getTimeMillis()
    {
        // Builds the timestamp from the elements if a setter has cleared it.
        checkTimestamp();
        return timestamp;
    }

    /**
     * Set this DsDateTime to a given time, represented in milliseconds from the epoch.
     * The time zone remains the same as it was originally.
     */

    public void setTimeMillis(long mills)
    {
        timestamp = mills;
        // Marks the elements as stale and clears the cached zone text, so both are rebuilt on next
        // use.
        validElements = false;
        tzString = null;
    }

    /**
     * Set the time in milliseconds from the epoch.
     * Same as {@link #setTimeMillis(long)}.
     */
    public void setDateTime(long mills) { setTimeMillis(mills); }

    /**
     * Get the time portion (i.e., the hour, minute, seconds, and hundredth values) as a
     * {@link DsTime} structure.
     * @see #setTime
     */
    public DsTime getTime()
    {
        checkElements();
        return time;
    }

    /**
     * Set the time portion (i.e., the hour, minute, seconds, and hundredth values) from a
     * {@link DsTime} structure.
     * @see #getTime
     */
    public void setTime(DsTime t)
    {
        // The elements must be current before one part is overwritten, or the other part would be
        // lost.
        checkElements();
        time.copyFrom(t);
        // Each setter clears the timestamp, so it is rebuilt from the changed elements.
        timestamp = -1;
        tzString = null;
    }

    /**
     * Get the hour portion of the DsDateTime.
     * @see #setHour
     */
    public int getHour()
    {
        checkElements();
        return time.getHour();
    }

    /**
     * Set the hour portion of the DsDateTime and reset any internal time stamp representation.
     * @see #getHour
     */
    public void setHour(int h)
    {
        checkElements();
        time.setHour(h);
        timestamp = -1;
        tzString = null;
    }

    /**
     * Get the minute portion of the DsDateTime.
     * @see #setMinute
     */
    public int getMinute()
    {
        checkElements();
        return time.getMinute();
    }

    /**
     * Set the minute portion of the DsDateTime and reset any internal time stamp representation.
     * @see #getMinute
     */
    public void setMinute(int m)
    {
        checkElements();
        time.setMinute(m);
        timestamp = -1;
        tzString = null;
    }

    /**
     * Get the second portion of the DsDateTime.
     * @see #setSecond
     */
    public int getSecond()
    {
        checkElements();
        return time.getSecond();
    }

    /**
     * Set the second portion of the DsDateTime and reset any internal time stamp representation.
     * @see #getSecond
     */
    public void setSecond(int s)
    {
        checkElements();
        time.setSecond(s);
        timestamp = -1;
        tzString = null;
    }

    /**
     * Get the hundredth portion of the DsDateTime.
     * @see #setHundredth
     */
    public int getHundredth()
    {
        checkElements();
        return time.getHundredth();
    }

    /**
     * Set the hundredth portion of the DsDateTime and reset any internal time stamp representation.
     * @see #getHundredth
     */
    public void setHundredth(int h)
    {
        checkElements();
        time.setHundredth(h);
        timestamp = -1;
        tzString = null;
    }

    /**
     * Get the whole {@link DsDate} portion of the DsDateTime.
     * @see #setDate
     */
    public DsDate getDate()
    {
        checkElements();
        return date;
    }

    /**
     * Set the whole date portion of the DsDateTime and reset any internal time stamp representation.
     * @see #getDate
     */
    public void setDate(DsDate d)
    {
        checkElements();
        date.copyFrom(d);
        timestamp = -1;
        tzString = null;
    }

    /**
     * Get the year portion of the DsDateTime.
     * @see #setYear
     */
    public int getYear()
    {
        checkElements();
        return date.getYear();
    }

    /**
     * Set the year portion of the DsDateTime and reset any internal time stamp representation.
     * @see #getYear
     */
    public void setYear(int year)
    {
        checkElements();
        date.setYear(year);
        timestamp = -1;
        tzString = null;
    }

    /**
     * Get the month portion of the DsDateTime.
     * @see #setMonth
     */
    public MonthEnum getMonth()
    {
        checkElements();
        return date.getMonth();
    }

    /**
     * Set the month portion of the DsDateTime, and reset any internal time stamp representation.
     * @see #getMonth
     */
    public void setMonth(MonthEnum month)
    {
        checkElements();
        date.setMonth(month);
        timestamp = -1;
        tzString = null;
    }

    /**
     * Get the numeric value of the month portion of the DsDateTime.
     * @see #setMonthOfYear
     */
    public int getMonthOfYear()
    {
        checkElements();
        return date.getMonthOfYear();
    }

    /**
     * Set the numeric value of the month portion of the DsDateTime,
     * and reset any internal time stamp representation.
     * @see #getMonthOfYear
     */
    public void setMonthOfYear(int month)
    {
        checkElements();
        date.setMonthOfYear(month);
        timestamp = -1;
        tzString = null;
    }

    /**
     * Get the day portion of the DsDateTime.
     * @see #setDay
     */
    public int getDay()
    {
        checkElements();
        return date.getDayOfMonth();
    }

    /**
     * Set the day portion of the DsDateTime and reset any internal time stamp representation.
     * @see #getDay
     */
    public void setDay(int day)
    {
        checkElements();
        date.setDayOfMonth(day);
        timestamp = -1;
        tzString = null;
    }

    /**
     * Get the day of month portion of the DsDateTime.
     * @see #setDayOfMonth
     */
    public int getDayOfMonth()
    {
        checkElements();
        return date.getDayOfMonth();
    }

    /**
     * Set the day of month portion of the DsDateTime and reset any internal time stamp representation.
     * @see #getDayOfMonth
     */
    public void setDayOfMonth(int day)
    {
        checkElements();
        date.setDayOfMonth(day);
        timestamp = -1;
        tzString = null;
    }

    /**
     * Get the weekday portion of DsDateTime.
     * @see #setWeekday
     */
    public WeekdayEnum getWeekday()
    {
        checkElements();
        return date.getWeekday();
    }

    /**
     * Set the weekday portion of the DsDateTime and reset any internal time stamp representation.
     * @see #getWeekday
     */
    public void setWeekday(WeekdayEnum wd)
    {
        checkElements();
        date.setWeekday(wd);
        // Unlike the other setters, this one leaves tzString untouched.
        timestamp = -1;
    }

    /**
     * Get the time zone in which this DsDateTime is specifed in.
     * The time zone by default is the system time zone unless otherwise specified.
     *
     * @see TimeZone
     */
    public TimeZone getTimeZone()
    {
        // The zone is resolved lazily, so a default-constructed instance follows the system zone.
        if (tz == null)
            tz = Sys.getTimeZone();
        return tz;
    }

    /**
     * Set the time zone in which this DsDateTime is to be specifed in.
     * The time zone by default is the system time zone unless otherwise specified.
     * Note that this does not change the absolute time of this date and time.
     *
     * @see TimeZone
     */
    public void setTimeZone(TimeZone tz)
    {
        // all "*" are equal - don't do anything
        if (anyUnspecified())
        {
            // A value with "*" fields has no single instant, so the zone cannot be converted and
            // stays as it was.
            return;
        }

        // Fixes the absolute instant in the old zone first, so clearing validElements makes the
        // fields be recomputed in the new zone.
        checkTimestamp();
        this.tz = tz;
        validElements = false;
        tzString = null;
    }

    /**
     * Get the time zone's string value.
     */
    public String getTimeZoneString()
    {
        TimeZone tz = getTimeZone();
        if (tzString == null)
            tzString = tz.getID().replace('_', ' ');
        return tzString;
    }

    /**
     * Set the DsDateTime's date/time to the current system date/time.
     */
    public void setToCurrentDateTime()
    {
        if (date == null)
            date = new DsDate();
        if (time == null)
            time = new DsTime();
        date.setToCurrentDate();
        time.setToCurrentTime();
        timestamp = -1;
        tzString = null;
        // The elements are now the source of truth and the timestamp is rebuilt from them on
        // demand.
        validElements = true;
    }

    /**
     * Check if the given {@link DsDate} is included within the date
     * portion of this DsDateTime.
     */
    public boolean includes(DsDate that)
    {
        checkElements();
        return date.includes(that);
    }

    /**
     * Increment the day part of this object by the given number of days.
     * This method is equivalenat to calling {@link #setDayOfMonth} with a
     * day value of {@link #getDayOfMonth} + days.
     *
     * @param days the number of days to change the day portion of the
     *  DsDateTime (can be negative).
     *
     * @see #setDayOfMonth
     * @see #getDayOfMonth
     */
    public void dayRollover(int days)
    {
        checkElements();
        // An unspecified day stays "*" rather than being shifted.
        if (date.getDayOfMonth() != 255)
            date.setDayOfMonth(date.getDayOfMonth() + days);
        timestamp = -1;
        tzString = null;
    }

    /**
     * Return true if this and the given date/time values are equivalent.
     * The given DsTime is considered equivalent if the date and all time
     * fields are the same.  Since there are "*" values in some of the fields
     * these must also be the same.
     */
    public boolean isEquivalent(DsDateTime that)
    {
        checkElements();
        that.checkElements();
        // Both sides must have up-to-date elements, because the comparison uses fields, not
        // timestamps.
        return that.date.isEquivalent(date) && that.time.isEquivalent(time);
    }

    /**
     * Return true if this and the given DsDateTime are not equivalent.
     */
    public boolean isNotEquivalent(DsDateTime that)
    {
        return !isEquivalent(that);
    }

    /**
     * Return true if this date/time is before the given one.
     *
     * @param that DsDateTime to compare to this
     *
     * @see #isAfter
     */
    public boolean isBefore(DsDateTime that)
    {
        checkElements();
        that.checkElements();

        if (that.date.isAfter(date))
            return true;

        // Times are compared only when the dates are equivalent.
        if (that.date.isEquivalent(date) && that.time.isAfter(time))
            return true;

        return false;
    }

    /**
     * Return true if this date/time is before the given one.
     *
     * @param that DsDateTime to compare to this
     * @param def default to return if exception occurs
     *
     * @see #isAfter
     */
    public boolean isBefore(DsDateTime that, boolean def)
    {
        try
        {
            // Any exception from the comparison, such as one caused by "*" fields, is reported as
            // the default.
            return isBefore(that);
        }
        catch (Exception e)
        {
            return def;
        }
    }

    /**
     * Return true if this date/time is not before the given one.
     *
     * @param that DsDateTime to compare to this
     * @param def default to return if exception occurs
     *
     * @see #isAfter
     */
    public boolean isNotBefore(DsDateTime that, boolean def)
    {
        return !isBefore(that, def);
    }

    /**
     * Return true if this and if the date/time is after the given one.
     *
     * @param that the comparative DsDateTime
     *
     * @see #isBefore
     */
    public boolean isAfter(DsDateTime that)
    {
        // Either check can throw, and the defaulting overload below catches that.
        return !isEquivalent(that) && !isBefore(that);
    }

    /**
     * Return true if this and if the date/time is after the given one.
     *
     * @param that the comparative DsDateTime
     * @param def default to return if exception occurs
     *
     * @see #isBefore
     */
    public boolean isAfter(DsDateTime that, boolean def)
    {
        try
        {
            return isAfter(that);
        }
        catch (Exception e)
        {
            return def;
        }
    }

    /**
     * Return true  if the date/time is not after the given one.
     *
     * @param that the comparative DsDateTime
     * @param def default to return if exception occurs
     *
     * @see #isBefore
     */
    public boolean isNotAfter(DsDateTime that, boolean def)
    {
        return !isAfter(that, def);
    }

    /**
     * Convert this DsDateTime's date and time to a {@link Date} object.
     * DsTimes and DsDates may not have all elements set.
     * @return a {@link Date} object.
     */
    public Date date()
    {
        checkElements();
        int h = time.getHour();
        int m = time.getMinute();
        int s = time.getSecond();
        int hh = time.getHundredth();

        int y = date.getYear();
        int mo = date.getMonthOfYear();
        int d = date.getDayOfMonth();

        // Note the caller can call setTimeZone() or one of the facets to enforce
        // a time zone to use for the Date it will return.
        Calendar c = Calendar.getInstance(getTimeZone(), Locale.getDefault());
        if (y != 255)
        {
            c.set(Calendar.YEAR, y);
        }
        if (mo != 255)
        {
            // The month is passed unchanged, so the stored month must follow Calendar's 0-based
            // numbering, the same as checkElements() stores.
            c.set(Calendar.MONTH, mo);
        }
        if (d != 255)
        {
            c.set(Calendar.DAY_OF_MONTH, d);
        }
        if (h != 255)
            c.set(Calendar.HOUR_OF_DAY, h);
        if (m != 255)
            c.set(Calendar.MINUTE, m);
        if (s != 255)
            c.set(Calendar.SECOND, s);
        if (hh != 255)
            c.set(Calendar.MILLISECOND, hh * 10);

        return c.getTime();
    }

    /**
     * Round the time portion to the second and reset any internal
     * time stamp representation.
     */
    public DsDateTime roundToSecond()
    {
        checkElements();
        time.roundToSecond();
        timestamp = -1;
        tzString = null;
        return this;
    }

    /**
     * Return a DsDateTime with the next day value.
     */
    public DsDateTime getNextDay()
    {
        checkElements();
        DsDate nextDay = date.getNextDay();
        // The new instance is given a copy of this instance's DsTime and links that copy to itself
        // through setDateTimeContainer, so the two do not share the same time.
        return new DsDateTime(nextDay, (DsTime)time.clone(), getTimeZone());
    }

    /**
     * Return a DsDateTime with the previous day value.
     */
    public DsDateTime getPrevDay()
    {
        checkElements();
        DsDate prevDay = date.getPrevDay();
        return new DsDateTime(prevDay, (DsTime)time.clone(), getTimeZone());
    }

    /**
     * Answer true if all fields are unspecified (*),
     * otherwise answer false.
     */
    public boolean allUnspecified()
    {
        checkElements();
        return date.allUnspecified() && time.allUnspecified();
    }

    /**
     * Answer true if any field is unspecified (*), otherwise answer false.
     */
    public boolean anyUnspecified()
    {
        checkElements();
        return date.anyUnspecified() || time.anyUnspecified();
    }

    /**
     * Return compact form(1) typecode of this DataSpecies.
     */
    public int getTypeCode()
    {
        return 32;
    }

    /**
     * Create a new, independent copy of this object.
     */
    public Object clone()
    {
        // The default constructor's placeholder timestamp is overwritten below.
        DsDateTime ms = new DsDateTime();
        
        if (date != null)
            ms.date = (DsDate)date.clone();
        if (time != null)
            ms.time = (DsTime)time.clone();
        ms.timestamp = timestamp;
        ms.validElements = validElements;
        ms.tz = tz;
        ms.tzString = tzString;
        
        return ms;
    }

    /**
     * Copy, modify this DataSpecies data from given object.
     */
    public void copyFrom(Object that)
    {
        // Throws ClassCastException if the argument is not a DsDateTime.
        DsDateTime other = (DsDateTime)that;

        if (other.date != null)
        {
            if (date == null)
                date = new DsDate();
            // Copies into the existing objects, so references held by other code see the change.
            date.copyFrom(other.date);
        }
        if (other.time != null)
        {
            if (time == null)
                time = new DsTime();
            time.copyFrom(other.time);
        }

        timestamp = other.timestamp;
        validElements = other.validElements;
        tz = other.tz;
        tzString = other.tzString;
    }

    /**
     * Copy, modify this DataSpecies data from given object.
     * <p>
     * The date is copied with {@link DsDate#copyWithCurrentYear}.
     * </p>
     */
    public void copyWithCurrentYear(Object that)
    {
        DsDateTime other = (DsDateTime)that;

        if (other.date != null)
        {
            if (date == null)
                date = new DsDate();
            // Only the date copy differs from copyFrom.
            date.copyWithCurrentYear(other.date);
        }
        if (other.time != null)
        {
            if (time == null)
                time = new DsTime();
            time.copyFrom(other.time);
        }

        timestamp = other.timestamp;
        validElements = other.validElements;
        tz = other.tz;
        tzString = other.tzString;
    }

    /**
     * Return true if this DataSpecies object is the same as the other.
     */
    public boolean equals(Object other)
    {
        if (!(other instanceof DsDateTime))
        {
            return false;
        }

        DsDateTime that = (DsDateTime)other;

        // Timestamp values may be equal, but not specified with the same timezone value
        if ((that.timestamp == timestamp) && (that.timestamp != -1) &&
            (timestamp != -1))
        {
            return true;
        }
        else
        {
            // Otherwise the fields are compared together with the zone, so the same wall time in
            // two zones is unequal.
            checkElements();

            return that.getTime().equals(time) &&
                   that.getDate().equals(date) &&
                   that.getTimeZone().equals(getTimeZone());
        }
    }

    /**
     * Convert this to a String representation.  If facets contains a timezone value then
     * the string will correspond to that time zone.  This is because the timestamp value
     * embodies actual time and time zones only affect how string value is presented.
     *
     * @return this DsDateTime's day, date at time value in the requested time zone.
     * @params facets facet options. null ok.
     */
    public String toString(FacetValues facets)
    {
        checkElements();

        // Find the time zone so time can be correctly represented, if time specified
        boolean details = anyUnspecified();

        if (!details && (facets != null))
        {
            TimeZone timz = facets.getTimeZone();
            // This is a reference comparison, so an equal but distinct zone object still causes a
            // conversion.
            if ((timz != null) && (timz != getTimeZone()))
            {
                // recurse on new datetime relative to new timezone
                DsDateTime tmp = (DsDateTime)this.clone();
                // The clone has no "*" fields, so setTimeZone converts it and the recursion ends
                // because the zones are then identical.
                tmp.setTimeZone(timz);
                return tmp.toString(facets);
            }
        }

        // Build time string.
        StringBuffer ret = new StringBuffer(50);
        ret.append(time.toString(facets)).append(' ');
        ret.append(date.toString(facets));

        if (!details)
            ret.append(' ').append(getTimeZoneString());
        return ret.toString();
    }

    /**
     * Return name of editor class to use.
     * @return the editor class name.
     */
    public String getEditorClassName()
    {
        return "tridium.ui.editors.DsDateTimeEditor";
    }

/**
 * Set timestamp value from date/time elements to date() if necessary.
 */
    private final void checkTimestamp()
    {
        if (timestamp == -1)
        {
            // date() fills any "*" field with the current value, so an unspecified value produces
            // a timestamp for now.
            timestamp = date().getTime();
        }
    }

    /**
     * Compute the date and time elements from the timestamp
     * if they are not valid.
     */
    private final void checkElements()
    {
        // Nothing is recomputed while the elements are current.
        if (validElements) return; // Everything is OK

        if (date == null)
            date = new DsDate();
        if (time == null)
            time = new DsTime();

        Calendar c = Calendar.getInstance(getTimeZone(), Locale.getDefault());
        c.setTime(new Date(timestamp));

        // Set time portion
        int h = c.get(Calendar.HOUR_OF_DAY);
        int m = c.get(Calendar.MINUTE);
        int s = c.get(Calendar.SECOND); 
        // Milliseconds are truncated to hundredths, for example 459 becomes 45.
        int hh = c.get(Calendar.MILLISECOND)/10; 
        time.setValues(h, m, s, hh);

        // Set date portion
        int y = c.get(Calendar.YEAR);
        int mo = c.get(Calendar.MONTH);
        int d = c.get(Calendar.DAY_OF_MONTH);
        // Calendar's 1-based weekday (Sunday = 1) is stored as 0-based, matching
        // DsDaysOfWeekBits.SUN = 0.
        int wd = c.get(Calendar.DAY_OF_WEEK)-1;
        date.setValues(y, mo, d, wd);
        validElements = true;
    }

    /**
     * Serialize to the given output.
     */
    public void writeExternal(ObjectOutput output) throws IOException
    {
        // Values with "*" fields cannot be a timestamp, so they are written as elements.
        if ((date != null) && (time != null) && (date.anyUnspecified() || time.anyUnspecified()))
        {
            output.write(EXT_ELEMENTS);
            time.writeExternal(output);
            date.writeExternal(output);
        }
        else
        {
            // The zone is not written in either form, so a reader uses its own zone or the system
            // zone.
            checkTimestamp();
            if (timestamp != -1)
            {
                output.write(EXT_TIMESTAMP);
                output.writeLong(timestamp);
            }
            else
            {
                checkElements();

                output.write(EXT_ELEMENTS);
                time.writeExternal(output);
                date.writeExternal(output);
            }
        }
    }

    /**
     * Deserialize from the given input.
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        // The one-byte tag written by writeExternal picks the format that follows; any value other
        // than EXT_TIMESTAMP is read as elements.
        byte flags = (byte)input.read();

        // Get the data has a Java date and therefore a time stamp
        if (flags == EXT_TIMESTAMP)
        {
            timestamp = input.readLong();
            validElements = false;
        }
        else
        {
            validElements = true;
            if (time == null)
                time = new DsTime();
            time.readExternal(input);
            if (date == null)
                date = new DsDate();
            date.readExternal(input);

            timestamp = -1;
        }
    }

    /**
     * Get the number of objects expected when using the RoundRobinStream.
     *
     * @return the number of objects expected by the RoundRobinStream (this
     *    describes a DS that    needs 3 "attributes" to be represented--its
     *    date, its time, and its time zone).
     */
    public int rrGetObjectCount()
    {
        return 3;
    }

    /**
     * Return the DataSpeciesInfo that describes this DataSpecies.
     */
    public DataSpeciesInfo getInfo()
    {
        return info;
    }

    // Class Variables
    private static final byte EXT_TIMESTAMP = 0;
    private static final byte EXT_ELEMENTS = 1;

    private static final int UNSET = 0xFFFFFFFE;
    private static final int UNDEFINED = 0xFFFFFFFF;

    private static Class dsDateTimeClass;
    /**
     * The class is looked up by name so that the DataSpeciesInfo exists before the static block
     * fills it.
     */
    protected static final DataSpeciesInfo info = new DataSpeciesInfo(dsDateTimeClass != null ? dsDateTimeClass : (dsDateTimeClass = classForName("tridium.foundation.dataspecies.DsDateTime")));

    // Instance Variables
    private DsDate date;
    private DsTime time;
    private long timestamp = -1;
    private boolean validElements = false;

    protected TimeZone tz; // default is null
    protected String tzString; // time zone string value

    public static void main(String argv[])
    {
        DsDateTime dt = DsDateTime.currentDateTime();
        System.out.println(dt);
    }

    // Class initialization
    static
    {
        info.add("date",    30, 0);  // compound DataSpecies type
        info.add("time",    60, 0);  // compound DataSpecies type
        info.add("year",    5, 2);
        info.add("month",   19, 2, 10);
        info.add("day",     5, 2);
        info.add("weekday", 19, 2, 15);
        info.add("hour",    5, 2);
        info.add("minute",  5, 2);
        info.add("second",  5, 2);
        info.add("nextDay", 32, 258);
        info.add("prevDay", 32, 258);
    }
    
    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            // A missing class is raised as an Error, which can occur while the class is
            // initializing.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }       

}
