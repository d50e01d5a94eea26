package tridium.services.util;

import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.node.ControlNode;

/**
 * This class is used by a Service to call a Node from the Service thread.
 */
public class PropertyChangeRequest implements AsynchronousRequest
{
  /**
   * The event is held by reference, so later changes to it are seen at execute time.
   */
  private ControlNode node;
  private NodePropertyChangeEvent event;

  /**
   * Called from the Service thread.
   */
  public void
  execute()
  {
    // Delivers the change on the service thread, after the submitter has returned.
    node.asyncPropertyChange(event);
  }

  /**
   * The constructor is called from some other thread.
   */
  public
  PropertyChangeRequest(ControlNode node, NodePropertyChangeEvent event)
  {
    this.node = node;
    this.event = event;
  }
}
