package tridium.foundation.net;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tridium.nre.net.HttpConst;
import tridium.nre.util.Base64Encoder;

/**
 * The BasicAuthenticator does an authentication that includes specifying a user
 * name and password on the header.  The password is sent over the wire in the
 * clear.  The BasicAuthenticator will first look for the authorization header
 * on the request and if that is not specified, look next for a "ducat" cookie.
 */
public class BasicAuthenticator
  implements Authenticator
{

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

/** The realm given to unauthenticated users. */
private String realm;
/** Used to validate user/password combinations */
private UserValidator validator;


//////////////////////////////////////////////////////////////////////////
// Authenticator Interface
//////////////////////////////////////////////////////////////////////////

/**
 * Authenticate the request with the default validator.
 *
 * @param req the request
 * @param res the response
 *
 * @return true if the request is authenticated
 */
public boolean authenticate(
    HttpServletRequest   req,
    HttpServletResponse res)
  throws IOException
{
  return authenticate(req,res,validator);
}

public boolean authenticate(
    HttpServletRequest  req,
    HttpServletResponse res,
    UserValidator       validator)
  throws IOException
{
  // first setup our validator
  if (validator == null)
    validator = this.validator;

  // handle the case where authentication is turned off
  if (validator == null)
    return true;

  // first look for a header
  String header = req.getHeader("authorization");
  if (header == null)
  {
    // no header - check for authentication cookie
    if (authenticateCookie(req, validator))
      return true;
    else
    {
      sendAuthResponse(res);
      return false;
    }
  }

  // parse it out - we are only supporting basic authentication
  int pos = header.indexOf(' ');
  if (pos == -1)
  {
    sendAuthResponse(res);
    return false;
  }
  String method = header.substring(0, pos);
  if (!method.equalsIgnoreCase("basic"))
  {
    sendAuthResponse(res);
    return false;
  }

  // get the login and password
  String loginPswd = Base64Encoder.decodeToString(header.substring(pos+1));
  pos = loginPswd.indexOf(':');
  if (pos == -1)
  {
    sendAuthResponse(res);
    return false;
  }
  String login = loginPswd.substring(0,pos);
  String pswd  = loginPswd.substring(pos+1);

  // validate the user
  if (!validator.validateUser(login, pswd))
  {
    sendAuthResponse(res);
    return false;
  }

  // request has been validated - remember the credentials in a ducat cookie
  if (getAuthCookie(req) == null)
  {
    StringBuffer buf = new StringBuffer();
    buf.append(login);
    if (pswd != null && pswd.length() > 0)
      buf.append('@').append(pswd);
    // HttpOnly keeps it from page scripts; the servlet 2.2 Cookie cannot say so
    res.addHeader("Set-Cookie", "ducat=" + Base64Encoder.encode(buf.toString()) + "; HttpOnly");
  }
  return true;
}

public boolean authenticateCookie(
    HttpServletRequest req,
    UserValidator      validator)
{
  try
  {
    // Make sure there is a cookie
    Cookie ducatCookie = getAuthCookie(req);
    if (ducatCookie == null)
      return false;

    // Make sure it is not empty and decode it
    String data = ducatCookie.getValue();
    if (data == null || data.length() == 0)
      return false;
    String unPacked = Base64Encoder.decodeToString(data);

    // Parse the ducat data
    int index = unPacked.indexOf('@');
    if (index < 0)
      return validator.validateUser(unPacked, "");
    else
    {
      String user = unPacked.substring(0, index);
      String pass = unPacked.substring(index+1);
      return validator.validateUser(user, pass);
    }
  }
  catch(Exception e) { return false; }
}

private final Cookie getAuthCookie(HttpServletRequest req)
{
  try
  {
    Cookie[] cookies = req.getCookies();
    if (cookies == null || cookies.length == 0 )
      return null;
    for (int i=cookies.length-1; i>=0; i--)
    {
      if (cookies[i].getName().equals("ducat"))
        return cookies[i];
    }
  }
  catch(Exception e) { return null; }
  return null;
}

private final void sendAuthResponse(HttpServletResponse res)
  throws IOException
{
  StringBuffer b = new StringBuffer(512);
  b.append("<HTML>\n");
  b.append("<BODY>\n");
  b.append("<H1>").append(401);
  b.append(": ").append(HttpConst.getReasonPhrase(401));
  b.append("</H1>\n");
  b.append("Access to the requested resource is restricted.  ");
  b.append("User authentication is required.\n");
  b.append("</BODY>\n");
  b.append("</HTML>\n");

  res.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
  res.setContentLength(b.length());
  res.setStatus(401);
  PrintWriter w = res.getWriter();
  w.print(b.toString());
  w.flush();
}


//////////////////////////////////////////////////////////////////////////
// Constructors
//////////////////////////////////////////////////////////////////////////

/**
 * Construct with the realm and the default validator.
 *
 * @param realm the realm given to unauthenticated users
 * @param validator the default user validator
 */
public BasicAuthenticator(String realm, UserValidator validator)
{
  this.realm     = realm;
  this.validator = validator;
}


} // End class BasicAuthenticator
