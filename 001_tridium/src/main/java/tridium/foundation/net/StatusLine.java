package tridium.foundation.net;

import java.io.IOException;
import java.io.InputStream;

/**
 * StatusLine represents Http StatusLine token.  It reads it from the header of the response
 * and makes the version, statusCode, and message available
 *
 */
public class StatusLine
{
  /**
   * Each reader consumes the stream up to its delimiter, so they must run in the order version,
   * code, message.
   */
  protected void readVersion()
    throws IOException
  {
    StringBuffer buf = new StringBuffer(8);

    int c;
    for(c = in.read(); c != -1 && c != ' '; c = in.read() )
      buf.append( (char)c);
    version = buf.toString();
  }

    public String getVersion(){return version;}

    protected void readStatusCode()
    throws IOException
  {
    StringBuffer buf = new StringBuffer(3);

    int c;
    for(c = in.read(); c != -1 && c != ' '; c = in.read() )
      buf.append( (char)c);
    // For "HTTP/1.1 200 OK" this parses 200. A non-numeric or empty code, as on an empty stream,
    // throws NumberFormatException.
    statusCode = Integer.parseInt(buf.toString());
  }

    public int getStatusCode(){return statusCode;}

    protected void readMessage()
    throws IOException
  {
    StringBuffer buf = new StringBuffer(25);

    int c;
    for(c = in.read(); c != -1 && c != '\r'; c = in.read() )
      buf.append( (char)c);
    // Expects CRLF line endings; the byte after the carriage return is discarded unchecked.
    in.read();  // consume the \n
    message = buf.toString();
  }

    public String getMessage(){return message;}

    /** Copy the Status Line  */
   public String toString()
  {
    return new StringBuffer()
      .append(version)
      .append(" ")
      .append(statusCode)
      .append(" ")
      .append(message).toString();
  }

    /**
     * @param in the input which to read the header from.
     */
    public StatusLine(InputStream in)
    throws IOException
  {
    // Reads the whole status line at once, so the stream is left at the first header line.
    this.in   = in;
    readVersion();
    readStatusCode();
    readMessage();
  }

  private InputStream in;
  private String version;
  private int    statusCode;
  private String message;

}
