package tridium.foundation.prism;

import static org.junit.Assert.*;

import java.util.Enumeration;
import java.util.Vector;

import org.junit.Test;

import tridium.StationFixture;
import tridium.control.IntToFloatNode;
import tridium.foundation.ClientSession;
import tridium.foundation.NodeSpec;
import tridium.foundation.Station;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.dataspecies.DsUserList;
import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.event.NodePropertyChangeListener;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeSet;
import tridium.nre.LicenseException;
import tridium.services.AuditLogService;

/**
 * Remote engineering client session against a booted station over
 * 127.0.0.1: the client session's own request and event connections
 * (/prism/request, /prism/event) browse, edit through a committed and
 * audited transaction, and subscribe to pushed events. The full connect
 * goes on through /dx and stops at the licence's compatibility check.
 */
public class RemoteSessionJobTest
{
  static final int DEF = IntToFloatNode.DEFAULT_INT_VALUE;

  static class Events implements NodePropertyChangeListener
  {
    Vector got = new Vector();
    public synchronized void propertyChanged(NodePropertyChangeEvent e) { got.addElement(e); notifyAll(); }
  }

  @Test
  public void remoteClientBrowsesCommitsAndSubscribes() throws Exception
  {
    Station station = StationFixture.boot();
    DsUrl url = new DsUrl("http://admin:admin@127.0.0.1:" + StationFixture.port() + "/");
    ClientSession cs = Sys.sm().createClientSession(0, url);
    // the connections doConnect opens before its datax step
    cs.openRequestConnection(url);
    cs.openEventConnection(url);
    Prism p = cs.prism();
    assertEquals("demo", p.getStation().getName());
    NodeSpec[] specs = p.getChildNodeSpecs(0);
    assertEquals("ControlEngineService", specs[0].getName());

    // paste a point through a remote transaction, as the station's admin
    int who = ((DsUserList)((Node)p.getStation()).get(15)).getUser("admin").getUserHandle();
    IntToFloatNode n = new IntToFloatNode();
    n.setName("pt");
    n.setHandle(1);
    NodeTransaction tx = p.beginTransaction(0, who);
    int key = p.paste(tx, 0, NodeSet.create(new Node[] { n }, true), false, false);
    int h = p.commitTransaction(tx).getPasteResult(key)[0];
    Node master = station.prism().lookup(h);
    assertEquals("/demo/pt", p.handleToSwid(h).toString());
    assertEquals("pt", p.getNodeSnapshot(h).getName());

    // subscribe: a master change is pushed to the proxy; a proxy change reaches the master
    Events ev = new Events();
    Node proxy = p.register(h, 1, ev);
    master.setInt(DEF, 42, who);
    synchronized (ev) { if (ev.got.size() == 0) ev.wait(5000); }
    assertEquals("42", ((NodePropertyChangeEvent)ev.got.elementAt(0)).getNewValue().toString());
    assertEquals(42, proxy.getInt(DEF));
    proxy.setInt(DEF, 43, who);
    assertEquals(43, master.getInt(DEF));

    // both changes were audited under the user
    String audit = "";
    for (Enumeration e = ((AuditLogService)Sys.service(5)).getBuffer().getRecords(); e.hasMoreElements(); )
      audit += e.nextElement() + "\n";
    assertTrue(audit, audit.contains("admin [/demo] Added pt"));
    assertTrue(audit, audit.contains("admin [/demo/pt] Changed defaultIntValue to \"43\""));

    // the whole connect: ping, request, event and datax, then the licence refuses
    ClientSession full = Sys.sm().createClientSession(0, null, null, url);
    try { full.connect(this, -2); fail(); }
    catch (LicenseException e) { assertFalse(full.isConnected()); }

    // a client session made in a tool VM (type 2; the station here stays type 0) too
    // subscribes and sends its changes
    java.lang.reflect.Field vm = Sys.class.getDeclaredField("vmType");
    vm.setAccessible(true);
    vm.set(null, 2);
    ClientSession tool = Sys.sm().createClientSession(0, null, null, url);
    vm.set(null, 0);
    tool.openRequestConnection(url);
    tool.openEventConnection(url);
    proxy = tool.prism().register(h, 1, new Events());
    proxy.setInt(DEF, 44, who);
    assertEquals(44, master.getInt(DEF));
  }
}
