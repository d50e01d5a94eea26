package tridium.foundation.net;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

import tridium.foundation.Alert;
import tridium.foundation.Enum;
import tridium.foundation.Station;
import tridium.foundation.Sys;
import tridium.foundation.TRuntimeException;
import tridium.foundation.dataspecies.DsUser;
import tridium.foundation.dataspecies.DsUserList;
import tridium.nre.Nre;

/**
 * The station's network side: the web server with its servlets and
 * authentication, and the datagram server carrying keep-alives between
 * stations.  There is one, from Sys.net().
 */
public class NetDriver
  implements UserValidator
{

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  public NetDriver()
  {
  }

  /**
   * Create the servers; nothing listens until startWebServer.
   */
  public void start()
  {
    // -1 is the port until initWebServer reads the station's ports.
    webServer = new TWebServer(-1);
    datagramServer = new DatagramServer(-1);
  }

  /**
   * Set up the web server from the station: HTTP port, HTTPS port when
   * SSL is enabled, authentication, document root (the platform home),
   * the default file servlet and the db servlet.  The datagram server
   * answers on the HTTP port number.
   */
  public void initWebServer(Station station)
  {
    httpPort = station.getInt(Station.HTTP_PORT);
    // An HTTPS port of -1 stands for SSL turned off.
    httpsPort = station.getBoolean(Station.ENABLE_SSL) ? station.getInt(Station.HTTPS_PORT) : -1;
    webServer.setPort(httpPort);
    webServer.setSecurePort(httpsPort);

    // The realm must be set first, because setAuthenticationType passes it to the
    // BasicAuthenticator it builds.
    realm = station.getName();
    setAuthenticationType(station.getEnum(Station.AUTHENTICATION));

    webServer.setDocumentRoot(Nre.platform().home());
    try
    {
      webServer.setDefaultServlet(new FileServlet());
    }
    catch (ServletException e)
    {
      // If the file servlet cannot be set, an alert is raised and setup goes on, so the db servlet
      // is still registered.
      Sys.alert(new Alert(Alert.ERROR, "NetDriver.initWebServer", "Cannot set up file servlet", e));
    }
    // allowReplace is false, so a second call to initWebServer throws a TRuntimeException because
    // "db" is already taken.
    registerServlet("db", new DbServlet(), false);

    // The datagram server uses the same port number as HTTP.
    datagramServer.setPort(httpPort);
    datagramServer.setStationName(station.getName());
  }

  /**
   * Start listening for HTTP requests and datagrams.
   */
  public void startWebServer()
  {
    webServer.start();
    // The datagram server runs on a thread of its own, started here on each call.
    new Thread(datagramServer, "DatagramServer").start();
  }

  public TWebServer getWebServer() { return webServer; }

////////////////////////////////////////////////////////////////
// Authentication
////////////////////////////////////////////////////////////////

  /**
   * Basic authentication against the station's users, or none.
   */
  public void setAuthenticationType(Enum auth)
  {
    // Enums are compared by ordinal, not by identity. A null or any other value turns
    // authentication off.
    if (auth != null && auth.getOrdinal() == Station.AUTH_BASIC.getOrdinal())
      webServer.setAuthenticator(new BasicAuthenticator(realm, this));
    else
      webServer.setAuthenticator(null);
  }

  /**
   * True if the station has an enabled user with this name and password.
   */
  public boolean validateUser(String username, String password)
  {
    Station station = Sys.station();
    // No station or no user name means no login at all.
    if (station == null || username == null) return false;
    DsUser user = ((DsUserList)station.get(Station.USER_LIST)).validate(username, password);
    // A disabled user is refused even when the password matches.
    return user != null && user.isEnabled();
  }

////////////////////////////////////////////////////////////////
// Servlets
////////////////////////////////////////////////////////////////

  /**
   * Register a servlet under the first path segment name.
   *
   * @throws TRuntimeException if the name is taken and allowReplace is false.
   */
  public void registerServlet(String name, Servlet servlet, boolean allowReplace)
  {
    try
    {
      webServer.registerServlet(name, servlet, allowReplace);
    }
    catch (ServletException e)
    {
      throw new TRuntimeException(Sys.E_UNEXPECTED_ERROR, e);
    }
  }

  public void unregisterServlet(String name)
  {
    webServer.unregisterServlet(name);
  }

  /**
   * Add a servlet offering node views to the db servlet.
   */
  public void registerBrowserViewServlet(BrowserViewServlet servlet)
  {
    // Remove then add keeps one entry per servlet and moves a servlet that registers again to the
    // end.
    browserViewServlets.removeElement(servlet);
    browserViewServlets.addElement(servlet);
  }

  /**
   * This is the live vector, not a copy.
   */
  public Vector getBrowserViewServlets() { return browserViewServlets; }

  public String[] getPublicDirectories() { return webServer.getPublicDirectories(); }

////////////////////////////////////////////////////////////////
// Datagrams
////////////////////////////////////////////////////////////////

  public void sendDatagram(InetAddress addr, int port, byte[] data)
    throws IOException
  {
    datagramServer.sendDatagram(addr, port, data);
  }

  public void addKeepAliveListener(KeepAliveListener l)
  {
    datagramServer.addKeepAliveListener(l);
  }

  public void removeKeepAliveListener(KeepAliveListener l)
  {
    datagramServer.removeKeepAliveListener(l);
  }

////////////////////////////////////////////////////////////////
// Hosts
////////////////////////////////////////////////////////////////

  public String getLocalHostName() { return Sys.getLocalHostName(); }

  /**
   * Should the web server look up the names of remote hosts: no, it
   * logs them by address.
   */
  public boolean resolveIpToHostName() { return false; }

////////////////////////////////////////////////////////////////
// Debugging
////////////////////////////////////////////////////////////////

  /**
   * Web server tracing at this level (1 connections, 2 routing and
   * files, 3 requests and responses) follows the station's /dump*
   * switches: /dumpFiles gives level 2, /dumpRequests or /dumpResponses 3.
   */
  public boolean trace(int level)
  {
    // Example: with only /dumpFiles on, the cut-off is 2, so trace(1) and trace(2) are true and
    // trace(3) is false.
    int on = (TWebServer.dumpRequests || TWebServer.dumpResponses) ? 3 : TWebServer.dumpFiles ? 2 : 0;
    return level <= on;
  }

  public void dumpStatus(PrintWriter out)
  {
    out.println("Web server:");
    out.println("  HTTP port       : " + httpPort);
    out.println("  HTTPS port      : " + httpsPort);
    out.println("  Document root   : " + webServer.getDocumentRoot());
    out.println("  Authentication  : " + (webServer.getAuthenticator() == null ? "none" : "basic"));
    webServer.dumpStatus(out);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private TWebServer webServer;
  private DatagramServer datagramServer;
  private Vector browserViewServlets = new Vector();
  private String realm;
  private int httpPort = -1;
  private int httpsPort = -1;

} //class NetDriver
