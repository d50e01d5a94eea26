// Stand-in for the platform layer (tridium.nre.net), written from its callers (ClientSession,
// DxClient, StatusModule, THttpConnection): an HTTP client over a plain socket. After the GET and
// the response headers the connection stays open both ways, so the callers use it as a tunnel.
package tridium.nre.net;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.net.ssl.SSLSocketFactory;

import tridium.nre.util.Base64Encoder;

/**
 * HttpConnection sends one GET (with Basic credentials if a user is given) and hands out the
 * socket's streams once the response headers are read.
 */
public class HttpConnection
{
  public HttpConnection(URL url)
  {
    this.url = url;
  }

  public void setFollowRedirects(boolean follow)
  {
    this.follow = follow;
  }

  /** Socket read timeout in milliseconds; 0 waits for ever. */
  public void setTimeout(int millis)
    throws IOException
  {
    this.timeout = millis;
    if (socket != null) socket.setSoTimeout(millis);
  }

////////////////////////////////////////////////////////////////
// Open
////////////////////////////////////////////////////////////////

  /**
   * Connect, send the request and read the response headers. Redirects (when followed) reconnect
   * to the Location with the same credentials.
   *
   * @return the response status code (errors such as 401 are returned, not thrown).
   */
  public int open(String user, String password)
    throws IOException
  {
    for (int hops = 0; ; ++hops)
    {
      connect(user, password);
      String location = getResponseHeader("Location");
      if (!follow || status < 300 || status > 399 || location == null || hops == MAX_REDIRECTS)
        return status;
      close();
      url = new URL(url, location);
      redirected = true;
    }
  }

  private void connect(String user, String password)
    throws IOException
  {
    String host = url.getHost();
    int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
    socket = url.getProtocol().equalsIgnoreCase("https")
      ? SSLSocketFactory.getDefault().createSocket(host, port)
      : new Socket(host, port);
    socket.setSoTimeout(timeout);

    // No Content-Length: the server then reads the request body for as long as the socket is open.
    String file = url.getFile().length() == 0 ? "/" : url.getFile();
    StringBuffer req = new StringBuffer("GET ").append(file).append(" HTTP/1.1\r\n");
    req.append("Host: ").append(host);
    if (url.getPort() != -1) req.append(':').append(port);
    req.append("\r\n");
    if (user != null)
      req.append("Authorization: Basic ").append(Base64Encoder.encode(user + ':' + (password == null ? "" : password))).append("\r\n");
    req.append("\r\n");
    out = socket.getOutputStream();
    out.write(req.toString().getBytes("ISO-8859-1"));
    out.flush();

    // The headers are read through the buffer the body is later read from, so no byte is lost.
    in = new BufferedInputStream(socket.getInputStream());
    String line = HttpUtil.readLine(in);
    if (line == null || !line.startsWith("HTTP/") || line.indexOf(' ') < 0)
      throw new IOException("Invalid HTTP status line: " + line);
    String rest = line.substring(line.indexOf(' ') + 1).trim();
    try
    {
      status = Integer.parseInt(rest.length() > 3 ? rest.substring(0, 3) : rest);
    }
    catch (NumberFormatException e)
    {
      throw new IOException("Invalid HTTP status line: " + line);
    }
    headers = HttpUtil.readHeaderFields(in);
  }

////////////////////////////////////////////////////////////////
// Response
////////////////////////////////////////////////////////////////

  public boolean isRedirected()
  {
    return redirected;
  }

  /** The URL finally connected to (after redirects). */
  public URL getUrl()
  {
    return url;
  }

  /** A response header by name, ignoring case; null if absent. */
  public String getResponseHeader(String name)
  {
    if (headers == null) return null;
    for (Enumeration e = headers.keys(); e.hasMoreElements(); )
    {
      String key = (String)e.nextElement();
      if (key.equalsIgnoreCase(name)) return (String)headers.get(key);
    }
    return null;
  }

  /** Throw an IOException unless the status is 200. */
  public void checkOk()
    throws IOException
  {
    if (status != 200)
      throw new IOException("HTTP " + status + " " + HttpConst.getReasonPhrase(status) + ": " + url);
  }

  /**
   * The response body, starting right after the headers: bounded by Content-Length or decoded if
   * chunked, else the rest of the connection.
   */
  public InputStream getInputStream()
  {
    String length = getResponseHeader("Content-Length");
    String coding = getResponseHeader("Transfer-Encoding");
    if (coding != null && coding.equalsIgnoreCase("chunked"))
      return new Body(in, 0, true);
    if (length != null)
      return new Body(in, Long.parseLong(length.trim()), false);
    return in;
  }

  /** The connection's output, for talking to the server after the request. */
  public OutputStream getOutputStream()
  {
    return out;
  }

  /** Close the socket; further calls do nothing. */
  public void close()
  {
    if (socket == null) return;
    try { socket.close(); } catch (IOException e) {}
    socket = null;
  }

////////////////////////////////////////////////////////////////
// Body
////////////////////////////////////////////////////////////////

  /** A body bounded by a length, or made of chunks. */
  private static class Body extends InputStream
  {
    Body(InputStream in, long left, boolean chunked)
    {
      this.in = in;
      this.left = left;
      this.chunked = chunked;
    }

    /** Whether bytes remain, reading the next chunk header when one ends. */
    private boolean more()
      throws IOException
    {
      if (left == 0 && chunked)
      {
        if (chunks++ > 0) HttpUtil.readLine(in);
        String line = HttpUtil.readLine(in);
        if (line == null) throw new IOException("Unexpected end of chunked body");
        int semi = line.indexOf(';');
        left = Long.parseLong((semi < 0 ? line : line.substring(0, semi)).trim(), 16);
        if (left == 0)
        {
          chunked = false;
          HttpUtil.readHeaderFields(in);
        }
      }
      return left > 0;
    }

    public int read()
      throws IOException
    {
      if (!more()) return -1;
      int c = in.read();
      if (c != -1) left--;
      return c;
    }

    public int read(byte[] b, int off, int len)
      throws IOException
    {
      if (len == 0) return 0;
      if (!more()) return -1;
      int n = in.read(b, off, (int)Math.min(len, left));
      if (n > 0) left -= n;
      return n;
    }

    private final InputStream in;
    private long left;
    private boolean chunked;
    private int chunks;
  }

  private static final int MAX_REDIRECTS = 5;

  private URL url;
  private boolean follow = true;  // as java.net's HTTP connections

  private boolean redirected;
  private int timeout;
  private Socket socket;
  private InputStream in;
  private OutputStream out;
  private int status;
  private Hashtable headers;
}
