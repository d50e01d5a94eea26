package tridium.foundation.prism;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

import tridium.StationFixture;
import tridium.foundation.Station;
import tridium.foundation.node.NodeSet;
import tridium.nre.Nre;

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
    assertEquals(204, get("/command/invoke?swid=/demo&command=Backup%20SNS", null));
    assertEquals(before, new File(sns.getPath() + ".old").length());
    NodeSet ns = new NodeSet();
    InputStream in = new FileInputStream(sns);
    ns.read(in);
    in.close();
    assertEquals(station.session().prism().getNodeCount(), ns.size());

    assertEquals(204, get("/command/invoke?swid=/demo&command=Backup%20XML", null));
    String s = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
    assertTrue(s.contains("<node name=\"LogService\" class=\"tridium.services.LogService\""));
    assertTrue(s.trim().endsWith("</module>"));

    StringBuffer body = new StringBuffer();
    assertEquals(200, get("/prism/backupLocal?format=sns", body));
    assertTrue(body.toString(), body.toString().startsWith("**** Backed up: " + sns.getPath()));
  }

  /** The pages hand out a node (the station by default) as SNS or XML. */
  @Test public void pagesDownloadANode()
    throws Exception
  {
    StringBuffer body = new StringBuffer();
    assertEquals(200, get("/prism/backup?format=sns", body));
    assertEquals(station.session().prism().getNodeCount(), sns(body).size());
    assertEquals(200, get("/prism/backup", body));
    assertTrue(body.toString().contains("<node name=\"demo\" class=\"tridium.foundation.Station\""));

    // /prism/sns sends on to the station's own file; a swid gives that node alone
    assertEquals(302, get("/prism/sns", body));
    assertEquals(200, get("/prism/sns/demo.sns", body));
    assertEquals(200, get("/prism/sns/demo/LogService.sns", body));
    NodeSet ns = sns(body);
    assertEquals(1, ns.size());
    assertEquals("LogService", ns.lookup(4).getName());

    assertEquals(200, get("/prism/xml/demo.httpPort", body));
    assertTrue(body.toString(), body.toString().contains("<httpPort>" + StationFixture.port() + "</httpPort>"));
    assertEquals(400, get("/prism/xml/demo.nothing", body));
    assertEquals(404, get("/prism/sns/demo/Nothing.sns", body));
  }

  static NodeSet sns(StringBuffer body)
    throws Exception
  {
    NodeSet ns = new NodeSet();
    ns.read(new ByteArrayInputStream(body.toString().getBytes("ISO-8859-1")));
    return ns;
  }

  /** GET as admin; the body, if asked for, as ISO-8859-1 text. */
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
    if (body != null)
    {
      body.setLength(0);
      if (in != null) body.append(new String(in.readAllBytes(), "ISO-8859-1"));
    }
    if (in != null) in.close();
    return code;
  }
}
