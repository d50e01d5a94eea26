package tridium.foundation;

import static org.junit.Assert.*;
import static tridium.StationFixture.body;
import static tridium.StationFixture.get;
import static tridium.StationFixture.post;
import static tridium.StationFixture.status;

import java.net.Socket;

import org.junit.Test;

import tridium.StationFixture;

/**
 * Station lifecycle control over the web: the Stack Dump command, a forced
 * GC, dropping web clients, and Restart and Reboot as far as this platform
 * goes (it neither restarts the VM nor reboots the host).
 */
public class StationLifecycleJobTest
{
  @Test public void lifecycle()
    throws Exception
  {
    Station station = StationFixture.boot();

    // the dump goes to the console, which /debug/stdout shows
    assertEquals(204, status(post("/command/invoke?swid=/demo&command=Stack%20Dump")));
    String r = get("/debug/stdout");
    assertEquals(200, status(r));
    assertTrue(body(r).contains("\"WebServer\" RUNNABLE"));
    assertTrue(body(r).contains("No deadlocks."));

    r = get("/prism/forcegc");
    assertEquals(200, status(r));
    assertEquals("GC Ran!", body(r).trim());

    // a client that has not finished its request is dropped
    Socket held = new Socket("127.0.0.1", StationFixture.port());
    held.setSoTimeout(10000);
    held.getOutputStream().write("GET /prism/ping HTTP/1.1\r\n".getBytes());
    for (int i = 0; status(r = get("/prism/webserver")) == 200 && body(r).split("<td>busy</td>").length < 3; ++i)
    {
      assertTrue(i < 50);
      Thread.sleep(100);
    }
    assertEquals(302, status(get("/prism/webserver?disconnect=*")));
    assertEquals(-1, held.getInputStream().read());
    held.close();

    // not restartable here, so no Restart command; Reboot stops the station only
    assertEquals(404, status(post("/command/invoke?swid=/demo&command=Restart")));
    assertEquals(204, status(post("/command/invoke?swid=/demo&command=Reboot")));
    assertFalse(station.isRunning());
  }
}
