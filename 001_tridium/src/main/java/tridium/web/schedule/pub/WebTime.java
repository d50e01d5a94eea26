package tridium.web.schedule.pub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/** WebTime is a time of day (hour 0-23, minute, second) as the schedule applets and
  * ScheduleSupport exchange it.
  */
public class WebTime implements Serializable
{
    /* Attributes */
    private int hour;
    private int minute;
    private int second;

    /* Access */
    public int getHour() { return hour; }

    public int getMinute() { return minute; }

    public int getSecond() { return second; }

    /** Minutes since midnight, e.g. 7:15 gives 435. */
    public int getMinutes() { return hour*60 + minute; }

    /** True if this time is strictly earlier in the day than t. */
    public boolean isBefore(WebTime t)
    {
        if (hour != t.hour) return hour < t.hour;
        if (minute != t.minute) return minute < t.minute;
        return second < t.second;
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof WebTime))
        {
            return false;
        }
        WebTime t = (WebTime)obj;
        return (hour == t.hour && minute == t.minute && second == t.second);
    }

    /** Formats as H:MM:SS, e.g. 7:05:00. */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(hour).append(minute < 10 ? ":0" : ":").append(minute);
        sb.append(second < 10 ? ":0" : ":").append(second);
        return sb.toString();
    }

    public void writeToDataOutputStream(DataOutputStream rdos)
    throws IOException
    {
        rdos.writeInt(hour);
        rdos.writeInt(minute);
        rdos.writeInt(second);
    }

    public static WebTime readFromDataInputStream(DataInputStream rdis)
    throws IOException
    {
        int h = rdis.readInt();
        int m = rdis.readInt();
        int s = rdis.readInt();
        return new WebTime(h, m, s);
    }

    /* Construction */
    public WebTime(int hour, int minute, int second)
    {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }
}
