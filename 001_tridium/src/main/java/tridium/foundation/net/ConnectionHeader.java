package tridium.foundation.net;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Parsed HTTP connection header.
 */
public class ConnectionHeader
{

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////
private Vector tokenList;
private boolean doClose = false;


//////////////////////////////////////////////////////////////////////////
// Methods
//////////////////////////////////////////////////////////////////////////

/**
 * Return the header tokens.
 *
 * @return the tokens
 */
public Enumeration getTokens()
{
  // Returns an empty enumeration, never null, when the header had no tokens.
  if (tokenList != null)
    return tokenList.elements();
  return new Vector(0).elements();
}

/**
 * Return whether the header contains a "close" token.
 *
 * @return true if the connection is to be closed
 */
public boolean isClose() { return doClose; }

/**
 * Check for a token, ignoring case.
 *
 * @return true if the token is present
 */
public boolean contains(String str)
{
  if (tokenList == null)
    return false;
  for (int i=0; i<tokenList.size(); i++)
  {
    // This is a linear scan that ignores case.
    if (((String)tokenList.elementAt(i)).equalsIgnoreCase(str))
      return true;
  }
  return false;
}


//////////////////////////////////////////////////////////////////////////
// Constructors
//////////////////////////////////////////////////////////////////////////

/**
 * Parse the header value.
 *
 * @param connStr the header value
 */
public ConnectionHeader(String connStr)
{
  // Both comma and space act as delimiters, so "keep-alive, close" yields two tokens. An empty or
  // delimiter-only string leaves tokenList null.
  StringTokenizer tokens =  new StringTokenizer(connStr, ", ");
  if (tokens.hasMoreTokens())
  {
    tokenList =  new Vector(2);
    String token;
    while (tokens.hasMoreTokens())
    {
      tokenList.addElement(token = tokens.nextToken());
      // doClose is set when any token equals "close", ignoring case.
      if (token.equalsIgnoreCase("close"))
        doClose = true;
    }
  }
}


} // End class ConnectionHeader
