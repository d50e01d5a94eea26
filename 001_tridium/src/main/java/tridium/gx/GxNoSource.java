/*
 * Stands in as the GxSource of a GxNode with no binding. Each query returns a newly built default
 * object: a default DsUrl, a DsUnbound value, and default facet and proxy-command wrappers.
 * doCommand refuses every command by returning false, so the bound node is never touched.
 * getBoundHandle returns a fixed sentinel instead of a node handle.
 */
package tridium.gx;

import tridium.foundation.DataSpecies;
import tridium.foundation.dataspecies.DsFlexBinding;
import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.event.NodeCommandEvent;
import tridium.gx.dataspecies.DsGxFacetValues;
import tridium.gx.dataspecies.DsGxProxyCommands;

////////////////////////////////////////////////////////////////////////
//                                                                    //
//  Description: This is an implementation of GxSource for use when   //
//  a GxNode is not bound.                                            //
//                                                                    //
////////////////////////////////////////////////////////////////////////


public class GxNoSource
  extends GxSource
{

////////////////////////////////////////////////////////////////
// GxSource
////////////////////////////////////////////////////////////////


public int getBoundHandle()
{
// handle value marking an unbound source
  return -2147483639;
}
 
public DsUrl getBoundUrl()
{
  // A new default-constructed url is built on each call, so callers never share an instance.
  return new DsUrl();
}
 
public DataSpecies getBindingValue(int ignored)
{
  // The unbound marker lets readers of the binding value tell "no source" apart from a real value.
  return new DsFlexBinding.DsUnbound();
}
 
public DsGxFacetValues getFacetValues()
{
  return new DsGxFacetValues();
}
 
public DsGxProxyCommands getProxyCommands()
{
  return new DsGxProxyCommands();
}

public boolean doCommand(NodeCommandEvent ev)
{
  // False reports that the command was not carried out, unlike GxLocalSource, which always returns
  // true.
  return false;
}

////////////////////////////////////////////////////////////////
// GxNoSource specific
///////////////////////////////////////////////////////////////

public String toString()
{
  return "NoSource";
}


}
