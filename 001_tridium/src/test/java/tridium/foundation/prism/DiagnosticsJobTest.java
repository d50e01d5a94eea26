package tridium.foundation.prism;

import static org.junit.Assert.*;
import static tridium.StationFixture.text;

import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import tridium.StationFixture;
import tridium.datax.DxSet;
import tridium.datax.io.DxIOUtil;
import tridium.foundation.ClientSession;
import tridium.foundation.Station;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsUrl;

/**
 * Station diagnostics over the web: the /prism status pages and the
 * /debug pages report on the running station.
 */
public class DiagnosticsJobTest
{
  static Station station;

  @BeforeClass public static void boot()
    throws Exception
  {
    station = StationFixture.boot();
  }

  @Test public void reportsOnTheStation()
    throws Exception
  {
    assertTrue(text("/prism/ping").contains(" Prism\n\nstationName=demo\n"));
    String s = text("/prism");
    assertTrue(s, s.contains("\nnodeCount=" + station.session().prism().getNodeCount() + "\n"));
    assertTrue(s, s.contains("  BackupService BackupService [11] {ok}\n"));
    assertTrue(s, s.contains("HTTP port       : " + StationFixture.port()));
    assertTrue(text("/prism/sessions").contains("*** Session Summary"));
    assertTrue(text("/prism/resources?/demo/LogService").contains("<td>tridium.services.LogService</td>"));
    assertTrue(text("/prism/systemProperties").contains("<th align='left'>nre.home</th>"));
    assertTrue(text("/prism/webserver").contains("Webserver Status Summary"));

    // a DataX set, one row per node that has a summary
    DxSet set = DxIOUtil.readSet(new ByteArrayInputStream(text("/prism/statusSummary").getBytes("ISO-8859-1")));
    String summary = null;
    for (int i = 0; i < set.getRowCount(); ++i)
      if (set.getRow(i).getString(0).equals("/demo")) summary = set.getRow(i).getString(3);
    assertEquals("Station Running", summary);

    assertTrue(text("/debug/stdout").contains("Station started successfully."));
    assertTrue(text("/debug/stderr").startsWith("<html>\n<b>stderr</b>"));
    assertTrue(text("/debug/stackTrace").contains("view result in console"));
    s = text("/debug/grep?type=LogService");
    assertTrue(s, s.contains("<a href='/debug/node?swid=/demo/LogService'>/demo/LogService</a></td><td align='left'>4</td>"));
    assertTrue(text("/debug/node?swid=/demo/LogService").contains("<b>Node /demo/LogService</b>"));
    assertTrue(text("/debug/sessions").contains("<td align='left'>MasterSession</td>"));
  }

  /**
   * A client session made from a raw url has no address: the summary and
   * its own page show it by its url, and the summary goes on past it.
   */
  @Test public void reportsAClientSessionMadeFromAUrl()
    throws Exception
  {
    String host = "http://127.0.0.1:" + StationFixture.port() + "/";
    ClientSession cs = Sys.sm().createClientSession(0, new DsUrl("http://admin:admin@127.0.0.1:" + StationFixture.port() + "/"));
    try
    {
      String s = text("/prism/sessions");
      assertTrue(s, s.contains(cs.id + ": " + host + "\n  User                  : admin\n"));
      assertTrue(s, s.contains("Server Sessions"));
      s = text("/prism/session/" + cs.id);
      assertTrue(s, s.contains(cs.id + ": " + host + "\n  User                  : admin\n"));
    }
    finally
    {
      cs.destroy();
    }
  }

  /**
   * A session's debug page closes it only from its ForceClose form, which
   * posts; a plain link to the page with the marker just shows the page.
   */
  @Test public void forceCloseComesOnlyFromThePostedForm()
    throws Exception
  {
    ClientSession cs = Sys.sm().createClientSession(0, new DsUrl("http://admin:admin@127.0.0.1:" + StationFixture.port() + "/"));
    try
    {
      String s = text("/debug/session/" + cs.id + "?ForceClose=ForceClose");
      assertTrue(s, s.contains("<b>Session " + cs.id + "</b>") && s.contains("method='POST'"));
      s = text("/debug/session/" + cs.id, "Content-Type: application/x-www-form-urlencoded\r\n", "ForceClose=ForceClose".getBytes());
      assertTrue(s, s.contains("Close ClientSession " + cs.id + "!"));
    }
    finally
    {
      cs.destroy();
    }
  }
}
