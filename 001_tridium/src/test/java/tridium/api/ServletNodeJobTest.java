package tridium.api;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import tridium.StationFixture;
import tridium.foundation.Handle;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeSet;
import tridium.foundation.prism.NodeTransaction;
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
    g.setName("greeter");
    g.setHandle(1);
    g.setString(ServletNode.URL_PREFIX, "greet", Handle.FACTORY);
    NodeTransaction tx = p.beginTransaction(0, Handle.FACTORY);
    int key = p.paste(tx, 0, NodeSet.create(new Node[] { g }, true), false, false);
    g = (Greeter)p.lookup(p.commitTransaction(tx).getPasteResult(key)[0]);

    // the licence check refused: nothing mounted, no database
    assertNull(g.getNodeDatabase());
    assertFalse(g.started);
    assertEquals(404, get("/greet/hello").getResponseCode());

    // behind the check, as doInit goes on
    g.db = new NodeDatabase(g);
    g.new MyServlet().register(g.getServletUrlPrefix(), false);
    g.doServletInit();
    HttpURLConnection c = get("/greet/hello");
    assertEquals(200, c.getResponseCode());
    try (InputStream in = c.getInputStream())
    {
      assertEquals("/hello|demo|admin", new String(in.readAllBytes(), "UTF-8"));
    }
  }

  static HttpURLConnection get(String path)
    throws Exception
  {
    HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + StationFixture.port() + path).openConnection();
    c.setConnectTimeout(5000);
    c.setReadTimeout(5000);
    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes()));
    return c;
  }
}
