package tridium.webadmin;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.TimeZone;

////////////////////////////////////////////////////////////////
//  TimeZoneDb
////////////////////////////////////////////////////////////////

/**
 * TimeZoneDb maps String identifiers to TimeZones.
 * Zones are built lazily from textual transition
 * rule specs.
 */
public class TimeZoneDb
{                                        
  /////////////////////////////////////////////////////////////
  // Instance Factories
  /////////////////////////////////////////////////////////////

  /**
   * Make a zone database with the entries in the
   * specified payload.
   */
  public static TimeZoneDb make(String payload)
  {
    TimeZoneDb db = new TimeZoneDb();
    // Loading replaces the table, so a db holds only one payload's entries.
    db.load(payload);
    return db;
  }

  /////////////////////////////////////////////////////////////
  // Construction
  /////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public TimeZoneDb() {}

  /////////////////////////////////////////////////////////////
  // Load
  /////////////////////////////////////////////////////////////

  /**
   * Load the time zone data from a String with
   * one "id|spec" entry per line.  Empty lines and
   * lines starting with a space or '#' are skipped.
   */
  public void load(String payload)
  {
    try
    {
      // A new table is made on every load, discarding earlier entries including resolved zones.
      table = new Hashtable();
      BufferedReader r = new BufferedReader(new StringReader(payload));
      
      String line = null;
      while((line = r.readLine()) != null)
      {
        // skip blank and comment lines
        if (line.length() == 0) continue;
        // A leading space marks a line as skipped just like '#'.
        if (line.charAt(0) == ' ') continue;
        if (line.charAt(0) == '#') continue;
        
        int bar = line.indexOf('|');
        if (bar == -1) continue;
        try
        {
          // Everything after the first '|' is the spec, which itself is '|'-separated.
          add(line.substring(0, bar), line.substring(bar+1));
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Add an id and spec.
   */
  public void add(String id, String spec)
  {
    table.put(id, spec);
  }

  /////////////////////////////////////////////////////////////
  // Access
  /////////////////////////////////////////////////////////////

  /**
   * Get a TimeZone instance by id.  If the zone
   * somehow doesn't exist, then return GMT.  If
   * the zone has not be resolved into a TimeZone
   * instance yet, then parse the block of text.
   */
  public TimeZone get(String id)
  {
    // lookup the object
    Object zone = table.get(id);
    // Unknown ids fall back to GMT and are not cached.
    if (zone == null) 
      return TimeZone.getTimeZone("GMT");
    
    // check if it's a string 
    if (zone instanceof String)
    {
      zone = makeTimeZone(id, (String)zone);
      // The parsed zone replaces its spec string, so each id is parsed at most once.
      table.put(id, zone);
    }
    
    // return it
    return (TimeZone)zone;
  }

  /**
   * Construct a TimeZone from its persistent spec:
   * <pre>
   *   <rawOffset>|<startMonth>|<startDay>|<startDayOfWeek>|<startTime>|<endMonth>|<endDay>|<endDayOfWeek>|<endTime>
   * </pre>
   */
  public static TimeZone makeTimeZone(String id, String spec)
  {
    try
    {
      StringTokenizer st = new StringTokenizer(spec, "|");
      int rawOffset      = Integer.parseInt(st.nextToken());
      int startMonth     = Integer.parseInt(st.nextToken());
      int startDay       = Integer.parseInt(st.nextToken());
      int startDayOfWeek = Integer.parseInt(st.nextToken());
      int startTime      = Integer.parseInt(st.nextToken());
      int endMonth       = Integer.parseInt(st.nextToken());
      int endDay         = Integer.parseInt(st.nextToken());
      int endDayOfWeek   = Integer.parseInt(st.nextToken());
      int endTime        = Integer.parseInt(st.nextToken());
      // Field meanings follow SimpleTimeZone's ten-argument constructor; offsets and times are in
      // milliseconds.
      return new SimpleTimeZone(rawOffset, id, startMonth,  startDay, startDayOfWeek, startTime,
                                               endMonth,    endDay,   endDayOfWeek,   endTime);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      // A spec with too few or non-numeric fields yields GMT.
      return TimeZone.getTimeZone("GMT");
    }
  }

  /////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////

  private Hashtable table = new Hashtable();

}
