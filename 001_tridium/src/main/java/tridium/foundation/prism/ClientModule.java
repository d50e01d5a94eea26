package tridium.foundation.prism;

import tridium.foundation.ClientSession;
import tridium.foundation.event.NodeEvent;
import tridium.foundation.node.Node;

/**
 * ClientModule routes register, unregister and dispatch
 * calls through to the master platform.
 */
public class ClientModule extends PrismModule
{

////////////////////////////////////////////////////////////////
// Api
////////////////////////////////////////////////////////////////

  public Node register(int swid, int mask, Object listener)
    throws Exception
  {
    Node node = lookup(swid);
    if (node != null)
    {
      // register only the newly added mask bits with the master
      int realMask = node.addListener(mask, listener);
      if (realMask != 0)
        clientSession.request.register(swid, realMask, node);
      return node;
    }
    else
    { 
      // lease entire node from master
      node = clientSession.request.register(swid, mask, null);
      // Null from the master means the swid is unknown there; nothing is cached.
      if (node == null) return null;
      node.addListener(mask, listener);  // add to slave's proxy node
      addToCache(node);
      return node;
    }
  }

  public void unregister(int swid, Object listener)
    throws Exception
  {
    // With no connection the call does nothing, so local listeners stay registered.
    if (!clientSession.isConnected()) return;
    Node node = lookup(swid);
    if (node == null) return;
    int realMask = node.removeListener(listener);
    // When the last listener goes, the whole lease is freed and the node is dropped from the
    // cache.
    if (node.getListenerCount() == 0)
    {
      // free lease of entire node from master
      clientSession.request.unregister(swid, 0, true);
      removeFromCache(swid);
    }
    else
    {
      // Otherwise only the bits no remaining listener needs are unregistered.
      if (realMask != 0)
        clientSession.request.unregister(swid, realMask, false);
    }
  }

  public void dispatchToMaster(NodeEvent event)
    throws DispatchException
  {
    try
    {
      clientSession.request.routeToMaster(event);
    }
    catch(Exception e)
    {
      throw new DispatchException(e);
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private ClientSession clientSession = session.asClient();

////////////////////////////////////////////////////////////////
// Constructor Support
////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public ClientModule(Prism prism)
  {
    super(prism);
  }

}
