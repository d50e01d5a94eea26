// Stand-in for the platform layer (tridium.nre.net), written from its caller
// (THttpServletResponse.setDateHeader): HTTP dates, RFC 1123 in GMT.
package tridium.nre.net;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class HttpDateFormat
{
  /** millis as e.g. "Sun, 06 Nov 1994 08:49:37 GMT". */
  public static synchronized String format(long millis)
  {
    return FORMAT.format(new Date(millis));
  }

  private static final SimpleDateFormat FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
  static
  {
    FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
  }
}
