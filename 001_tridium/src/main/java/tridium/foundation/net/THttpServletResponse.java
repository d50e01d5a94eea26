/*
 * Implements the servlet response on top of a raw connection stream. Status, headers and cookies
 * are collected as name/value string pairs until the first getWriter, getOutputStream, sendError
 * or flushBuffer call. At that point writeHeader emits the status line, the collected headers,
 * server identification and, when neither a content length nor chunking was declared, Connection:
 * close. Body output then goes straight to the connection, or through a chunked stream if a
 * chunked Transfer-Encoding header was accepted. The service loop calls completeResponse and then
 * shouldClose to decide whether the connection can carry another request. Any setter that runs
 * after the header is out first wipes the response back to a fresh state through checkReset.
 */
package tridium.foundation.net;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import tridium.nre.Nre;
import tridium.nre.Release;
import tridium.nre.net.ChunkedOutputStream;
import tridium.nre.net.HttpConst;
import tridium.nre.net.HttpDateFormat;
import tridium.nre.util.MimeConst;
import tridium.nre.util.MimeType;
import tridium.util.NullOutputStream;

/**
 * HttpServletResponse which buffers the header information
 * and writes the HTTP response to the connection stream.
 */
public class THttpServletResponse
  implements HttpServletResponse
{

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

/**
 * The maximum size of a chunk when using chunked
 * transfer encoding.
 */
  public static final int MAX_CHUNK_SIZE = 2048;

////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////

  private OutputStream respOut;
  /**
   * Created once per header by getOutputStream and reused on later calls; checkReset drops it so
   * the next response builds a new one.
   */
  private ServletOutputStream servletOutput;

  /**
   * Built by writeHeader: first a plain writer for the header, then replaced by a charset-aware
   * writer for the body; null until the header is written.
   */
  private PrintWriter writer;
  /**
   * Created lazily over a chunked stream and closed by completeResponse.
   */
  private PrintWriter chunkedWriter;

  /**
   * Each element is a two-element String array {name, value}, kept in the order set; duplicates
   * are kept, because every setter appends rather than replaces.
   */
  private Vector headerList;

  private String contentType;
  /**
   * Cached by getCharacterSet; null means the platform default encoding is used.
   */
  private String charset;

  private int majorVersion;
  private int minorVersion;

  private int statusCode = 200;
  private String statusMessage;

  /**
   * Set by the constructor from the HTTP version; when false, setHeader drops a chunked
   * Transfer-Encoding header.
   */
  private boolean chunksEnabled = true;
  private boolean chunked = false;

  /**
   * Together with chunked, decides both the Connection: close header and shouldClose.
   */
  private boolean contentLengthSet = false;
  private boolean headerComplete = false;

  /**
   * Set if this response should be header only, with no
   * message body.
   */
  private boolean headerOnly = false;

////////////////////////////////////////////////////////////////
// HttpServletResponse
////////////////////////////////////////////////////////////////

  public String getCharacterEncoding() {
    return null;
  }

  public ServletOutputStream getOutputStream()
    throws IOException
  {
    // The header must go out before any body bytes, so it is written on first access.
    if (!headerComplete) writeHeader();

    // For header-only responses, each call gets a new stream that discards all writes, and
    // servletOutput stays null.
    if (headerOnly)
    {
      return new TServletOutputStream(new NullOutputStream());
    }

    if (servletOutput == null)
    {
      if (chunked)
      {
        servletOutput = new TServletOutputStream(new ChunkedOutputStream(respOut, MAX_CHUNK_SIZE));
      }
      else
      {
        servletOutput = new TServletOutputStream(respOut);
      }
    }
    return servletOutput;
  }

  private final String getCharacterSet()
  {
    // Parses the charset from the content type, e.g. "text/html; charset=UTF-8" splits on ';' and
    // ' ' into "text/html" and "charset=UTF-8", giving "UTF-8", which is mapped to the Java alias
    // "UTF8". With no ';' the result stays null, and a found value is cached until a reset clears
    // it.
    if (charset == null && contentType != null && contentType.indexOf(';') != -1)
    {
      StringTokenizer tk = new StringTokenizer(contentType, "; ");
      while(tk.hasMoreTokens())
      {
        String next = tk.nextToken();
        if (next.startsWith("charset="))
        {
          charset = next.substring(next.indexOf('=')+1);
          if (charset.equalsIgnoreCase("UTF-8"))
            charset = "UTF8";
        }
      }
    }
    return charset;
  }

  private final PrintWriter createWriter(OutputStream out)
    throws IOException
  {
    // Autoflush is off on both writers, so output only reaches the stream on flush;
    // completeResponse and flushBuffer do that.
    if (getCharacterSet()==null)
      return new PrintWriter(out, false);
    else
      return new PrintWriter(new OutputStreamWriter(out, getCharacterSet()), false);
  }

  public PrintWriter getWriter()
    throws IOException
  {
    // The charset is read from the content type when writeHeader builds the writer, so
    // setContentType must come before the first getWriter call to take effect.
    if (!headerComplete) writeHeader();

    if (headerOnly)
    {
      return new PrintWriter(new NullOutputStream());
    }

    // The chunked flag is fixed once the header is sent, so the writer's framing always matches
    // the header.
    if (chunked)
    {
      if (chunkedWriter == null)
      {
        chunkedWriter = createWriter(new ChunkedOutputStream(respOut, MAX_CHUNK_SIZE));
      }
      return chunkedWriter;
    }
    return writer;
  }

  /**
   * Set the version of HTTP that this object should assume.
   */
  public void setHttpVersion(int maj, int min)
  {
    majorVersion = maj;
    minorVersion = min;
  }

  /**
   * Check to see if we need to reset the response object
   * back to a pristine state.
   */
  private final void checkReset()
  {
    // Called at the start of each header and status setter, but not from addCookie. Once the
    // header is sent, the next such call starts a new response on the same object, discarding
    // headers, status, content type and output objects.
    if (headerComplete)
    {
      chunksEnabled    = true;
      chunked          = false;
      contentLengthSet = false;
      headerComplete   = false;
      headerOnly       = false;
      servletOutput    = null;
      chunkedWriter    = null;
      statusCode       = 200;
      statusMessage    = null;
      contentType      = null;
      charset          = null;
      headerList.removeAllElements();
    }
  }

  public void setContentLength(int len)
  {
    checkReset();
    // A known length lets the connection stay open; calling this twice appends two Content-Length
    // headers.
    contentLengthSet = true;
    String[] header = {"Content-Length", Integer.toString(len)};
    headerList.addElement(header);
  }

  public void setContentType(String val)
  {
    checkReset();
    String[] header = {"Content-Type", val};
    // Stored so getCharacterSet can later parse the charset from it.
    contentType = val;
    headerList.addElement(header);
  }

  public static void setContentType(HttpServletResponse resp, MimeType type)
  {
    // Only TEXT_HTML maps to text/html and DATAX to its base type; every other type is sent as
    // text/plain.
    if (type.equals(MimeConst.TEXT_HTML))
      resp.setContentType("text/html");
    else if (type.equals(MimeConst.DATAX))
      resp.setContentType(type.getBaseType());
    else
      resp.setContentType("text/plain");
  }

  public void addCookie(Cookie c)
  {
    // Builds the Set-Cookie value, e.g. name "id", value "7", max age -1 and path "/" give: id=7;
    // Path="/". Max-Age is added only when the age is zero or more, and Version only when it is
    // above zero.
    StringBuffer buf = new StringBuffer(c.getName());
    buf.append("=");
    buf.append(c.getValue());
    if (c.getComment()!=null)
    {
      buf.append("; Comment=\"");
      buf.append(c.getComment());
      buf.append("\"");
    }
    if (c.getDomain()!=null)
    {
      buf.append("; Domain=\"");
      buf.append(c.getDomain());
      buf.append("\"");
    }
    long maxAge = c.getMaxAge();
    if (c.getMaxAge() >= 0)
    {
      buf.append("; Max-Age=");
      buf.append(c.getMaxAge());
    }
    if (c.getPath()!=null)
    {
      buf.append("; Path=\"");
      buf.append(c.getPath());
      buf.append("\"");
    }
    if (c.getSecure())
    {
      buf.append("; Secure");
    }
    if (c.getVersion() > 0)
    {
      buf.append("; Version=\"");
      buf.append(c.getVersion());
      buf.append("\"");
    }
    String[] header = {"Set-Cookie", buf.toString()};
    headerList.addElement(header);
  }

  public boolean containsHeader(String name)
  {
    // The match is case-insensitive over the whole list, and a null name always gives false.
    if (name==null) return false;

    for (int i=0; i<headerList.size(); i++)
    {
      String[] header = (String[])headerList.elementAt(i);
      if (header[0].equalsIgnoreCase(name)) return true;
    }
    return false;
  }

  public String encodeRedirectUrl(String url)
  {
    return encodeRedirectURL(url);
  }

  public String encodeRedirectURL(String url)
  {
    // URLs are returned unchanged; no session data is added.
    return url;
  }

  public String encodeUrl(String url)
  {
    return encodeRedirectURL(url);
  }

  public String encodeURL(String url)
  {
    return url;
  }

  /**
   * Send a simple error message.
   */
  public void sendError(int sc)
    throws IOException
  {
    sendError(sc, null);
  }

  public void sendError(int sc, String msg)
    throws IOException
  {
    sendError(sc, msg, null);
  }

  /**
   * Send a more complex error message.
   */
  public void sendError(int sc, String msg, Throwable t)
    throws IOException
  {
    checkReset();
    boolean skipData = false;

    // Integer division maps 100–199 to 1 (e.g. 150/100 = 1). Those codes, plus 204 and 304, get
    // Content-Length: 0 and no body.
    if ((sc/100)==1 || sc==HttpServletResponse.SC_NO_CONTENT
      || sc==HttpServletResponse.SC_NOT_MODIFIED)
    {
      setContentLength(0);
      skipData = true;
    }

    statusCode = sc;
    statusMessage = msg;
    // checkReset has already cleared headerComplete, so a new header is always written here.
    writeHeader();
    if (!skipData)
    {
      writer.println("<html>");
      writer.println("<body>");
      writer.print("");
      writer.print(sc);
      writer.print(": ");
      // If msg was null, writeHeader has already replaced it with the standard reason phrase for
      // the code.
      writer.print(statusMessage);
      writer.println("");
      if (t!=null)
      {
        writer.println("");
        // The stack trace is rendered into a string first, then written into the page.
        BetterStringWriter string = new BetterStringWriter(256);
        PrintWriter buf = new PrintWriter(string);
        t.printStackTrace(buf);
        buf.flush();
        writer.println(string.toString());
        writer.println("");
      }
      writer.print("</body>");
      writer.print("</html>");
      writer.flush();
    }
  }

// StringWriter created with a given initial buffer size
private class BetterStringWriter extends StringWriter
{
  public BetterStringWriter(int initialSize)
  {
    super(initialSize);
  }
}  

  public void sendRedirect(String location)
    throws IOException
  {
    // The Location header has to be in the list before sendError writes the header with status
    // 302.
    setHeader("Location", location);
    sendError(HttpServletResponse.SC_MOVED_TEMPORARILY);
  }

  public void setHeader(String name, String value)
  {
    checkReset();
    // Content-Length in any letter case marks the length as known, exactly like setContentLength.
    if (name.equalsIgnoreCase("Content-Length"))
      contentLengthSet = true;

    if (name.equalsIgnoreCase("transfer-encoding")
      && value.equalsIgnoreCase("chunked"))
    {
      // On HTTP versions without chunking, the whole header is dropped, so the body goes unframed
      // and, with no length, the connection closes.
      if (!chunksEnabled) return;
      chunked = true;
    }

    String[] header = {name, value};
    headerList.addElement(header);
  }

  public void setIntHeader(String name, int value)
  {
    checkReset();
    // Unlike setHeader, this does not check for a chunked Transfer-Encoding.
    if (name.equalsIgnoreCase("Content-Length"))
      contentLengthSet = true;
    String[] header = {name, Integer.toString(value)};
    headerList.addElement(header);
  }

  public void setDateHeader(String name, long date)
  {
    checkReset();
    String[] header = {name, HttpDateFormat.format(date)};
    headerList.addElement(header);
  }

  public void setStatus(int sc)
  {
    setStatus(sc, null);
  }

  public void setStatus(int sc, String sm)
  {
    checkReset();
    statusCode = sc;
    statusMessage = sm;
  }

  /**
   * The header list keeps every header set, so adding is setting.
   */
  public void addHeader(String name, String value) { setHeader(name, value); }

  public void addIntHeader(String name, int value) { setIntHeader(name, value); }

  public void addDateHeader(String name, long date) { setDateHeader(name, date); }

  /**
   * Nothing is buffered in the response: the header goes out on the first
   * getWriter or getOutputStream, so the size is 0 and cannot be set.
   */
  public int getBufferSize() { return 0; }

  public void setBufferSize(int size) { }

  public boolean isCommitted() { return headerComplete; }

  /**
   * Commit the header and flush what has been written.
   */
  public void flushBuffer()
    throws IOException
  {
    // The header is committed first, so flushed body bytes can never precede it.
    if (!headerComplete) writeHeader();
    if (chunkedWriter != null) chunkedWriter.flush();
    if (writer != null) writer.flush();
    if (servletOutput != null) servletOutput.flush();
  }

  /**
   * Clear the status and headers of an uncommitted response.
   */
  public void reset()
  {
    // Once committed, the header is already on the wire and cannot be cleared; headerOnly and
    // chunksEnabled are kept.
    if (headerComplete) throw new IllegalStateException("Response already committed");
    statusCode = 200;
    statusMessage = null;
    contentType = null;
    charset = null;
    chunked = false;
    contentLengthSet = false;
    headerList.removeAllElements();
  }

  /**
   * The locale is not tracked; the server's default is given.
   */
  public Locale getLocale() { return Locale.getDefault(); }

  public void setLocale(Locale locale) { }

////////////////////////////////////////////////////////////////
// Public Methods
////////////////////////////////////////////////////////////////

  public void setHeaderOnly(boolean isHead)
  {
    // When true, body writes are discarded, but the header is still sent.
    headerOnly = isHead;
  }

  /**
   * Cleanup response.
   */
  public void completeResponse()
    throws IOException
  {
    // Forces the header out even if the servlet wrote nothing, and for chunked responses creates
    // the chunked stream so it can be closed below.
    getOutputStream();

    if (servletOutput != null)
    {
      // Chunked streams are closed; a plain stream is only flushed, which leaves the connection
      // usable for the next request.
      if (chunked)
      {
        servletOutput.close();
      }
      else
      {
        servletOutput.flush();
      }
    }
    if (chunkedWriter != null)
    {
      chunkedWriter.close();
    }
    if (writer != null)
    {
      writer.flush();
    }
  }

  /**
   * Responses must close the connection if they don't
   * have a preset content length or aren't chunked.
   */
  public boolean shouldClose()
  {
    // E.g. Content-Length set gives false; neither length nor chunking gives true, matching the
    // Connection: close header sent by writeHeader.
    return ((!contentLengthSet) && (!chunked));
  }

  /**
   * Dumps the response's HTTP header and information.
   */
  public void dumpResponse(OutputStream out)
  {
    // Mirrors the header layout with tab-indented lines for trace output; it writes nothing to the
    // connection. If called before writeHeader, the status message may print as null.
    PrintWriter w = new PrintWriter(out, false);

    w.print('\t');
    w.print("HTTP/");
    w.print(majorVersion);
    w.print('.');
    w.print(minorVersion);
    w.print(' ');
    w.print(statusCode);
    w.print(' ');
    w.print(statusMessage);
    w.print("\r\n");

    for (int i=0; i<headerList.size(); i++)
    {
      String[] header = (String[])headerList.elementAt(i);
      w.print('\t');
      w.print(header[0]);
      w.print(": ");
      w.print(header[1]);
      w.print("\r\n");
    }

    Release release = Nre.getCoreRelease();

    w.print("\t");
    w.print("Server: ");
    w.print("Niagara Web Server/1.1");
    w.print("\r\n");

    if (release != null)
    {
      w.print(new StringBuffer().append("\t").append("Niagara-Release").toString());
      w.print(": ");
      w.print(release.toString());
      w.print("\r\n");
    }
    
    if (Nre.platform().isFlashFileSystem())
    {
      w.print("Niagara-ffs");
      w.print(": ");
      w.print("true");
      w.print("\r\n");
    }

    if ((!contentLengthSet) && (!chunked))
    {
      w.print("\t");
      w.print("Connection: close");
      w.print("\r\n");
    }

    w.print("\r\n");
    w.flush();
  }

////////////////////////////////////////////////////////////////
// Protected Methods
////////////////////////////////////////////////////////////////

  /**
   * Will write out the buffered header information.
   */
  protected void writeHeader()
    throws IOException
  {
    if (headerComplete) return;

    // Forces Content-Length: 0 for status 100. headerComplete is still false, so the checkReset
    // inside setContentLength clears nothing.
    if (statusCode == 100)
    {
      setContentLength(0);
    }

    if (statusMessage == null)
      statusMessage = HttpConst.getReasonPhrase(statusCode);

    // The header is written with a plain writer in the platform default encoding, not the content
    // type's charset.
    writer = new PrintWriter(respOut, false);

    writer.print("HTTP/");
    writer.print(majorVersion);
    writer.print('.');
    writer.print(minorVersion);
    writer.print(' ');
    writer.print(statusCode);
    writer.print(' ');
    writer.print(statusMessage);
    writer.print("\r\n");

    for (int i=0; i<headerList.size(); i++)
    {
      String[] header = (String[])headerList.elementAt(i);
      writer.print(header[0]);
      writer.print(": ");
      writer.print(header[1]);
      writer.print("\r\n");
    }

    Release release = Nre.getCoreRelease();

    writer.print("Server: ");
    writer.print("Niagara Web Server/1.1");
    writer.print("\r\n");

    if (release != null)
    {
      writer.print("Niagara-Release");
      writer.print(": ");
      writer.print(release.toString());
      writer.print("\r\n");
    }
    if (Nre.platform().isFlashFileSystem())
    {
      writer.print("Niagara-ffs");
      writer.print(": ");
      writer.print("true");
      writer.print("\r\n");
    }

    if ((!contentLengthSet) && (!chunked))
    {
      writer.print("Connection: close");
      writer.print("\r\n");
    }

    writer.print("\r\n");
    // The flag is set before flushing, so a failed flush still counts the response as committed.
    headerComplete = true;

    writer.flush();
    // The body writer is built here, so a charset set after the header is ignored.
    writer = createWriter(respOut);
  }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public THttpServletResponse(OutputStream out, int maj, int min)
  {
    respOut = out;
    majorVersion = maj;
    minorVersion = min;

    headerList = new Vector(5);

    // E.g. HTTP/1.1 enables chunking, while HTTP/1.0 disables it.
    if ((maj>=1) && (min>=1))
    {
      chunksEnabled = true;
    }
    else
    {
      chunksEnabled = false;
    }
  }

} //THttpServletResponse
