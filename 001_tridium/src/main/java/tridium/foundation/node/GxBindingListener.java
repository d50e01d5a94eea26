package tridium.foundation.node;

import tridium.foundation.FacetValues;
import tridium.foundation.dataspecies.DsStatusFlags;

public interface GxBindingListener
{

  /**
  * The Gx::status() for a bound entry has changed, so
  * the corresponding binding should update its status() accordingly.
  * The given state is specified.
  */
  public void boundStatusChanged(DsStatusFlags status);

  public void boundCommandsChanged(NodeCommand[] commands);

  /**
   * Sends new facets for a single property of the bound entry.
   */
  public void boundFacetsChanged(int propertyIndex, FacetValues facets);

  public void boundRenamed(String newName);

}
