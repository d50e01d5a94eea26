/*
 * Pairs a WebTime with a boolean flag and provides equality, a closeness test on time of day, and
 * binary read and write through data streams. The read and write methods use the same field order,
 * so one reads what the other wrote.
 */
package tridium.web.schedule.pub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/** WebTimeValue stores a WebTime and a boolean value.
  */
public class WebTimeValue implements Serializable
{
    /* Attributes */
    private WebTime time;
    private boolean value;
    
    /* Access */
    public WebTime getTime() { return time; }
    
    public void setTime(WebTime value) { time = value; }
    
    public boolean getValue() { return value; }
    
    public void setValue(boolean value) { this.value = value; }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof WebTimeValue))
        {
            return false;
        }
        WebTimeValue tv = (WebTimeValue)obj;
        // Two values are equal only when both the times (by WebTime.equals) and the flags match.
        return (time.equals(tv.time) && value == tv.value);
    }
    public boolean isMatch(WebTime t, int maxMinuteDifference)
    {
        // Each time becomes minutes since midnight, and seconds are ignored: 10:05 gives 605 and
        // 10:00 gives 600, so the difference is 5. The test is strict, so with maxMinuteDifference
        // 5 these two do not match, and a limit of 0 never matches.
        int thisMinutes = time.getHour()*60 + time.getMinute();
        int otherMinutes = t.getHour()*60 + t.getMinute();
        int diff = Math.abs(thisMinutes - otherMinutes);
        
        return (diff < maxMinuteDifference);
    }    
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(value).append("@").append(time);
        return sb.toString();
    }
 
    public void writeToDataOutputStream(DataOutputStream rdos)
    throws IOException
    {
        time.writeToDataOutputStream(rdos);
        rdos.writeBoolean(value);        
    }
    
    public static WebTimeValue readFromDataInputStream(DataInputStream rdis)
    throws IOException
    {
        // Reads the time first and then the flag, which is the order writeToDataOutputStream uses.
        WebTime t = WebTime.readFromDataInputStream(rdis);
        boolean v = rdis.readBoolean();
        return new WebTimeValue(t, v);
    }
    
    /* Construction */
    public WebTimeValue(WebTime t, boolean v)
    {
        time = t;
        value = v;
    }
}
