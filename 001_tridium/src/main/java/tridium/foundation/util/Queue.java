package tridium.foundation.util;

import tridium.foundation.ErrorCodes;
import tridium.foundation.TException;

/**
 * The Queue class implements a named, fixed length queue of objects.
 *
 */
public class Queue
        implements ErrorCodes
{

  /**
    * Return the name of this queue.
    */
  public String getName()
    {
    return(name);
    }
    
  /**
   * Retrieve the next element of the queue.
   *
   * @return The next element of the queue.  Block until one is available.
   */
  public synchronized Object dequeue()
    {
    // -1 means wait with no timeout.
    return dequeue(-1);
    }

  /**
   * Dequeue one element, with timeout handling.
   *
   * @param millisec The length of time in milliseconds to wait for an
   * object to become available.  If the timeout expires, a
   * null value will be returned.  If the value entered is -1
   * then no timeout will be enforced.
   * @return The next element in the queue, or null if the timeout expires.
   */
  public synchronized Object dequeue(long millisec)
    {
    Object queueObj = null;
    long start = System.currentTimeMillis();

    do
    {
      if(!isEmpty())
      {
        // front points at the slot before the oldest item, so it advances before the read. The
        // slot is nulled so the queue holds no reference to it, and waiting producers are woken
        // because there is room now.
        front = ( front+1 ) % queueSize;
        queueObj = queue[front];
        queue[front] = null;
        notifyAll();
        return queueObj;
      }

      // An interrupt is swallowed; an unbounded wait then just waits again.
      try
      {
        // we are waiting on the Queue object.
        if ( millisec == -1 )
        {
            wait();
        }
        else
        {
            // wait(0) waits without a time limit, so a millisec value of 0 blocks like -1 on the
            // first pass.
            long remaining = millisec - (System.currentTimeMillis() - start);
            if (millisec > 0 && remaining <= 0)
            {
                return(null);
            }
            wait(millisec > 0 ? remaining : millisec);
        }
      }
      catch(InterruptedException ignore)
      {
        // nothing.
      }

      // without a timeout, keep waiting until an object arrives; with a
      // timeout, keep waiting until it expires; with 0, go around again
      // only if an object has arrived.
    }
    while(millisec == -1 || millisec > 0 || !isEmpty());

    return(null);
   }
    
   /**
    * When items are present, all of them are taken at once without waiting; otherwise this waits
    * for one item like dequeue(millis) and returns an array of one, or null on timeout.
    */
   public synchronized Object[] dequeueInBulk(long millis)
   {
        if (!isEmpty())
        {
            int len = size();
            if (len < 1)
                throw new IllegalArgumentException("Queue size is less than 1?");
            Object[] objects = new Object[len];
            for(int i = 0; i < objects.length; i++)
                objects[i] = dequeue(0);
            return objects;
        }
        else
        {
            Object[] dequeuedObject = new Object[1];
            dequeuedObject[0] = dequeue(millis);
            if (dequeuedObject[0] == null)
                return null;
            return dequeuedObject;
         }
    }
    
    public synchronized Object[] dequeueInBulk()
    {
        return dequeueInBulk(-1);
    }
        
        
   /**
    * Get the length of this queue
    * @return the length of this queue.
    */
    public synchronized int size()
    {
        // front == back is the full state, so the size is the capacity queueSize-1.
        if (front == back)
            return queueSize-1;
        else
        {
            // One slot always stays unused so full and empty differ. E.g. queueSize 5, front 3,
            // back 1: 1 + 4 - 3 = 2 items.
            if(back<front)
                return back + (queueSize-1) - front;
            else
                return back - (front+1); 
        }
    }
        
   /**
    * Enqueue an element in the queue.
    *
    * @param item -The queued item to enqueue.
    * @param blocking -if true block if queue is full
    * @throws TException Two different exceptions can be thrown
    * when an error occurs: <ul><li>queued(702) - thrown when the queue is full
    * and nonblocking is set.</li><li>queueInterrupted(703) - thrown when the
    * queue is full, nonblocking is cleared, and an InterruptedException is
    * generated while waiting for space in the queue.</li></ul>
    */
    public synchronized void enqueue(Object item, boolean blocking)
        throws TException
    {
        // The wait sits in a loop so that another producer filling the slot first is handled.
        while (isFull())
        {
            if (!blocking)
            {
                throw new TException(702, name);
            }
            else try
            {
                wait();
            }
            catch(InterruptedException e)
            {
                Object[] args = { name };
                throw new TException(703, args, e);
            }
        }
         
        // back is the next free slot; it wraps modulo queueSize.
        queue[back] = item;
        back = (back+1)%queueSize;
        notifyAll();
    }
    
   /**
     * Enqueue an element in the queue.
     *
     * @param item -The queued item to enqueue.
     * @throws TException Two different exceptions can be thrown
     * when an error occurs: <ul><li>queued(702) - thrown when the queue is full
     * and nonblocking is set.</li><li>queueInterrupted(703) - thrown when the
     * queue is full, nonblocking is cleared, and an InterruptedException is
     * generated while waiting for space in the queue.</li></ul>
     */
    public void enqueue(Object item)
        throws TException
    {
        // The single-argument form never blocks and throws 702 when the queue is full.
        enqueue(item, false);
    }
    
    /**
     * Test if the queue is full.  Note that since this function returns
     * immediately, the information provided may no longer be accurate
     * by the time it is used.
     *
     * @return True if queue is full, otherwise false.
     */
    public synchronized boolean isFull()
    {
        return (front == back ? true : false);
    }

   /**
    * Test if the queue is empty.  Note that since this function returns
    * immediately, the information provided may no longer be accurate
    * by the time it is used.
    *
    * @return True if queue is empty, otherwise false.
    */
    public synchronized boolean isEmpty()
    {
    // Empty when back sits right after front: the initial state front=0, back=1.
    return( (((front+1) % queueSize) == back) ? true : false );
    }

    private Object[] queue;
    private int queueSize;
    private int front = 0;
    private int back = 1;
    private String name;
    
    
  /**
   * Construct a queue object given its name and capacity.
   *
   * @param qName Name of queue.
   * @param qSize Number of element the queue can hold.
   */
    public Queue (String qName, int qSize) 
    {
        name = qName;
        // One extra slot distinguishes full (front == back) from empty, so qSize items fit.
        queueSize = qSize+1;
        queue = new Object[queueSize];
    }
}
