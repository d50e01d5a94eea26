package tridium.foundation.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * The request line and headers of an HTTP/1.0 or HTTP/1.1 request,
 * read from the connection up to the blank line ending the header.
 */
public class RequestHeader
{

////////////////////////////////////////////////////////////////
// Request Line
////////////////////////////////////////////////////////////////

  public String getMethod() { return method; }

  /**
   * The path of the request, without the query string.
   */
  public String getUri() { return uri; }

  /**
   * The query string, or null if the request had none.
   */
  public String getQuery() { return query; }

  /**
   * The protocol, e.g. "HTTP/1.1".
   */
  public String getVersion() { return version; }

  public int getMajorVersion() { return major; }

  public int getMinorVersion() { return minor; }

  /**
   * The first segment of the path, which names the servlet ("prism"
   * for "/prism/ping"); null once cleared for the default servlet.
   */
  public String getServletName() { return servletName; }

  /**
   * Called when the request is routed to the default servlet, which
   * sees the whole path.
   */
  public void clearServletName() { servletName = null; }

  /**
   * A request is a proxy request when its line carries an absolute URI
   * or it names a target station in the Niagara-Proxy-Station header.
   */
  public boolean isProxyRequest()
  {
    // Header lookup ignores case, so "niagara-proxy-station" matches as well.
    return absoluteUri || getHeader("Niagara-Proxy-Station") != null;
  }

  /**
   * Should the connection close after this request: "Connection: close",
   * or HTTP/1.0 without "Connection: keep-alive".
   */
  public boolean isClose()
  {
    String s = getHeader("Connection");
    ConnectionHeader conn = new ConnectionHeader(s == null ? "" : s);
    // HTTP/1.0 closes unless keep-alive is asked for. Any other version stays open unless the
    // header says close.
    if (major == 1 && minor == 0) return !conn.contains("keep-alive");
    return conn.isClose();
  }

////////////////////////////////////////////////////////////////
// Headers
////////////////////////////////////////////////////////////////

  /**
   * The value of the named header (case is ignored), or null.
   */
  public String getHeader(String name)
  {
    // Keys are stored lower-cased, so any casing of name finds the header. A null name throws
    // NullPointerException.
    return (String)headers.get(name.toLowerCase());
  }

  /**
   * The header names, lower-cased.
   */
  public Enumeration getHeaderNames() { return headers.keys(); }

  /**
   * The header as an int, or -1 if absent.
   */
  public int getIntHeader(String name)
  {
    String s = getHeader(name);
    if (s == null) return -1;
    // A value that is not a number throws NumberFormatException to the caller, for Content-Length
    // too.
    return Integer.parseInt(s.trim());
  }

  /**
   * The header as an RFC 1123 date in millis, or -1 if absent.
   *
   * @throws IllegalArgumentException if it is not such a date.
   */
  public long getDateHeader(String name)
  {
    String s = getHeader(name);
    if (s == null) return -1;
    // A new format is built on each call because SimpleDateFormat is not thread-safe. Locale.US
    // fixes the English day and month names.
    SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("GMT"));
    try { return f.parse(s.trim()).getTime(); }
    catch (Exception e) { throw new IllegalArgumentException("Invalid date: " + s); }
  }

  public int getContentLength() { return getIntHeader("Content-Length"); }

  public String getContentType() { return getHeader("Content-Type"); }

  /**
   * The port in the Host header (80 when it names none), or -1 when the
   * request has no Host header.
   */
  public int getHeaderPort()
  {
    String host = getHeader("Host");
    if (host == null) return -1;
    return new AddrInfo(host.trim()).getPort();
  }

  public String toString()
  {
    StringBuffer b = new StringBuffer();
    b.append(method).append(' ').append(uri);
    if (query != null) b.append('?').append(query);
    b.append(' ').append(version).append("\n");
    for (Enumeration e = headers.keys(); e.hasMoreElements(); )
    {
      String name = (String)e.nextElement();
      b.append("  ").append(name).append(": ").append(headers.get(name)).append("\n");
    }
    return b.toString();
  }

////////////////////////////////////////////////////////////////
// Parsing
////////////////////////////////////////////////////////////////

  /**
   * Parse "METHOD target HTTP/x.y".
   */
  private void parseRequestLine(String line)
    throws IOException
  {
    StringTokenizer st = new StringTokenizer(line, " ");
    // StringTokenizer merges runs of spaces. A line without a version, such as "GET /", has two
    // tokens and is refused.
    if (st.countTokens() != 3)
      throw new IOException("Invalid request line: " + line);
    method = st.nextToken();
    String target = st.nextToken();
    version = st.nextToken();

    // version
    int slash = version.indexOf('/');
    int dot = version.indexOf('.');
    // A missing dot gives -1, which is below the slash, so "HTTP/11" is refused. "HTTP/1.1" has
    // the slash at 4 and the dot at 6, giving 1 and 1.
    if (!version.startsWith("HTTP/") || dot < slash)
      throw new IOException("Invalid HTTP version: " + version);
    try
    {
      major = Integer.parseInt(version.substring(slash+1, dot));
      minor = Integer.parseInt(version.substring(dot+1));
    }
    catch (NumberFormatException e) { throw new IOException("Invalid HTTP version: " + version); }

    // an absolute URI ("http://host:port/path") is a proxy request;
    // keep its path
    int scheme = target.indexOf("://");
    if (scheme > 0 && target.charAt(0) != '/')
    {
      absoluteUri = true;
      int p = target.indexOf('/', scheme+3);
      target = (p < 0) ? "/" : target.substring(p);
    }

    // path and query
    int q = target.indexOf('?');
    if (q < 0) uri = target;
    else
    {
      uri = target.substring(0, q);
      query = target.substring(q+1);
    }

    // servlet name is the first path segment
    String s = uri.startsWith("/") ? uri.substring(1) : uri;
    int p = s.indexOf('/');
    servletName = (p < 0) ? s : s.substring(0, p);
  }

  /**
   * Read "Name: value" lines up to the blank line; a line starting with
   * white space continues the previous value, and a repeated name adds
   * its value after a comma.
   */
  private void parseHeaders(InputStream in)
    throws IOException
  {
    String last = null;
    String line;
    int count = 0;
    // Continuation lines count toward MAX_HEADER_LINES too. The blank line ending the header does
    // not.
    while ((line = readLine(in)) != null && line.length() > 0)
    {
      if (++count > MAX_HEADER_LINES)
        throw new IOException("Too many request header lines");
      // White space before any header line leaves last null; the line then falls to the colon test
      // and is refused.
      if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && last != null)
      {
        headers.put(last, headers.get(last) + " " + line.trim());
        continue;
      }
      int colon = line.indexOf(':');
      // A colon at position 0 would make an empty name, so it is refused like a line with no
      // colon.
      if (colon <= 0) throw new IOException("Invalid header: " + line);
      last = line.substring(0, colon).trim().toLowerCase();
      String value = line.substring(colon+1).trim();
      String old = (String)headers.get(last);
      // Example: "Accept: a" then "Accept: b" store "a, b".
      headers.put(last, (old == null) ? value : old + ", " + value);
    }
    // An EOFException marks a closed connection, separate from the IOException thrown for a
    // malformed header.
    if (line == null) throw new EOFException("Connection closed in request header");
  }

  /**
   * Read a line ended by LF (a CR before it is dropped); null at the end
   * of the stream with nothing read.
   */
  private static String readLine(InputStream in)
    throws IOException
  {
    StringBuffer b = new StringBuffer(80);
    int c = in.read();
    if (c == -1) return null;
    // Each byte becomes one char, so header text is read as ISO-8859-1.
    while (c != -1 && c != '\n')
    {
      // The limit counts the trailing CR, so a line holds at most 8190 chars before the LF.
      if (b.length() >= MAX_LINE_LENGTH)
        throw new IOException("Request header line too long");
      b.append((char)c);
      c = in.read();
    }
    int len = b.length();
    // Both CRLF and a bare LF end a line.
    if (len > 0 && b.charAt(len-1) == '\r') b.setLength(len-1);
    return b.toString();
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Read the request line and headers from the stream.
   *
   * @throws EOFException if the stream ends before a request.
   * @throws IOException if the request is malformed.
   */
  public RequestHeader(InputStream in)
    throws IOException
  {
    // blank lines before the request line are ignored
    String line;
    // Stray blank lines, such as a CRLF left after an earlier request body, are skipped. A stream
    // that ends first gives an EOFException.
    do
    {
      line = readLine(in);
      if (line == null) throw new EOFException("Connection closed");
    }
    while (line.length() == 0);

    parseRequestLine(line);
    parseHeaders(in);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private String method;
  private String uri;
  private String query;
  private String version;
  private int major;
  private int minor;
  private String servletName;
  private boolean absoluteUri;
  /**
   * Keys are lower-cased header names. A repeated header keeps a single, comma-joined value.
   */
  private Hashtable headers = new Hashtable(11);

  private static final int MAX_LINE_LENGTH = 8190;
  private static final int MAX_HEADER_LINES = 100;

} //class RequestHeader
