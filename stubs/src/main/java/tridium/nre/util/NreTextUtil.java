// Stand-in for the platform layer (tridium.nre.util), written from its callers (and from TextUtil,
// which extends it and calls digit/hexDigit unqualified).
package tridium.nre.util;

import java.util.Locale;

/**
 * Static text helpers.
 */
public class NreTextUtil
{
  /** n blanks; "" if n <= 0. */
  public static String getSpaces(int n)
  {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < n; ++i) buf.append(' ');
    return buf.toString();
  }

  /** s padded on the right with blanks to width; longer strings are returned as they are. */
  public static String pad(String s, int width)
  {
    return s + getSpaces(width - s.length());
  }

  /** Lower case, independent of the default locale. */
  public static String toLowerCase(String s)
  {
    return s.toLowerCase(Locale.ROOT);
  }

  public static int toLowerCase(int ch)
  {
    return Character.toLowerCase(ch);
  }

  /** A duration as "[N day(s) ]hh:mm:ss". */
  public static String getDurationString(long millis)
  {
    long secs = millis / 1000;
    long days = secs / 86400;
    StringBuffer buf = new StringBuffer();
    if (days > 0) buf.append(days).append(days == 1 ? " day " : " days ");
    buf.append(two((secs / 3600) % 24)).append(':').append(two((secs / 60) % 60)).append(':').append(two(secs % 60));
    return buf.toString();
  }

  /** The value of a hex digit; IllegalArgumentException for any other char. */
  public static int hexDigit(char c)
  {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    throw new IllegalArgumentException("Not a hex digit: " + c);
  }

  /** The value of a decimal digit; IllegalArgumentException for any other char. */
  public static int digit(char c)
  {
    if (c >= '0' && c <= '9') return c - '0';
    throw new IllegalArgumentException("Not a digit: " + c);
  }

  private static String two(long v)
  {
    return v < 10 ? "0" + v : String.valueOf(v);
  }
}
