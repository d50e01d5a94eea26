/*
 * Holds a time of day in four int fields (hour, minute, second, hundredth), and any of them may
 * hold UNSPECIFIED to act as a wildcard. The carrying setters wrap out-of-range values into range
 * and push the overflow into the nearest specified coarser field. setHour then reports any
 * whole-day overflow to an attached DsTimeDate container through dayRollover. equals matches
 * fields exactly, while isEquivalent, isBefore and isAfter skip fields that either side leaves
 * unspecified. Serialisation writes the four fields as ints in a fixed order.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;

public class
DsTime
  extends  DataSpecies
{
  //--------------------------------------
  // DsTime
  //--------------------------------------

  public static DsTime
  currentTime()
  {
    // Goes through the long constructor, so hour, minute and second are read in the default time
    // zone and hundredth stays 0.
    return new DsTime(System.currentTimeMillis());
  }

  //--------------------------------------
  // private/protected state
  //--------------------------------------

  protected int hour;
  protected int minute;
  protected int second;
  protected int hundredth;

  public static final int MIN_HOUR = 0;
  public static final int MAX_HOUR = 23;

  public static final int MIN_MINUTE = 0;
  public static final int MAX_MINUTE = 59;

  public static final int MIN_SECOND = 0;
  public static final int MAX_SECOND = 59;

  public static final int MIN_HUNDREDTH = 0;
  public static final int MAX_HUNDREDTH = 99;

  /**
   * Marker meaning not specified; each setter stores it as given and skips all wrapping and
   * carrying.
   */
  public static final int UNSPECIFIED   = 0xff;

  /**
   * Optional owning DsDateTime; setHour calls its dayRollover with the number of days crossed.
   * clone and copyFrom do not carry this link over.
   */
  protected DsDateTime dtContainer;

  public String getEditorClassName()  { return "tridium.ui.editors.DsTimeEditor"; }

  //--------------------------------------
  // Constructors
  //--------------------------------------

  public DsTime()
  {
  }

  /**
   * Constructor.
   */
  public DsTime(int hour, int minute, int second, int hundredth)
  {
    // The setters run from coarse to fine, so a carry from a finer value lands in a field that is
    // already set: DsTime(10, 70, 0, 0) gives 11:10:00.00. No container is attached yet, so
    // DsTime(23, 70, 0, 0) wraps to 0:10 and no day carry is reported.
    setHour(hour);
    setMinute(minute);
    setSecond(second);
    setHundredth(hundredth);
  }

  
  public DsTime(long time)
  {
    // Only hour, minute and second come from the Date; hundredth keeps its initial 0.
    setTime(new Date(time));
  }

  
  /**
   * Creates a fully unspecified time, or the current time.
   */
  public DsTime(boolean unspecified)
  {
    if (unspecified)
    {
      hour    = UNSPECIFIED;
      minute  = UNSPECIFIED;
      second  = UNSPECIFIED;
      hundredth  = UNSPECIFIED;
    }
    else
      setTime(System.currentTimeMillis());
  }

  public DsTime setTime(long time)
  {
    return setTime(new Date(time));
  }

  
  public DsTime setTime(Date d)
  {
    setHour(d.getHours());
    setMinute(d.getMinutes());
    setSecond(d.getSeconds());
    return this;
  }


  public void setDateTimeContainer(DsDateTime dtContainer)
  {
    this.dtContainer = dtContainer;
  }


  //--------------------------------------
  // Pure State Access
  //--------------------------------------

  public void setValues(int hour, int minute, int second, int hundredth)
  {
    // Raw assignment: there is no wrapping, no carry into coarser fields and no dayRollover call,
    // unlike the individual setters.
    this.hour      = hour;
    this.minute    = minute;
    this.second    = second;
    this.hundredth = hundredth;
  }

  public int  getHour()                 { return hour; }
  public void setHour(int h)
  {
    if (h == UNSPECIFIED)
    {
      hour=h;
      return;
    }
    
    // Counts the whole days crossed while wrapping: 25 becomes 1 with +1, -1 becomes 23 with -1,
    // and -25 becomes 23 with -2.
    int dayRollover = 0;
    
    if (h < 0)
    {
      while (h < 0)
      {
        h += 24;
        dayRollover--;
      }
    }
    else
    if (h > 23)
    {
      while (h > 23)
      {
        h -= 24;
        dayRollover++;
      }
    }
    hour = h;
    if (dtContainer != null && dayRollover != 0)
      dtContainer.dayRollover(dayRollover);
  }

  public int  getMinute()               { return minute; }
  public void setMinute(int m)
  {
    if (m == UNSPECIFIED)
    {
      minute = m;
      return;
    }
    
    // A negative minute borrows from the hour, rounding the delta toward negative infinity. For
    // 5:-1, -1/60 is 0 and the remainder is non-zero, so the delta is -1, the hour becomes 4 and
    // the minute wraps to 59. For exactly -60 the delta is -1 and the minute becomes 0.
    if (m < 0)
    {
      if (hour != UNSPECIFIED)
      {
        int hourDelta = m / 60;
        if (m % 60 != 0)
          hourDelta--;
        setHour(hour + hourDelta);
      }
      // This wrapping also runs when hour is unspecified; in that case the borrow is dropped.
      while (m < 0)
        m += 60;
    }
    else
    if (m > 59)
    {
      // Positive overflow carries m / 60 hours, so 5:130 becomes 7:10.
      if (hour != UNSPECIFIED)
        setHour(hour + (m / 60));
      m %= 60;
    }
    minute = m;
  }
  
  public int getMinuteOfDay()
  {
    return hour * 60 + minute;
  }

  public int  getSecond()               { return second; }
  public void setSecond(int s)
  {
    if (s == UNSPECIFIED)
    {
      second = s;
      return;
    }
    
    // A negative second borrows from minute if it is specified, otherwise from hour with a delta
    // in hours, again rounded toward negative infinity. At 10:30 a value of -61 gives a delta of
    // -2, so the time becomes 10:28 and the second wraps to 59.
    if (s < 0)
    {
      if (minute != UNSPECIFIED)
      {
        int minuteDelta = s / 60;
        if (s % 60 != 0)
          minuteDelta--;
        setMinute(minute + minuteDelta);
      }
      else
      if (hour != UNSPECIFIED)
      {
        int hourDelta = s / (60 * 60);
        if (s % (60 * 60) != 0)
          hourDelta--;
        setHour(hour + hourDelta);
      }
      while (s < 0)
        s += 60;
    }
    // This is not an else branch, but after the loop above s is already between 0 and 59, so it
    // only runs for positive overflow. At 10:30 a value of 125 carries 2 minutes and gives
    // 10:32:05.
    if (s > 59)
    {
      if (minute != UNSPECIFIED)
        setMinute(minute + s / 60);
      else
      if (hour != UNSPECIFIED)
        setHour(hour + (s / 60 / 60));
      s = s % 60;
    }
    second = s;
  }

  public int  getHundredth()             { return hundredth; }
  public void setHundredth(int txSec)
  {
    if (txSec == UNSPECIFIED)
    {
      hundredth = txSec;
      return;
    }
    
    // Same borrowing as setSecond, one level lower: the delta is taken in units of the nearest
    // specified field. At 10:30:00, -150 gives secondDelta -2, setSecond(-2) then borrows a
    // minute, and the result is 10:29:58.50.
    if (txSec < 0)
    {
      if (second != UNSPECIFIED)
      {
        int secondDelta = txSec / 100;
        if (txSec % 100 != 0)
          secondDelta--;
        setSecond(second + secondDelta);
      }
      else
      if (minute != UNSPECIFIED)
      {
        int minuteDelta = txSec / (60 * 100);
        if (txSec % (60 * 100) != 0)
          minuteDelta--;
        setMinute(minute + minuteDelta);
      }
      else
      if (hour != UNSPECIFIED)
      {
        int hourDelta = txSec / (60 * 60 * 100);
        if (txSec % (60 * 60 * 100) != 0)
          hourDelta--;
        setHour(hour + hourDelta);
      }
      while (txSec < 0)
        txSec += 100;
    }
    // Carries txSec / 100 seconds, so 250 adds 2 seconds and leaves 50.
    if (txSec > 99)
    {
      if (second != UNSPECIFIED)
        setSecond(second + txSec / 100);
      else
      if (minute != UNSPECIFIED)
        setMinute(minute + txSec / (60 * 100));  
      else
      if (hour != UNSPECIFIED)
        setHour(hour + (txSec / (60 * 60 * 100)));  
      txSec = txSec % 100;
    }
    hundredth = txSec;
  }

  public boolean allUnspecified()
  {
    return (hour == UNSPECIFIED) &&
           (minute == UNSPECIFIED) &&
           (second == UNSPECIFIED) &&
           (hundredth == UNSPECIFIED);
  }

  public boolean anyUnspecified()
  {
    return (hour == UNSPECIFIED) ||
           (minute == UNSPECIFIED) ||
           (second == UNSPECIFIED) ||
           (hundredth == UNSPECIFIED);
  }

  public boolean isEquivalent(DsTime t)
  {
    // Each field is compared only when both sides specify it, so a time with only hour 10
    // specified matches 10:15:00.00 but not 11:15:00.00.
    if (t.allUnspecified() || allUnspecified()) return true;
    if (t.hour != UNSPECIFIED && hour != UNSPECIFIED &&
        t.hour != hour) return false;
    if (t.minute != UNSPECIFIED && minute != UNSPECIFIED &&
        t.minute != minute) return false;
    if (t.second != UNSPECIFIED && second != UNSPECIFIED &&
        t.second != second) return false;
    if (t.hundredth != UNSPECIFIED && hundredth != UNSPECIFIED &&
        t.hundredth != hundredth) return false;
    return true;
  }
  
  public boolean isNotEquivalent(DsTime t)
  {
    return !isEquivalent(t);
  }


  /**
   * Check whether this time is before that given.  If either is
   * entirely unspecified then return true.  Fields unspecified in
   * either time are skipped; if no compared field decides the
   * order, throw InconclusiveException.
   */
  public boolean isBefore(DsTime t)
  {
    // The first field that both sides specify and that differs decides, so 10:05 against 10:07 is
    // settled by minute and gives true. Two fully specified equal times reach the hundredth check
    // and give false instead of throwing.
    if (t.allUnspecified() || allUnspecified()) return true;
    if (t.hour != UNSPECIFIED && hour != UNSPECIFIED &&
        t.hour != hour) return hour < t.hour;
    if (t.minute != UNSPECIFIED && minute != UNSPECIFIED &&
        t.minute != minute) return minute < t.minute;
    if (t.second != UNSPECIFIED && second != UNSPECIFIED &&
        t.second != second) return second < t.second;
    if (t.hundredth != UNSPECIFIED && hundredth != UNSPECIFIED)
      return hundredth < t.hundredth;
    throw new InconclusiveException();
  }

  public boolean isBefore(DsTime t, boolean defaultResult)
  {
    // Every exception, not only InconclusiveException, is turned into defaultResult.
    try
    {
      return isBefore(t);
    }
    catch (Exception e)
    {
      return defaultResult;
    }
  }

  public boolean isNotBefore(DsTime t, boolean defaultResult)
  {
    // The negation comes after the default is applied, so an inconclusive comparison yields
    // !defaultResult.
    return !isBefore(t, defaultResult);
  }

  /**
   * Check whether this time is after that given (neither before nor
   * equivalent).  If either is entirely unspecified then return true.
   * May throw InconclusiveException like isBefore.
   */
  public boolean isAfter(DsTime t)
  {
    if (t.allUnspecified() || allUnspecified()) return true;
    // For two fully specified equal times, isBefore gives false and isEquivalent gives true, so
    // the result is false.
    return !isBefore(t) && !isEquivalent(t);
  }

  public boolean isAfter(DsTime t, boolean defaultResult)
  {
    try
    {
      return isAfter(t);
    }
    catch (Exception e)
    {
      return defaultResult;
    }
  }

  public boolean isNotAfter(DsTime t, boolean defaultResult)
  {
    return !isAfter(t, defaultResult);
  }

  public int  getTypeCode()             { return 60; }
  public Object clone()
  {
    // Goes through the carrying constructor, so UNSPECIFIED and in-range values come over
    // unchanged, while out-of-range values stored by setValues or readExternal are normalised.
    return new DsTime(hour, minute, second, hundredth);
  }

  public void copyFrom(Object o)
  {
    // Copies the raw field values with no carry and no dayRollover; an argument that is not a
    // DsTime throws ClassCastException.
    DsTime dsTime = (DsTime) o;
    hour          = dsTime.hour;
    minute        = dsTime.minute;
    second        = dsTime.second;
    hundredth     = dsTime.hundredth;
  }

  public boolean equals(Object o)
  {
    if (o == null) return false;

    try
    {
      // Exact comparison that treats UNSPECIFIED as an ordinary value, so unlike isEquivalent, an
      // unspecified minute does not equal minute 15.
      DsTime t = (DsTime) o;
      return ((hour      == t.hour) &&
              (minute    == t.minute) &&
              (second    == t.second) &&
              (hundredth == t.hundredth));
    }
    catch (ClassCastException e)
    {
      return false;
    }
  }

  public String toString(FacetValues fv)
  {
    StringBuffer buf = new StringBuffer(8);
    boolean use12Hour = (fv != null && fv.isUse12Hour());
    boolean am = (hour != UNSPECIFIED && hour < 12);
    if (hour == UNSPECIFIED)
      buf.append("**:");
    else
    {
      // In 12-hour mode, hours 13 to 23 lose 12, hour 0 shows as 12 and hour 12 stays 12. With the
      // suffix added below, 13:05 prints as 1:05PM and 0:30 as 12:30AM.
      if (use12Hour)
      {
        if (am == false && hour != 12)
          buf.append(hour - 12);
        else
        if (hour == 0)
          buf.append(12);
        else
          buf.append(hour);
      }
      else
        buf.append(hour);
      buf.append(':');
    }
    // Minute and second are zero-padded to two digits but the hour is not; unspecified fields
    // print as an asterisk.
    if (minute == UNSPECIFIED)
      buf.append('*');
    else
    if (minute < 10)
    {
      buf.append('0');
      buf.append(minute);
    }
    else
      buf.append(minute);
      
    // Seconds appear only when the facets ask for them, and hundredths are never printed.
    if (fv != null && fv.isDisplaySeconds())
    {
      buf.append(':');
      if (second == UNSPECIFIED)
        buf.append('*');
      else
      if (second < 10)
      {
        buf.append('0');
        buf.append(second);
      }
      else
        buf.append(second);
    }
    
    if (use12Hour)
    {
      if (am)
        buf.append("AM");
      else
        buf.append("PM");
    }
    return buf.toString();
  }
  
  public DsTime setToCurrentTime()
  {
    // The fresh instance is copied in raw, so hundredth becomes 0 and no dayRollover is reported.
    copyFrom(currentTime());
    return this;    
  }
  
  public Date date()
  {
    int hour    = getHour();
    int min     = getMinute();
    int sec     = getSecond();

    // Starts from the current date and clock in the default time zone and overwrites only the
    // specified fields. Unspecified fields and the milliseconds keep their current values, and
    // hundredth is not applied.
    Date date = new Date();
    if (hour != UNSPECIFIED)
      date.setHours(hour);
    if (min != UNSPECIFIED)
      date.setMinutes(min);
    if (sec != UNSPECIFIED)
      date.setSeconds(sec);
    return date;
  }
  
  
  public long getTime()
  {
    return date().getTime();
  }
  
  //--------------------------------------
  // Utils
  //--------------------------------------

  public DsTime roundToSecond()
  {
    // Rounds half up: at 10:00:59.50, sec becomes 60 and setSecond carries it into the minute,
    // giving 10:01:00.00. If second is unspecified, only hundredth is cleared, because setSecond
    // stores the marker as given.
    if (hundredth == UNSPECIFIED)
      return this;
    int sec = second;
    if (sec != UNSPECIFIED && hundredth >= 50)
      sec++;  
    setHundredth(0);
    setSecond(sec);
    return this;
  }
  
  //--------------------------------------
  // Readable
  //--------------------------------------

  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    // Writes the fields in the order readExternal reads them back, with UNSPECIFIED written as its
    // plain value.
    out.writeInt(hour);
    out.writeInt(minute);
    out.writeInt(second);
    out.writeInt(hundredth);
  }

  public void readExternal(ObjectInput in)
    throws IOException,
           ClassNotFoundException
  {
    hour       = in.readInt();
    minute     = in.readInt();
    second     = in.readInt();
    hundredth  = in.readInt();
  }


  // statics
  private static Class dsTimeClass;

  public final static DsTime MIDNIGHT = new DsTime (0, 0, 0, 0);

  // DataSpeciesInfo
  
  public DataSpeciesInfo getInfo()
  {
    return info;
  }

  /**
   * The class is loaded by name once and cached in dsTimeClass before the shared info is built.
   */
  protected static final DataSpeciesInfo info = new DataSpeciesInfo(dsTimeClass != null ? dsTimeClass : (dsTimeClass = loadClass("tridium.foundation.dataspecies.DsTime")));
  
  static
  {
     info.add("hour", 5, 0);
     info.add("minute", 5, 0);
     info.add("second", 5, 0);
     info.add("hundredth", 5, 0);
  }
  
  static Class loadClass(String s)
  {
    try
    {
      // Turns the checked ClassNotFoundException into an Error so this can run from a static field
      // initialiser.
      return Class.forName(s);
    }
    catch (ClassNotFoundException ex)
    {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
