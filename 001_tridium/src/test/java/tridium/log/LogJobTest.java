package tridium.log;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import org.junit.Test;

import tridium.StationFixture;
import tridium.apps.AnalogLogNode;
import tridium.control.IntToFloatNode;
import tridium.control.PeriodicTriggerNode;
import tridium.foundation.Handle;
import tridium.foundation.dataspecies.DsDuration;
import tridium.foundation.dataspecies.DsExecutionParameters;
import tridium.foundation.node.ControlNode;
import tridium.foundation.node.Link;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeConst;
import tridium.foundation.node.NodeSet;
import tridium.foundation.prism.NodeTransaction;
import tridium.foundation.prism.Prism;

/**
 * Historical logging: an analog log executed by a periodic trigger collects
 * the value of the point linked to its input; the records are served by the
 * log service at /log/index and /log/fetch.
 */
public class LogJobTest
{
  @Test
  public void logCollectsLinkedPointAndServesRecords() throws Exception
  {
    AnalogLogNode log = collectingLog(StationFixture.boot().prism());
    assertTrue(log.getBuffer().size() >= 2);

    String swid = log.getSwidString();
    String csvType = "&content-type=text%2Fcomma-separated-values";
    String index = get("/log/index");
    assertTrue(index, index.contains("/log/fetch?swid=" + swid + csvType));
    String csv = get("/log/fetch?swid=" + swid + csvType + "&after=2000-01-01&limit=none");
    assertTrue(csv, csv.split("7\\.0").length > 2);
    String status = get("/log/status");
    assertTrue(status, status.contains("Outgoing Status"));
  }

  /**
   * Paste /demo/temp, an analog log run by a one-second periodic trigger
   * whose input is linked to a point holding 7; wait for two records.
   */
  public static AnalogLogNode collectingLog(Prism p) throws Exception
  {
    IntToFloatNode src = new IntToFloatNode();
    src.setName("src");
    src.setInt(IntToFloatNode.DEFAULT_INT_VALUE, 7, Handle.FACTORY);
    PeriodicTriggerNode tick = new PeriodicTriggerNode();
    tick.setName("tick");
    tick.set(PeriodicTriggerNode.TRIGGER_PERIOD, new DsDuration(0, 0, 1), Handle.FACTORY);
    AnalogLogNode log = new AnalogLogNode();
    log.setName("temp");
    log.set(ControlNode.EXECUTION_PARAMETERS, new DsExecutionParameters(NodeConst.EXECUTE_ON_TRIGGER), Handle.FACTORY);
    Node[] nodes = { src, tick, log };
    for (int i=0; i<nodes.length; ++i) nodes[i].setHandle(i + 1);
    NodeTransaction tx = p.beginTransaction(0, Handle.FACTORY);
    int key = p.paste(tx, 0, NodeSet.create(nodes, true), false, false);
    int[] h = p.commitTransaction(tx).getPasteResult(key);

    tx = p.beginTransaction(0, Handle.FACTORY);
    p.addLink(tx, h[2], new Link(1, 0, AnalogLogNode.STATUS_INPUT, h[0], IntToFloatNode.STATUS_OUTPUT));
    p.addLink(tx, h[2], new Link(4, 0, ControlNode.EXECUTE_TRIGGER, h[1], PeriodicTriggerNode.TRIGGER));
    p.commitTransaction(tx);
    log = (AnalogLogNode)p.lookup(h[2]);
    for (int i = 0; i < 100 && log.getBuffer().size() < 2; ++i) Thread.sleep(100);
    return log;
  }

  /** GET a page of the booted station as admin; it must answer 200. */
  public static String get(String path) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + StationFixture.port() + path).openConnection();
    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes()));
    c.setConnectTimeout(10000);
    c.setReadTimeout(10000);
    assertEquals(path, 200, c.getResponseCode());
    InputStream in = c.getInputStream();
    try { return new String(in.readAllBytes(), "UTF-8"); }
    finally { in.close(); }
  }
}
