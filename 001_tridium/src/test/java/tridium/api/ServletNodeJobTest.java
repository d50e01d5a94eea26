package tridium.api;

import static org.junit.Assert.*;
import static tridium.StationFixture.get;
import static tridium.StationFixture.status;
import static tridium.StationFixture.text;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import tridium.StationFixture;
import tridium.foundation.Handle;
import tridium.foundation.prism.Prism;

/**
 * Custom web application: a ServletNode subclass in a booted station.
 * Its init stops at the webUi licence check (the stand-in always refuses),
 * so nothing mounts; the test then starts behind the check as doInit does
 * (NodeDatabase, MyServlet registered at urlPrefix, doServletInit) and
 * reaches the application over HTTP.
 */
public class ServletNodeJobTest
{
  /** The custom application: answers with its path, the station and the user. */
  public static class Greeter extends ServletNode
  {
    public void doServletInit() { started = true; }

    public void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws IOException
    {
      resp.setContentType("text/plain");
      resp.getWriter().print(getUriWithNoPrefix(req) + "|" + db.lookupStation().getName() + "|"
        + db.lookupUser(req).getUserName());
    }

    NodeDatabase db;
    boolean started;
  }

  @Test
  public void applicationMountsAtItsUrlPrefix()
    throws Exception
  {
    Prism p = StationFixture.boot().prism();
    Greeter g = new Greeter();
    g.setString(ServletNode.URL_PREFIX, "greet", Handle.FACTORY);
    g = (Greeter)StationFixture.paste(p, 0, g, "greeter");

    // the licence check refused: nothing mounted, no database
    assertNull(g.getNodeDatabase());
    assertFalse(g.started);
    assertEquals(404, status(get("/greet/hello")));

    // behind the check, as doInit goes on
    g.db = new NodeDatabase(g);
    g.new MyServlet().register(g.getServletUrlPrefix(), false);
    g.doServletInit();
    assertEquals("/hello|demo|admin", text("/greet/hello"));
  }
}
