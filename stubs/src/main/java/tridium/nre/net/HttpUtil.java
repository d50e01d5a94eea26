// Stand-in for the platform layer (tridium.nre.net), written from its callers: reads HTTP header
// blocks (the trailer after a chunked body; HttpConnection's response headers).
package tridium.nre.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class HttpUtil
{
  /**
   * Read "Name: value" lines up to and including the empty line; returns name to value.
   * The table is empty if the first line is already empty.
   */
  public static Hashtable readHeaderFields(InputStream in)
    throws IOException
  {
    Hashtable fields = new Hashtable();
    String line;
    while ((line = readLine(in)) != null && line.length() > 0)
    {
      int colon = line.indexOf(':');
      if (colon > 0)
        fields.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
    }
    return fields;
  }

  /**
   * Read one line ended by LF (a CR before it is dropped), byte by byte so nothing after the line
   * is consumed; null at end of stream.
   */
  static String readLine(InputStream in)
    throws IOException
  {
    ByteArrayOutputStream buf = new ByteArrayOutputStream(80);
    int c;
    while ((c = in.read()) != -1 && c != '\n')
      buf.write(c);
    if (c == -1 && buf.size() == 0) return null;
    String s = buf.toString("ISO-8859-1");
    return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
  }
}
