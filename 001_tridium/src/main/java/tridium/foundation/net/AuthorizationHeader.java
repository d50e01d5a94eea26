package tridium.foundation.net;

import java.io.IOException;
import java.util.Vector;

/**
 * Parsed HTTP authorization header.
 */
public class AuthorizationHeader
{

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

private String scheme;
private String basicCookie;
private Vector authParams;

//////////////////////////////////////////////////////////////////////////
// Public Methods
//////////////////////////////////////////////////////////////////////////

/**
 * Return the authentication scheme.
 *
 * @return the scheme
 */
public String getScheme() { return scheme; }

/**
 * Return the credentials of a basic scheme header.
 *
 * @return the basic cookie
 */
public String getBasicCookie() { return basicCookie; }

/**
 * Return the name/value pairs of a non-basic scheme header.
 *
 * @return vector of String[2] pairs, or null
 */
public Vector getAuthParams() { return authParams; }


//////////////////////////////////////////////////////////////////////////
// Protected Methods
//////////////////////////////////////////////////////////////////////////

/**
 * Parse the header value.
 *
 * @param header the header value
 */
protected void parse(String header)
  throws IOException
{
  String name, value;
  char c;
  int offset, end, st, len = header.length();

  try
  {
    // The scheme is the text before the first space. Without a space the offset is -1, substring
    // throws, and the catch reports an IOException.
    offset = header.indexOf(' ');
    scheme = header.substring(0,offset);

    if (scheme.equalsIgnoreCase("basic"))
    {
      // For basic, everything after the first space is kept undecoded.
      basicCookie = header.substring(offset + 1);
      return;
    }
    else if (len > offset + 1)
    {
      // Other schemes are parsed as name=value pairs separated by single spaces. "Digest a=1 b=2"
      // gives {"a","1"} and {"b","2"}.
      for (offset += 1; offset < len; ++offset)
      {
        /* the parameter name */
        name = null;
        value = null;

        st = offset;
        // This scans to '='. A name with no '=' runs charAt past the end, which fails the whole
        // parse.
        for (c = header.charAt(offset); offset < len && c != '=';
             c = header.charAt(++offset));
        name = header.substring(st,offset);

        st = ++offset;
        // The value runs to the next space or the end. The offset stops on the space, so the outer
        // ++offset steps past it.
        for (c = header.charAt(offset); offset < len && c != ' ';)
        {
          if (++offset < len)
            c = header.charAt(offset);
        }
        // offset == len means the value ran to the end of the header.
        if (offset == len)
          value = header.substring(st);
        else
          value = header.substring(st,offset);

        // authParams stays null for basic headers and when nothing follows the scheme.
        if (authParams == null)
          authParams = new Vector(2);

        authParams.addElement(new String[] {name,value});
      }
    }
  }
  catch (Exception e)
  {
    // Every parse failure, including index errors, surfaces as this one IOException.
    throw new IOException("Invalid authorization header.");
  }
}


//////////////////////////////////////////////////////////////////////////
// Constructors
//////////////////////////////////////////////////////////////////////////

/**
 * Parse the given header value.
 *
 * @param header the header value
 */
public AuthorizationHeader(String header) throws IOException
{
  parse(header);
}


}
