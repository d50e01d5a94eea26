package tridium.datax;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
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
import tridium.datax.types.DxByteArray;
import tridium.datax.types.DxInteger;
import tridium.datax.types.DxString;

/**
 * DataX exchange with a booted station over 127.0.0.1: a persistent
 * exchange opened with DxClient on /dx (attributes both ways, synchronous
 * actions, connection events), and one-shot POSTs of a DxSet.
 */
public class DataXJobTest
{
  /**
   * Root of the booted station on the fixture's port; the exchange and the POSTs both go to /dx
   * under it.
   */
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
    // The listener appends in call order, so the final check also proves connected came before
    // disconnected.
    final Vector events = new Vector();
    DxClient client = new DxClient();
    client.addConnectionListener(new DxConnectionListener()
    {
      public void connected(DxConnectionEvent e) { events.addElement("connected"); }
      public void disconnected(DxConnectionEvent e) { events.addElement("disconnected"); }
    });
    Hashtable attrs = new Hashtable();
    // Local attributes go to the station when the exchange opens; the station's own come back as
    // remote attributes.
    attrs.put("vmType", new DxInteger(2));
    DxExchange ex = client.open(url, "admin", "admin", attrs);
    assertEquals("demo", ex.getRemoteAttribute("stationName").getString());
    assertNotNull(ex.getRemoteAttribute("timeZone"));

    DxSet args = new DxSet();
    args.putAttribute("path", new DxString("/demo"));
    DxSet specs = ex.sendSync("r3GetNodeSpecs", args);
    // Eleven node specs under /demo. Column 1 holds the node name and column 3 the icon file's
    // path.
    assertEquals(11, specs.getRowCount());
    assertEquals("ControlEngineService", specs.getRow(0).getString(1));
    // a node's icon is a file of the station
    args.putAttribute("path", new DxString(specs.getRow(0).getString(3)));
    byte[] icon = ((DxByteArray)ex.sendSync("r3GetFile", args).getAttribute("contents")).getByteArray();
    // Every GIF89a file starts with these six ASCII bytes, and ISO-8859-1 maps each byte to one
    // char.
    assertEquals("GIF89a", new String(icon, 0, 6, "ISO-8859-1"));
    // An action with no handler comes back as a DxRemoteException carrying the station's message.
    try { ex.sendSync("nope", new DxSet()); fail(); }
    catch (DxRemoteException e) { assertEquals("No handler for: nope", e.getMessage()); }

    ex.close(null);
    assertEquals("[connected, disconnected]", events.toString());
  }

  @Test
  public void postAnswersOneSet() throws Exception
  {
    // ISO-8859-1 turns the body back into the same bytes, one per char, before the set is read.
    DxSet res = DxIOUtil.readSet(new ByteArrayInputStream(StationFixture.body(post("r3GetSummary")).getBytes("ISO-8859-1")));
    assertEquals("demo", res.getAttribute("stationName").getString());
    // no handler, and no request named at all
    assertEquals(500, StationFixture.status(post("nope")));
    // A null request leaves the "request" attribute out of the set.
    assertEquals(500, StationFixture.status(post(null)));
  }

  /** The station answers getAllEvents, which it installs beside getStationEvents. */
  @Test
  public void stationAnswersGetAllEvents() throws Exception
  {
    String r = post("getAllEvents");
    assertEquals(r, 200, StationFixture.status(r));
    assertNotNull(DxIOUtil.readSet(new ByteArrayInputStream(StationFixture.body(r).getBytes("ISO-8859-1"))));
  }

  /** POST a DataX request to /dx as admin: the whole response. */
  static String post(String request) throws Exception
  {
    DxSet req = new DxSet();
    if (request != null) req.putAttribute("request", new DxString(request));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DxIOUtil.writeSet(out, req);
    // Returns status line, headers and body as one string, for StationFixture.status and body to
    // split.
    return StationFixture.http("POST", "/dx", "admin:admin", "", out.toByteArray());
  }
}
