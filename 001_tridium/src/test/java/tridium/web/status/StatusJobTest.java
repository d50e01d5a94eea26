package tridium.web.status;

import static org.junit.Assert.*;
import static tridium.StationFixture.get;

import java.lang.management.ManagementFactory;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.management.UnixOperatingSystemMXBean;

import tridium.StationFixture;
import tridium.control.AnalogOutputNode;
import tridium.control.BinaryOutputNode;
import tridium.foundation.Handle;
import tridium.foundation.Station;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsAddress;
import tridium.foundation.dataspecies.DsAddressBook;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.node.Node;
import tridium.foundation.prism.Prism;

/**
 * The connector status report of the local station, as HTML and
 * in the other formats, filtered the way the query form asks.
 */
public class StatusJobTest
{
  static Station station;
  static Node ao;

  @BeforeClass
  public static void boot() throws Exception
  {
    station = StationFixture.boot();
    Prism p = station.prism();
    ao = StationFixture.paste(p, 0, new AnalogOutputNode(), "ao");
    StationFixture.paste(p, 0, new BinaryOutputNode(), "bo");
  }

  @Test
  public void reportListsTheStationAndItsPoints() throws Exception
  {
    String r = get("/status");
    assertTrue(r, r.contains("<H2>Status Summary</H2>"));
    assertTrue(r, r.contains("<tr><td nowrap=\"true\"><A HREF=\"/db/demo/bo\">/demo/bo</A></td><td nowrap=\"true\">&nbsp</td>"
      + "<td nowrap=\"true\">BO</td><td nowrap=\"true\">{ok}</td><td nowrap=\"true\">Inactive @ Relinquish Default</td></tr>"));

    // sorted by type
    r = get("/status?content-type=text/comma-separated-values&sort=type");
    r = r.substring(r.indexOf("\r\n\r\n") + 4);
    assertTrue(r, r.startsWith("/demo/ao,AO,{ok},"));
    assertTrue(r, r.contains("\n/demo/bo,BO,{ok},Inactive @ Relinquish Default,1,&nbsp\n/demo,Station,{ok},Station Running,1,"
      + Sys.station().getString(Station.DESCRIPTION) + "\n"));
    // filtered by swid
    r = get("/status?content-type=text/xml&stationName=local&swid=/demo/*");
    assertTrue(r, r.contains("<row><swid>/demo/ao</swid>") && r.contains("<row><swid>/demo/bo</swid>"));
    assertFalse(r, r.contains("<swid>/demo</swid>"));
  }

  /** A '*' before a text that also comes earlier in the swid, and a '?' past the end of it. */
  @Test
  public void swidWildcardsMatchWholeSwid() throws Exception
  {
    String r = get("/status?content-type=text/xml&stationName=local&swid=*o");
    assertTrue(r, r.contains("<swid>/demo/ao</swid>") && r.contains("<swid>/demo/bo</swid>"));
    r = get("/status?content-type=text/xml&stationName=local&swid=/demo/bo?");
    assertFalse(r, r.contains("<swid>/demo/bo</swid>"));
  }

  /** What the query form sends: its defaults, with one comparison on the summary value. */
  @Test
  public void formFiltersOnTheSummaryValue() throws Exception
  {
    assertTrue(get("/status/queryForm").contains("<input type=text name=type1 size=20 value='*'>"));
    ao.invokeCommand(12, 3, new DsFloat(42.5f), Handle.FACTORY);
    String q = "title=Points&timeFormat=use24Hour&stationName=*&swid=*&description=*"
      + "&type1=*&comparison1=%3E&comparisonValue1=10&status1=*&sort=swid&content-type=text/xml";
    for (int i = 2; i <= 5; ++i) q += "&type" + i + "=&comparison" + i + "=&comparisonValue" + i + "=";
    String r = get("/status?" + q);
    assertTrue(r, r.endsWith("<data>\n<row><swid>/demo/ao</swid><type>AO</type><status>{ok}</status>"
      + "<summary>42.50 @ Manual Operator (8)</summary><securityGroups>1</securityGroups>"
      + "<description>&amp;nbsp</description></row>\n</data>\n"));
    // a type with no comparison filters on type only
    r = get("/status?content-type=text/xml&type1=AO");
    assertTrue(r, r.contains("<swid>/demo/ao</swid>") && !r.contains("<swid>/demo/bo</swid>"));
  }

  /** A subordinate in the address book (the station itself) reports its rows over /prism/statusSummary. */
  @Test
  public void subordinateRowsComeOverHttp() throws Exception
  {
    DsAddressBook book = (DsAddressBook)station.getClone(Station.ADDRESS_BOOK);
    DsAddress sub = new DsAddress();
    sub.setStationName("sub");
    sub.setHostAddress("127.0.0.1:" + StationFixture.port());
    sub.setUserName("admin");
    sub.setPassword("admin");
    sub.setRelationship(DsAddress.SUBORDINATE);
    assertTrue(book.addAddress(sub));
    station.set(Station.ADDRESS_BOOK, book, Handle.FACTORY);
    String r = get("/status?content-type=text/xml&stationName=sub");
    assertTrue(r, r.contains("<row><swid>/demo/bo</swid><type>BO</type><status>{ok}</status>"));
    assertFalse(r, r.contains("<swid>/sub/*</swid>"));
    // each fetch closes its connection: ten more leave no more sockets open
    UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
    long open = os.getOpenFileDescriptorCount();
    for (int i = 0; i < 10; ++i) get("/status?content-type=text/xml&stationName=sub");
    Thread.sleep(500);
    assertTrue(open + " -> " + os.getOpenFileDescriptorCount(), os.getOpenFileDescriptorCount() < open + 5);
  }
}
