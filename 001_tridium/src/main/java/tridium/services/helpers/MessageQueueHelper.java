/*
 * Runs a worker thread that dequeues messages from a bounded queue and passes each one to the
 * subclass's processMsg. Producers call writeQueue. The lifecycle order is init (creating a queue
 * of getQueueSize entries, 16 by default), start, stop, cleanup. stop sets the flag and enqueues a
 * null message so that a blocked dequeue returns and the worker exits.
 */
package tridium.services.helpers;

import tridium.foundation.Alert;
import tridium.foundation.ResourceReport;
import tridium.foundation.ResourceReportable;
import tridium.foundation.Sys;
import tridium.foundation.TException;
import tridium.foundation.util.Queue;

public
abstract class MessageQueueHelper implements Runnable, ServiceHelper, ResourceReportable
{
  public void init() { myQueue = new Queue(getName(), getQueueSize()); }
  public void start() 
  {
    stopService = false;
    (new Thread(this, getName() + "Thread")).start();
  }
  public void stop()  
  {   
      stopService = true; 
      // A failed enqueue here is only alerted, so the worker may remain blocked in dequeue.
      try { myQueue.enqueue(null); } catch (TException te) 
          { Sys.alert(new Alert(4, getName(), "Queue error", te)); }
  }
  public void cleanup() { myQueue = null;       }

  protected abstract String getName();
  protected abstract void processMsg(Object msg);
  protected int getQueueSize() { return 16; }

  protected void writeQueue(Object msg)
  {
    try 
    { 
      // On TException, the stack trace is printed and the message is dropped.
      myQueue.enqueue(msg, false);
      fullCount = 0;
    } 
    catch (TException te) 
    { 
      te.printStackTrace();
    }
  }

  public void run() 
  { 
    while(true)
    {
      try 
      { 
        Object msg = myQueue.dequeue(); 
        // The null sentinel from stop() is never passed to processMsg, because the flag is checked
        // first.
        if (stopService) break;
        processMsg(msg);
      } catch (Exception te) 
        { Sys.alert(new Alert(4, getName(), "Run error", te)); }
    }
  }

////////////////////////////////////////////////////////////////
// ResourceReportable
////////////////////////////////////////////////////////////////

  public int rrGetObjectCount() { return 2; }

  public synchronized void rrReportChildren(ResourceReport report)
  {
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private Queue myQueue;
  private int fullCount = 0;
  private boolean stopService;
}
