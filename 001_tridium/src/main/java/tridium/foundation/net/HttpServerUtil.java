package tridium.foundation.net;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Query string helpers for the servlets.
 */
public class HttpServerUtil
{

//////////////////////////////////////////////////////////////////////////
// Query Strings
//////////////////////////////////////////////////////////////////////////

/**
 * Parse "name=value&name2=value2" into a table of String values.  Names
 * are lower-cased (callers look them up that way), values are decoded,
 * a name without '=' maps to "" and a repeated name keeps its last value.
 * A null query gives an empty table.
 */
public static Hashtable parseQueryString(String query)
{
  Hashtable t = new Hashtable();
  if (query == null) return t;

  StringTokenizer st = new StringTokenizer(query, "&");
  while (st.hasMoreTokens())
  {
    String pair = st.nextToken();
    int eq = pair.indexOf('=');
    String name  = (eq < 0) ? pair : pair.substring(0, eq);
    String value = (eq < 0) ? "" : pair.substring(eq+1);
    // StringTokenizer already skips the empty pieces of "a&&b". A token like "=x" has an empty
    // name and is dropped.
    if (name.length() == 0) continue;
    // The name is decoded before it is lower-cased, so "%55ser" is looked up as "user".
    t.put(decode(name).toLowerCase(), decode(value));
  }
  return t;
}

/**
 * Encode a value for use in a query string.
 */
public static String toQueryString(String value)
{
  // UTF-8 is a charset every Java runtime must support, so this catch is not expected to run.
  try { return URLEncoder.encode(value, "UTF-8"); }
  catch (java.io.UnsupportedEncodingException e) { throw new RuntimeException(e.toString()); }
}

private static String decode(String s)
{
  // a malformed escape is kept as it came
  try { return URLDecoder.decode(s, "UTF-8"); }
  catch (Exception e) { return s; }
}

}
