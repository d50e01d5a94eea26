/*
 * Records an event's status as two millisecond times, one for the last event and one for the last
 * acknowledgment, plus a count of how often the event occurred. The times are kept as raw longs
 * and wrapped in a new DsTimestamp on each get, so every returned timestamp is a separate object.
 * Zero in either time field means not set, as toString shows. Equality, copying and serialization
 * all cover the same three fields in the same order.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;

/**
 * DsEventTimestamps represents two timestamps and a count that define information about an Event
 * Status.
 */
public class DsEventTimestamps extends DataSpecies
{
  /**
   * Enum value for unknown
   */
  public static final int UNKNOWN = 0;

  /**
   * Timestamp of the most recent Event.
   */
  public DsTimestamp getEventTime()            { return new DsTimestamp(eventTime);  }
  /**
   * Only the millisecond value of ts is kept; ts itself is not stored.
   */
  public void setEventTime(DsTimestamp ts)     { eventTime = ts.getMillis();         }
  public long getEventTimeMillis()             { return eventTime;                   }
  public void setEventTimeMillis(long ts)      { eventTime = ts;                     }
  
  /**
   * Timestamp of the most recent Acknowledgment.
   */
  public DsTimestamp getAckTime()              { return new DsTimestamp(ackTime);    }
  public void setAckTime(DsTimestamp ts)       { ackTime = ts.getMillis();           }
  public long getAckTimeMillis()               { return ackTime;                     }
  public void setAckTimeMillis(long ts)        { ackTime = ts;                       }
  
  /**
   * Count of times the Event was generated.
   */
  public int getCount()                       { return count; }
  public void setCount(int newCount)          { count = newCount; }
  /**
   * There is no bound check: past Integer.MAX_VALUE the count wraps to a negative number.
   */
  public void incrementCount()                { count++; }
  public void resetCount()                    { count = 0;}

  /////////////////////////////////////////////////////////
  // DataSpecies
  /////////////////////////////////////////////////////////

  public int getTypeCode() { return 36; }

  public boolean equals(Object other)
  {
    if (!(other instanceof DsEventTimestamps)) return false;
    DsEventTimestamps ts = (DsEventTimestamps)other;
    // All three fields must match, so two instances with the same times but different counts are
    // not equal.
    return (this.eventTime == ts.eventTime) && (this.ackTime == ts.ackTime) 
                   && (this.count == ts.count);
  }

  public Object clone() { return new DsEventTimestamps(this); }
  public void copyFrom(Object other)
  {
    DsEventTimestamps thatDes = (DsEventTimestamps)other;
    this.eventTime = thatDes.eventTime;
    this.ackTime = thatDes.ackTime;
    this.count = thatDes.count;
  }

  public String toString(FacetValues facets)
  {
    StringBuffer buf = new StringBuffer(80);

    buf.append("Event Time: ");   
    // A time of 0 prints as null instead of the epoch date. For example, eventTime 0, ackTime 0
    // and count 3 give "Event Time: null Ack Time: null Event Count: 3".
    if (eventTime == 0) buf.append("null ");
    else buf.append((new Date(eventTime)).toString()+" ");
    
    buf.append("Ack Time: ");   
    if (ackTime == 0) buf.append("null ");
    else buf.append((new Date(ackTime)).toString()+" ");
    
    buf.append("Event Count: " + count); 
      
    return buf.toString();
  }

  public String getEditorClassName() 
  { 
    return "tridium.ui.editors.DsEventTimestampsEditor"; 
  }
  
  public void writeExternal(ObjectOutput out) throws IOException
  {
    // The wire layout is eventTime, ackTime, count: two 8-byte longs then a 4-byte int, 20 bytes
    // in all. readExternal must read them in this same order.
    out.writeLong(eventTime);
    out.writeLong(ackTime);
    out.writeInt(count);
  }
  public void readExternal(ObjectInput in) throws IOException
  {
    eventTime = in.readLong();
    ackTime = in.readLong();
    count = in.readInt();    
  }

  public int rrGetObjectCount()
  {
    return 1;
  }

  /////////////////////////////////////////////////////////
  // DataSpeciesInfo (BMetaClassInfo)
  /////////////////////////////////////////////////////////

  public DataSpeciesInfo getInfo() { return info; }

  public DsEventTimestamps(long eventTime, long ackTime, int count)
  {
    this.eventTime = eventTime;
    this.ackTime = ackTime; 
    this.count = count;   
  } 
  /**
   * This protected copy is used by clone; it fills the fields through copyFrom.
   */
  protected DsEventTimestamps(DsEventTimestamps other) { copyFrom(other); }
  /**
   * Equivalent to new DsEventTimestamps(0, 0, 0): both times are unset and no events are counted.
   */
  public DsEventTimestamps()
  {
    this.ackTime = 0;
    this.eventTime = 0;
    this.count = 0;    
  } 
   
////////////////////////////////////////////////////////////////
// attributes
////////////////////////////////////////////////////////////////

  private long eventTime;
  private long ackTime;
  private int count;

////////////////////////////////////////////////////////////////
// static info
////////////////////////////////////////////////////////////////

  private static Class dsEventTimestampsClass;
  protected static final DataSpeciesInfo info = new DataSpeciesInfo(dsEventTimestampsClass != null ? dsEventTimestampsClass : (dsEventTimestampsClass = loadClass("tridium.foundation.dataspecies.DsEventTimestamps")));

  static final Class loadClass(String className)
  { 
    try { return Class.forName(className); } 
    catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  }

  static
  {
    // The field names registered here match the three stored values, in the same order as the
    // stream layout.
    info.add("eventTime", 62, 0);
    info.add("ackTime",   62, 0);
    info.add("count",     5,  0);
  }
}
