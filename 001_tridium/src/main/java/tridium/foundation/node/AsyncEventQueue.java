package tridium.foundation.node;

/**
  * This is the DefaultEventQueue except that QueueClerk is an
  * AsyncQueueClerk.
  */
public class AsyncEventQueue
  extends DefaultEventQueue
{
  /**
   * Each node gets an AsyncQueueClerk, so property change events are kept by the clerk rather than
   * read back from the node.
   */
  public QueueClerk newClerk(Node node)
  {
    // Called once per node that needs a clerk; the clerk owns no events until storeEvent is
    // called.
    return (QueueClerk)new AsyncQueueClerk(node);
  }
}
