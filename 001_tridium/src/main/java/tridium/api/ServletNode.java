/*
 * Abstract base for nodes that serve HTTP requests through an inner servlet. Once the "webUi"
 * license feature is confirmed, doInit creates the node database, registers the servlet under the
 * urlPrefix property when it is set, and then calls the subclass hook doServletInit. MyServlet
 * forwards each request to the node's overridable doGet, doPost, doPut or doDelete, and afterwards
 * returns that thread's application database connection. getAppDatabase borrows one connection per
 * thread from the database service, and freeAppDatabase gives it back. On the master, a change to
 * urlPrefix re-registers the servlet.
 */
package tridium.api;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tridium.foundation.Alert;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.net.TServlet;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeInfo;
import tridium.nre.LicenseException;
import tridium.nre.Nre;
import tridium.services.DatabaseService;

public abstract class ServletNode extends Node {

//////////////////////////////////////////////////////////////////////////
// Node Lifetime
//////////////////////////////////////////////////////////////////////////

  protected static final int
    FIRST_INDEX     = 4,

    DESCRIPTION     = 0 + FIRST_INDEX,
    URL_PREFIX      = 1 + FIRST_INDEX,

    LAST_INDEX      = 1 + FIRST_INDEX;

  public String getType()
  {
    return super.getType();
  }

  public final void doInit()
  {
    try
    {
      // If the feature check throws, the method returns before the servlet is created, so nodeDb
      // and myServlet stay null and doCleanup later skips the cleanup hook.
      Nre.license().checkFeature("webUi");
      isLicensed = true;
    }
    catch(LicenseException e)
    {
      Sys.alert(new Alert(4, this, e.getMessage()));
      isLicensed = false;
      return;
    }

    // create db
    nodeDb = new NodeDatabase(this);

    // mount servlet
    try
    {
      myServlet = new MyServlet();
      // The servlet is registered only when urlPrefix is not the default empty string. If
      // registration throws, doServletInit is skipped and the error is only reported as an alert.
      if (!isPropertyDefault(URL_PREFIX)) myServlet.register(getString(URL_PREFIX), false);
      doServletInit();
    }
    catch (Exception e)
    {
      Sys.alert(new Alert(4, this, "Failed to initialize", e));
    }
    // Returns any connection that doServletInit borrowed on this thread, because thread-local
    // connections stay held until they are freed explicitly.
    freeAppDatabase();
  }

  public final void doCleanup()
  {
    // Unlicensed nodes never ran doServletInit, so there is nothing to clean up.
    if (!isLicensed) return;

    try
    {
      doServletCleanup();
    }
    catch (Exception e)
    {
      Sys.alert(new Alert(4, this, "Failed to cleanup", e));
    }
    nodeDb = null;
    freeAppDatabase();
  }

  public void doServletInit() throws Exception
  {
  }

  public void doServletCleanup() throws Exception
  {
  }

  public final int[] getViews()
  {
    return new int[] { 2, 3 };
  }

//////////////////////////////////////////////////////////////////////////
// Database
//////////////////////////////////////////////////////////////////////////

  public final NodeDatabase getNodeDatabase()
  {
    return nodeDb;
  }

  public final Connection getAppDatabase()
    throws SQLException, InterruptedException
  {
    Connection c = appDb.get();
    // A connection is borrowed lazily on the first call from a thread, and later calls on the same
    // thread reuse it until freeAppDatabase runs.
    if (c == null) appDb.set(c = getDatabaseService().getConnection());
    return c;
  }

  public final void freeAppDatabase()
  {
    Connection c = appDb.get();
    if (c != null)
    {
      try
      {
        // The thread slot is cleared before the connection is handed back, so even if
        // freeConnection throws, this thread will not reuse the returned connection.
        appDb.remove();
        getDatabaseService().freeConnection(c);
      }
      catch(Exception e) { e.printStackTrace(); }
    }
  }

  private final DatabaseService getDatabaseService()
  {
    // The service lookup result is cast through Object to DatabaseService.
    return (DatabaseService)(Object)Sys.service(4);
  }

//////////////////////////////////////////////////////////////////////////
// Servlet Management Api
//////////////////////////////////////////////////////////////////////////

  public String getServletUrlPrefix()
  {
    return getString(URL_PREFIX);
  }

//////////////////////////////////////////////////////////////////////////
// Servlet Api
//////////////////////////////////////////////////////////////////////////

  public String getUriWithNoPrefix(HttpServletRequest req)
  {
    return TServlet.getRequestURINoPrefix(req);
  }

  public void doGet(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    // Unlike the other methods, which answer 405, GET falls back to 501 until a subclass overrides
    // it.
    resp.sendError(resp.SC_NOT_IMPLEMENTED);
  }

  public void doPost(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException
  {
    resp.sendError(resp.SC_METHOD_NOT_ALLOWED);
  }

  public void doPut(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException
  {
    resp.sendError(resp.SC_METHOD_NOT_ALLOWED);
  }

  public void doDelete(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException
  {
    resp.sendError(resp.SC_METHOD_NOT_ALLOWED);
  }

//////////////////////////////////////////////////////////////////////////
// Misc
//////////////////////////////////////////////////////////////////////////

  public ServletConfig getServletConfig()
  {
    // This is null when the license check failed or before doInit has created the servlet.
    if (myServlet == null) return null;
    return myServlet.getServletConfig();
  }

  public final void notifyPropertyChange(NodePropertyChangeEvent event)
  {
    // The property is matched by its index. urlPrefix changes are handled here and not passed to
    // super, and re-registration happens only on the master once the servlet exists.
    if (event.getProperty() == URL_PREFIX)
    {
      if (isMaster())
      {
        if (myServlet != null) myServlet.register(getString(URL_PREFIX), false);
      }
    }
    else super.notifyPropertyChange(event);
  }

//////////////////////////////////////////////////////////////////////////
// Servlet Helpers
//////////////////////////////////////////////////////////////////////////

  public static String getPostField(String name, Hashtable nameValuePairs)
  {
    return TServlet.getPostField(name, nameValuePairs);
  }

  public static String[] getPostFieldArray(String name, Hashtable nameValuePairs)
  {
    return TServlet.getPostFieldArray(name, nameValuePairs);
  }



//////////////////////////////////////////////////////////////////////////
// Misc
//////////////////////////////////////////////////////////////////////////

  /**
   * Returns a File pointing to the directory of the current project.
   */
  public File getProjectPath()
  {
    return new File(Nre.platform().project());
  }

//////////////////////////////////////////////////////////////////////////
// Inner-Class: MyServlet
//////////////////////////////////////////////////////////////////////////

  class MyServlet extends TServlet
  {
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws IOException
    {
      // Handler exceptions are printed rather than sent to the container, and finally returns the
      // thread's connection even when the handler fails.
      try { ServletNode.this.doGet(req, resp); }
      catch(Exception e) { e.printStackTrace(); }
      finally { ServletNode.this.freeAppDatabase(); }
    }

    public void doPost(HttpServletRequest req, HttpServletResponse resp)
      throws IOException
    {
      try { ServletNode.this.doPost(req, resp); }
      catch(Exception e) { e.printStackTrace(); }
      finally { ServletNode.this.freeAppDatabase(); }
    }

    public void doPut(HttpServletRequest req, HttpServletResponse resp)
      throws IOException
    {
      try { ServletNode.this.doPut(req, resp); }
      catch(Exception e) { e.printStackTrace(); }
      finally { ServletNode.this.freeAppDatabase(); }
    }

    public void doDelete(HttpServletRequest req, HttpServletResponse resp)
      throws IOException
    {
      try { ServletNode.this.doDelete(req, resp); }
      catch(Exception e) { e.printStackTrace(); }
      finally { ServletNode.this.freeAppDatabase(); }
    }
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  private boolean isLicensed;
  /**
   * Set only in doInit and used both for registration and for getServletConfig.
   */
  private MyServlet myServlet;
  /**
   * Cleared in doCleanup, so getNodeDatabase returns null after cleanup or if the license check
   * failed.
   */
  private NodeDatabase nodeDb;
  // one per request thread, so concurrent requests neither share nor free each other's
  private final ThreadLocal<Connection> appDb = new ThreadLocal<Connection>();

//////////////////////////////////////////////////////////////////////////
// Static
//////////////////////////////////////////////////////////////////////////

  public NodeInfo getStaticInfo() { return nodeInfo; }

  /**
   * Extends the parent node's property table up to LAST_INDEX, so the indices for description and
   * urlPrefix come directly after the parent's properties.
   */
  protected static final NodeInfo nodeInfo = new NodeInfo(Node.nodeInfo, LAST_INDEX);
  static
  {
    nodeInfo.add(DESCRIPTION, "description",
      9, 4, 4,
      new DsString(""));
    // The empty-string default is what doInit tests with isPropertyDefault when deciding whether
    // to register the servlet at startup.
    nodeInfo.add(URL_PREFIX, "urlPrefix",
      9, 4, 1114116,
      new DsString(""));
  }

}
