package tridium;

import static org.junit.Assert.*;

import org.junit.Test;

import tridium.foundation.Station;

/**
 * The shipped station boots from its config.db, behind the licence checks,
 * and its web server answers the prism ping.
 */
public class StationBootTest
{
  @Test public void bootsFromDatabase()
    throws Exception
  {
    assertStarted(StationFixture.boot());
  }

  static void assertStarted(Station station)
    throws Exception
  {
    assertTrue(station.getBoolean(Station.IS_RUNNING));
    // as admin, the shipped station's default user
    String page = StationFixture.text("/prism/ping");
    assertTrue(page, page.contains("demo"));
  }
}
