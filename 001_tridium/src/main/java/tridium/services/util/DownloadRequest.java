package tridium.services.util;

import tridium.foundation.node.ControlNode;

/**
 * This class is used by a Service to call a Node from the Service thread.
 */
public class DownloadRequest implements AsynchronousRequest
{
  /**
   * The node whose download runs on the service thread.
   */
  private ControlNode node;

  /**
   * Called from the Service thread.
   */
  public void
  execute()
  {
    // Invoked only from the service thread.
    node.asyncDownload();
  }

  /**
   * The constructor is called from some other thread.
   */
  public
  DownloadRequest(ControlNode node)
  {
    this.node = node;
  }

}
