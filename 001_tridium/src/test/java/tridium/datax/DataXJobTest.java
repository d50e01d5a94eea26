package tridium.datax;

import static org.junit.Assert.*;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import tridium.StationFixture;
import tridium.datax.io.DxIOUtil;
import tridium.datax.net.DxClient;
import tridium.datax.net.DxConnectionEvent;
import tridium.datax.net.DxConnectionListener;
import tridium.datax.net.DxExchange;
import tridium.datax.net.DxRemoteException;
import tridium.datax.types.DxInteger;
import tridium.datax.types.DxString;

/**
 * DataX exchange with a booted station over 127.0.0.1: a persistent
 * exchange opened with DxClient on /dx (attributes both ways, synchronous
 * actions, connection events), and one-shot POSTs of a DxSet.
 */
public class DataXJobTest
{
  static URL url;

  @BeforeClass
  public static void boot() throws Exception
  {
    StationFixture.boot();
    url = new URL("http://127.0.0.1:" + StationFixture.port() + "/");
  }

  @Test
  public void exchangeAnswersActions() throws Exception
  {
    final Vector events = new Vector();
    DxClient client = new DxClient();
    client.addConnectionListener(new DxConnectionListener()
    {
      public void connected(DxConnectionEvent e) { events.addElement("connected"); }
      public void disconnected(DxConnectionEvent e) { events.addElement("disconnected"); }
    });
    Hashtable attrs = new Hashtable();
    attrs.put("vmType", new DxInteger(2));
    DxExchange ex = client.open(url, "admin", "admin", attrs);
    assertEquals("demo", ex.getRemoteAttribute("stationName").getString());
    assertNotNull(ex.getRemoteAttribute("timeZone"));

    DxSet args = new DxSet();
    args.putAttribute("path", new DxString("/demo"));
    DxSet specs = ex.sendSync("r3GetNodeSpecs", args);
    assertEquals(11, specs.getRowCount());
    assertEquals("ControlEngineService", specs.getRow(0).getString(1));
    try { ex.sendSync("nope", new DxSet()); fail(); }
    catch (DxRemoteException e) { assertEquals("No handler for: nope", e.getMessage()); }

    ex.close(null);
    assertEquals("[connected, disconnected]", events.toString());
  }

  @Test
  public void postAnswersOneSet() throws Exception
  {
    DxSet res = DxIOUtil.readSet(new BufferedInputStream(post("r3GetSummary").getInputStream()));
    assertEquals("demo", res.getAttribute("stationName").getString());
    // no handler, and no request named at all
    assertEquals(500, post("nope").getResponseCode());
    assertEquals(500, post(null).getResponseCode());
  }

  static HttpURLConnection post(String request) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection)new URL(url, "/dx").openConnection();
    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes()));
    c.setDoOutput(true);
    DxSet req = new DxSet();
    if (request != null) req.putAttribute("request", new DxString(request));
    DxIOUtil.writeSet(c.getOutputStream(), req);
    return c;
  }
}
