package tridium.services.util;

import tridium.foundation.Alert;
import tridium.foundation.Service;
import tridium.foundation.Sys;
import tridium.foundation.event.TEvent;
import tridium.foundation.node.AsyncEventQueue;
import tridium.foundation.node.Node;

/**
 * This class is the base class for Services which need to
 * execute Node methods on a separate thread.
 */
public abstract class
AsyncEventService
  extends Service
  implements Runnable
{
  /**
   * fullCount is never used here.
   */
  private AsyncEventQueue	myQueue;
  /**
   * Set only while run is executing, so stopService can interrupt it.
   */
  private Thread		myThread;
  private boolean		stopService;
  private int			fullCount = 0;

  public abstract int getServiceType();

  public void
  initService()
  {
    stopService = false;
    myQueue = new AsyncEventQueue();
  }

  public void
  startService()
  {
    // myThread stays null until run starts, so a stop issued before then relies on the next event.
    new Thread(this, getServiceName() + "Thread").start();
  }

  public void
  stopService()
  {
    // The flag is set before the interrupt so the woken thread sees it and exits.
    stopService = true;
    
    // kick the thread out of the interruptable wait
    if (myThread != null)
      myThread.interrupt();    
  }

  public void
  cleanupService()
  {
    myQueue = null;
  }

  /**
   * Subscribe a Node to this service.
   */
  public void
  subscribe(Node node)
  {
    // initService must have run first, and cleanupService must not have; otherwise myQueue is
    // null.
    myQueue.addClerk(node);
  }

  /**
   * Unsubscribe a Node from this service.
   */
  public void
  unsubscribe(Node node)
  {
    myQueue.removeClerk(node.getHandle());
  }

  protected abstract String getServiceName();

  /**
   * Call a Node's method to process an asynchronous event.
   * Called from the service's thread.
   */
  protected abstract void processAsyncEvent(Node node, TEvent ev);
  
  public void
  postEvent(TEvent ev)
  {
    myQueue.postEvent(ev);
  }

  //////////////////////////////////////////////////////////////////////////
  // Runnable
  //////////////////////////////////////////////////////////////////////////

  public void
  run()
  {
    myThread = Thread.currentThread();
    while (true)
    {
      try
      {
        // Wait indefinitely for an event
        TEvent ev = myQueue.waitForEvent();
        if (stopService)
          break;

        // The event handle is resolved to a Node at dispatch time; the lookup result is passed
        // even if it is null.
        processAsyncEvent(session().prism().lookup(ev.getHandle()), ev);
      }
      catch (Exception e)
      {
        // An interrupt without a stop request is reported as an alert and the loop goes on.
        if (e instanceof InterruptedException)
          if (stopService)
            break;

        Sys.alert(new Alert(4, getServiceName(), "Run error", e));
      }
    }
    myThread = null;
  }
}
