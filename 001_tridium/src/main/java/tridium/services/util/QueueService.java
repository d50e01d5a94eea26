/*
 * Runs subclass work on a thread of its own: other threads call writeQueue, and run dequeues each
 * message and hands it to processMsg. initService must create the queue before startService or
 * writeQueue are used.
 */
package tridium.services.util;

import tridium.foundation.Alert;
import tridium.foundation.Service;
import tridium.foundation.Sys;
import tridium.foundation.TException;
import tridium.foundation.util.Queue;

/**
 * This class is the base class for Services which need to do something
 * asynchronously.  It buffers one queue element per message and
 * works with arbitrary objects.
 */
public abstract class
QueueService
  extends Service
  implements Runnable
{
  private Queue			myQueue;
  private boolean		stopService;
  private int			fullCount = 0;

  public void
  initService()
  {
    stopService = false;
    myQueue = new Queue(getServiceName(), 16);
  }

  public void
  startService()
  {
    new Thread(this, getServiceName() + "Thread").start();
  }

  public void
  stopService()
  {
    stopService = true;
    try
    {
      // The null message wakes a blocked dequeue; stopService is set first so that run returns
      // instead of processing it.
      myQueue.enqueue(null);
    }
    catch (TException e)
    {
      Sys.alert(new Alert(4, getServiceName(), "Queue error", e));
    }
  }

  public void
  cleanupService()
  {
    myQueue = null;
  }

  protected void
  writeQueue(Object msg)
  {
    try
    {
      // On failure the message is dropped; only a run of more than 100 consecutive failures raises
      // an alert, after which the count restarts.
      myQueue.enqueue(msg, false);
      fullCount = 0;
    }
    catch (TException e)
    {
      fullCount++;
      if (fullCount > 100)
      {
        Sys.alert(new Alert(4, getServiceName(), "Queue error", e));
        fullCount = 0;
      }
    }
  }

  protected abstract String getServiceName();

  protected abstract void processMsg(Object msg);

  //////////////////////////////////////////////////////////////////////////
  // Runnable
  //////////////////////////////////////////////////////////////////////////

  public void
  run()
  {
    while (true)
    {
      try
      {
        // Wait indefinitely for an event
        Object msg = myQueue.dequeue();
        if (stopService)
          return;

        processMsg(msg);
      }
      catch (Exception e)
      {
        // Errors from processMsg are reported, and the loop goes on to the next message.
        Sys.alert(new Alert(4, getServiceName(), "Run error", e));
      }
    }
  }

public abstract int getServiceType();
}
