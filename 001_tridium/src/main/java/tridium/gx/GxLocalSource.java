package tridium.gx;

import tridium.foundation.DataSpecies;
import tridium.foundation.FacetValues;
import tridium.foundation.dataspecies.DsStatusFlags;
import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.node.GxBindingListener;
import tridium.foundation.node.Link;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeCommand;
import tridium.gx.dataspecies.DsGxFacetValues;
import tridium.gx.dataspecies.DsGxProxyCommands;

////////////////////////////////////////////////////////////////////////
//                                                                    //
//  Description: This is an implementation of GxSource for use when   //
//  a GxNode has a binding to a local node.                           //
//                                                                    //
////////////////////////////////////////////////////////////////////////


public class GxLocalSource
  extends GxSource
  implements GxBindingListener
{

////////////////////////////////////////////////////////////////
// GxSource
////////////////////////////////////////////////////////////////


public void destroy()
{
  // Unregister from the bound node before the fields are cleared, because node is nulled below;
  // after destroy, any other call on this source throws NullPointerException.
  node.removeGxBinding(this);
  parent = null;
  node = null;
}

/**
 * Do the specified command to the bound node.
 */
public boolean doCommand(NodeCommandEvent ev)
{
  // The command runs directly on the local node, so this always reports true whatever the node
  // does with it.
  node.doInvokeCommand(ev);
  return true;
}
  
/**
 * Get the handle of the bound node.
 */
public int getBoundHandle()
{
  return node.getHandle();
}

/**
 * Get the handle of the local bound node.
 */
public int getLocalBoundHandle()
{
  // For a local binding the bound handle and the local bound handle are the same node handle.
  return node.getHandle();
}

/**
 * Get the url of the bound node property.
 */
public DsUrl getBoundUrl()
{
  // The url names the bound node plus the name of the linked property, not the node alone.
  return new DsUrl(node, node.property(property).getName());
}

/**
 * Get the value being bound to.
 */
public DataSpecies getBindingValue(int ignored)
{
  // The argument is ignored; the value always comes from the property fixed by the link.
  return node.get(property);
}

/**
 * Get the facets of the bound node.
 */
public DsGxFacetValues getFacetValues()
{
  return new DsGxFacetValues(node.getFacetValues(property));
}

/**
 * Get the proxy commands on the bound node.
 */
public DsGxProxyCommands getProxyCommands()
{
  NodeCommand[] cmds = node.getCommands();
  return new DsGxProxyCommands(cmds);
}


////////////////////////////////////////////////////////////////
// GxBindingListener
///////////////////////////////////////////////////////////////

/**
 * The status of the bound node has changed.
 */
public void boundStatusChanged(DsStatusFlags status)
{
}

/**
 * The name of the bound node has changed.
 */
public void boundRenamed(String name)
{
  parent.boundRenamed(name);
}

/**
 * The facets have changed on the bound node.
 */
public void boundFacetsChanged(int property, FacetValues newFacets)
{
  // The bound node reports facet changes for any of its properties; only the linked one is passed
  // to the parent.
  if (property == this.property)
    parent.boundFacetsChanged(property, newFacets);
}

/**
 * The proxy commands available on the bound node changed.
 */
public void boundCommandsChanged(NodeCommand[] newCommands)
{
  parent.boundCommandsChanged(newCommands);
}



////////////////////////////////////////////////////////////////
// GxLocalSource specific
///////////////////////////////////////////////////////////////

/**
 * Return a description of the bound local node.
 */
public String toString()
{
  return "Local::" + node;
}

////////////////////////////////////////////////////////////////
// construction
///////////////////////////////////////////////////////////////
  
/**
 * Constructor
 */
public GxLocalSource(GxNode parent, Link link)
{
  this.parent = parent;
  // The node is resolved once here; if the lookup gives null, the addGxBinding call below throws.
  node = parent.prism().lookup(link.getOther());
  property = link.getOtherProperty();
  // Registration makes this source receive the bound node's changes until destroy removes it.
  node.addGxBinding(this);
}

private GxNode parent;
private Node node;
private int property;

}
