/*
 * Runs a worker thread that takes messages from the head of a linked list and passes each one to
 * its LinkedListUser. Other threads add messages at the tail through addMessage. init creates the
 * list and clears the stop flag, so it must precede start, and a restart after stop needs init
 * again. stop raises the flag and signals the list so that the blocked worker wakes, sees the flag
 * and exits.
 */
package tridium.services.helpers;

import tridium.foundation.Alert;
import tridium.foundation.Sys;
import tridium.util.TLinkedListElement;
import tridium.util.TLinkedListManager;

public
class LinkedListHelper implements Runnable, ServiceHelper
{
  public void init() 
  { 
    stopService = false;
    myList = new TLinkedListManager(user.getName());
  }

  public void start() 
  {
    (new Thread(this, user.getName() + "Thread")).start();
  }

  public void stop()  
  {   
      stopService = true; 
      // Without this signal, the worker would stay blocked in removeFromHead and never see the
      // flag.
      myList.signal();
  }

  public void cleanup() { myList = null;      }

  public void addMessage(TLinkedListElement msg) 
  { 
    myList.addToTail(msg); 
  }

  public void run() 
  { 
    while(true)
    {
      try 
      { 
        // The -1L argument is passed as the wait value. stop() relies on its signal() call to wake
        // this call.
        TLinkedListElement msg = myList.removeFromHead( -1L );
        if (stopService) break;
        user.processMsg(msg);
      } 
      catch (Throwable t) 
      { 
        // Throwables are alerted and the loop continues, unless the service is stopping.
        if (stopService) break;
        Sys.alert(new Alert(4, user.getName(), "Run error", t)); 
      }
    }
  }

  public LinkedListHelper(LinkedListUser user)
  {
    this.user = user;
  }

  private LinkedListUser user;
  private TLinkedListManager myList;
  private boolean stopService;
}
