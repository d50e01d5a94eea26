package tridium.foundation.net;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
  static final String ADMIN = auth("admin:admin");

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
    String r = get("/echo/a/b?x=1", ADMIN + "X-Test: hi\r\n");
    assertTrue(r, r.startsWith("HTTP/1.1 200"));
    assertTrue(r, r.endsWith("\r\n\r\n/echo|/a/b|x=1|hi|" + port));
  }

  @Test
  public void unknownNameFallsToFileServlet() throws Exception
  {
    write(new File(StationFixture.home(), "hello.html"), "<p>hello</p>");
    String r = get("/hello.html", ADMIN);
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
      assertTrue(get("/../" + secret.getName(), ADMIN).startsWith("HTTP/1.1 403"));
      assertTrue(get("/%2e%2e/" + secret.getName(), ADMIN).startsWith("HTTP/1.1 403"));
      assertTrue(get("/missing.txt", ADMIN).startsWith("HTTP/1.1 404"));
    }
    finally { secret.delete(); }
  }

  @Test
  public void basicAuthenticationChecksTheStationUsers() throws Exception
  {
    String r = get("/echo/x", "");
    assertTrue(r, r.startsWith("HTTP/1.1 401"));
    assertTrue(r, r.contains("WWW-Authenticate: Basic realm=\"demo\""));
    assertTrue(get("/echo/x", auth("admin:bad")).startsWith("HTTP/1.1 401"));

    r = get("/echo/x", ADMIN);
    assertTrue(r, r.startsWith("HTTP/1.1 200"));
    String ducat = Base64.getEncoder().encodeToString("admin@admin".getBytes());
    assertTrue(r, r.contains("Set-Cookie: ducat=" + ducat));
    assertTrue(get("/echo/x", "Cookie: ducat=" + ducat + "\r\n").startsWith("HTTP/1.1 200"));
  }

  static String auth(String s)
  {
    return "Authorization: Basic " + Base64.getEncoder().encodeToString(s.getBytes()) + "\r\n";
  }

  /** Send a GET with the extra header lines and read the whole response. */
  static String get(String uri, String headers) throws Exception
  {
    Socket s = connect();
    try
    {
      OutputStream out = s.getOutputStream();
      out.write(("GET " + uri + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n" + headers
        + "Connection: close\r\n\r\n").getBytes("ISO-8859-1"));
      out.flush();
      InputStream in = s.getInputStream();
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
      return b.toString("ISO-8859-1");
    }
    finally { s.close(); }
  }

  /** The server loop opens its socket in its own thread; wait for it. */
  static Socket connect() throws Exception
  {
    for (int i = 0; ; ++i)
    {
      try { return new Socket("127.0.0.1", port); }
      catch (IOException e) { if (i == 50) throw e; Thread.sleep(100); }
    }
  }

  static void write(File f, String s) throws IOException
  {
    FileWriter w = new FileWriter(f);
    w.write(s);
    w.close();
  }
}
