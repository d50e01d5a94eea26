package tridium.foundation.prism;

import tridium.foundation.Alert;
import tridium.foundation.Station;
import tridium.foundation.Sys;
import tridium.foundation.event.NodeAddChildEvent;
import tridium.foundation.event.NodeLinkEvent;
import tridium.foundation.event.NodeRemoveEvent;
import tridium.foundation.node.ExecutableNode;
import tridium.foundation.node.Link;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeUtil;
import tridium.foundation.util.Err;

/**
 * LifeCycleModule is responsible for implementing the node add/remove/link 
 * event dispatch methods based on the current execution mode.
 */
public class LifeCycleModule extends PrismModule
{

////////////////////////////////////////////////////////////////
// add and remove
////////////////////////////////////////////////////////////////

  /**
   * Dispatch a child add event.
   * @param event event from the prism.
   */
  public void doAdd(NodeAddChildEvent event) throws Exception
  {
    Node parent = lookup(event.getHandle());
    Node child = event.getChild();

    // Nothing is known on either side, so there is nothing to dispatch.
    if ((parent == null) && (child == null)) return;

    Station station = getStation();

    // check resources
    if ((child != null) && 
        (station != null) && 
        (child.isMaster() && station.isLimitingResources()))
    {
      // The limit is checked before anything is attached, so an over-limit add throws and leaves
      // the tree unchanged. Reaching the limit exactly is allowed: 90 used plus 10 new against a
      // limit of 100 passes.
      int nodeResources = station.countResources(child);
      int currentResources = station.getResourceCount(); 

      if (currentResources + nodeResources > station.getResourceLimit())
      {
        throw new IllegalStateException(
            "Operation would exceed the licensed limit of "
            + station.getResourceLimit() + 
            " resources.  The station currently uses at least "
            + station.getResourceCount() + " resources.");
      }
      // Resources stay counted even if child.init fails below.
      station.addResources(nodeResources);
    }

    // Client VMs outside mode 4 only record the child handle and forward the event. There the
    // parent must not be null.
    if (prism.isClientVmType() && prism.mode != 4)
    {
      parent.addChildHandle(event.getChildHandle());
      parent.fireEvent(event);
    }
    else
    {
      if (parent != null)
      {
        parent.addChild(child);
        // A child added under a down parent starts down as well.
        if (parent.isDown()) child.setDownRaw(true);
      }
      addToCache(child);

      // An init failure is alerted, but the child stays attached and cached.
      if (child.isMaster())
      {
        try {
          child.init();
        } 
        catch(Exception e) 
        { 
          String msg = Err.couldNotInitMsg(e);
          Sys.alert(new Alert(4, child, msg, e));
        }
      }

      NodeUtil.setNew(child, true);
      prism.dirty(child);

      if (parent != null) prism.dirty(parent);

      // The event fires last, after the child is attached, cached and marked dirty.
      if (parent != null) parent.fireEvent(event);
    }
  }

  
  /**
   * Dispatch a node remove event.
   * @param event event from the prism.
   */
  public void doRemove(NodeRemoveEvent event) throws Exception
  {
    int handle = event.getHandle();
    event.getWho();
    Node parent = lookup(event.getParentHandle());
    Node child  = lookup(handle);

    Station station = getStation();

    // release the resources
    if ((child != null) && 
        (station != null) && 
        (child.isMaster() && station.isLimitingResources()))
    {
      // The child's object count is released before any cleanup step can fail.
      int objectCount = child.rrGetObjectCount(true);
      station.removeResources(objectCount);
    }

    // cleanup
    if (child != null && child.isMaster())
    {
      // Each removal hook is guarded separately, so one failure is alerted and the remaining steps
      // still run.
      try { child.cleanup(); }
      catch(Exception e) { Sys.alert(new Alert(4, child, "Could not cleanup", e)); }
    }
    
    if (child != null)
    {
      try { child.doMyselfRemoved(); }
      catch(Exception e) { Sys.alert(new Alert(4, child, "doMyselfRemoved", e)); }
    }

    if (parent != null)
    {
      try{
        // If the child is not in the cache, it is removed from the parent by handle only.
        if (child != null) parent.removeChild(child);
        else  parent.removeChild(handle);
      }
      catch(Exception e) { Sys.alert(new Alert(4, child, "parent.removeChild", e)); }
    }

    if (child != null)
    {
      // The child leaves the cache before its remove event fires.
      removeFromCache(handle);
      NodeUtil.setDelete(child, true);
      prism.dirty(child);
    }

    if (parent != null) prism.dirty(parent);

    // The child sees its own remove event before the parent's doChildRemoved runs.
    if (child != null) child.fireEvent(event);

    if (parent != null && child != null)
    {
      try {
        parent.doChildRemoved(child); 
      }
      catch(Exception e) { Sys.alert(new Alert(4, child, "parent.doChildRemoved", e)); }
    }

    // null out all references
    if (child != null) child.nullReferences();
  }

  
  /**
   * Dispatch a link add or remove event.
   * @param event event from the prism.
   */
  public void commitLink(NodeLinkEvent event)
  {
    // unpack the event
    
    int id = event.getId();
    int handle = event.getHandle();
    Link link = event.getLink();
    
    // find the nodes for each side of the link
    Node sourceNode = lookup(handle);
    int targetHandle = link.getOther();
    // The mirrored link is the copy stored on the other node.
    Link targetLink = Link.mirror(handle, link);
    // For a link from a node to itself, only the source side is changed, so the target stays null.
    Node targetNode = (targetHandle == handle) ? null : lookup(targetHandle);
    NodeLinkEvent targetEvent = null;

    if (targetNode != null)
      targetEvent = new NodeLinkEvent(id, targetHandle, event.getWho(), targetLink);

    // from this point foward the target node may be null
    
    // Add or Remove?
    boolean didSourceChange = false;
    boolean didTargetChange = false;
    // Any id other than 4 is treated as a remove.
    boolean remove = (id != 4);
    
    if (remove)
    {
      if (sourceNode != null)
        didSourceChange = sourceNode.removeLink(link);
      if (targetNode != null)
        didTargetChange = targetNode.removeLink(targetLink);
    }
    else 
    {
      if (sourceNode != null) didSourceChange = sourceNode.addLink(link);
      if (targetNode != null) didTargetChange = targetNode.addLink(targetLink);
    }

    // reinitialize links on the affected executable nodes
    if (prism.mode == 1 &&
        didSourceChange &&
        (sourceNode instanceof ExecutableNode))
    {
      ((ExecutableNode)sourceNode).reinitLinks();

      // remove our link subscription
      if (remove && link.isExternalSubscription())
        prism.unsubscribeFromExternal(sourceNode, link); 
    }
        
    // if the source and target handle are actually different, then
    // reinitialize links on the other node as well
    if (prism.mode == 1 &&
        (handle != targetHandle) &&
        didTargetChange &&
        (targetNode instanceof ExecutableNode))
    {
      ((ExecutableNode)targetNode).reinitLinks();

      // remove our link subscription
      if (remove && targetLink.isExternalSubscription())
        prism.unsubscribeFromExternal(targetNode, targetLink);
    }

    // send out notifications and mark dirty as necessary
    if (didSourceChange)
    {
      // Events go only to sides that actually changed. Only persistent links mark a node dirty.
      sourceNode.fireEvent(event);
      if (link.isPersistent()) prism.dirty(sourceNode);
    }

    if (didTargetChange)
    {
      // targetEvent is set here, because a target change implies a non-null target node.
      targetNode.fireEvent(targetEvent);
      if (targetLink.isPersistent()) prism.dirty(targetNode);
    }
  }
  
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  public LifeCycleModule(Prism prism)
  {
    super(prism);
  }
}
