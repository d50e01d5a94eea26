package tridium.foundation.net;

import java.io.IOException;
import java.net.URL;

import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsUser;
import tridium.nre.net.HttpConnection;

/**
 * THttpConnection extends HttpConnection to provide open methods that
 * take a session ID from the station's SessionManager.
 */
public class THttpConnection extends HttpConnection
{
  public THttpConnection(URL url)
  {
    super(url);
  }
  
 /**
  * Open the connection to the server.
  *
  * @param session    A TCP session ID from the station's SessionManager.
  *                   If this ID is not -1, the session's user userName and
  *                   password are passed to the HTTP server to enable the
  *                   server to create authorization headers. 
  *
  * @return  The response code received from the server.
  *
  * @throws  IOException
  */
  public int open(int session)
    throws IOException
  {
    String userName = null;
    String password = null;
    
    // A session of -1 means none. With no session or no user, null credentials are passed on.
    if (session != -1)
    {
      DsUser user = Sys.sm().session(session).getUser();
      if (user != null)
      {
        userName = user.getUserName();
        password = user.getPassword();
      }
    }
    
    return open(userName,password);
  }
  
 /**
  * Open the connection to the server.
  *
  * @param session    A TCP session ID from the station's SessionManager.
  *                   If the userName String is null, the session's user userName 
  *                   and password are passed to the HTTP server to enable the
  *                   server to create authorization headers. This parameter is
  *                   ignored if the userName String is non-null.
  * @param userName   The userName to pass to the Http server. If null, and the
  *                   session is not -1, uses the session's userName.
  * @param password   The password to pass to the Http server. If userName is null,
  *                   and the session is not -1, uses the session's password.
  *
  * @return  The response code received from the server.
  *
  * @throws  IOException
  */
  public int open(int session, String userName, String password)
    throws IOException
  {
    // An explicit userName wins and its password is used as given. The session user is looked up
    // only when userName is null.
    if (userName == null && session != -1)
    {
      DsUser user = Sys.sm().session(session).getUser();
      if (user != null)
      {
        userName = user.getUserName();
        password = user.getPassword();
      }
    }
    
    return open(userName,password);
  }
}
