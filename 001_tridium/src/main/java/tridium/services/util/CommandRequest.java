package tridium.services.util;

import tridium.foundation.node.ControlNode;

/**
 * This class is used by a Service to call a Node from the Service thread.
 */
public class CommandRequest implements AsynchronousRequest
{
  /**
   * A snapshot of the target and command taken on the caller's thread.
   */
  private ControlNode node;
  private int commandId;

  /**
   * Called from the Service thread.
   */
  public void
  execute()
  {
    // Runs on the service thread, not the thread that made the request.
    node.asyncCommand(commandId);
  }

  /**
   * The constructor is called from some other thread.
   */
  public
  CommandRequest(ControlNode node, int commandId)
  {
    this.node = node;
    this.commandId = commandId;
  }
}
