package tridium.web.util;

import static org.junit.Assert.*;
import static tridium.StationFixture.get;
import static tridium.StationFixture.http;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import tridium.StationFixture;
import tridium.containers.GxPageNode;
import tridium.foundation.Handle;
import tridium.foundation.Station;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.dataspecies.DsUser;
import tridium.foundation.net.TWebServer;

/**
 * The small web helpers: lexicon files, the applet script, the
 * login form, files and paths made public by security.properties, and
 * pages made from a node's template.
 */
public class WebHelpersJobTest
{
  @BeforeClass
  public static void boot() throws Exception
  {
    File home = StationFixture.home();
    write(home, "stations/demo/security.properties",
      "public.dirs=/pub\npublic.paths=/text/query/list\npublic.userName=guest\n");
    write(home, "pub/a.html", "<p>public</p>");
    write(home, "priv.html", "<p>private</p>");
    write(home, "nre/lexicon/fr/test.lexicon", "hello=bonjour\n");
    write(home, "tpl/page.html", "<server>swid</server>|<server>description</server>|<server>bogus</server>");
    Station station = StationFixture.boot();
    station.addUser(DsUser.defaultUser("guest", "guest"), Handle.FACTORY);
    GxPageNode page = new GxPageNode();
    page.set(GxPageNode.TEMPLATE_URL, DsUrl.newUrl("/tpl/page.html"), Handle.FACTORY);
    StationFixture.paste(station.prism(), 0, page, "page");
  }

  @Test
  public void lexiconScriptAndLogin() throws Exception
  {
    String r = http("GET", "/lexicon/test.lexicon", "admin:admin", "Accept-Language: fr-FR\r\n", null);
    assertTrue(r, r.endsWith("\r\n\r\nhello=bonjour\n"));
    assertTrue(http("GET", "/lexicon/test.lexicon", "admin:admin", "Accept-Language: de\r\n", null).startsWith("HTTP/1.1 404"));
    // a path with ".." is refused, even one that names the same file
    assertTrue(http("GET", "/lexicon/../fr/test.lexicon", "admin:admin", "Accept-Language: fr\r\n", null).startsWith("HTTP/1.1 404"));

    assertTrue(get("/_special_").contains("\r\n\r\nvar markup = \"<applet\""));

    // the form login leaves the cookie that later requests log in with
    byte[] form = "user=admin&password=admin".getBytes();
    r = http("POST", "/login", null, "Content-Type: application/x-www-form-urlencoded\r\n", form);
    assertTrue(r, r.startsWith("HTTP/1.1 302"));
    assertTrue(r, r.contains("\r\nLocation: /\r\n"));
    assertTrue(r, r.contains("; HttpOnly\r\n"));
    int i = r.indexOf("Set-Cookie: ducat=") + 12;
    String cookie = r.substring(i, r.indexOf("\r\n", i));
    assertTrue(http("GET", "/db", null, "Cookie: " + cookie + "\r\n", null).startsWith("HTTP/1.1 200"));
    assertTrue(http("POST", "/login", null, "", "user=admin&password=x".getBytes()).startsWith("HTTP/1.1 401"));
  }

  @Test
  public void publicFilesAndPathsNeedNoLogin() throws Exception
  {
    assertTrue(http("GET", "/pub/a.html", null, "", null).endsWith("\r\n\r\n<p>public</p>"));
    assertTrue(http("GET", "/priv.html", null, "", null).startsWith("HTTP/1.1 401"));
    assertTrue(get("/priv.html").endsWith("\r\n\r\n<p>private</p>"));
    // a path that climbs out of the public directory is not served
    assertEquals(403, StationFixture.status(http("GET", "/pub/../priv.html", null, "", null)));
    assertEquals(403, StationFixture.status(http("GET", "/pub/%2e%2e/priv.html", null, "", null)));
    // a public path is served as the public user (a user of the station)
    String r = http("GET", "/text/query/list", null, "", null);
    assertTrue(r, r.startsWith("HTTP/1.1 200") && r.contains("\n/demo/page\n"));
    assertTrue(http("GET", "/text/query/props?/demo.description", null, "", null).startsWith("HTTP/1.1 401"));
  }

  /** A public directory named with capitals makes its files public too. */
  @Test
  public void publicDirectoryWithCapitalsNeedsNoLogin() throws Exception
  {
    write(StationFixture.home(), "Docs/b.html", "<p>docs</p>");
    Sys.net().getWebServer().addPublicDirectory("/Docs");
    assertTrue(http("GET", "/Docs/b.html", null, "", null).endsWith("\r\n\r\n<p>docs</p>"));
  }

  @Test
  public void pageIsMadeFromTheNodesTemplate() throws Exception
  {
    assertTrue(get("/db/demo/page").endsWith("\r\n\r\n/demo/page|page|<!-- invalid tag \"bogus\" -->"));
  }

  /** A server tag longer than 1024 characters reaches the callback whole. */
  @Test
  public void longServerTagIsMadeWhole() throws Exception
  {
    String tag = new String(new char[1100]).replace('\0', 'x');
    write(StationFixture.home(), "tpl/long.html", "<server>" + tag + "</server>");
    GxPageNode page = new GxPageNode();
    page.set(GxPageNode.TEMPLATE_URL, DsUrl.newUrl("/tpl/long.html"), Handle.FACTORY);
    StationFixture.paste(Sys.station().prism(), 0, page, "long");
    String r = get("/db/demo/long");
    assertTrue(r, r.endsWith("\r\n\r\n<!-- invalid tag \"" + tag + "\" -->"));
  }

  /** While the web server has a secure port, plain requests are sent there. */
  @Test
  public void plainRequestsGoToTheSecurePort() throws Exception
  {
    TWebServer ws = Sys.net().getWebServer();
    ws.setSecurePort(StationFixture.port());
    try
    {
      // to the station's https port, 443 by default
      String r = http("GET", "/db/index", null, "", null);
      assertTrue(r, r.startsWith("HTTP/1.1 302") && r.contains("\r\nLocation: https://127.0.0.1/db/index\r\n"));
    }
    finally { ws.setSecurePort(-1); }
  }

  static void write(File home, String path, String text) throws Exception
  {
    File f = new File(home, path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes());
  }
}
