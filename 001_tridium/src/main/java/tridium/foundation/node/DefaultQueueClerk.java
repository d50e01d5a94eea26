/*
 * Per-node event queue that keeps ordinary events in a FIFO linked list and collapses property
 * changes into one bit per property index. getNextEvent drains the list first and then returns one
 * change event for each flagged property, so repeated changes to the same property yield a single
 * event.
 */
package tridium.foundation.node;

import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.event.TEvent;
import tridium.foundation.util.BitMap;

public class DefaultQueueClerk
  extends QueueClerk
{
    static class Linkage
    {
        TEvent event;
        Linkage  next;
    }

  public TEvent getNextEvent()
  {
    if (head != null)
      return removeFromLinkedList();      
    else
    {
      // When the list is empty and no property is flagged, this throws IllegalStateException, so
      // callers check hasMoreEvents first.
      int prop = propertyChanges.getNextSetBit(true);
      if (prop >= 0)
      {
        return getPropertyChangeEvent(prop);      
      }
      else
        throw new IllegalStateException("No more events!");
    }
  }
  
  public boolean hasMoreEvents()
  {
    if (head != null)
      return true;
    else
      return propertyChanges.areAnyBitsSet();
  }
  
  public boolean shouldPost(TEvent event)
  {
    return true;
  }

  public void storeEvent(TEvent event)
  {
    // id 1 is a property change event
    if(event.getId() == 1)
    {
      NodePropertyChangeEvent pce = (NodePropertyChangeEvent)event;
      propertyChanges.set(pce.getProperty());
      storePropertyChangeEvent(pce);
    }
    else
      addToLinkedList(event);
  }

  protected NodePropertyChangeEvent getPropertyChangeEvent(int property)
  {
    // Delivers the node's latest change event for the property, not the event that was stored.
    return node.getLastPropertyChangeEvent(property);  
  }

  protected void storePropertyChangeEvent(NodePropertyChangeEvent event)
  {
    // This only logs; the event itself is not kept here, so a subclass that needs its own copy
    // overrides both methods.
    if (node.getLastPropertyChangeEvent(event.getProperty()) == null)
    {
      System.out.println("**** no event for " + event);
    }
  }

  private final void addToLinkedList(TEvent event)
  {
    Linkage link = new Linkage();
    link.event    = event;
    link.next = null;
    
    if (head == null)
    {
      tail = link;
      head = link;
    }
    else
    {
      tail.next = link;
      tail = link;
    }
  }

  private final TEvent removeFromLinkedList()
  {
    Linkage link = head;
    head  = link.next;
      
    // Clearing tail when the list empties lets addToLinkedList start again from head.
    if (head == null)
      tail = null;
    
    return link.event;
  }

  public DefaultQueueClerk(Node node)
  {
    super(node);
  }
  
  private Linkage head;
  private Linkage tail;
  private BitMap  propertyChanges = new BitMap();
}
