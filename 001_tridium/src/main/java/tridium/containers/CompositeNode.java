/*
 * A bundle with no extra properties: its info keeps BundleNode.LAST_INDEX, so the property layout,
 * composite-link handling and schema import and export all come from BundleNode. Only the defaults
 * of inherited properties 4, 13 and 14 change to "Composite", and the type and summary strings
 * report the same name.
 */
package tridium.containers;

import tridium.foundation.dataspecies.DsString;
import tridium.foundation.node.NodeInfo;
import tridium.foundation.node.NodeProperty;

public class CompositeNode
    extends BundleNode
{

////////////////////////////////////////////////////////////////
// Property Indexes
////////////////////////////////////////////////////////////////
  public static final int LAST_INDEX          = BundleNode.LAST_INDEX;

  ////////////////////////////////////////////////////////////////
  // NodeInfo
  ////////////////////////////////////////////////////////////////

  protected static final NodeInfo nodeInfo = new NodeInfo(BundleNode.nodeInfo, LAST_INDEX );
  static
  {
  NodeProperty p;
  p = nodeInfo.property(4);  p.setDefaultValue(new DsString("Composite"));
  p = nodeInfo.property(13); p.setDefaultValue(new DsString("Composite"));
  p = nodeInfo.property(14); p.setDefaultValue(new DsString("Composite"));

  }


  ////////////////////////////////////////////////////////////////
 // Info
 ////////////////////////////////////////////////////////////////

  public String getType()
  {
    return "Composite";
  }



  public String getSummaryString()
  {
    return "Composite";
  }


  ////////////////////////////////////////////////////////////////
  // Misc
  ////////////////////////////////////////////////////////////////

  public NodeInfo getStaticInfo()  { return nodeInfo; }


}
