package tridium.foundation.net;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

import tridium.foundation.Sys;

/**
 * The station web server through a real socket on 127.0.0.1: request parsing and routing by the
 * first path segment, the file servlet as default, and basic authentication.
 */
public class WebServerTest
{
  static int port;
  static File root;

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
  public static void startServer() throws Exception
  {
    File dir = File.createTempFile("web", "");
    dir.delete();
    root = new File(dir, "docs");
    root.mkdirs();
    write(new File(root, "hello.html"), "<p>hello</p>");
    write(new File(dir, "secret.txt"), "secret");

    ServerSocket s = new ServerSocket(0);
    port = s.getLocalPort();
    s.close();

    TWebServer ws = Sys.net().getWebServer();
    ws.setPort(port);
    ws.setDocumentRoot(root.getPath());
    ws.setDefaultServlet(new FileServlet());
    Sys.net().registerServlet("echo", new EchoServlet(), false);
    ws.start();
  }

  @Test
  public void requestIsParsedAndRoutedByFirstSegment() throws Exception
  {
    String r = get("/echo/a/b?x=1", "X-Test: hi\r\n");
    assertTrue(r, r.startsWith("HTTP/1.1 200"));
    assertTrue(r, r.endsWith("\r\n\r\n/echo|/a/b|x=1|hi|" + port));
  }

  @Test
  public void unknownNameFallsToFileServlet() throws Exception
  {
    String r = get("/hello.html", "");
    assertTrue(r, r.startsWith("HTTP/1.1 200"));
    assertTrue(r, r.contains("Content-Type: text/html\r\n"));
    assertTrue(r, r.endsWith("<p>hello</p>"));
  }

  @Test
  public void fileServletRefusesPathsOutsideTheRoot() throws Exception
  {
    assertTrue(get("/../secret.txt", "").startsWith("HTTP/1.1 403"));
    assertTrue(get("/%2e%2e/secret.txt", "").startsWith("HTTP/1.1 403"));
    assertTrue(get("/missing.txt", "").startsWith("HTTP/1.1 404"));
  }

  @Test
  public void basicAuthenticationRefusesAndAccepts() throws Exception
  {
    TWebServer ws = Sys.net().getWebServer();
    ws.setAuthenticator(new BasicAuthenticator("test", new UserValidator()
    {
      public boolean validateUser(String u, String p) { return u.equals("admin") && p.equals("pw"); }
    }));
    try
    {
      String r = get("/echo/x", "");
      assertTrue(r, r.startsWith("HTTP/1.1 401"));
      assertTrue(r, r.contains("WWW-Authenticate: Basic realm=\"test\""));
      assertTrue(get("/echo/x", auth("admin:bad")).startsWith("HTTP/1.1 401"));

      r = get("/echo/x", auth("admin:pw"));
      assertTrue(r, r.startsWith("HTTP/1.1 200"));
      String ducat = Base64.getEncoder().encodeToString("admin@pw".getBytes());
      assertTrue(r, r.contains("Set-Cookie: ducat=" + ducat));
      assertTrue(get("/echo/x", "Cookie: ducat=" + ducat + "\r\n").startsWith("HTTP/1.1 200"));
    }
    finally { ws.setAuthenticator(null); }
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
