package tridium.api;

import static org.junit.Assert.*;
import static tridium.StationFixture.get;
import static tridium.StationFixture.status;
import static tridium.StationFixture.text;

import java.io.IOException;
import java.sql.Connection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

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
  /** The custom application: answers with its path, the station and the user; at /db, with its connection. */
  public static class Greeter extends ServletNode
  {
    public void doServletInit() { started = true; }

    public void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws IOException
    {
      resp.setContentType("text/plain");
      if (getUriWithNoPrefix(req).equals("/db"))
      {
        // the first request keeps its connection while a second one takes one
        try
        {
          Connection c = getAppDatabase();
          if (taken.getCount() > 0) { taken.countDown(); done.await(); }
          resp.getWriter().print(System.identityHashCode(c));
        }
        catch (Exception e) { throw new IOException(e); }
        return;
      }
      resp.getWriter().print(getUriWithNoPrefix(req) + "|" + db.lookupStation().getName() + "|"
        + db.lookupUser(req).getUserName());
    }

    NodeDatabase db;
    boolean started;
    CountDownLatch taken = new CountDownLatch(1), done = new CountDownLatch(1);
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

    // two requests at once each use a database connection of their own
    FutureTask<String> first = new FutureTask<>(() -> text("/greet/db"));
    new Thread(first).start();
    g.taken.await();
    String second = text("/greet/db");
    g.done.countDown();
    assertNotEquals(second, first.get());
  }
}
