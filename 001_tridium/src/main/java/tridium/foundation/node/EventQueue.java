package tridium.foundation.node;

import java.util.Enumeration;

import tridium.foundation.ErrorCodes;
import tridium.foundation.event.TEvent;
import tridium.nre.util.IntHashtable;

/**
 * Queue of clerks, each holding pending events. A clerk sits in the linked list at most once, and
 * it stays there while it still has events.
 */
public abstract class EventQueue implements ErrorCodes
{
        
/////////////////////////////////////////////////////////////////
// Queue
/////////////////////////////////////////////////////////////////

  /** Determine if the queue is empty */
  public synchronized boolean isEmpty()
  {
    // A clerk is linked only after an event is stored and unlinked once drained, so an empty list
    // means no pending events.
    return head == null;
  }

  /** 
   *  Post the event on the queueing mechanism.  The handle
   *  portion of the event must have been previously set.
   */
  public synchronized boolean postEvent(TEvent event)
  {
    QueueClerk clerk = getClerk(event.handle);
    if (clerk == null) return false;

    // The clerk may refuse the event. The caller then gets false and nothing is queued.
    if (clerk.shouldPost(event))
    {
      clerk.storeEvent(event);
      insureOnQueue(clerk);
      return true;
    }

    return false;
  }

  /** 
   *  Post the event on the queueing mechanism. This differs
   *  from postEvent in that lookup the handle in the event is ignored.
   */
  public synchronized void forcePostEvent(TEvent event)
  {
    // Skips the handle lookup and shouldPost, and always stores into the global clerk.
    global.storeEvent(event);
    insureOnQueue(global);
  }

  /** 
   *  Wait until an event is posted on the queue.
   */
  public synchronized TEvent waitForEvent() throws InterruptedException
  {    
    // The loop rechecks after every wakeup, so a spurious or stolen wakeup just waits again.
    while (head == null)
    {
      wait();  
    }

    TEvent event = head.getNextEvent();
    // The head clerk keeps its place until it is drained. Clerks behind it get no events while it
    // still has events.
    if (! head.hasMoreEvents())
    {
      removeHead();
    }
    return event;
  }

/////////////////////////////////////////////////////////////////
// Clerks
/////////////////////////////////////////////////////////////////       

  /** 
   * Get the clerk with the specified event handle.
   *
   * The last lookup is cached and checked first.
   */
  public final QueueClerk getClerk(int handle) 
  { 
    // A miss is cached as null too, which is why addClerk refreshes the cache.
    if (handle == lastLookupHandle) return lastLookupClerk;

    lastLookupHandle = handle;
    return lastLookupClerk = (QueueClerk)clerks.get(handle); 
  }

  /** Get the global queue clerk */
  public final QueueClerk getGlobalClerk()
  { 
    return global; 
  }

  /** Add a clerk */
  public synchronized QueueClerk addClerk(Node node)
  {
    QueueClerk clerk = getClerk(node.getHandle());
    // A duplicate add returns the clerk already registered and makes no second callback.
    if (clerk != null) return clerk;

    clerk = newClerk(node);

    clerks.put(node.getHandle(), clerk);
    if (callbackOnNode) node.clerkAdded();

    lastLookupHandle = node.getHandle();
    lastLookupClerk = clerk;
    return clerk;
  }
  
  /** Remove a clerk by handle number.  If callbackOnNode is set,
    * call the node's clerkRemoved method before removing the clerk.
    */
  public synchronized void removeClerk(int handle)
  {    
    if (callbackOnNode)
    {
      QueueClerk clerk = (QueueClerk)clerks.get(handle);
      if (clerk != null)
        clerk.node.clerkRemoved();
    }
    clerks.remove(handle);
    if (handle == lastLookupHandle) lastLookupClerk = null;
  }

  /** Cleanup the clerks.  If callbackOnNode is set, invoke the
    * "clerkRemoved" method of every clerk's node; this runs only once.
    */
  public synchronized void cleanup()
  {
    if (callbackOnNode && ! isCleaned)
    {
      // The flag is set before the callbacks run. Clerks stay in the table after cleanup.
      isCleaned = true;

      Enumeration e = clerks.elements();
      while (e.hasMoreElements())
      {
        QueueClerk clerk = (QueueClerk)e.nextElement();
        clerk.node.clerkRemoved();
      }    
    }
  }

  /** 
   *   New queue clerk instance. 
   */
  protected abstract QueueClerk newClerk(Node node);

/////////////////////////////////////////////////////////////////
// Linked list of clerks
/////////////////////////////////////////////////////////////////             

  protected void insureOnQueue(QueueClerk clerk)
  {
    // check if clerk already marked to be on the queue
    if (clerk.isOnQueue) return;

    // add clerk to end of linked list
    clerk.next = null;
    if (head != null) {this.tail.next = clerk; this.tail = clerk;}
    else {this.tail = clerk; this.head = clerk;}
    clerk.isOnQueue = true;
    
    // notify thread waiting in waitForEvent
    notify();
  }

  private final void removeHead()
  {
    // remove head clerk from linked list
    QueueClerk clerk = head;
    head = head.next;
    if (head == null) this.tail = null;
    // Clearing the flag lets a later post link this clerk again.
    clerk.isOnQueue = false;
  }
  
  
///////////////////////////////////////////////////////////////////////////////
// State
///////////////////////////////////////////////////////////////////////////////
  
  /** Should clerkAdded and clerkRemoved be called? */
  protected boolean callbackOnNode = false;
  
  /** Has cleanup been called? */
  protected boolean isCleaned = false;
  
  /** Clerks for this queue */
  private QueueClerk head, tail, global;
  
  /** Hashtable of clerks (by handle) for this queue */
  private IntHashtable clerks;
  
  /** Last clerk lookup (handle) for this queue */
  private int lastLookupHandle = Integer.MIN_VALUE + 1;
  
  /** Last clerk lookup (instance) for this queue */
  private QueueClerk lastLookupClerk;
  
  /** Constructor */
  public EventQueue()
  {
    // The global clerk is never put in the table, so removeClerk and cleanup never reach it.
    global = new DefaultQueueClerk(null);
    clerks = new IntHashtable();
  }
}
