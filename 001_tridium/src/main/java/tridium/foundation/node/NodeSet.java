package tridium.foundation.node;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import tridium.foundation.ErrorCodes;
import tridium.foundation.ResourceReport;
import tridium.foundation.TIllegalArgumentException;
import tridium.foundation.TRuntimeException;
import tridium.foundation.dataspecies.DsPoint;
import tridium.foundation.net.TObjectInputStream;
import tridium.foundation.net.TObjectOutputStream;
import tridium.foundation.prism.NodeTransaction;
import tridium.nre.Nre;
import tridium.nre.util.IntHashtable;

/**
 * Holds root handles plus a table from handle to node for every node reachable from those roots. A
 * root's node is found by looking up its handle in that table.
 */
public class NodeSet
  implements Externalizable, ErrorCodes, NodeConst
{
////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////
  
/** Create a new NodeSet for a set of new nodes.*/
  public static NodeSet create(String[] typeNames) throws Exception
  {
  // create a list of new nodes
    Node[] nodes = new Node[typeNames.length];
    // Handles 0..n-1 give each new node a distinct key. Without this, all the nodes would share
    // one handle and overwrite each other in the table.
    for(int i=0; i<nodes.length; ++i)
    {
      nodes[i] = createNode(typeNames[i]);
      nodes[i].setHandle(i);
    }
    
  // set to nodeset
    return create(nodes, false);
  }
  
/** Create a new NodeSet for a single new node with given typeName.*/
  public static NodeSet create(String typeName, String name) throws Exception
  { 
    Node node = createNode(typeName);
    // With a null name, the node keeps the type name that createNode gave it.
    if (name != null) node.setName(name);
    return create(node, false); 
  }
  
/** Create a deep clone of the specified node including its children.*/
  public static NodeSet create(Node root, boolean forClipboard)
  { 
    return create(new Node[]{root}, forClipboard); 
  }
  
/** Create a NodeSet containing a deep clone of the specified nodes.*/
  public static NodeSet create(Node[] roots, boolean forClipboard)
  {
    // onlyRoots true stores clones, so later renumbering or link edits on the set leave the given
    // nodes untouched.
    return create(roots, forClipboard, true);
  }

/** Create a deep copy of the given NodeSet.*/
  public static NodeSet create(NodeSet orig)
  {
    NodeSet ns = new NodeSet();
    
    // The roots array is copied rather than shared, because setHandles rewrites it in place.
    int len = orig.roots.length;
    ns.roots = new int[len];
    System.arraycopy(orig.roots, 0, ns.roots, 0, len);
    
    Node[] rs = orig.getRootNodes();
    ns.table = new IntHashtable();
    Enumeration e = orig.table.elements();
    while(e.hasMoreElements())
    {
      Node n = (Node)e.nextElement();
      // The clone is keyed by its own handle. getRootNodes then works only if a clone keeps the
      // handle of its source.
      Node clone = n.clone(rs, true);
      ns.table.put(clone.getHandle(), clone);
    }
    return ns;
  }
  
/** Create a NodeSet from a deep graph of given root nodes.
  */
  public static NodeSet create(Node[] roots, boolean forClipboard, boolean onlyRoots)
  {
  // initialize
    NodeSet ns = new NodeSet();
    ns.table = new IntHashtable();
    
  // map roots
    ns.roots = new int[roots.length];
    for (int i=0; i<roots.length; ++i) 
    {
      // Roots are recorded by the source node's handle. The table is keyed by clone.getHandle(),
      // so the two must agree.
      ns.roots[i] = roots[i].getHandle();
      ns.add(roots, roots[i], forClipboard, onlyRoots);
    }
    return ns;
  }
  
/** Walk deep the set.*/
  private final void add(Node[] roots, Node n, boolean forClipboard, boolean onlyRoots)
  {
  // copy the node and add it to the idmap
    if (onlyRoots)
    {
      // With onlyRoots false, this branch stores the given nodes themselves. setHandles and link
      // edits on this set then change those nodes directly.
      Node clone = n.clone(roots, forClipboard);
      table.put(clone.getHandle(), clone);
    }
    else
    {
      table.put(n.getHandle(), n);
    }
    
  // walk the children
    int[] kids = n.getChildrenHandles();
    // Children are resolved through the source node's session, so every node walked needs a
    // session. A handle reached twice overwrites the earlier entry.
    for (int i=0; i<kids.length; ++i)
      add(roots, n.session().prism().lookup(kids[i]), forClipboard, onlyRoots);
  }

////////////////////////////////////////////////////////////////
// Creation
////////////////////////////////////////////////////////////////

/** Create the node class specified by "qname".*/
  private final static Node createNode(String qname)
    throws Exception
  {
    // The class needs a public no-arg constructor. A class that is not a Node raises error 401.
    Class cls = Nre.loadClass(qname);
    Object obj = cls.newInstance();
    if (!(obj instanceof Node))
      throw new TIllegalArgumentException(401, cls);
    Node node = (Node)obj;
    node.setName(node.getType());
    return node;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////
  
/** Lookup a node given its handle.  If handle is not
  * in the set, then return null.
  */  
  public final Node lookup(int handle) 
  { 
    return (Node)table.get(handle); 
  }
  
/** Get the parent of the specified node handle*/
  public Node lookupParent(int handle)
  {
    // Linear scan over every node's children; returns the first match. Roots and handles outside
    // the set give null.
    Enumeration e = table.elements();
    while (e.hasMoreElements())
    {
      Node node = (Node)e.nextElement();
      int[] kids = node.getChildrenHandles();
      for (int j=0; j<kids.length; ++j)
        if (kids[j] == handle) return node;
    }
    return null;
  }
  
/** Return if the specified handle is in the set.*/
  public final boolean contains(int handle) 
  { 
    return lookup(handle) != null; 
  }
    
/** Get an enumeration of the nodes in the set.*/
  public Enumeration getNodes() 
  { 
    return table.elements(); 
  }
  
/** Assuming there is only one root node, get it.*/
  public final Node getRootNode() 
  { 
    return lookup(getRootHandle()); 
  }
  
/** Get the root nodes.*/
  public final Node[] getRootNodes()
  {
    Node [] nodes = new Node[roots.length];
    for (int i=0; i<roots.length; ++i) 
      nodes[i] = lookup(roots[i]);
    return nodes;
  }
  
/** Assuming there is only one root node, get its handle.*/
  public final int getRootHandle()
  {
    // Zero roots also throws, even though the message says multiple.
    if (roots.length != 1) 
      throw new IllegalArgumentException("Multiple roots");
    return roots[0];
  }

/** Get root handles array.*/
  public final int[] getRootHandles() 
  { 
    // Returns the internal array, so a caller's writes change this set.
    return roots; 
  }
  
/** Get the number of nodes in the set.*/
  public final int size() 
  { 
    return table.size(); 
  }
  
/** Is this nodeset to be used for re-using the same handles?*/
  public final boolean isReuseHandles() 
  { 
    return reuseHandlesFlag; 
  }

/** Tell that this nodeset is meant to be reused?*/
  public final void setReuseHandles(boolean val) 
  { 
    reuseHandlesFlag = val; 
  }

////////////////////////////////////////////////////////////////
// Walk Deep
////////////////////////////////////////////////////////////////

  /**
   * Moves the root nodes so that their most upper left position is at begin.
   * Roots without a position are first given staggered default positions.
   * 
   * @param begin
   */
  public void translate(DsPoint begin)
  {
    Node[] roots = getRootNodes();
    
    // pass one is to find the most upper left point

    DsPoint upperLeft = new DsPoint(9999,9999);
    // startPoint is bumped before use, so unplaced roots get 20,20, then 30,30, and so on.
    DsPoint startPoint = new DsPoint(10,10);
    for(int i=0; i<roots.length; i++)
    {
      DsPoint point = (DsPoint) roots[i].get(3);
      
      // x of Integer.MIN_VALUE marks a root that has no position yet.
      if(point.x == Integer.MIN_VALUE)
      {
        point.x = startPoint.x += 10;
        point.y = startPoint.y += 10;
      }
      
      // The first root seeds the 9999,9999 sentinel. Later roots only lower it.
      if((upperLeft.x == 9999) && (upperLeft.y == 9999))
      {
        upperLeft.x = point.x;
        upperLeft.y = point.y;
      }
      else
      {
        if(point.x < upperLeft.x)
          upperLeft.x = point.x;
        if(point.y < upperLeft.y)
          upperLeft.y = point.y;
      }
    }
    
    
    // Each root is shifted by the same amount, so their layout is kept. Example: roots at 50,80
    // and 70,60 with begin 10,10 give an upper left of 50,60 and results of 10,30 and 30,10.
    for(int i=0; i<roots.length; i++)
    {
      DsPoint point = (DsPoint) roots[i].getClone(3);
      
      point.x -= upperLeft.x;
      point.y -= upperLeft.y;
      
      point.x += begin.x;
      point.y += begin.y;
      roots[i].setRaw(3, point);
    }
   
  }

  public void defaultOnCloneProperites()
  {
    Enumeration e = getNodes();
    while(e.hasMoreElements())
      ((Node) e.nextElement()).defaultOnCloneProperties();
  }

  public void restore()
  {
    Enumeration e = getNodes();
    while(e.hasMoreElements())
      ((Node) e.nextElement()).doMyselfRestored();
  }

////////////////////////////////////////////////////////////////
// Fixup
////////////////////////////////////////////////////////////////

/** Map node handles.
  */
  public void setHandles(int firstUnusedHandle)
  {
  // map handles
    IntHashtable map = new IntHashtable();
    // Nodes are renumbered consecutively in table order. Example: three nodes with
    // firstUnusedHandle 100 get 100, 101 and 102.
    IntHashtable newTable = new IntHashtable();
    Enumeration e = getNodes();
    while(e.hasMoreElements())
    {
      Node n = (Node)e.nextElement();
      int oldHandle = n.getHandle();
      int newHandle = firstUnusedHandle++;
      map.put(oldHandle, new Integer(newHandle));
      n.setHandle(newHandle);
      newTable.put(newHandle, n);
    }
    // The table is rebuilt because its keys are the old handles.
    table = newTable;
    
  // fixup roots
    for(int i=0; i<roots.length; ++i)
      roots[i] = newHandle(map, roots[i]);
      
  // fixup children and links
    e = getNodes();
    while(e.hasMoreElements())
    {
      // fix children
      Node n = (Node)e.nextElement();
      int[] kids = n.getChildrenHandles();
      // Results are written back into the array getChildrenHandles returned. A child outside the
      // set becomes -Integer.MAX_VALUE.
      for(int i=0; i<kids.length; ++i)
        kids[i] = newHandle(map, kids[i]);
        
      // fix links
      Link[] links = n.getLinks();
      for(int i=0; i<links.length; ++i)
      {
        int mapped = newHandle(map, links[i].getOther());
        // Links to nodes outside the set keep their old target handle.
        if (mapped != -Integer.MAX_VALUE)
          links[i] = new Link(links[i], mapped);
      }
    }
  }
  
/** Map an old handle to its new one, or -Integer.MAX_VALUE if it is not mapped.
  */
  private final int newHandle(IntHashtable map, int oldHandle)
  {
    Integer newHandle = (Integer)map.get(oldHandle);
    if (newHandle == null) return -Integer.MAX_VALUE;
    return newHandle;
  }
  
/** Backup all links.
  */
  public void backupLinks(boolean includeExternal) throws Exception 
  {
    // Replaces any earlier backup. Every node loses all its links here; only the ones kept below
    // can be restored.
    backupLinks = new Vector();
    Enumeration e = getNodes();
    while(e.hasMoreElements())
    {
    // clear links
      Node n = (Node)e.nextElement();
      Link[] links = n.clearLinks();
    
    // save off
      for(int i=0; i<links.length; ++i)
      {
        Link link = links[i];
        if (includeExternal ||
            contains(link.getOther())) 
        {
          BackupLink backup = new BackupLink();
          backup.handle = n.getHandle();
          backup.link = link;
          backupLinks.addElement(backup);
        }
      }
    }
  }
  
/** Restore all links.
  */
  public void restoreLinks(NodeTransaction tx, int listener) throws Exception
  {
    // backupLinks must have run first, or backupLinks is null here.
    for(int i=0; i<backupLinks.size(); ++i)
    {
      BackupLink b = (BackupLink)backupLinks.elementAt(i);
      Link[] links = {b.link};
      tx.prism().addLink(tx, b.handle, b.link);
    }
  }
  
/** Remove all links to nodes outside of this set.
  */
  public void deleteExternalLinks(NodeTransaction tx, int listener) throws Exception
  {
    Enumeration e = getNodes();
    while(e.hasMoreElements())
    {
      Node n = (Node)e.nextElement();
      Link[] links = n.getLinks();
      for(int i=0; i<links.length; ++i)
      {
        Link link = links[i];
        if (!contains(link.getOther()))
          tx.prism().removeLink(tx, n.getHandle(), link);
      }
    }
  }

////////////////////////////////////////////////////////////////
// Clipboard
////////////////////////////////////////////////////////////////

/** Set the system clipboard string.*/
  public void setClipboardString(String s)
  {
    clipboardString = s;
  }

/** Get the system clipboard string.*/
  public String getClipboardString()
  {
    return clipboardString;
  }

////////////////////////////////////////////////////////////////
// Externalization (GZIPed)
////////////////////////////////////////////////////////////////

/** Write to the given stream.*/
  public void write(OutputStream out) throws IOException
  {
    // finish rather than close writes the gzip trailer and leaves the caller's stream open. read
    // must see the same version int first.
    GZIPOutputStream g = new GZIPOutputStream(out);
    TObjectOutputStream o = new TObjectOutputStream(g);
    o.writeInt(SERIALIZE_VER);
    writeExternal(o);
    g.finish();
  }
  
/** Write out to the given ObjectOutput.*/
  public void writeExternal(ObjectOutput out) throws IOException
  {
  // re-use handles flag
    out.writeBoolean(reuseHandlesFlag);

  // clipboard string
    out.writeUTF(clipboardString);
    
  // write the root handles
    out.writeInt(roots.length);
    for (int i=0; i<roots.length; ++i)
      out.writeInt(roots[i]);
    
  // write the nodes
    out.writeInt(table.size());
    Enumeration e = table.elements();
    while(e.hasMoreElements())
    {
      Node node = (Node)e.nextElement();
      // The class name precedes each node so that the reader can instantiate it. Mask 4 must match
      // the reader.
      out.writeUTF(node.getClass().getName());
      node.writeExternal(out, 4);
    }
  }

/** Read from the given stream.*/
  public void read(InputStream in) throws IOException, ClassNotFoundException
  {
    GZIPInputStream g = new GZIPInputStream(in);
    TObjectInputStream o = new TObjectInputStream(g);
    int version = o.readInt();
    // Any other version is rejected outright rather than partially read.
    if (version != SERIALIZE_VER)
      throw new IOException("Incompatible node set serialization");
    readExternal(o);
  }

/** Read in from the given ObjectInput.*/
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    table = new IntHashtable();

  // re-use handles flag
    reuseHandlesFlag = in.readBoolean();

    clipboardString = in.readUTF();

  // read the root handles
    int len = in.readInt();
    roots = new int[len];
    for (int i=0; i<roots.length; ++i)
      roots[i] = in.readInt();

  // read in the nodes
    int size = in.readInt();
    // Nodes are keyed by the handle read from the stream. A duplicate handle overwrites the
    // earlier node.
    for(int i=0; i<size; ++i)
    {
      String classname = in.readUTF();
      Class c = Nre.loadClass(classname);
      Node node = null;
      try 
      {
        // The cast is inside the try, so a class that is not a Node also becomes error 415.
        node = (Node)c.newInstance();
      }
      catch (Exception e) 
      {
        throw new TRuntimeException(415, classname);
      }
      node.readExternal(in, 4);
      table.put(node.getHandle(), node);
    }
  }

////////////////////////////////////////////////////////////////
// Sizing
////////////////////////////////////////////////////////////////

/** Get total object resource size.*/
  public int getResourceTotal()
  {
    int total = 0;
    Enumeration e = table.elements();
    while(e.hasMoreElements())
    {
      Node node = (Node)e.nextElement();
      // A fresh report per node, so the totals are summed rather than accumulated twice.
      ResourceReport report = new ResourceReport(null, "/");
      report.printReport(node);
      total += report.getTotalObjects();
    }
    return total;
  }

////////////////////////////////////////////////////////////////
// String
////////////////////////////////////////////////////////////////
  
/** Map to string.*/
  public String toString()
  {
    StringBuffer s = new StringBuffer();
    for (int i=0; i<roots.length; ++i)
      toString(s, lookup(roots[i]), "  ");
    return s.toString();
  }
  
  private final void toString(StringBuffer buf, Node n, String indent)
  {
  // node itself
    buf.append(indent).append(n).append("\n");
    
  // my children
    int[] kids = n.getChildrenHandles();
    for (int i=0; i<kids.length; ++i)
      toString(buf, lookup(kids[i]), indent + "  ");
  }
  
/** Clear any back references to this node.*/
  public void nullReferences()
  {
    Enumeration e = table.elements();
    while(e.hasMoreElements())
    {
      Node n = (Node)e.nextElement();
      n.nullReferences();
    }
    // After this the set is unusable; most methods would hit the nulled fields.
    table = null;
    roots = null;
    backupLinks = null;
  }
  
////////////////////////////////////////////////////////////////
// Backup Links
////////////////////////////////////////////////////////////////
  
  static class BackupLink
  {
    /**
     * Handle of the node that owned the link when it was backed up.
     */
    int handle;
    Link link;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  private static final int SERIALIZE_VER = 1;
  private int[] roots;
  private IntHashtable table;
  private Vector backupLinks;
  private boolean reuseHandlesFlag = false;
  private String clipboardString = "";

}
