package tridium.foundation.node;

import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.nre.util.IntHashtable;

/**
  * This is the DefaultQueueClerk except that it takes ownership of
  * the PropertyChangeEvents.
  */
public class AsyncQueueClerk
  extends DefaultQueueClerk
{ 
  /**
   * Returns the event stored by storePropertyChangeEvent, or null if none was stored for this
   * property.
   */
  protected NodePropertyChangeEvent getPropertyChangeEvent(int property)
  {
    return (NodePropertyChangeEvent)propChangeEvents.get(property);  
  }

  /**
   * A later change to the same property replaces the earlier event, so only the latest change per
   * property is delivered.
   */
  protected void storePropertyChangeEvent(NodePropertyChangeEvent event)
  {
    // always ensure we have newValue as deep as possible
    // in case we do old = new, the clone ensures they can't
    // be reference equal
    event.cloneNewValue();
    propChangeEvents.put(event.getProperty(), event);
  }

  public AsyncQueueClerk(Node node)
  {
    super(node);
  }
  
  /**
   * Keyed by property index; holds one event per property.
   */
  private IntHashtable propChangeEvents = new IntHashtable(11);
}
