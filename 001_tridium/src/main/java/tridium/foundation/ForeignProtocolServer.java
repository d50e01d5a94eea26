/*
 * Declares paired calls that export and unexport a node under an int foreign handle.
 */
package tridium.foundation;

import tridium.foundation.node.Node;

public interface ForeignProtocolServer
{
  public void export(Node node, int foreignHandle);
  
  public void unexport(Node node, int foreignHandle);

}
