package tridium.foundation.prism;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

import tridium.datax.DxSet;
import tridium.datax.net.DxServer;
import tridium.datax.types.DxInteger;
import tridium.datax.types.DxString;
import tridium.foundation.Alert;
import tridium.foundation.ClientSession;
import tridium.foundation.DataSpecies;
import tridium.foundation.ErrorCodes;
import tridium.foundation.FacetValues;
import tridium.foundation.Handle;
import tridium.foundation.IllegalChildException;
import tridium.foundation.NodeSpec;
import tridium.foundation.NotConnectedException;
import tridium.foundation.ServerSession;
import tridium.foundation.Session;
import tridium.foundation.Station;
import tridium.foundation.Sys;
import tridium.foundation.TRuntimeException;
import tridium.foundation.dataspecies.DsAddress;
import tridium.foundation.dataspecies.DsUser;
import tridium.foundation.dataspecies.DsUserList;
import tridium.foundation.event.EventConst;
import tridium.foundation.event.NodeAddChildEvent;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.event.NodeEvent;
import tridium.foundation.event.NodeLifecycleListener;
import tridium.foundation.event.NodeLinkEvent;
import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.event.NodeRemoveEvent;
import tridium.foundation.event.NodeRenameEvent;
import tridium.foundation.event.NodeReorderEvent;
import tridium.foundation.event.NodeSchemaEvent;
import tridium.foundation.event.Request;
import tridium.foundation.event.TEvent;
import tridium.foundation.net.TServlet;
import tridium.foundation.net.TWebServer;
import tridium.foundation.node.Link;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeCommand;
import tridium.foundation.node.NodeCommandArg;
import tridium.foundation.node.NodeConst;
import tridium.foundation.node.NodeLifeCycle;
import tridium.foundation.node.NodeSet;
import tridium.foundation.node.Swid;
import tridium.foundation.util.DebugServlet;
import tridium.log.dataspecies.DsAuditLogRecord;
import tridium.nre.Nre;
import tridium.nre.ResourceAndContent;
import tridium.nre.drivers.PowerListener;
import tridium.nre.util.IntHashtable;
import tridium.pstore.PStore;
import tridium.pstore.PStoreException;
import tridium.services.AuditLogService;
import tridium.util.SortUtil;

/**
 * Prism "The X Y Z Axis of Programming".
 *
 */
public final class Prism
    extends TServlet
    implements PowerListener,
               ErrorCodes,
               PrismConst,
               EventConst,
               NodeConst
{

////////////////////////////////////////////////////////////////
// Public
////////////////////////////////////////////////////////////////

  /** Prism mode; 1 is master, 3 is client. */
  public final int mode;

  /** Return VM Type: 0 station, 1 client, 2 tool. */
  public final int getVmType() { return vmType; }
  public final boolean isStationVmType() { return vmType == 0; }
  public final boolean isClientVmType() { return vmType == 1; }
  public final boolean isToolVmType() { return vmType == 2; }

  /** Return true if node is cached. */
  public final boolean isCached(int handle) { return table.get(handle) != null; }

  /** Lookup a Node by Handle, return null if not found.
    * <p>In mode 4 an uncached node is read from the pstore.
    */
  public final Node lookup(int handle)
  {
    // The cache is checked first; lookup itself never puts a node in the table.
    Node x = (Node)table.get(handle);
    if (x == null)
    {
      // -2147483647 is the invalid handle
      if (mode != 4 || handle == -2147483647 )
        return null;

      // In mode 4 an uncached handle is read from the pstore, unless it is pending removal, in
      // which case null is returned.
      if (!pstore.isToBeRemoved(handle))
        return pstore.read(handle);
    }
    return x;
  }

  /** Lookup a Node by Swid, throw TRuntimeException if lookup fails. */
  public final Node lookup(Swid swid)
  {
    try
    {
      // A path that does not resolve gives -2147483647, which lookup maps to null. Only a thrown
      // exception, such as a failed client request, becomes error 501.
      return lookup(swidToHandle(swid));
    }
    catch (Exception e)
    {
      throw new TRuntimeException(501);
    }
  }

  /** Return the root Station singleton, or null if not loaded yet. */
  public final Station getStation() { return station; }

// Cache
  /** Return how many nodes are in the cache. */
  public final int getNodeCount() { return table.size(); }

  /** Service session. */
  public final Session session() { return session; }

  final void addToCache(Node node)
  {
    int handle = node.getHandle();

    // The session id is stamped before the duplicate check, so even a rejected node carries it.
    node.setSessionId(session.id);

    // A handle already cached is rejected with error 420, and the table is left unchanged.
    if (isCached(handle))
      throw new TRuntimeException(420, Handle.toString(handle));

  // link my parent
    if (handle != 0)
    {
      // Handle 0 is the station root and has no parent. In mode 4 the parent may be read from the
      // pstore here.
      Node parent = lookup(node.getParentHandle());
      if (parent != null)
        parent.addChildRef(node);
    }

  // link my children
    final int[] childHandles = node.getChildrenHandles();
    for(int i=0; i<childHandles.length; ++i)
    {
      // isCached is tested first so that, in mode 4, lookup does not read uncached children from
      // the pstore. Only children already cached are linked.
      if (!isCached(childHandles[i])) continue;
      Node child = lookup(childHandles[i]);
      if (child != null)
        node.addChildRef(child);
    }

// add to cache
    table.put(handle, node);
    // The node is linked to its parent and children before it enters the table. Handle 0 becomes
    // the station returned by getStation.
    if (handle == 0)
      station = (Station)node;

    // in mode 4, set lifecycle to down to
    // indicate node is cached, but not loaded
    //
    if (mode == 4)
      node.setDownRaw(true);
  }

  final void removeFromCache(int handle)
  {
    // Unlink me from my parent
    Node node = lookup(handle);
    // In mode 4 an uncached node may be read from the pstore just to unlink it. A handle that is
    // neither cached nor readable is ignored.
    if (node == null)
      return;

    // Only this node leaves the table; its children stay cached but are no longer linked to it.
    Node parent = lookup(node.getParentHandle());
    if (parent != null)
      parent.removeChildRef(node);

    // drop my child references
    node.removeAllChildRefs();
    table.remove(handle);
  }

  /**
   * Return an Enumeration of all cached nodes.
   */
  public final Enumeration getAllNodes()
  {
    return table.elements();
  }

  final Enumeration cacheElements() { return table.elements(); }

  /** Clear the cache. */
  final void clearCache()
  {
    table.clear();
  }

// pstore

  public final void setPStore(PStore store)
  {
    pstore.setPStore(store);
  }

  /** Return true if any nodes to write. */
  public final boolean isDirty()
  {
    // pstore exists only in the modes that build the station modules in the constructor. isDirty,
    // dirty and the listener methods tolerate its absence; the other pstore methods require it.
    if (pstore == null)
      return false;
    return pstore.isDirty();
  }

  /** Read node from pstore. */
  public final Node read(int handle)
  {
    return pstore.read(handle);
  }

  /** Read node by Swid from pstore. */
  public final Node read(Swid swid)
    throws PStoreException, IllegalChildException
  {
    return pstore.read(swid);
  }

  /** Return the handles of a node's children in pstore. */
  public final int[] readChildren(Node node)
    throws PStoreException, IllegalChildException
  {
    return pstore.readChildren(node);
  }

  /** Recursively read a node with its descendants from pstore. */
  public final Node readDeep(int handle)
    throws PStoreException, IllegalChildException
  {
    return pstore.readDeep(handle);
  }

  /** Mark node as dirty to be written. */
  public final void dirty(Node node)
  {
    if (pstore != null)
      pstore.dirty(node);
  }

  /** Write single node to pstore. */
  public final void write(Node node)
    throws PStoreException
  {
    pstore.write(node);
  }

  /** Write all the dirty nodes to pstore. */
  public final void writeAllDirty()
    throws PStoreException
  {
    pstore.writeAllDirty();
  }

  /** Flush the pstore. */
  public final void flush()
    throws PStoreException
  {
    pstore.flush();
  }

  public final void addDirtyListener(DirtyListener l)
  {
    if (pstore != null)
      pstore.addDirtyListener(l);
  }

  public final void removeDirtyListener(DirtyListener l)
  {
    if (pstore != null)
      pstore.removeDirtyListener(l);
  }

  /** Start the systems. */
  public final void start()
  {
    Sys.net().registerServlet("prism", this, false);
    Sys.net().registerServlet("debug", new DebugServlet(this), false);

    try
    {
      // Failing to install the power listener is alerted but does not stop startup.
      Nre.platform().power().addListener(this);
    }
    catch (Exception e)
    {
      Sys.alert(new Alert(4, this,
        "Cannot install power listener", e));
    }

  // DxServer
    Hashtable t = new Hashtable(5);
    // The station must already be loaded, since its name is published to the DxServer.
    t.put("stationName", new DxString(((Node)station).getName()));
    t.put("orgId", new DxString(Nre.license().getOrgIdsList()));
    t.put("projectId", new DxString(Nre.license().getProjectIdsList()));
    t.put("timeZone", new DxString(Sys.getTimeZone().getID()));
    t.put("lifecycleResourceMargin", new DxInteger(Nre.platform().getLifecycleResourceMargin()));
    DxServer dxServer = Sys.sm().dxServer();
    dxServer.setLocalAttributes(t);
    Sys.net().registerServlet("/dx", dxServer , false);


  // SubscriptionModule
    subscription.start();

  // discover tridium devices
    r3support.startDiscovery();
  }

  /** Stop the systems. */
  public final void stop()
  {
  // SubscriptionModule
    subscription.shutdown();
  }

  /** Station ready. */
  public final void stationReady()
  {
    // Only the first slots of modules are filled; the rest stay null.
    for(int i=0; i<modules.length; ++i)
      if ( modules[i] != null ) modules[i].stationReady();
  }


  /** Shutdown all modules. */
  public final void shutdown()
    throws Exception
  {
    for(int i=0; i<modules.length; ++i)
      if ( modules[i] != null ) modules[i].shutdown();
  }

////////////////////////////////////////////////////////////////
// Station Loader
////////////////////////////////////////////////////////////////

  /** Register the services. */
  public final void registerServices() { loader.registerServices(); }

  /** Initialize the nodes. */
  public final void initNodes() { loader.initNodes(); }

  /** Clean up the nodes. */
  public final void cleanupNodes() { loader.cleanupNodes(); }

  /** Load the station from the provided pstore. */
  public final Station loadFromPStore(PStore pstore)
    throws Exception
  {
    this.pstore.setPStore(pstore);
    return loader.loadFromPStore(pstore);
  }

  /** Load the station from the sns file. */
  public final Station loadFromSns()
    throws Exception
  {
    return loader.loadFromSns();
  }

////////////////////////////////////////////////////////////////
// LinkProxy
////////////////////////////////////////////////////////////////

  public final void subscribeToExternal(Node node, Link link) { subscription.subscribeToExternal(node, link); }

  public final void unsubscribeFromExternal(Node node, Link link) { subscription.unsubscribeFromExternal(node, link); }

  public final DataSpecies getExternalValue(Node node, Link link) { return subscription.getExternalValue(node, link); }

  public final FacetValues getExternalFacets(Node node, Link link) { return subscription.getExternalFacets(node, link); }

  public final NodeCommand[] getExternalCommands(Node node, Link link) { return subscription.getExternalCommands(node, link); }

  /** Return the source Swid of the specified external Link. */
  public final Swid getExternalSourceSwid(Node node, Link link) { return subscription.getExternalSourceSwid(node, link); }

////////////////////////////////////////////////////////////////
// StatusModule
////////////////////////////////////////////////////////////////

  public final DxSet getLocalStatusSummary()
  {
    return status.getLocalStatusSummary();
  }

  public final DxSet getRemoteStatusSummary(DsAddress address)
  {
    return status.getRemoteStatusSummary(address);
  }

////////////////////////////////////////////////////////////////
// Backup
////////////////////////////////////////////////////////////////

  public final void backup(int top, PrintWriter out)
    throws Exception
  {
    backup.backup(top, out);
  }

  public final void backupSubordinates(int top, PrintWriter out)
    throws Exception
  {
    backup.backupSubordinates(top, out);
  }

////////////////////////////////////////////////////////////////
// Session Factory methods
////////////////////////////////////////////////////////////////


  /** Return the total number of resources for the specified handles,
   * as reported by the repository.
   */
  public final int getResourceTotal(int[] handles)
    throws Exception
  {
    // For handles {5, 7, 9} the request is "/prism/resourcesRequest?5,7,9". An empty array sends
    // just the trailing '?'.
    StringBuffer buf = new StringBuffer("/prism/resourcesRequest").append('?');
    for (int i=0; i<handles.length; ++i)
    {
      if (i > 0) buf.append(',');
      buf.append(handles[i]);
    }

    ResourceAndContent rc = session.repository().getResourceAndContent(buf.toString());
    // The content is decoded with the platform default charset and trimmed, so surrounding
    // whitespace does not break the parse.
    String resp = (new String(rc.readContent())).trim();
    try
    {
      return Integer.parseInt(resp);
    }
    catch (NumberFormatException ex)
    {
      // A non-numeric reply is reported with both the request and the reply text.
      throw new Exception(
        "Unable to obtain resource count: \"" + buf + "\" (" + resp + ")"
      );
    }
  }

  public final NodeTransaction beginTransaction(int handle, int who)
  {
    return new NodeTransaction(this, handle, who);
  }

  public final NodeTransactionResult commitTransaction(NodeTransaction tx)
    throws Exception
  {
    // Mode 3 sends the transaction to the master. Every other mode commits it as master, expanding
    // cut and paste.
    if (mode == 3)
      return session.asClient().request.commitTransaction(tx);
    else
      return commitTransactionImpl(tx, true);
  }

  public final int paste(NodeTransaction tx, int tag, NodeSet ns, boolean copy,
    boolean keepIds)
  {
    // This only queues the event; nothing changes until the transaction is committed.
    NodeLifeCycleEvent event = NodeLifeCycleEvent.paste(tag, ns, copy, keepIds, tx.getWho());
    return tx.add(event);
  }

  public final int cut(NodeTransaction tx, int[] handles)
    throws Exception
  {
    NodeLifeCycleEvent event = NodeLifeCycleEvent.cut(tx.getHandle(), handles, tx.getWho());
    return tx.add(event);
  }

  public final NodeSet copy(int tag, int[] handles, boolean keepIds, int who)
    throws Exception
  {
  // handle request
    if (mode == 3)
    {
      return session.asClient().request.copy(tag, handles, keepIds, who);
    }

    return NodeLifeCycle.copy(this, tag, handles, keepIds, who);
  }

  /** Send link add event */
  public final void addLink(NodeTransaction tx, int sourceHandle, Link link)
  {
    // Ids 4 and 5 are the link add and link remove cases of commitEvent.
    tx.add(new NodeLinkEvent(4, sourceHandle, tx.getWho(), link));
  }

  /** Send link remove event */
  public final void removeLink(NodeTransaction tx, int sourceHandle, Link link)
  {
    tx.add(new NodeLinkEvent(5, sourceHandle, tx.getWho(), link));
  }

  /**
   * Dispatch the Request to the Master and wait for the response.
   */
  public final Object request(Request req)
    throws Exception
  {
    // Requires a client session, since asClient is called unconditionally.
    return session.asClient().request.request(req);
  }


  /**
   * Return node snapshot for the Node specified by id,
   * or null if doesn't exist.
   */
  public final Node getNodeSnapshot(final int id)
    throws Exception
  {
    // handle request
    if (mode == 3)
      return session.asClient().request.getNodeSnapshot(id);

    return lookup(id);
  }

  /**
   * Return node for specified id, and register a
   * Listener for specified event ids.
   */
  public final Node register(int id, int toOrMask, Object listener)
    throws Exception
  {
    // Synchronize here to insure that only one node is registered
    // then unregistered at a time
    synchronized(nodeRegisterLock)
    {
      // Handle master or client outside the castle.
      if (client == null)
      {
        // client is null outside mode 3, so the listener is attached to the locally cached node.
        // An unknown id returns null with no listener added.
        Node node = lookup(id);
        if (node != null)
          node.addListener(toOrMask, listener);
        return node;
      }

      // In mode 3 registration is delegated to the ClientModule, still under the lock.
      return client.register(id, toOrMask, listener);
    }
  }

  /**
   * Unregister a Listener.
   */
  public final void unregister(int id, Object listener)
    throws Exception
  {
    // Synchronize here to make sure that only one node is registered
    // then unregistered at a time
    synchronized(nodeRegisterLock)
    {
      // Handle master or client outside the castle.
      if (client == null)
      {
        Node node = lookup(id);
        if (node != null)
          node.removeListener(listener);
        return;
      }

      client.unregister(id, listener);
    }
  }

/////////////////////////////////////////////////////////////////
// Lookups
/////////////////////////////////////////////////////////////////

  /**
   * Convert handle to swid.
   * <p>client/master
   *
   */
  public final Swid handleToSwid(int h)
    throws Exception
  {
    // handle request
    if (mode == 3)
      return session.asClient().request.handleToSwid(h);

    Node node = lookup(h);
    if ( node == null ) return null;

    return node.getSwid();
  }

  /**
   * Convert swid to handle, return -2147483647 if not found.
   * <p>client/master
   *
   */
  public final int swidToHandle(Swid s)
    throws Exception
  {
    // handle request
    if (mode == 3)
      return session.asClient().request.swidToHandle(s);

    // Resolution starts at the station, whose name must equal the first path element.
    Node parent = this.station;
    String[] names = s.getPath();

    // if we were called before the station was
    // installed, then try a little harder to find
    // the station in a tool vm
    if (parent == null)
    {
      if (isToolVmType())
      {
        Node n = null;
        for(Enumeration e = table.elements(); e.hasMoreElements(); )
        {
          n = (Node)e.nextElement();
          // Before the station is installed, a tool VM scans the cache for a node whose swid is
          // '/' plus the first name.
          if (n.getSwidString().equals('/' + names[0]))
          {
            parent = n;
            break;
          }
        }
      }

      if (parent == null)
        return -2147483647;
    }

    // walk the entire path from here to find the node
    for(int i=0; i<names.length; ++i)
    {
      if ( i==0 )
      {
        if ( names[0].equals(parent.getName()) == false)
          return -2147483647;
      }
      else
      {
        // Children are resolved only through cached references.
        parent = parent.getChild(names[i]);
        if ( parent == null )
        {
          // in mode 4 the node may not be cached, so check the db
          if (mode == 4)
          {
            try
            {
              // Once any segment is missing from the cache, the whole swid is read from the
              // pstore. A read that returns null or throws gives -2147483647.
              Node node = read(s);
              if (node != null) return node.getHandle();
            }
            catch (Exception e)
            {
              e.printStackTrace();
              return -2147483647;
            }
          }
          return -2147483647;
        }
      }
    }

    // A swid with an empty path resolves to the station itself.
    return parent.getHandle();
  }

  /**
   * Return specification of a node, or null if doesn't exist.
   * <p>client/master
   *
   */
  public final NodeSpec getNodeSpec(int h)
    throws Exception
  {
    // handle node
    Node node = lookup(h);
    // A cached node is answered locally even in mode 3; only a miss goes to the master.
    if ( node != null ) return new NodeSpec(node);

    // handle request
    if (mode == 3)
      return session.asClient().request.getNodeSpec(h);

    return null;
  }

  /**
   * Return specification of a node, or null if doesn't exist.
   * <p>client/master
   */
  public final NodeSpec getNodeSpec(Swid s)
    throws Exception
  {
    // lookup throws error 501 if resolving the swid throws, and that escapes before the master is
    // asked.
    Node node = lookup(s);
    if (node != null)
      return new NodeSpec(node);

    // handle request
    if (mode == 3)
      return session.asClient().request.getNodeSpec(s);

    return null;
  }

  /**
   * Return specifications for a node's children, or
   * null if doesn't exist.
   * <p>client/master
   *
   */
  public final NodeSpec[] getChildNodeSpecs(int h)
    throws Exception
  {
    // handle request
    if (mode == 3)
      return session.asClient().request.getChildNodeSpecs(h);

    // In mode 3 the master was already asked above, even for cached nodes, unlike getNodeSpec.
    Node node = lookup(h);
    if ( node == null ) return null;

    // if node is unloaded in the cache, then
    // we must force read their children
    if (mode == 4)
    {
      int[] handles = node.getChildrenHandles();
      for (int i=0; i<handles.length; ++i)
        lookup(handles[i]);
    }

    // map children to specs
    Node[] kids = node.getChildrenNodes();
    // An empty child list gives an empty array, not null; null means the node itself is unknown.
    NodeSpec[] specs = new NodeSpec[kids.length];
    for(int i=0; i<kids.length; ++i)
      specs[i] = new NodeSpec(kids[i]);

    // return specs
    return specs;
  }

  /**
   * Return the name of a property.
   * <p>client/master
   *
   */
  public final String getPropertyName(int h, int slotId)
    throws Exception
  {
    // handle node
    Node node = lookup(h);
    if ( node != null ) return node.property(slotId).getName();

    // handle request
    if (mode == 3)
      return session.asClient().request.getPropertyName(h, slotId);

    return null;
  }

  /**
   * Return the class name assigned to a node.
   * <p>client/master
   */
  public final String getClassName(int h)
    throws Exception
  {
    // handle node
    Node node = lookup(h);
    if ( node != null ) return node.getClass().getName();

    // handle request
    if (mode == 3)
      return session.asClient().request.getClassName(h);

    return null;
  }

  /**
   * Return a service handle.
   *
   */
  public final int getServiceHandle(final int id)
    throws Exception
  {
    // handle request
    if (mode == 3)
      return session.asClient().request.getServiceHandle(id);

    // Any failure to find or query the service gives -2147483647.
    try
    {
      return Sys.service(id).getHandle();
    }
    catch (Exception e)
    {
      return -2147483647;
    }
  }

  /**
   * Return an array of users currently logged into station.
   */
  public final ActiveUserRecord[] getActiveUsers()
    throws Exception
  {
    // handle request
    if (mode == 3)
      return session.asClient().request.getActiveUsers();

    return Sys.sm().getActiveUsers();
  }

  /** Return the command arg for a node command. */
  public final NodeCommandArg getCommandArg(final Swid swid,
                                            final int commandId,
                                            final int securityMask)
      throws Exception
  {
    if (mode == 3)
      return CommandModule.getCommandArg(session.asClient(), swid.getString(), commandId, securityMask);

    // Outside mode 3, a null or empty swid is rejected before lookup.
    if (swid == null || swid.getString().length() == 0)
      throw new IllegalStateException("getCommandArg for null swid");

    // A cached node must offer the command under this security mask, or IllegalStateException is
    // thrown.
    Node node = lookup(swid);
    if (node != null)
    {
      final NodeCommand nc = node.getCommand(commandId, securityMask);
      if (nc == null) throw new IllegalStateException("Invalid command for: " + node);
      return nc.getArg();
    }

    // fall back to the client session owning the swid
    final ClientSession cs = Sys.sm().getClientSessionBySwid(swid);
    // An uncached swid is answered by the client session that owns it; having no owner is an
    // error.
    if (cs == null)
      throw new IllegalStateException("No client session for: " + swid);

    return CommandModule.getCommandArg(cs, swid.getString(), commandId, securityMask);
  }


  /**
   * Invoke the command in the specified parent node.
   *
   */
  public final void invokeCommand(final Swid targetParentSwid,
                                  final int commandId,
                                  final int securityMask,
                                  final DataSpecies input,
                                  final int invokeFlags)
  {
    try
    {
      // The command always goes through the client session owning the target parent, even when the
      // node is cached here.
      final ClientSession cs = Sys.sm().getClientSessionBySwid(targetParentSwid);
      if (cs == null) throw new IllegalStateException("No client session for: " + targetParentSwid);

      CommandModule.invokeCommand(cs, targetParentSwid.getString(), commandId, securityMask, input, invokeFlags);
      return;
    }
    catch (NotConnectedException x)
    {
      // NotConnectedException is unchecked, since the method declares no exceptions, and is
      // rethrown as is. Any other failure becomes error 424 carrying its text.
      throw x;
    }
    catch (Exception x)
    {
      x.printStackTrace();
      throw new TRuntimeException(424, x.toString());
    }
  }

  /**
   * Dispatch the NodeEvent to the Station.
   *
   * <p> Forward to the master when required, otherwise commit locally.
   *
   */
  public final void dispatch(Node node, TEvent event)
    throws DispatchException
  {
    if (event.isNodeEvent())
    {
      // Forwarding happens only for events still marked dispatch-thru. It never happens in modes 1
      // or 4 and always happens in mode 3; in other modes it happens only outside a tool VM.
      NodeEvent ne = (NodeEvent) event;
      // a tool VM commits its own sessions' events, its client sessions forward theirs
      if (mode != 1 && ne.isDispatchThru() && mode != 4 && (mode == 3 || !isToolVmType()))
        client.dispatchToMaster(ne);
      else
      {
        // The flag is cleared before the local commit, so the event counts as dispatched if it is
        // passed on again.
        ne.setDispatchThru(false);
        commitEvent(node, ne);
        // property change (1) and invoke command (8) events are not sent to proxies
        if ( event.id != 1 && event.id != 8 )
          dispatchToProxies(node, event);
      }
    }
    else
    {
      // Events that are not node events are never committed; they only reach proxies.
      if (server != null)
        server.dispatchToProxies(node, event);
    }
  }

  /**
   * Dispatch the TEvent to all registered proxies.
   */
  public final void dispatchToProxies(Node node, TEvent event)
  {
    if (server != null)
      server.dispatchToProxies(node, event);
  }

  /**
   * Dispatch a NodeEvent received from a proxy.
   *
   * <p> route to the Node if cached, otherwise to lifeCycle manager.
   */
  public final void dispatchInProxy(NodeEvent event)
    throws DispatchException
  {
    try
    {
      Node node = lookup(event.getHandle());
      // When the first handle is not cached, the second handle, if valid, picks the node to
      // dispatch through.
      if ( node == null && event.getSecondHandle() != -2147483647 )
        node = lookup(event.getSecondHandle());

      // if client and node is not cached, commit it directly
      if (node == null && isClientVmType())
      {
        // A client VM commits events for nodes it does not hold, using a null node.
        commitEvent(null, event);
      }
      else
      {
        dispatch(node, event);
      }
    }
    catch (DispatchException e)
    {
      Sys.alert(new Alert(4, "Prism", "dispatchFromProxy", e));
      throw e;
    }
    catch (Throwable e)
    {
      // Any failure other than DispatchException is only alerted and never rethrown to the proxy.
      Sys.alert(new Alert(4, "Prism", "dispatchFromProxy", e));
    }
  }

  /**
   * Commit the event: audit it, then apply it to the node,
   * the lifecycle module and the listeners.
  */
  public final void commitEvent(Node node, NodeEvent ne)
    throws DispatchException
  {
    // The audit runs before the change is applied. Audit failures are caught inside audit, so they
    // cannot block the commit.
    try
    {
      // Audit any events we have logged
      audit(node, ne);

      // Case 8 calls the node without a null check, so an invoke command needs a cached node. The
      // other cases accept null.
      switch(ne.getId())
      {
        case 4: // link add
        case 5: // link remove
          lifeCycle.commitLink((NodeLinkEvent)ne);
          break;

        case 1: // property change
          if ( node != null ) node.doPropertyChange((NodePropertyChangeEvent)ne);
          break;

        case 8: // invoke command
          node.doInvokeCommand((NodeCommandEvent)ne);
          break;

        case 2: // rename
          if ( node != null ) node.doRename((NodeRenameEvent)ne);
          routeToListeners(ne);
          break;

        case 3: // reorder
          if ( node != null ) node.doReorder((NodeReorderEvent)ne);
          routeToListeners(ne);
          break;

        case 6: // add child
          lifeCycle.doAdd((NodeAddChildEvent)ne);
          routeToListeners(ne);
          break;

        case 7: // remove
          NodeRemoveEvent nre = (NodeRemoveEvent)ne;
          lifeCycle.doRemove(nre);
          routeToListeners(ne);
          // Proxies learn of a removal only after the lifecycle change and the listeners have run.
          if (server != null)
            server.removed(nre);
          break;

        case 10: // change schema

          if ( node != null ) node.doChangeSchema((NodeSchemaEvent)ne);
          break;

        case 11: // transaction

          // A nested transaction is committed with master false, so its cut and paste events are
          // not expanded here.
          NodeTransaction tx = (NodeTransaction)ne;
          commitTransactionImpl(tx, false);
          break;

        default:
          throw new IllegalStateException("Unknown event id: " + ne);
      }
    }
    catch (NotConnectedException nce)
    {
      // NotConnectedException passes through unwrapped. Other runtime failures are printed and
      // wrapped; checked ones are only wrapped.
      throw nce;
    }
    catch (RuntimeException e)
    {
      e.printStackTrace();
      throw new DispatchException(e);
    }
    catch (Exception e)
    {
      throw new DispatchException(e);
    }
  }

  /**
   * Returns null when master is false; only the master path builds a result.
   */
  private final NodeTransactionResult commitTransactionImpl(NodeTransaction tx, boolean master)
    throws Exception
  {
    NodeTransactionResult result = null;
    // Begin and end are skipped for a transaction nested inside another; see fireToTxListeners.
    fireToTxListeners(true, tx);

    try
    {
      if (master)
      {
        NodeLifeCycleEvent ne;
        NodeTransaction nt;
        Object ret;

        NodeEvent[] events = tx.getEvents();
        result = new NodeTransactionResult();

        // expand cut (12) and paste (13) events into their own transactions
        for(int i=0; i<events.length; ++i)
        {
          nt = null;
          ret = null;
          ne = null;

          switch(events[i].getId())
          {
            case 12:
            {
              ne = (NodeLifeCycleEvent)events[i];
              // Each cut or paste gets its own transaction on the outer handle, with that handle
              // also passed as the second argument. NodeLifeCycle fills it, and it is committed
              // later as an event 11.
              nt = new NodeTransaction(this, tx.getHandle(),
                                       tx.getHandle());
              ret = NodeLifeCycle.cut(ne, nt);
              break;
            }

            case 13:
            {
              ne = (NodeLifeCycleEvent)events[i];

              // use the same handle for this tx
              nt = new NodeTransaction(this, tx.getHandle(),
                                       tx.getHandle());
              ret = NodeLifeCycle.paste(ne, nt);
              break;
            }
          }

          if (nt != null)
          {
            // The event is swapped in place for its expanded transaction. The local events array
            // still holds the original cut or paste event, and that event supplies the result key
            // on the next line.
            tx.replace(i, nt);
            result.addResult(events[i].getTxResultKey(), ret);
          }
        }
      }

      // The events are read again after any replacement, so the commit loop walks the expanded
      // transactions rather than the raw cut and paste events.
      NodeEvent[] events = tx.getEvents();

      // commit each event in the transaction
      for(int i=0; i<events.length; ++i)
      {
        Node n = lookup(events[i].getHandle());
        events[i].setDispatchThru(false);
        commitEvent(n, events[i]);
      }

      // Only the master sends the whole transaction to proxies. A receiving side commits it
      // through event 11 with master false, so cut and paste are never expanded twice.
      if (master)
      {
        Node n = lookup(tx.getHandle());
        dispatchToProxies(n, tx);
      }
    }
    catch (Exception e)
    {
      // End is fired exactly once per call: here before rethrowing, or after the loop on success.
      fireToTxListeners(false, tx);
      throw e;
    }

    // notify listeners of end of processing
    fireToTxListeners(false, tx);

    return result;
  }

  /**
   * Send an audit record for the event to the audit service,
   * if the node reports an audit action for it.
   */
  public final void audit(Node node, NodeEvent ne)
  {
    // Failures are printed and never reach the committing caller.
    try
    {
      if (node == null) return;

      int who = ne.getWho();
      // Only events on a cached node are audited, and only when made by a user handle or by
      // -2147483637, in mode 1, with service 5 available.
      if (!Handle.isUser(who) && who != -2147483637) return;
      if (mode != 1) return;
      // service 5 is the audit log service
      if (!Sys.isServiceAvailable(5)) return;

      String action = node.getAuditAction(ne);
      if (action == null) return; // no action to audit

      String actionBy = session.asMaster().getUserNameByHandle(who);
      String swid = node.getSwidString();
      DsAuditLogRecord rec = new DsAuditLogRecord(actionBy, swid, action);

        AuditLogService s =
          (AuditLogService)Sys.service(5);
        s.appendRecord(rec);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Same filters as the event form, except that the actor is given by name and is not checked
   * against handles.
   */
  public final void audit(Node node, String who, String action)
  {
    try
    {
      if (node == null) return;
      if (who == null) return;
      if (action == null) return;

      if (mode != 1) return;
      if (!Sys.isServiceAvailable(5)) return;

      String swid = node.getSwidString();
      DsAuditLogRecord rec = new DsAuditLogRecord(who, swid, action);

      AuditLogService s =
      (AuditLogService)Sys.service(5);
      s.appendRecord(rec);

      return;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return;
    }

  }

////////////////////////////////////////////////////////////////
// PowerListener callback methods
////////////////////////////////////////////////////////////////

  public final void powerLost() {}

  /**
   * Called when power is lost and shutdown is imminent.
   *
   * Log the alert saying we've lost power, then save the station:
   * an sns backup on a flash file system, otherwise a pstore flush.
   *
   */
  public final void powerLostShutdown()
  {
    // On a flash file system the whole station, from handle 0, is written as an sns backup to
    // standard output; otherwise the pstore is flushed. Failures are only alerted.
    Sys.alert(new Alert(2, station, "Lost power shutdown"));

    if ( Nre.platform().isFlashFileSystem() )
    {
      try
      {
        PrintWriter out = new PrintWriter(System.out);
        backup(0, out);
        out.flush();
      }
      catch (Exception e)
      {
        Sys.alert(new Alert(4, this,
          "Could not backup to sns"));
      }
    }
    else
    {
      try
      {
        flush();
      }
      catch (Exception e)
      {
        Sys.alert(new Alert(4, this,
          "Could not backup to db"));
      }
    }
  }

  public final void powerRestored() {}
  public final void batteryFailed() {}
  public final void batteryPassed() {}
  public final void upsCommLoss(String id) {}
  public final void upsCommRestore(String id) {}


  /**
   * Add a PrismListener.
   */
  public final synchronized void addPrismListener(NodeLifecycleListener l)
  {
    if (listeners == null)
      listeners = new Vector();
    listeners.addElement(l);
  }

  /**
   * Remove a PrismListener.
   */
  public final synchronized void removePrismListener(NodeLifecycleListener l)
  {
    if (listeners == null) return;
    listeners.removeElement(l);
    // The vector is dropped when it empties, so routeToListeners returns at once until a listener
    // is added.
    if (listeners.size() < 1)
      listeners = null;
  }

  /**
   * Send the event to all registered PrismListeners.
   */
  public final void routeToListeners(NodeEvent ne)
  {
    if (listeners == null) return;

    for(int i=0; i<listeners.size(); ++i)
    {
      NodeLifecycleListener l = (NodeLifecycleListener)listeners.elementAt(i);
      // Only add child (6), remove (7), rename (2) and reorder (3) reach these listeners; other
      // ids are ignored.
      switch(ne.getId())
      {
        case 6: l.childAdded((NodeAddChildEvent)ne); break;
        case 7: l.removed((NodeRemoveEvent)ne); break;
        case 2: l.renamed((NodeRenameEvent)ne); break;
        case 3: l.reordered((NodeReorderEvent)ne); break;
      }
    }
  }

/////////////////////////////////////////////////////////////////
// NodeTransactionListener
/////////////////////////////////////////////////////////////////

  /**
   * Add a NodeTransactionListener.
   */
  public final synchronized void addNodeTransactionListener(NodeTransactionListener l)
  {
    if (txListeners == null)
      txListeners = new Vector();
    txListeners.addElement(l);
  }

  /**
   * Remove a NodeTransactionListener.
   */
  public final synchronized void removeNodeTransactionListener(NodeTransactionListener l)
  {
    if (txListeners != null)
      txListeners.removeElement(l);
  }


  /**
   * Fire transaction processing begin or end to all NodeTransactionListeners.
   *
   * @see NodeTransactionListener#transactionProcessingBegin
   */
  public final void fireToTxListeners(boolean begin, NodeTransaction tx)
  {
    // Nested transactions fire nothing, so listeners see one begin and one end for the outermost
    // transaction.
    if (tx.isInTransaction())
      return;

    if (txListeners == null) return;

    // A failing listener is printed, and the rest are still called.
    for(int i=0; i<txListeners.size(); ++i)
      try
      {
        NodeTransactionListener l =
          (NodeTransactionListener)txListeners.elementAt(i);

        if (begin)
          l.transactionProcessingBegin(tx);
        else
          l.transactionProcessingEnd(tx);

      }
      catch (Exception e) { e.printStackTrace(); }
  }


////////////////////////////////////////////////////////////////
// Service
////////////////////////////////////////////////////////////////

  /** Service the standard Prism ports.  All of these pages except
    * ping, request and event require manage to access.
    */
  public final void service(HttpServletRequest req, HttpServletResponse res)
    throws IOException
  {
  // check the permissions required to hit the servlet;
    // ping, request and event are not checked here
    //
    String url = req.getRequestURI();
    // ping, request and event skip this check. The event connection checks ownership of its
    // session in spawnNewEventServer.
    if (!url.equals("/prism/ping") && !url.equals("/prism/request") && !url.equals("/prism/event"))
    {
      final String userName = req.getRemoteUser();

      // if no manage perm, fail
      if(!session.security().getSecurityMask(userName).checkPermission((byte) -1, 2))
      {
        // Every other page needs the manage permission of the remote user.
        res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        return;
      }
    }

    // The order of prefix tests matters: "/prism/backupLocal" is tested before "/prism/backup",
    // which would also match it.
    if (url.equals("/prism/request"))
    {
      try { spawnNewRequestServer(req, res); }
      catch (Exception e)
      { e.printStackTrace();
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
    }
    else if (url.equals("/prism/event"))
    {
      try { spawnNewEventServer(req, res); }
      catch (Exception e)
      { e.printStackTrace();
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
    }
    else if (url.startsWith("/prism/backupLocal"))
      backup.serviceBackupLocal(req, res);
    else if (url.startsWith("/prism/backup"))
      backup.serviceBackup(req, res);
    else if (url.startsWith("/prism/sns"))
      backup.serviceSns(req, res);
    else if (url.startsWith("/prism/xml"))
      backup.serviceXml(req, res);
    else if (url.startsWith("/prism/statusSummary"))
      status.serviceStatusSummary(req, res);
    else if (url.startsWith("/prism/externalLinks"))
      subscription.service(req, res);
    else if (url.equals("/prism/sessions"))
    {
      Sys.sm().writeSessionSummary(res);
    }
    else if (url.startsWith("/prism/session/"))
    {
      Sys.sm().writeSessionDetails(req, res);
    }
    else if (url.equals("/prism/resources"))
    {
     // Built on first use of either resources page.
     if (resourceReporter == null) resourceReporter = new ResourceReporter(this);
      resourceReporter.report(req, res);
    }
    else if (url.equals("/prism/resourcesRequest"))
    {
     if (resourceReporter == null) resourceReporter = new ResourceReporter(this);
      resourceReporter.request(req, res);
    }
    else if (url.equals("/prism/forcegc"))
    {
      res.setContentType("text/plain");
      System.out.print("<gc!>");
      System.out.flush();
      System.gc();
      PrintWriter out = res.getWriter();
      out.println("GC Ran!");
      out.flush();
    }
    else if (url.equals("/prism/systemProperties"))
    {
      res.setContentType("text/html; charset=UTF-8");
      PrintWriter out = res.getWriter();
      dumpSystemPropertiesInHtml(out);
      out.flush();
    }
    else if (url.startsWith("/prism/webserver"))
    {
      TWebServer webServer = Sys.net().getWebServer();
      Hashtable args = null;
      if (req.getQueryString() != null)
        args = HttpUtils.parseQueryString(req.getQueryString());
      // No query string, or an empty one, shows the status page; any argument is passed to
      // webCommand.
      if ((args == null) || (args.size() == 0))
      {
        res.setContentType("text/html; charset=UTF-8");
        PrintWriter out = res.getWriter();
        webServer.statusSummaryHtml(out);
        out.flush();
      }
      else
      {
        webServer.webCommand(req, res, args);
      }
    }
    else
    {
      res.setContentType("text/plain");
      PrintWriter out = res.getWriter();
      // Any unmatched url also gets the ping page, with true passed only for the exact ping url.
      status.writePingPage(out, url.equals("/prism/ping"));
      out.flush();
    }
  }

  private final void spawnNewRequestServer(HttpServletRequest req,
                                     HttpServletResponse res)
    throws Exception
  {
    ServletInputStream in = req.getInputStream();
    ServletOutputStream out = res.getOutputStream();

  // security
    DsUser user = getUser(req);
    String remoteHost = req.getRemoteHost();
    // The server session is created with the user found for the remote name, which may be null.
    ServerSession session = Sys.sm().createServerSession(this.session, user, remoteHost);

  // create the request server and run its loop
    RequestServer server = new RequestServer(this, session, in, out);
    // Blocks for the life of the connection; the session is destroyed once the loop returns.
    server.handshake();
    server.serviceLoop();
    session.destroy();
  }

  private final void spawnNewEventServer(HttpServletRequest req,
                                     HttpServletResponse res)
    throws Exception
  {
    ServletInputStream in = req.getInputStream();
    ServletOutputStream out = res.getOutputStream();

  // create server stream and do handshake
    EventServer server = new EventServer(this, in, out);
    // The session id comes from the client during the pre-handshake, so ownership is checked
    // before the server is attached.
    int sessionId = server.preHandshake();

  // look up the server session and set its event server
    ServerSession session = Sys.sm().session(sessionId).asServer();
    // Only the session's own user may attach its event connection
    if (!session.belongsTo(getUser(req)))
      throw new SecurityException("Session does not belong to user");
    // init, attaching to the session and postHandshake run in this order, all after the ownership
    // check.
    server.init(session);
    session.eventServer = server;
    server.postHandshake();

  // run loop
    server.serviceLoop();
    session.destroy();
  }

////////////////////////////////////////////////////////////////
// Helper
////////////////////////////////////////////////////////////////

  public final void dumpSystemPropertiesInHtml(PrintWriter out)
  {
    // Keys are snapshotted first; a property removed in the meantime prints as "?".
    String[] keys = new String[System.getProperties().size()];
    Enumeration e = System.getProperties().keys();
    for(int i=0; e.hasMoreElements(); ++i)
      keys[i] = e.nextElement().toString();

    String[] keysSorted = SortUtil.sort(keys);

    out.println("<table border='1'>");
    for(int i=0; i<keysSorted.length; ++i)
    {
      String key = keysSorted[i];
      String value = System.getProperty(key, "?");
      out.print("<tr><th align='left'>");
      out.print(key);
      out.print("</th><td align='left'>");
      out.print(value);
      out.println("</td></tr>");
    }
    out.println("</table>");
  }

  /**
   * Return the user who made this request, or null if none.
   */
  public final DsUser getUser(HttpServletRequest req)
  {
    return getUser(req.getRemoteUser());
  }

  /**
   * Return the user with this name; null if no name is given
   * or the name is not found.
   */
  public final DsUser getUser(String name)
  {
    // A null name gives null without touching the station. Otherwise the station must be loaded,
    // since the user list is its property 15.
    if (name == null) return null;

    // get all users (station property 15)
    DsUserList list =
      (DsUserList)((Node)station).get(15);

    // look the user up by name
    DsUser user = list.getUser(name);

    if (user != null)
      return user;
    else
      return null;
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Constructor for Prism.
   *
   * @param mode the prism mode
   */
  public Prism(int vmType, int mode, Session session)
  {
    this.vmType = vmType;
    this.mode = mode;
    this.session = session;

    // Initial capacity only: 201 for the master, 51 otherwise.
    int cacheSize = (mode == 1) ? 201 : 51;
    this.table = new IntHashtable(cacheSize);

    // Instantiate modules
    int n = 0;
    // 32 slots, of which at most ten are filled; the loops in stationReady and shutdown skip
    // nulls.
    modules = new PrismModule[32];

    // the LifecycleModule is used by all VM types
    //
    modules[n++] = lifeCycle = new LifeCycleModule(this);

    // a tool VM's own sessions hold the station side too, its client sessions do not
    if ((mode == 1) || (mode == 4) || (vmType == 2 && mode != 3))
    {
      // Modes 1 and 4, and a tool VM outside mode 3, get the station-side modules; otherwise their
      // fields stay null.
      modules[n++] = pstore = new PStoreModule(this);
      modules[n++] = loader = new LoaderModule(this);
      modules[n++] = server = new ServerModule(this);
      modules[n++] = subscription = new SubscriptionModule(this);
      modules[n++] = command = new CommandModule(this);
      modules[n++] = status = new StatusModule(this);
      modules[n++] = backup = new BackupModule(this);
      modules[n++] = logger = new LoggerModule(this);
      modules[n++] = r3support = new R3SupportModule(this);
    }
    // the client module is only used in client mode
    //
    else if (mode == 3)
    {
      // Only mode 3 has a ClientModule; register and unregister key off client being null.
      modules[n++] = client = new ClientModule(this);
    }

    if (mode == 1)
    {
      // register event handlers
      Sys.sm().addSessionListener(subscription);
      // Only the master listens for session changes.
      Sys.sm().addSessionListener(r3support);
    }
  }

  /** VM type */
  private final int vmType;

  /** service session */
  private final Session session;

  /** node cache of loaded objects & links */
  private IntHashtable table;

  /** root station node */
  private Station station;

  private Vector listeners;
  private Vector txListeners;

  private PrismModule[] modules;

  private ResourceReporter resourceReporter;

  /**
   * These stay null unless the constructor builds them for this mode.
   */
  PStoreModule pstore;
  LifeCycleModule lifeCycle;
  LoaderModule loader;
  ServerModule server;
  SubscriptionModule subscription;
  CommandModule command;
  StatusModule status;
  BackupModule backup;
  LoggerModule logger;
  R3SupportModule r3support;
  /**
   * Non-null only in mode 3.
   */
  ClientModule client;

  /** Lock object to synchronize across
    *  Node register and unregister method calls.
    */
  private Object nodeRegisterLock = new Object();
}
