package tridium.log;

import static org.junit.Assert.*;
import static tridium.StationFixture.text;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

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
import tridium.foundation.node.NodeConst;
import tridium.foundation.node.Swid;
import tridium.foundation.prism.NodeTransaction;
import tridium.foundation.prism.Prism;

/**
 * Historical logging: an analog log executed by a periodic trigger collects
 * the value of the point linked to its input; the records are served by the
 * log service at /log/index and /log/fetch.
 */
public class LogJobTest
{
  @Test(timeout = 60000)
  public void logCollectsLinkedPointAndServesRecords() throws Exception
  {
    AnalogLogNode log = collectingLog(StationFixture.boot().prism());
    assertTrue(log.getBuffer().size() >= 2);

    String swid = log.getSwidString();
    String csvType = "&content-type=text%2Fcomma-separated-values";
    String index = text("/log/index");
    assertTrue(index, index.contains("/log/fetch?swid=" + swid + csvType));
    String csv = text("/log/fetch?swid=" + swid + csvType + "&after=2000-01-01&limit=none");
    assertTrue(csv, csv.split("7\\.0").length > 2);
    String status = text("/log/status");
    assertTrue(status, status.contains("Outgoing Status"));

    // a chart series ending before every record holds none of them
    String chart = text("/log/fetch?swid=" + swid + "&content-type=application%2Fx-tridium-chartseries&before=2000-01-01");
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(chart.getBytes("ISO-8859-1")));
    in.readUTF();
    in.readUTF();
    assertEquals(0, in.readInt());

    // the interval's setting -69 is no interval: a log linked to the same point records at each execute
    Prism p = log.session().prism();
    AnalogLogNode each = (AnalogLogNode)StationFixture.paste(p, 0, new AnalogLogNode(), "each");
    NodeTransaction tx = p.beginTransaction(0, Handle.FACTORY);
    p.addLink(tx, each.getHandle(), new Link(1, 0, AnalogLogNode.STATUS_INPUT, p.lookup(new Swid("/demo/src")).getHandle(), IntToFloatNode.STATUS_OUTPUT));
    p.commitTransaction(tx);
    each.setInt(LogControlNode.INTERVAL, -69, Handle.FACTORY);
    for (int i = 0; i < 100 && each.getBuffer().size() < 2; ++i) Thread.sleep(100);
    assertTrue(each.getBuffer().size() >= 2);
  }

  /**
   * Paste /demo/temp, an analog log run by a one-second periodic trigger
   * whose input is linked to a point holding 7; wait for two records.
   */
  public static AnalogLogNode collectingLog(Prism p) throws Exception
  {
    IntToFloatNode src = new IntToFloatNode();
    src.setInt(IntToFloatNode.DEFAULT_INT_VALUE, 7, Handle.FACTORY);
    PeriodicTriggerNode tick = new PeriodicTriggerNode();
    tick.set(PeriodicTriggerNode.TRIGGER_PERIOD, new DsDuration(0, 0, 1), Handle.FACTORY);
    AnalogLogNode log = new AnalogLogNode();
    log.set(ControlNode.EXECUTION_PARAMETERS, new DsExecutionParameters(NodeConst.EXECUTE_ON_TRIGGER), Handle.FACTORY);
    src = (IntToFloatNode)StationFixture.paste(p, 0, src, "src");
    tick = (PeriodicTriggerNode)StationFixture.paste(p, 0, tick, "tick");
    log = (AnalogLogNode)StationFixture.paste(p, 0, log, "temp");

    NodeTransaction tx = p.beginTransaction(0, Handle.FACTORY);
    p.addLink(tx, log.getHandle(), new Link(1, 0, AnalogLogNode.STATUS_INPUT, src.getHandle(), IntToFloatNode.STATUS_OUTPUT));
    p.addLink(tx, log.getHandle(), new Link(4, 0, ControlNode.EXECUTE_TRIGGER, tick.getHandle(), PeriodicTriggerNode.TRIGGER));
    p.commitTransaction(tx);
    for (int i = 0; i < 100 && log.getBuffer().size() < 2; ++i) Thread.sleep(100);
    return log;
  }
}
