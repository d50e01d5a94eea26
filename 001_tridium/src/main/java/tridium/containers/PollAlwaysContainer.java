/*
 * A container with the same seven properties as ContainerNode; its own info only replaces the
 * default description with "Poll Always Container" and the default icon with pollAlways.gif, and
 * getType reports "PollAlways".
 */
package tridium.containers;

import tridium.foundation.dataspecies.DsString;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeInfo;
import tridium.foundation.node.NodeProperty;

public class PollAlwaysContainer
  extends ContainerNode
{
  /**
   * Built with ContainerNode.LAST_INDEX, so no properties are added.
   */
  protected static final NodeInfo nodeInfo = new NodeInfo(ContainerNode.nodeInfo, ContainerNode.LAST_INDEX);

  static
  {
    NodeProperty p;
    p = nodeInfo.property(DESCRIPTION);     p.setDefaultValue(new DsString("Poll Always Container"));
    p = nodeInfo.property(ICON);    p.setDefaultValue(Node.genIconUrl("pollAlways.gif"));
  }


////////////////////////////////////////////////////////////////
// Info
////////////////////////////////////////////////////////////////

  public String getType()
  {
    return "PollAlways";
  }

////////////////////////////////////////////////////////////////
// Misc
////////////////////////////////////////////////////////////////

  public NodeInfo getStaticInfo()  { return nodeInfo; }



}
