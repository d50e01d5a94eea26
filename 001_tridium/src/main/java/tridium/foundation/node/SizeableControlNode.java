/*
 * Adds size and background color properties at indices 13 and 14 to ControlNode's property table
 * and exposes typed getters for them.
 */
package tridium.foundation.node;

import tridium.foundation.dataspecies.DsColor;
import tridium.foundation.dataspecies.DsDimension;

/**
 * SizeableControlNode is the base class for nodes that support being resized.
 */
public abstract class SizeableControlNode extends ControlNode {
  // first index
  public static final int FIRST_INDEX = 13;
  // fields
  public static final int SIZE = FIRST_INDEX;
  public static final int BACKGROUND_COLOR = SIZE+1;
  // last
  public static final int LAST_INDEX = BACKGROUND_COLOR;
  // node info
  protected static final NodeInfo nodeInfo =
      new NodeInfo(ControlNode.nodeInfo, LAST_INDEX);

  static {
    // The size facets limit the value to between 10 and 1500.
    nodeInfo.add(SIZE, "size", 34, 7, 4, NodeConst.DEFAULT_CONTAINER_SIZE).addFacets().setMin(10f).setMax(1500f);
    nodeInfo.add(BACKGROUND_COLOR, "backgroundColor", 29, 7, 4, NodeConst.DEFAULT_CONTAINER_BACKGROUND);
  }

  public DsDimension getContainerSize() {
    // The cast expects the stored size value to be a DsDimension.
    return (DsDimension) get(SIZE);
  }

  public DsColor getContainerBackground() {
    return (DsColor) get(BACKGROUND_COLOR);
  }

  /**
   * Returns this class's table, which holds both entries added above.
   */
  public NodeInfo getStaticInfo() {
    return nodeInfo;
  }
}
