package tridium.web.schedule.pub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

/*
 * WebDailySchedule is a daily schedule object made up of up to
 * MAX_EVENTS WebTimeValues, kept sorted by time.
 */
public class WebDailySchedule
  implements Serializable
{

  ////////////////////////////////////////////////////////////
  // Constants
  ////////////////////////////////////////////////////////////

  static public final int MAX_EVENTS = 10;

  ////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////

  static public WebDailySchedule create()
  {
    WebDailySchedule s = new WebDailySchedule();
    // create() must be used to get an instance, because the plain constructor leaves events null.
    s.events = new Vector(MAX_EVENTS);
    return s;
  }

  ////////////////////////////////////////////////////////////
  // Events
  ////////////////////////////////////////////////////////////

  // Return event array
  public Vector getEvents() { return events; }

  // Return event that matches time
  public WebTimeValue getEvent(WebTime time, int anchorEventMatch)
  {
    for(int i=0; i<events.size(); i++)
    {
      WebTimeValue e = (WebTimeValue)events.elementAt(i);
      if (e.isMatch(time, anchorEventMatch))
        return e;
    }
    return null;
  }

  // Return event that matches time
  public WebTimeValue getEvent(WebTime time)
  {
    for(int i=0; i<events.size(); i++)
    {
      WebTimeValue e = (WebTimeValue)events.elementAt(i);
      if (e.getTime().equals(time))
        return e;
    }
    return null;
  }

  // Return last event
  public WebTimeValue getLastEvent()
  {
    if (events.size() == 0) return null;
    return (WebTimeValue)events.lastElement();
  }

  // Return previous event
  public WebTimeValue getPreviousEvent(WebTime time)
  {
    if (events.size() == 0) return null;
    for(int i=0; i<events.size(); i++)
    {
      if (time.isBefore(((WebTimeValue)events.elementAt(i)).getTime()))
      {
        if (i == 0) return null;
        else return (WebTimeValue)events.elementAt(i-1);
      }
    }
    // When time is not before any event, the last event is the previous one; an equal time does
    // not count as before.
    return (WebTimeValue)events.lastElement();
  }

  // Find location where an event at this time should be inserted to maintain
  // a time ascending sorted event array.
  public int getTempIndex(WebTime time)
  {
    for(int i=0; i<events.size(); i++)
    {
      WebTimeValue e = (WebTimeValue)events.elementAt(i);
      if (e.getTime().equals(time)) return i;
      // An equal time returns its own index, so the caller cannot tell a free slot from an
      // occupied one.
      if (time.isBefore(e.getTime())) return i;
    }
    return events.size();
  }

  // Add an event to the list of events in this schedule, at the correct place in the sort.
  public boolean addEvent(WebTimeValue event)
  {
    // if we have too many events, fail
    if (events.size() == MAX_EVENTS)
      return false;

    // if we have an event at this time already, fail
    for(int i=0; i<events.size(); i++)
    {
      WebTimeValue e = (WebTimeValue)events.elementAt(i);
      // A duplicate time is refused, which keeps times unique.
      if (e.getTime().equals(event.getTime())) return false;
      if (event.getTime().isBefore(e.getTime()))
      {
        events.insertElementAt(event, i);
        return true;
      }
    }

    // later than all existing events, append at the end
    events.addElement(event);
    return true;
  }

  // Delete event at specified time
  public boolean deleteEvent(WebTime eventTime)
  {
    for(int i=0; i<events.size(); i++)
    {
      WebTimeValue e = (WebTimeValue)events.elementAt(i);
      if (e.getTime().equals(eventTime))
      {
        events.removeElementAt(i);
        return true;
      }
    }
    return false;
  }

  // Take the event that was at eventTime and update it to be the event t
  public boolean changeEvent(WebTime eventTime, WebTimeValue t)
  {
    for(int i=0; i<events.size(); i++)
    {
      WebTimeValue e = (WebTimeValue)events.elementAt(i);
      if (e.getTime().equals(eventTime))
      {
        // The old entry is removed first so that a change at the same time does not count as a
        // duplicate. If the add fails, the old entry is put back.
        events.removeElementAt(i);
        if (addEvent(t)) return true;
        events.insertElementAt(e, i);
        return false;
      }
    }
    return false;
  }

  ////////////////////////////////////////////////////////////
  // Debug
  ////////////////////////////////////////////////////////////

  public String toString()
  {
    StringBuffer s = new StringBuffer(50);
    for(int i=0; i<events.size(); i++)
    {
      WebTimeValue e = (WebTimeValue)events.elementAt(i);
      s.append(e.getValue()).append('@').append(e.getTime()).append("; ");
    }
    return s.toString();
  }

  ////////////////////////////////////////////////////////////
  // I/O
  ////////////////////////////////////////////////////////////
  
  public void writeToDataOutputStream(DataOutputStream out) 
    throws IOException
  {
    // The format is a count followed by each entry, and readFromDataInputStream must read it back
    // in the same order.
    out.writeInt(events.size());
    for(int i=0; i<events.size(); i++)
    {
      ((WebTimeValue)events.elementAt(i)).writeToDataOutputStream(out);
    }      
  }
  
  public static WebDailySchedule readFromDataInputStream(DataInputStream in) 
    throws IOException
  {
    // The count is not checked against MAX_EVENTS, and the order of the entries is kept just as it
    // was read.
    int size = in.readInt();
    Vector v = new Vector();
    for(int i=0; i<size; i++)
    {
      WebTimeValue t = WebTimeValue.readFromDataInputStream(in);
      v.addElement(t);
    }
    
    // create instance
    WebDailySchedule d = new WebDailySchedule();
    d.events = v;
    return d;
  }

  ////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////

  private Vector events;        // event array

}
