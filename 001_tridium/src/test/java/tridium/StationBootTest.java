package tridium;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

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
    HttpURLConnection c = (HttpURLConnection)
      new URL("http://127.0.0.1:" + StationFixture.port() + "/prism/ping").openConnection();
    // the shipped station's default user
    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes()));
    assertEquals(200, c.getResponseCode());
    InputStream in = c.getInputStream();
    String page = new String(in.readAllBytes(), "UTF-8");
    in.close();
    assertTrue(page, page.contains("demo"));
  }
}
