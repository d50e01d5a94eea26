package tridium.gx;

import tridium.foundation.DataSpecies;
import tridium.foundation.FacetValues;
import tridium.foundation.dataspecies.DsFlexBinding;
import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.node.Link;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeCommand;
import tridium.foundation.node.Swid;
import tridium.gx.dataspecies.DsGxFacetValues;
import tridium.gx.dataspecies.DsGxProxyCommands;

////////////////////////////////////////////////////////////////////////
//                                                                    //
//  Description: This is an implementation of GxSource for use when   //
//  a GxNode has a binding to a remote node.                         //
//                                                                    //
////////////////////////////////////////////////////////////////////////


public class GxRemoteSource
  extends GxSource
{

////////////////////////////////////////////////////////////////
// GxSource
////////////////////////////////////////////////////////////////

public void destroy()
{
  // Nothing was registered for a remote binding, so destroy only drops the references.
  parent = null;
  node   = null;
  link   = null;  
}

/**
 * Forward the command to the bound node.
 */
public boolean doCommand(NodeCommandEvent ev)
{
  int commandId    = ev.getCommandId();
  int commandSubId = ev.getCommandSubId();
  int who          = ev.getWho();
  DataSpecies arg  = ev.getArg();
  
  // The command goes through the prism to the swid resolved now for the current binding; if none
  // resolves, nothing is sent.
  swid = parent.prism().getExternalSourceSwid(node, link);
  if (swid == null)
    return false;
  parent.prism().invokeCommand(swid, commandId, commandSubId, arg, who);
  return true;
}
  
/**
 * Get the handle of the bound node.
 */
public int getBoundHandle()
{
  return -2147483638;  
}

/**
 * Get the name of a remote bound node.
 */
public DsUrl getBoundUrl()
{
  // The swid is resolved again on every call and kept for doCommand and toString.
  swid = parent.prism().getExternalSourceSwid(node, link);
  
  // Without a resolved swid the url falls back to the link's external url text.
  if (swid == null)
    return DsUrl.newUrl(link.getExternalUrl());
 
  
  String prop = link.getExternalProperty();
  // A resolved swid gives "/db" + swid + "." + property; for a property named out, that is /db
  // followed by the swid and ".out".
  return DsUrl.newUrl("/db" + swid + "." + prop);
}

/**
 * Get the value being bound to.
 */
public DataSpecies getBindingValue(int propId)
{
  DataSpecies value = node.session().prism().getExternalValue(node, link);
  // A missing remote value is reported as unbound rather than as null.
  if (value == null)
    value = new DsFlexBinding.DsUnbound();
  return value;
}

/**
 * Get the facets of the bound node.
 */
public DsGxFacetValues getFacetValues()
{
  FacetValues fv = node.session().prism().getExternalFacets(node, link);
  return new DsGxFacetValues(fv);
}

/**
 * Get the proxy commands on the bound node.
 */
public DsGxProxyCommands getProxyCommands()
{
  NodeCommand[] cmds = node.session().prism().getExternalCommands(node, link);  
  return new DsGxProxyCommands(cmds);
}

////////////////////////////////////////////////////////////////
// GxRemoteSource specific
///////////////////////////////////////////////////////////////

public String toString()
{
  return "Remote::" + swid;
}


////////////////////////////////////////////////////////////////
// construction
///////////////////////////////////////////////////////////////
  
public GxRemoteSource(GxNode parent, Node node, Link link)
{
  this.parent = parent;
  this.node   = node;
  this.link   = link;
}

private GxNode parent;
private Node node;
private Link link;
private Swid swid; // last resolved binding - used by command

}
