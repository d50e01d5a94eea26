/*
 * A bundle that serves as a graphics page: it adds a template URL property, accepts only GxNode
 * children and tracks the GxConnection objects currently attached. The first attached connection
 * starts each GxSingleBinding child through clerkAdded, the last detached one stops them through
 * clerkRemoved, and bindings added while connections exist start at once. Data changes are fanned
 * out to every connection. Bound-property events arriving by property index are forwarded to the
 * child linked to that index.
 */
package tridium.containers;

import java.util.Enumeration;
import java.util.Vector;

import tridium.foundation.FacetValues;
import tridium.foundation.IllegalChildException;
import tridium.foundation.dataspecies.DsStatusFlags;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.event.NodeAddChildEvent;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeCommand;
import tridium.foundation.node.NodeInfo;
import tridium.foundation.node.NodeProperty;
import tridium.gx.GxNode;
import tridium.gx.GxSingleBinding;
import tridium.gx.data.GxData;
import tridium.web.gx.GxConnection;

public class GxPageNode
    extends BundleNode
{

////////////////////////////////////////////////////////////////
// Property Indexes
////////////////////////////////////////////////////////////////

  public static final int FIRST_INDEX = BundleNode.LAST_INDEX + 1;
  /**
   * Index 22, the first slot after BundleNode's properties.
   */
  public static final int TEMPLATE_URL                = FIRST_INDEX + 0;
  public static final int LAST_INDEX                  = FIRST_INDEX + 0;

  ////////////////////////////////////////////////////////////////
  // NodeInfo
  ////////////////////////////////////////////////////////////////

  protected static final NodeInfo nodeInfo = new NodeInfo(BundleNode.nodeInfo, LAST_INDEX);
  static
  {

    NodeProperty p;
    // Overrides defaults on inherited properties, including the icon, before adding templateUrl.
    p = nodeInfo.property(4);     p.setDefaultValue(new DsString("Graphic"));
    p = nodeInfo.property(16);    p.setDefaultValue(Node.genIconUrl("gxPage.gif"));
    p = nodeInfo.property(13);    p.setDefaultValue(new DsString("GxPage"));
    p = nodeInfo.property(14);    p.setDefaultValue(new DsString("GxPage"));


    nodeInfo.add(TEMPLATE_URL, "templateUrl", 64, 7, 4, new DsUrl());

  }
  /**
   * Holds the attached connections in attach order; the synchronized methods guard it with this
   * node's monitor.
   */
  private Vector connections = new Vector();

  ////////////////////////////////////////////////////////////////
 // Info
 ////////////////////////////////////////////////////////////////

  public String getType()
  {
    return "GxPage";
  }



  public String getSummaryString()
  {
    return "Graphic";
  }


  public synchronized void addGxConnection(GxConnection connection)
  {
    connections.addElement(connection);
    try
    {
      // first connection: start the single bindings
      if (connections.size() == 1)
      {
       for(Enumeration e=getChildren(); e.hasMoreElements(); )
       {
         Node cur = (Node)e.nextElement();
         if(cur instanceof GxSingleBinding)
          cur.clerkAdded();
       }
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  public synchronized void removeGxConnection(GxConnection connection)
  {
    // The removal happens first, so bindings stop only when the count reaches zero. Removing a
    // connection that is not present leaves the list unchanged.
    connections.removeElement(connection);
    try
    {
      // last connection gone: stop the single bindings
      if (connections.size() == 0)
      {

       for(Enumeration e=getChildren(); e.hasMoreElements(); )
       {
         Node cur = (Node)e.nextElement();
         if(cur instanceof GxSingleBinding)
         cur.clerkRemoved();
       }
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  public synchronized void dispatchDataChange(int id, GxData value)
  {
    // Synchronized with attach and detach, so the list cannot change during the loop; connections
    // are called in attach order.
    for(int i = 0; i < connections.size(); i++)
    {
      GxConnection curConn = (GxConnection) connections.elementAt(i);
      curConn.dispatchDataChange(id, value);
    }
  }

  public void isChildLegal(Node child)
    throws IllegalChildException
  {
    // Only GxNode children are allowed; the cast in postInitLinks depends on this check.
    if(!(child instanceof GxNode))
      throw new IllegalChildException();
  }

  public void childAdded(NodeAddChildEvent e)
  {
    // With no connection attached, a new binding stays idle until the first connection arrives.
    if(connections.size() > 0)
    {
        Node child = e.getChild();
        if(child instanceof GxSingleBinding)
         child.clerkAdded();
    }
  }

  protected void postInitLinks()
  {
    // Each child is cast to GxNode and has its own postInitLinks run; the superclass version is
    // not called here.
    Node[] children = getChildrenNodes();
    for(int i = 0; i < children.length; i++)
    {
      GxNode curChild = (GxNode)children[i];
      curChild.postInitLinks();
    }
  }

  protected boolean buildInputDefaults()
  {
    return true;
  }

  public void boundRenamed(int sinkIndex, String bindId)
  {
    // sinkIndex is a property index of this page; the child linked to it, when present, receives
    // the new bind id, and nothing happens if there is no composite link.
    GxNode other = (GxNode) getCompositeChild(sinkIndex);
    if(other != null)
      other.boundRenamed(bindId);
  }

  public void boundStatusChanged(int gxId, DsStatusFlags statusFlags)
  {
    GxNode other = (GxNode) getCompositeChild(gxId);
    if(other != null)
      other.boundStatusChanged(statusFlags);
  }

  public void boundFacetsChanged(int gxId, FacetValues facets)
  {
    GxNode other = (GxNode) getCompositeChild(gxId);
    // Unlike the other forwarding methods, this one passes the index on along with the facets.
    if(other != null)
      other.boundFacetsChanged(gxId, facets);
  }

  public void boundCommandsChanged(int gxId, NodeCommand[] commands)
  {
    GxNode other = (GxNode) getCompositeChild(gxId);
    if(other != null)
      other.boundCommandsChanged(commands);
  }


  ////////////////////////////////////////////////////////////////
  // Misc
  ////////////////////////////////////////////////////////////////

  public NodeInfo getStaticInfo()  { return nodeInfo; }

}
