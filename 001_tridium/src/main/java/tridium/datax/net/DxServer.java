/*
 * Servlet endpoint with two modes. GET opens a long-lived duplex exchange: it writes the servlet's
 * local attributes, reads the client's, then runs the exchange read loop on the request thread
 * until the connection closes, which matches DxClient reading first and writing second. POST
 * serves a single request: it reads one set, routes it by its "request" attribute to an installed
 * handler, and writes the handler's set back as the reply. Both modes share one handler table and
 * one listener list.
 */
package tridium.datax.net;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tridium.datax.DxConst;
import tridium.datax.DxSet;
import tridium.datax.io.DxIOUtil;
import tridium.datax.io.DxInputStream;
import tridium.datax.io.DxOutputStream;
import tridium.datax.types.DxString;

public class DxServer extends HttpServlet
  implements DxConst
{
  public DxServer() { super(); }

  public DxServer(Hashtable localHashedTable)
  {
    super();
    // The table is kept by reference; it is sent to every GET client and stored as the local
    // attributes of each exchange.
    this.localAttributes = localHashedTable;
  }

////////////////////////////////////////////////////////////////
// HttpServlet
////////////////////////////////////////////////////////////////
  
  public void doGet(HttpServletRequest req, HttpServletResponse res)
  {
    try
    {
      // write local attributes
      DxOutputStream out = DxIOUtil.createOutput(res.getOutputStream());
      // The server writes before reading, the reverse of the client's order; if both sides read
      // first, both would stay blocked.
      out.writeAttributes(localAttributes);
      out.flush();

      // read client's set      
      Hashtable rset = new Hashtable(3);
      DxInputStream in  = DxIOUtil.createInput(req.getInputStream());
      
      in.readAttributes(rset);
      String user = req.getRemoteUser();
      String rserver = req.getRemoteHost();
      // With no HTTP connection, isRedirected is false and getUrl is null; run returns only after
      // the exchange closes, so the servlet thread is held for the whole session.
      new DxExchange(callbacks, null, in, out, user, rserver, localAttributes, rset).run();
    }
    catch (Exception e)
    {
      error("DxClient connection failed", e);
    }
  }

  public void doPost(HttpServletRequest req, HttpServletResponse res)
    throws IOException
  {
    try
    {
      res.setStatus(100);
      res.getOutputStream();

      // decode the incoming DxSet
      DxInputStream in = DxIOUtil.createInput(req.getInputStream());
      DxSet req2 = new DxSet();
      req2.readExternal(in);
      in.close();

      // get the "request" parameter
      DxString action = (DxString)req2.getAttribute("request");
      // A missing attribute, or one that is not a DxString, ends in the catch with a 500 error.
      if (action == null) throw new Exception("Missing required parameter 'request'");
      String aname = action.getString();

      // set some custom attributes
      req2.putAttribute("remoteUser", new DxString(req.getRemoteUser()));
      // Gives the handler the HTTP caller's user and host, since no exchange is passed to it.
      req2.putAttribute("remoteHost", new DxString(req.getRemoteHost()));

      // route to handler
      DxHandler h = callbacks.getHandler(aname);
      if (h == null) throw new Exception("No handler for request: " + aname);
      // The handler gets a null exchange, so it must take details about the caller from the set.
      DxSet res2 =  h.handleAction(null, aname, req2);

      // a null result is answered with an empty set
      if (res2 == null) res2 = new DxSet();

      // write response
      res.setStatus(200);
      res.setContentType("x-application/tridium-datax");
      DxOutputStream out = DxIOUtil.createOutput(res.getOutputStream());
      res2.writeExternal(out);
      out.flush();
    }
    catch (Exception e)
    {
      error("Cannot service post", e);
      // The exception text becomes the message of the 500 response.
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
    }
  }

  public void error(String msg, Throwable err)
  {
    System.out.println("ERROR: " + msg);
    err.printStackTrace();
  }
  
////////////////////////////////////////////////////////////////
// Handlers
////////////////////////////////////////////////////////////////

  public void installHandler(String action, DxHandler handler)
  {
    callbacks.installHandler(action, handler);
  }

  public void uninstallHandler(String action)
  {
    callbacks.uninstallHandler(action);
  }

  public void uninstallAllHandlers()
  {
    callbacks.uninstallAllHandlers();
  }
  
////////////////////////////////////////////////////////////////
// Listeners
////////////////////////////////////////////////////////////////

  public void addConnectionListener(DxConnectionListener l)
  {
    callbacks.addConnectionListener(l);
  }

  public void removeConnectionListener(DxConnectionListener l)
  {
    callbacks.removeConnectionListener(l);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public Hashtable getLocalAttributes() { return localAttributes; }

  public void setLocalAttributes(Hashtable hashedTable)
  {
    this.localAttributes = hashedTable;
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private DxCallbacks callbacks = new DxCallbacks();
  private Hashtable localAttributes;
}
