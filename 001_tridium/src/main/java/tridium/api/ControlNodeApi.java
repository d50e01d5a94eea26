/*
 * Wraps a ControlNode with the NodeApi operations, adding no members.
 */
package tridium.api;

import tridium.foundation.node.ControlNode;

public class ControlNodeApi extends NodeApi {

  public ControlNodeApi(ControlNode node) {
    super(node);
  }

}
