package tridium.foundation.net;

import static org.junit.Assert.*;
import static tridium.StationFixture.get;
import static tridium.StationFixture.http;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

import tridium.StationFixture;
import tridium.foundation.Sys;

/**
 * The web server of a booted station (basic authentication, the shipped admin/admin user),
 * through a real socket on 127.0.0.1: request parsing and routing by the first path segment, the
 * file servlet as default under the platform home, and the login check.
 */
public class WebServerTest
{
  static int port;

  /** Echoes what the request header gave the servlet. */
  public static class EchoServlet extends TServlet
  {
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException
    {
      res.setContentType("text/plain");
      res.getWriter().print(req.getServletPath() + "|" + req.getPathInfo() + "|"
        + req.getQueryString() + "|" + req.getHeader("x-test") + "|" + req.getServerPort());
    }
  }

  @BeforeClass
  public static void boot() throws Exception
  {
    StationFixture.boot();
    port = StationFixture.port();
    Sys.net().registerServlet("echo", new EchoServlet(), false);
  }

  @Test
  public void requestIsParsedAndRoutedByFirstSegment() throws Exception
  {
    String r = http("GET", "/echo/a/b?x=1", "admin:admin", "X-Test: hi\r\n", null);
    assertTrue(r, r.startsWith("HTTP/1.1 200"));
    assertTrue(r, r.endsWith("\r\n\r\n/echo|/a/b|x=1|hi|" + port));
  }

  /** The server name is the Host header's host, without its port. */
  @Test
  public void serverNameLeavesOutThePort() throws Exception
  {
    Sys.net().registerServlet("host", new TServlet()
    {
      public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException
      {
        res.setContentType("text/plain");
        res.getWriter().print(req.getServerName());
      }
    }, false);
    assertEquals("127.0.0.1", StationFixture.body(get("/host")));
  }

  @Test
  public void unknownNameFallsToFileServlet() throws Exception
  {
    write(new File(StationFixture.home(), "hello.html"), "<p>hello</p>");
    String r = get("/hello.html");
    assertTrue(r, r.startsWith("HTTP/1.1 200"));
    assertTrue(r, r.contains("Content-Type: text/html\r\n"));
    assertTrue(r, r.endsWith("<p>hello</p>"));
  }

  @Test
  public void fileServletRefusesPathsOutsideTheRoot() throws Exception
  {
    File secret = new File(StationFixture.home().getParentFile(), StationFixture.home().getName() + ".txt");
    write(secret, "secret");
    try
    {
      assertTrue(get("/../" + secret.getName()).startsWith("HTTP/1.1 403"));
      assertTrue(get("/%2e%2e/" + secret.getName()).startsWith("HTTP/1.1 403"));
      assertTrue(get("/missing.txt").startsWith("HTTP/1.1 404"));
    }
    finally { secret.delete(); }
  }

  @Test
  public void basicAuthenticationChecksTheStationUsers() throws Exception
  {
    String r = http("GET", "/echo/x", null, "", null);
    assertTrue(r, r.startsWith("HTTP/1.1 401"));
    assertTrue(r, r.contains("WWW-Authenticate: Basic realm=\"demo\""));
    assertTrue(http("GET", "/echo/x", "admin:bad", "", null).startsWith("HTTP/1.1 401"));

    r = get("/echo/x");
    assertTrue(r, r.startsWith("HTTP/1.1 200"));
    String ducat = Base64.getEncoder().encodeToString("admin@admin".getBytes());
    assertTrue(r, r.contains("Set-Cookie: ducat=" + ducat));
    assertTrue(r, r.contains("Set-Cookie: ducat=" + ducat + "; HttpOnly\r\n"));
    assertTrue(http("GET", "/echo/x", null, "Cookie: ducat=" + ducat + "\r\n", null).startsWith("HTTP/1.1 200"));
  }

  /** After an interim 100 the answer has the default status again. */
  @Test
  public void answerAfterInterimContinueIsOk() throws Exception
  {
    Sys.net().registerServlet("continue", new TServlet()
    {
      public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException
      {
        res.setStatus(100);
        res.getOutputStream();
        res.setContentType("text/plain");
        res.getWriter().print("ok");
      }
    }, false);
    String r = get("/continue");
    assertTrue(r, r.startsWith("HTTP/1.1 200") && r.endsWith("\r\n\r\nok"));
  }

  /** A service thread ended while it serves a connection does not go back to the free pool. */
  @Test
  public void threadEndedWhileServingLeavesThePool() throws Exception
  {
    ServiceThreadPool pool = new ServiceThreadPool(2, Sys.net().getWebServer());
    TServiceThread t = pool.getServiceThread();
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
         Socket client = new Socket(server.getInetAddress(), server.getLocalPort()))
    {
      t.setConnection(server.accept());
      for (int i = 0; t.isIdle() && i < 100; ++i) Thread.sleep(50);
      t.endService();
      t.join(5000);
    }
    assertTrue(pool.isEmpty());
  }

  static void write(File f, String s) throws IOException
  {
    FileWriter w = new FileWriter(f);
    w.write(s);
    w.close();
  }
}
