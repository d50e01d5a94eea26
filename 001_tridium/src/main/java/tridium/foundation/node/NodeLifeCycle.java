package tridium.foundation.node;

import java.util.Enumeration;
import java.util.Vector;

import tridium.foundation.ErrorCodes;
import tridium.foundation.Handle;
import tridium.foundation.IllegalChildException;
import tridium.foundation.IllegalNameException;
import tridium.foundation.Station;
import tridium.foundation.TException;
import tridium.foundation.TRuntimeException;
import tridium.foundation.event.NodeAddChildEvent;
import tridium.foundation.event.NodeRemoveEvent;
import tridium.foundation.prism.NodeLifeCycleEvent;
import tridium.foundation.prism.NodeTransaction;
import tridium.foundation.prism.Prism;

public class NodeLifeCycle
  implements ErrorCodes, NodeConst
{  

  /**
   * Validates every root before any handle is changed or any event is queued, so a failed check
   * leaves the set and the transaction untouched. Returns the root handles as they stand after
   * allocation.
   */
  public static synchronized int[] paste(NodeLifeCycleEvent event, NodeTransaction tran)
    throws Exception
  {
    Prism prism = tran.prism();
    int parentHandle       = event.getHandle();
    NodeSet       set               = event.getNodeSet();
    boolean       keepRelExt        = event.getKeepExternal();
    boolean       defaultOnClone    = event.getDefaultProps();
    int           who               = event.getWho();
    Node          parent            = null;
    
    // lookup the parent that we're pasting to
    if (parentHandle != -2147483647) {
      parent = NodeLifeCycle.lookup(prism, parentHandle);
    }
    
    // walk through root nodes and check for problems
    Node[] roots = set.getRootNodes();
    String[] uniqNames = new String[roots.length];
    for (int i=0; i<roots.length; i++)
    {
      // check for a variety of problems
      NodeLifeCycle.pasteErrorCheck(prism, set, parent, roots[i], uniqNames, i);
    }
    
    // allocate new handles unless the set reuses its handles
    // and the first root node handle is still free
    boolean allocHandles = true;
    // When the set reuses handles, new handles are allocated only if the first root's handle is
    // already taken in the prism; a free handle means every node keeps its old handle, as after a
    // cut.
    if (set.isReuseHandles()) 
    {
      Node refNode = prism.lookup(roots[0].getHandle());
      allocHandles = refNode != null;
    }  
    if (allocHandles)
    { 
      NodeLifeCycle.allocateNewHandles(prism, set, parentHandle, parent);  
    }
    
    // alter set to reflect property defaults, or restore it
    if (defaultOnClone) set.defaultOnCloneProperites();
    else if (keepRelExt) set.restore();
    
    // Links are backed up after the defaulting or restore step and put back only after every
    // node's add event is queued, so both ends of each link exist when it is restored.
    set.backupLinks(keepRelExt);

    // walk all the root nodes and paste them
    for (int i=0; i<roots.length; i++)
    {
      NodeLifeCycle.addNode(tran, set, parent, roots[i], who);
    }
        
    // restore any backup links that might exist (after the nodes are added)
    set.restoreLinks(tran, who);
    
    // return array of the new root handles
    return set.getRootHandles();
  }
  
  private final static void pasteErrorCheck(Prism prism, NodeSet set, Node parent, Node child, String[] uniqNames, int index)
    throws IllegalNameException, IllegalChildException
  {
    if (parent == null) return;
    
    parent.isChildLegal(child);
    child.isParentLegal(parent);
    NodeLifeCycle.checkAncestorLegal(parent, set, child);

    String name = child.getName();

    if (prism.isToolVmType())
    {
      if (parent.getChild(name) != null)
        throw new IllegalChildException(400, name);
      
    }

    // The names chosen for earlier roots are passed in, so two roots with the same name in one
    // paste still end up with distinct names under the parent.
    uniqNames[index] = parent.setUniqueNameForChild(child, uniqNames);
  }

  /**
   * Check sourceNode and, recursively, its children in the set against
   * the ancestor path they will have once pasted under destParent.
   */
  private final static void checkAncestorLegal(Node destParent, NodeSet set, Node sourceNode)
    throws IllegalChildException
  {
    Vector vec = new Vector();
    // The path runs nearest ancestor first: parents inside the set, then destParent up to its
    // root.
    for (Node node=set.lookupParent(sourceNode.getHandle()); node != null; 
      node =set.lookupParent(node.getHandle()))
      vec.addElement(node);
    for (Node node=destParent; node != null; node=node.getParent())
      vec.addElement(node);
    
    Node[] path = new Node[vec.size()];
    vec.copyInto(path);
    
    // If the path of destParent does not reflect the root parents of the node set,
    // then there's nothing to check;  any problems will still persist after the node is added.
    if (path.length > 0 && !(path[path.length-1] instanceof Station))
      return;

    sourceNode.isAncestorLegal(path);
    int[] children = sourceNode.getChildrenHandles();
    for (int i=0; i<children.length; i++)
    {
      Node node = set.lookup(children[i]);
      // Handles of children that are not in the set are skipped.
      if (node == null) continue;
      NodeLifeCycle.checkAncestorLegal(destParent, set, node);
    }
  }

  private final static void allocateNewHandles(Prism prism, NodeSet set, int parentHandle, Node parent)
  {
    int start = 0;
    // With no parent, the start stays 0 unless this is a tool VM and the root is not a Station;
    // then it is the first handle the prism does not use.
    if (parent == null)
    {
      // find the first free handle
      if (prism.isToolVmType() && !(set.getRootNode() instanceof Station))
        while (prism.lookup(++start) != null);
    }
    else
    {
      {
        Station station = prism.getStation();
        if (station != null)
          start = station.allocateHandles(set.size());
        else if (prism.isToolVmType())
          while (prism.lookup(++start) != null);
      }
    }
    set.setHandles(start);
  }

  private final static void addNode(NodeTransaction tran, NodeSet set, Node par, Node node, int who)
  {
    int parentHandle = -2147483647;
    if (par != null) parentHandle = par.getHandle();
    tran.add(new NodeAddChildEvent(parentHandle, who, node));
    // The child handles are cleared before recursing, so each child's own add event attaches it
    // rather than the parent carrying the stale handles.
    int[] children = node.clearChildrenHandles();
    for (int i=0; i<children.length; i++)
    {
      Node child = set.lookup(children[i]);
      // Handles of children that are not in the set are skipped.
      if (child == null) continue;
      NodeLifeCycle.addNode(tran, set, node, child, who);
    }
  }

  public static synchronized NodeSet copy(Prism prism, int parentHandle, int[] roots, boolean keepPointer, int who)
  {
    Node[] nodes = NodeLifeCycle.lookup(prism, roots);
    return NodeSet.create(nodes, keepPointer);
  }
  
  /**
   * Checks composite links for every root before deleting any links or queuing remove events, so a
   * refused cut changes nothing.
   */
  public static synchronized NodeSet cut(NodeLifeCycleEvent event, NodeTransaction tran)
    throws Exception
  {
    Prism prism = tran.prism();
    int parentHandle      = event.getHandle();
    Node[]  roots         = NodeLifeCycle.lookup(prism, event.getRoots());
    int     who           = event.getWho();

    // refuse to cut nodes with composite links to their parent
    for (int i=0; i<roots.length; i++)
    {
      NodeLifeCycle.checkForCompositeLinks(roots[i]);
    }

    // The set keeps its handles so that a later paste can reuse them if they are still free.
    NodeSet set = NodeSet.create(roots, true);
    set.setReuseHandles(true);

    // delete external links
    set.deleteExternalLinks(tran, who);
    
    // add remove events
    for (Enumeration e = set.getNodes(); e.hasMoreElements(); )
    { 
      Node n = (Node)e.nextElement();
      tran.add(new NodeRemoveEvent(n.getHandle(), who, parentHandle));
    }
    
    return set;
  }
  
  private final static void checkForCompositeLinks(Node node)
    throws TException
  {
    Link[] links = node.getLinks();
    for (int i=0; i<links.length; ++i)
    {
      Link link = links[i];
      // Throws when a composite link points back at the node's own parent.
      if (link.isComposite() && link.getOther() == node.getParentHandle())
        throw new TException(419, node.getName());
    }
  }

  private final static Node[] lookup(Prism prism, int[] handles)
  {
    Node[] nodes = new Node[handles.length];
    for (int i=0; i<nodes.length; i++)
      nodes[i] = lookup(prism, handles[i]);
    return nodes;
  }
  
  private final static Node lookup(Prism prism, int handle)
  {
    Node res = prism.lookup(handle);
    // An unknown handle is a runtime error carrying the handle text, not a null result.
    if (res == null) throw new TRuntimeException(417,  Handle.toString(handle));
    return res;
  }
}
