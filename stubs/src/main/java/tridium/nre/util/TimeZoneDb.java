// Stand-in for the platform layer (tridium.nre.util), written from its caller (ClientSession): looks
// up a remote station's time zone by id; unknown ids give GMT, as the JDK does.
package tridium.nre.util;

import java.util.TimeZone;

/**
 * A time zone entry looked up by id.
 */
public class TimeZoneDb
{
  private TimeZoneDb(TimeZone zone)
  {
    this.zone = zone;
  }

  /** The entry for id; never null. */
  public static TimeZoneDb get(String id)
  {
    return new TimeZoneDb(TimeZone.getTimeZone(id));
  }

  public TimeZone toTimeZone()
  {
    return zone;
  }

  private final TimeZone zone;
}
