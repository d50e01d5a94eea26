package tridium.foundation.prism;

import static org.junit.Assert.*;
import static tridium.StationFixture.body;
import static tridium.StationFixture.get;
import static tridium.StationFixture.post;
import static tridium.StationFixture.status;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tridium.StationFixture;
import tridium.foundation.Handle;
import tridium.foundation.Station;
import tridium.foundation.dataspecies.DsAddress;
import tridium.foundation.dataspecies.DsAddressBook;
import tridium.foundation.node.NodeSet;
import tridium.nre.Nre;
import tridium.tools.DbAdminTest;

/**
 * Backing up and exporting the configuration: the station's Backup SNS and
 * Backup XML commands, and the /prism/backup, backupLocal, sns and xml pages.
 */
public class BackupJobTest
{
  static Station station;

  @BeforeClass public static void boot()
    throws Exception
  {
    station = StationFixture.boot();
  }

  /** The commands write the config files, keeping the earlier one as .old. */
  @Test public void backupCommandsWriteTheConfig()
    throws Exception
  {
    File sns = new File(Nre.platform().projectConfigSns());
    File xml = new File(Nre.platform().projectConfig(2));
    long before = sns.length();
    assertEquals(204, status(post("/command/invoke?swid=/demo&command=Backup%20SNS")));
    assertEquals(before, new File(sns.getPath() + ".old").length());
    NodeSet ns = new NodeSet();
    InputStream in = new FileInputStream(sns);
    ns.read(in);
    in.close();
    assertEquals(station.session().prism().getNodeCount(), ns.size());

    assertEquals(204, status(post("/command/invoke?swid=/demo&command=Backup%20XML")));
    String s = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
    assertTrue(s.contains("<node name=\"LogService\" class=\"tridium.services.LogService\""));
    assertTrue(s.trim().endsWith("</module>"));

    String r = get("/prism/backupLocal?format=sns");
    assertEquals(200, status(r));
    assertTrue(body(r), body(r).startsWith("**** Backed up: " + sns.getPath()));
  }

  /** Backup Subordinates SNS has each address-book subordinate (a second station here) back itself up. */
  @Test public void backupSubordinatesCommand()
    throws Exception
  {
    File sns = new File(DbAdminTest.subordinate(), "stations/demo/config.sns");
    sns.delete();
    DsAddressBook book = (DsAddressBook)station.getClone(Station.ADDRESS_BOOK);
    DsAddress sub = new DsAddress();
    sub.setStationName("sub");
    sub.setHostAddress(DbAdminTest.host);
    sub.setUserName("admin");
    sub.setPassword("admin");
    sub.setRelationship(DsAddress.SUBORDINATE);
    assertTrue(book.addAddress(sub));
    station.set(Station.ADDRESS_BOOK, book, Handle.FACTORY);

    assertEquals(204, status(post("/command/invoke?swid=/demo&command=Backup%20Subordinates%20SNS")));
    for (int i = 0; i < 200 && sns.length() == 0; ++i) Thread.sleep(100);
    NodeSet ns = new NodeSet();
    InputStream in = new FileInputStream(sns);
    ns.read(in);
    in.close();
    assertEquals(station.session().prism().getNodeCount(), ns.size());
  }

  @AfterClass public static void stop()
  {
    DbAdminTest.stopSubordinate();
  }

  /** The pages hand out a node (the station by default) as SNS or XML. */
  @Test public void pagesDownloadANode()
    throws Exception
  {
    String r = get("/prism/backup?format=sns");
    assertEquals(200, status(r));
    assertEquals(station.session().prism().getNodeCount(), sns(r).size());
    r = get("/prism/backup");
    assertEquals(200, status(r));
    assertTrue(body(r).contains("<node name=\"demo\" class=\"tridium.foundation.Station\""));

    // /prism/sns sends on to the station's own file; a swid gives that node alone
    assertEquals(302, status(get("/prism/sns")));
    assertEquals(200, status(get("/prism/sns/demo.sns")));
    r = get("/prism/sns/demo/LogService.sns");
    assertEquals(200, status(r));
    NodeSet ns = sns(r);
    assertEquals(1, ns.size());
    assertEquals("LogService", ns.lookup(4).getName());

    r = get("/prism/xml/demo.httpPort");
    assertEquals(200, status(r));
    assertTrue(body(r), body(r).contains("<httpPort>" + StationFixture.port() + "</httpPort>"));
    assertEquals(400, status(get("/prism/xml/demo.nothing")));
    assertEquals(404, status(get("/prism/sns/demo/Nothing.sns")));
  }

  /** The node set a response's body holds. */
  static NodeSet sns(String response)
    throws Exception
  {
    NodeSet ns = new NodeSet();
    ns.read(new ByteArrayInputStream(body(response).getBytes("ISO-8859-1")));
    return ns;
  }
}
