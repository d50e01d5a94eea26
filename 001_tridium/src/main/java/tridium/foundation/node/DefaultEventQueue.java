/*
 * Event queue that creates a DefaultQueueClerk for each node.
 */
package tridium.foundation.node;

public class DefaultEventQueue
  extends EventQueue
{
  public QueueClerk newClerk(Node node)
  {
    return (QueueClerk)new DefaultQueueClerk(node);
  }
}
