/*
 * Defines the source a GxSingleBinding reads. GxNoSource, GxLocalSource and GxRemoteSource, chosen
 * in postInitLinks, supply the bound handle, URL, value, facets and proxy commands, and carry out
 * forwarded commands.
 */
package tridium.gx;

import tridium.foundation.DataSpecies;
import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.event.NodeCommandEvent;
import tridium.gx.dataspecies.DsGxFacetValues;
import tridium.gx.dataspecies.DsGxProxyCommands;

/**
 * GxSource manages the live data for a GxSingleBinding
 */
public abstract class GxSource
{
  public abstract int getBoundHandle();
  public abstract DsUrl getBoundUrl();
  public abstract DataSpecies getBindingValue(int bindingId);
  public abstract DsGxFacetValues getFacetValues();
  public abstract DsGxProxyCommands getProxyCommands();
  
  /**
   * Does nothing by default; called before a node replaces or drops its source.
   */
  public void destroy()
  {
    // for subclass to override
  }
  
  public abstract boolean doCommand(NodeCommandEvent event);
}
