package tridium.web;

import static org.junit.Assert.*;
import static tridium.StationFixture.get;

import org.junit.BeforeClass;
import org.junit.Test;

import tridium.StationFixture;

/**
 * Browse the booted station over HTTP: the /db index and node
 * views, and the /text property pages, lists and values.
 */
public class BrowseJobTest
{
  @BeforeClass
  public static void boot() throws Exception
  {
    StationFixture.boot();
  }

  @Test
  public void indexLinksViewsThatShowTheNodes() throws Exception
  {
    String r = get("/db");
    assertTrue(r, r.startsWith("HTTP/1.1 200"));
    // "$" separates the swid from the view name in these URLs.
    assertTrue(r, r.contains("<A HREF=\"/db/demo/LogService$Properties.html\">"));

    // follow a link of the index: the text servlet renders the property view
    r = get("/db/demo$Properties.html");
    assertTrue(r, r.contains("<td>httpPort</td>\n    <td>" + StationFixture.port() + "</td>"));
    assertTrue(get("/db/demo$Links.html").contains("<td>Other Swid</td>"));

    r = get("/text/query/list");
    // The header block ends with a blank line, then one swid per line in tree order. Adding or
    // reordering a node changes this text.
    assertTrue(r, r.endsWith("\r\n\r\n/demo\n/demo/ControlEngineService\n/demo/UiEngineService\n"
      + "/demo/NotificationService\n/demo/NotificationService/NotificationClass\n/demo/LogService\n"
      + "/demo/DatabaseService\n/demo/AuditLogService\n/demo/ErrorLogService\n/demo/WebUiService\n"
      + "/demo/TimeSyncService\n/demo/MailService\n/demo/BackupService\n"));
    // Each "&"-separated item is swid.property. An unknown one yields "ERROR: <item>" in its
    // place, and the order is kept.
    r = get("/text/query/props?/demo.httpPort&/demo.nothing&/demo/WebUiService.description");
    assertTrue(r, r.endsWith("\r\n\r\n" + StationFixture.port() + "\nERROR: /demo.nothing\nWeb browser interface support.\n"));
    assertTrue(get("/text/demo/WebUiService").contains("<td>defaultTemplateUrl</td>"));
  }

  @Test
  public void badSwidOrViewIsRefused() throws Exception
  {
    // Each part of the URL has its own 400 message: swid, view after "$", sub view after ".".
    assertTrue(get("/db/demo/nothing").startsWith("HTTP/1.1 400 Invalid swid: /demo/nothing"));
    assertTrue(get("/db/demo$nothing").startsWith("HTTP/1.1 400 Invalid vid: nothing"));
    assertTrue(get("/db/demo$Properties.nothing").startsWith("HTTP/1.1 400 Invalid sub vid: nothing"));
    // only a graphic page has a workspace view on the web
    assertTrue(get("/db/demo$Workspace").startsWith("HTTP/1.1 400 No browser support: /demo"));
    // The text servlet answers an unknown swid with 404, where /db gives 400.
    assertTrue(get("/text/demo/nothing").startsWith("HTTP/1.1 404"));
  }
}
