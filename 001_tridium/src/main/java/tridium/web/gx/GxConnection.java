package tridium.web.gx;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tridium.containers.GxPageNode;
import tridium.foundation.dataspecies.DsColor;
import tridium.foundation.dataspecies.DsUserSecurityMask;
import tridium.foundation.net.TObjectOutputStream;
import tridium.foundation.net.TServlet;
import tridium.foundation.node.Node;
import tridium.foundation.node.Swid;
import tridium.gx.GxNode;
import tridium.gx.data.GxData;
import tridium.nre.Nre;
import tridium.nre.util.IntHashtable;
import tridium.services.WebUiService;
import tridium.web.gx.pub.LoadMsg;

/**
 * GxConnection represents an applet connection.  Each GxApplet
 * uses one connection to the server to receive all graphics
 * messages (such as load and update).
 */
public class GxConnection
{
  /**
   * Send the load message to the applet.  The load message is
   * a composition of all the static and nonstatic data which
   * is used to load the graphics into the applet.
   */
  public void sendLoad(HttpServletRequest request)
    throws Exception
  {
    // get uri
    String uri = TServlet.getRequestURINoPrefix(request);
    // CONNECTION_PREFIX is "/conn/", so cutting one character short keeps its trailing '/' as the
    // lead of the swid path, e.g. "/conn/a/b" becomes "/a/b".
    uri = uri.substring(GxServlet.CONNECTION_PREFIX.length() - 1); // leave lead '/'

    // lookup page node
    Swid swid = new Swid(uri);
    GxPageNode page = (GxPageNode)service.session().prism().lookup(swid);
    this.pageHandle = page.getHandle();

    // get bg color
    DsColor bgc = (DsColor)page.get(18);
    int sbgc = bgc.getRgb();

    // sort gx nodes by z-order
    Node[] nodes = page.getChildrenNodes();
    // Selection-style sort into descending order of enum 5 id: each pass moves the largest
    // remaining id to slot i, so nodes with higher ids are written first. Equal ids are not
    // swapped.
    for(int i=0; i<nodes.length; ++i)
    {
      for(int j=i; j<nodes.length; ++j)
      {
        int zi = nodes[i].getEnum(5).id;
        int zj = nodes[j].getEnum(5).id;
        if (zi >= zj) continue;

        Node t = nodes[i];
        nodes[i] = nodes[j];
        nodes[j] = t;
      }
    }

    // map into gx data
    GxData[] data = new GxData[nodes.length];
    for(int i=0; i<data.length; ++i)
      data[i] = ((GxNode)nodes[i]).getGxData();

    // security mask of the requesting user
    String user = request.getRemoteUser();
    DsUserSecurityMask rootSec =
      service.session().security().getSecurityMask(user);

    // send load msg
    new LoadMsg(sbgc, data, rootSec.getMask()).writeExternal(out);
    out.flush();

    // now register for updates
    page.addGxConnection(this);
  }

//////////////////////////////////////////////////////////////////////////////
// Updates
//////////////////////////////////////////////////////////////////////////////

  /**
   * Wait and process updates to send to client
   */
  public void waitForUpdates()
  {
    try
    {
      // The interval between pings in milliseconds.
      final long PING_INTERVAL = 5000;

      // Last time a message was sent to the client.
      long lastMsgTime = Nre.ticks();


      // while the connection is open send updates
      while(true)
      {
        Thread.sleep(250);

        // check for updates
        if (updates.size() > 0)
        {
          // update the data
          Object dummy = null;

          // get updates array and clear pending list as quickly as possible
          UpdateEntry[] a = null;
          // Snapshot and clear under the same lock that dispatchDataChange holds, so no entry
          // queued between the copy and the clear is lost.
          synchronized(this)
          {
            a = new UpdateEntry[updates.size()];
            Enumeration en = updates.elements();
            for(int i=0; en.hasMoreElements(); ++i)
              a[i] = (UpdateEntry)en.nextElement();
            updates.clear();
          }

          // look up the nodes first so the count written matches the entries written
          GxNode[] found = new GxNode[a.length];
          int count = 0;
          for(int i=0; i<a.length; ++i)
          {
            found[i] = (GxNode)service.session().prism().lookup(a[i].handle);
            if (found[i] != null) ++count;
          }

          // send updates
          out.writeInt(2);
          out.writeInt(count);
          for(int i=0; i<a.length; ++i)
          {
            // get the update entry, get the node from the handle, and make
            // sure it is still around.
            UpdateEntry e = a[i];
            GxNode n = found[i];
            if (n != null)
            {
              // send the update
              out.writeInt(e.updateMode);
              out.writeInt(e.handle);
              n.getGxData().writeExternal(e.updateMode, out);
            }
          }

          // done
          dummy = null;
          out.flush();
          lastMsgTime = Nre.ticks();
        }
        else if ((Nre.ticks() - lastMsgTime) > PING_INTERVAL)
        {
          // Nothing sent in a while, send a heartbeat ping
          // to keep the connection alive.

          out.writeInt(1);
          out.flush();
          lastMsgTime = Nre.ticks();
        }
      }
    }
    catch(Exception e)
    {
      // we assume the listener went away and give up

      // unregister
      GxPageNode page =
        (GxPageNode)service.session().prism().lookup(pageHandle);
      if (page != null)
        page.removeGxConnection(this);
    }
  }

  /**
   * Queue up the specified data for update
   */
  public synchronized void dispatchDataChange(int updateMode, GxData data)
  {
    int handle = data.handle;
    UpdateEntry e = (UpdateEntry)updates.get(handle);
    if (e != null)
    {
      // Keeps the smallest mode requested since the last flush, so repeated changes to one node
      // collapse into a single entry.
      if (e.updateMode > updateMode)
        e.updateMode = updateMode;
    }
    else
    {
      e = new UpdateEntry();
      e.handle     = handle;
      e.updateMode = updateMode;
      updates.put(handle, e);
    }
  }

//////////////////////////////////////////////////////////////////////////////
// fields
//////////////////////////////////////////////////////////////////////////////

  /**
   * GxConnection
   */
  public GxConnection(WebUiService s, HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    this.service = s;
    this.updates = new IntHashtable();
    this.out = new TObjectOutputStream(response.getOutputStream());
  }

// Attributes
  private WebUiService service;   // outer service
  private TObjectOutputStream out;       // output stream to client applet
  private IntHashtable updates;   // handle -> UpdateEntry
  private int pageHandle;         // GxPageNode handle

//////////////////////////////////////////////////////////////////////////////
// Small helper classes
//////////////////////////////////////////////////////////////////////////////

  /**
   * Queued update
   */
  static class UpdateEntry
  {
    public int handle;          // gx node handle
    /**
     * Lower values take precedence when entries are merged.
     */
    public int updateMode;      // minimum update requested
  }

}
