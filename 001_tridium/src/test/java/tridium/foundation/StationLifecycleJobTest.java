package tridium.foundation;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Base64;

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
    StringBuffer body = new StringBuffer();

    // the dump goes to the console, which /debug/stdout shows
    assertEquals(204, get("/command/invoke?swid=/demo&command=Stack%20Dump", body));
    assertEquals(200, get("/debug/stdout", body));
    assertTrue(body.toString().contains("\"WebServer\" RUNNABLE"));
    assertTrue(body.toString().contains("No deadlocks."));

    assertEquals(200, get("/prism/forcegc", body));
    assertEquals("GC Ran!", body.toString().trim());

    // a client that has not finished its request is dropped
    Socket held = new Socket("127.0.0.1", StationFixture.port());
    held.setSoTimeout(10000);
    held.getOutputStream().write("GET /prism/ping HTTP/1.1\r\n".getBytes());
    for (int i = 0; get("/prism/webserver", body) == 200 && body.toString().split("<td>busy</td>").length < 3; ++i)
    {
      assertTrue(i < 50);
      Thread.sleep(100);
    }
    assertEquals(302, get("/prism/webserver?disconnect=*", body));
    assertEquals(-1, held.getInputStream().read());
    held.close();

    // not restartable here, so no Restart command; Reboot stops the station only
    assertEquals(404, get("/command/invoke?swid=/demo&command=Restart", body));
    assertEquals(204, get("/command/invoke?swid=/demo&command=Reboot", body));
    assertFalse(station.isRunning());
  }

  /** GET as admin; the body as ISO-8859-1 text. */
  static int get(String uri, StringBuffer body)
    throws Exception
  {
    HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + StationFixture.port() + uri).openConnection();
    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes()));
    c.setInstanceFollowRedirects(false);
    c.setConnectTimeout(5000);
    c.setReadTimeout(20000);
    int code = c.getResponseCode();
    InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
    body.setLength(0);
    if (in != null)
    {
      body.append(new String(in.readAllBytes(), "ISO-8859-1"));
      in.close();
    }
    return code;
  }
}
