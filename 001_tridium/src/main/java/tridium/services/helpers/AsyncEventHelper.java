/*
 * Runs a background thread that waits on an event queue and hands each event, together with the
 * node found for its handle, to the subclass's processAsyncEvent. The lifecycle calls go in order:
 * init creates the queue, subscribe and unsubscribe register nodes with it, start launches the
 * thread, stop raises the flag and interrupts it, and cleanup drops the queue. postEvent is the
 * producer side. The worker and the stop call share the stopService flag and the recorded thread.
 */
package tridium.services.helpers;

import tridium.foundation.Alert;
import tridium.foundation.ResourceReport;
import tridium.foundation.ResourceReportable;
import tridium.foundation.Sys;
import tridium.foundation.event.TEvent;
import tridium.foundation.node.AsyncEventQueue;
import tridium.foundation.node.Node;

public
abstract class AsyncEventHelper implements Runnable, ResourceReportable
{
  public void init() { myQueue = new AsyncEventQueue(); }
  public void start()
  {
    stopService = false;
    (new Thread(this, getName() + "Thread")).start();
  }
  public void stop()
  {
    stopService = true;
    if (myThread != null)
        myThread.interrupt();
  }
  public void cleanup() { myQueue = null;     }
  public void subscribe(Node node) { myQueue.addClerk(node); }
  public void unsubscribe(Node node) { myQueue.removeClerk(node.getHandle()); }

  protected abstract String getName();
  protected abstract void processAsyncEvent(Node node, TEvent event);

  public void postEvent(TEvent event) { myQueue.postEvent(event); }

  public void run()
  {
    // Records the worker so stop() can interrupt it. Until this runs, stop() only sets the flag,
    // and the loop ends after the next event arrives.
    myThread = Thread.currentThread();
    while (true)
    {
      try
      {
        TEvent event = myQueue.waitForEvent();
        // An event that wakes the thread after stop() is discarded, not processed.
        if (stopService) break;
        Node node = user.session().prism().lookup(event.getHandle());
        processAsyncEvent(node, event);
      }
      catch(Exception e)
      {
        // An interrupt ends the loop only when stopping. Otherwise it is alerted like any other
        // failure, and waiting resumes.
        if (e instanceof InterruptedException)
        {
          if (stopService)
            break;
        }
        Sys.alert(new Alert(4, getName(), "Run error", e));
      }
    }
    myThread = null;
  }

  public int rrGetObjectCount() { return 2; }

  public synchronized void rrReportChildren(ResourceReport report)
  {
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  public AsyncEventHelper(Node user) { this.user = user; }

  private Node user;

  private AsyncEventQueue myQueue;
  private int fullCount = 0;
  private boolean stopService;
  private Thread myThread;
}
