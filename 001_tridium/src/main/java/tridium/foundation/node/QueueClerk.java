package tridium.foundation.node;

import tridium.foundation.ErrorCodes;
import tridium.foundation.event.TEvent;

/**
 * QueueClerk is used by the node engine to implement execution
 * queueing of events for a node.
 */
public abstract class QueueClerk
  implements ErrorCodes
{
  public final Node node;
  /**
   * Package-private so that code in this package can maintain these fields. This class never sets
   * them.
   */
  QueueClerk next;
  boolean isOnQueue;

  public abstract void storeEvent(TEvent event);
  public abstract boolean shouldPost(TEvent event);
  public abstract boolean hasMoreEvents();
  public abstract TEvent getNextEvent();

  protected QueueClerk(Node node)
  { 
    this.node = node; 
  }

  public String toString() 
  { 
    return "QueueClerk:" + isOnQueue + "(" + node + ")";
  }
}
