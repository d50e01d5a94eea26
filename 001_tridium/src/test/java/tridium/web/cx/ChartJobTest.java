package tridium.web.cx;

import static org.junit.Assert.*;
import static tridium.StationFixture.get;
import static tridium.StationFixture.http;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import tridium.StationFixture;
import tridium.apps.AnalogLogNode;
import tridium.nre.Nre;

/**
 * Log charts, server side.  The chart view of a log and a chart
 * chosen in the selector give the chart applet the URLs of the series;
 * a chart saved by the applet lands in the project's charts directory and
 * is listed and shown again.
 */
public class ChartJobTest
{
  @BeforeClass
  public static void boot() throws Exception
  {
    StationFixture.paste(StationFixture.boot().prism(), 0, new AnalogLogNode(), "log");
  }

  @Test
  public void chartsGetTheirSeriesAndAreSaved() throws Exception
  {
    // The series URL from the log view ends at the content type. The selector's chart adds
    // "&after=" with the chosen date.
    String series = "<param name=\"series0Url\" value=\"/log/fetch?swid=/demo/log&content-type=application/x-tridium-chartseries";
    String r = get("/db/demo/log");
    assertTrue(r, r.contains("<title>log</title>"));
    assertTrue(r, r.contains("code=\"tridium.web.cx.pub.CxApplet\""));
    assertTrue(r, r.contains(series + "\">"));

    // the selector posts the chosen logs and opens the chart by the id it gets back
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(b);
    // The fields must keep this order: the chart name, the date that becomes "&after=", an empty
    // string, the number of logs (1), the swid and label of that log, two flags, and two strings,
    // the second of which becomes series0Axis.
    out.writeUTF("Zone");
    out.writeUTF("2026-01-01");
    out.writeUTF("");
    out.writeInt(1);
    for (String s : new String[] { "/demo/log", "Zone temp" }) out.writeUTF(s);
    out.writeBoolean(false);
    out.writeBoolean(true);
    out.writeUTF("temp");
    out.writeUTF("degF");
    r = http("POST", "/chart/selectPost", "admin:admin", "", b.toByteArray());
    // The reply body, after the blank line that ends the headers, is the id that cacheConfig looks
    // up.
    String id = r.substring(r.indexOf("\r\n\r\n") + 4).trim();
    r = get("/chart/cacheConfig?id=" + id);
    assertTrue(r, r.contains(series + "&after=2026-01-01\">"));
    assertTrue(r, r.contains("<param name=\"series0Axis\" value=\"degF\">"));

    // the chart applet saves its settings
    Properties p = new Properties();
    p.setProperty("title", "Zone 1");
    p.setProperty("series0Url", "/log/fetch?swid=/demo/log");
    b = new ByteArrayOutputStream();
    ObjectOutputStream o = new ObjectOutputStream(b);
    o.writeObject(p);
    o.close();
    assertTrue(http("POST", "/chart/savePost", "admin:admin", "", b.toByteArray()).startsWith("HTTP/1.1 200"));
    // The file is named from the title with the space written as "$20" (0x20): "Zone 1" becomes
    // "Zone$201.chart".
    assertTrue(new File(Nre.platform().project(), "charts/Zone$201.chart").isFile());
    r = get("/chart/savedList");
    // The list shows the title as it was saved, "Zone 1", and links to the encoded file name.
    assertTrue(r, r.contains("<li><a href=\"/chart/saved?Zone$201.chart\">Zone 1</a></li>"));
    r = get("/chart/saved?Zone$201.chart");
    // The title param of the shown chart comes from the file name and stays encoded.
    assertTrue(r, r.contains("<param name=\"title\" value=\"Zone$201\">"));
    assertTrue(r, r.contains("<param name=\"series0Url\" value=\"/log/fetch?swid=/demo/log\">"));
  }

  @Test
  public void unknownChartsAreRefused() throws Exception
  {
    // An id that the cache does not hold answers 410, not 404.
    assertTrue(get("/chart/cacheConfig?id=1").startsWith("HTTP/1.1 410"));
    assertTrue(get("/chart/saved?nothing.chart").startsWith("HTTP/1.1 404"));
    // a saved chart is read only from the charts directory
    assertTrue(new File(Nre.platform().project(), "config.db").isFile());
    assertTrue(get("/chart/saved?../config.db").startsWith("HTTP/1.1 404"));
  }
}
