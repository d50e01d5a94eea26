package tridium.foundation.net;

import java.io.PrintWriter;

import tridium.foundation.Station;
import tridium.nre.Nre;

/**
 * ServiceThreadPool contains the thread implementation for TcpServer connections.
 * It manages a free thread as well as an in use thread pool.  It also offers administrative
 * tools to disconnect threads.
 *
 */
public class ServiceThreadPool extends ThreadGroup
{

  ////////////////////////////////////////////////////////////////////
  //  public methods
  ////////////////////////////////////////////////////////////////////

/**
 * Return the total number of threads created.
 *
 * @return The number of threads created
 */
  public synchronized int getCreatedThreadCount()
  {
    return createdThreads;
  }


/**
 * Return the total number of threads that died of abnormal
 * termination and were replaced.
 *
 * @return The number of dead threads which have been replaced
 */
  public synchronized int getReplacedThreadCount()
  {
    return replacedThreads;
  }

/**
 * Returns true if the free threads queue is empty.
 */
  public synchronized boolean isEmpty()
  {
    return freeHead == null;
  }

  /**
   * Returns a thread for one connection, or null when the hard limit is on, all poolSize threads
   * exist, and none comes free within three waits. Callers must handle null.
   */
  public synchronized TServiceThread getServiceThread()
  {
    TServiceThread thread;

    if (!isEmpty())  {
      thread = freeHead;
      // Taking the last free thread must clear the tail too, or the next release would link onto a
      // thread no longer in the list.
      if (freeTail == thread)
        freeTail = null;
      freeHead = freeHead.next;
      // Unlinks the thread so it carries no stale chain when it is released back to the tail.
      thread.next = null;
      freeCount--;
      return thread;
    }

    // Waits only when the pool is full and the hard limit is on. Otherwise it falls through and
    // creates a thread, extra if poolSize is already reached.
    if ((createdThreads == poolSize) && isHardLimit())  {
      // If there are no free threads, all thread are in use, and we are respecting hard
      // limits...
      //   wait for a free thread since we are expected to have one in X seconds
      //   if after 3 waits we haven't got one, drop the connection


      int count = 0;
      while (isEmpty())  {
        // Each wait ends early on notifyAll from releaseServiceThread. Three empty 5000 ms waits
        // give about 15 seconds before null is returned.
        try { wait(5000L); }  catch(InterruptedException e) { }
        if (isEmpty())  {
          // if we are no longer obeying hard limits, we will simply create
          // an extra thread and execute immediately
          if (!isHardLimit())  {
            thread = TServiceThread.createThread( this );
            thread.start();
            if (createdThreads < poolSize)
              createdThreads++;
            else  {
              thread.extra = true;
              extraThreads++;
            }
            return thread;
          }

          count++;
          if (count == 3)
            return null;
        }
      }

      thread = freeHead;
      if ( freeTail == thread)
        freeTail = null;
      freeHead = freeHead.next;
      thread.next = null;
      freeCount--;
      return thread;
    }

    // If there are no free threads and we need another, just create one
    thread = TServiceThread.createThread( this );
    thread.start();
    if (createdThreads < poolSize)
      createdThreads++;
    else  {
      thread.extra = true;
      extraThreads++;
    }
    return thread;
  }


  /**
   * Resets the thread and either ends it (extra) or appends it to the free list. A thread arriving
   * while freeCount already equals poolSize is not queued.
   */
  public synchronized void releaseServiceThread(TServiceThread thread)
  {
    thread.reset();

    if (thread.extra == true)  { // this is an extra thread which is above normal maximum
      extraThreads--;
      thread.endService();
      return;
    }

    if (freeCount < poolSize)  {  // Add this to free pool only if we don't have max threads in
      if (freeTail  == null)  {
        freeTail = freeHead = thread;
      }
      else  {
        freeTail.next = thread;
        freeTail = thread;
      }
      freeCount++;
    }

    // Wakes callers waiting in getServiceThread even when the thread was not queued; they re-check
    // the list themselves.
    notifyAll();
  }

/**
 * Disconnect the service thread with the thread name passed in.
 *
 * @param sessionThreadName The thread name to be disconnected
 */
  public synchronized void disconnect(String sessionThreadName)
  {
    int len;
    Thread[] threads;

    // activeCount is only an estimate, so enumerate's return value bounds the loop.
    threads = new Thread[activeCount()];
    len = enumerate(threads);

    for(int i=0; i< len; i++)
    {
      Thread th=threads[i];
      // Skips the calling thread so a request that triggers the disconnect does not reset its own
      // connection.
      if (th == Thread.currentThread()) continue;
      if ( (th instanceof TServiceThread)==false)  continue;
      if (th.getName().equals(sessionThreadName))
      {
        // close this one
        ((TServiceThread)th).reset();
      }
    }

  }

/**
 * Disconnect all the service threads managed by this group.
 */
  public synchronized void disconnectAll()
  {
    int len;
    Thread[] threads;

    threads = new Thread[activeCount()];
    len = enumerate(threads);

    Thread current = Thread.currentThread();
    for(int i=0; i< len; i++)
    {
      Thread th=threads[i];
      if (th == null) continue;
      if ( (th instanceof TServiceThread)==false)  continue;
      if (current != th)  {
        ((TServiceThread)th).reset();
      }
    }

  }

/**
 * Returns the TWebServer.
 *
 * @return The web server for this thread pool.
 */
  public TWebServer getWebServer() { return server; }

/**
 * An unexpected exception has occurred that has caused this thread to crash.
 * We replace this thread whenever possible
 *
 * @param  t The thread which exited unexpectedly.
 * @param  e The exception which was thrown.
 */
  public void uncaughtException(Thread t, Throwable e)
  {
    // During shutdown the threads end on purpose, so none are replaced.
    if (shuttingDown)
      return;

    if (! (e instanceof ThreadDeath))
      e.printStackTrace(System.out);

    boolean doReplace = false;
    TServiceThread tst;
    if ( t instanceof TServiceThread)  {
      tst = (TServiceThread)t;
      doReplace = tst.extra;
      try  { tst.endService(); }  catch(Throwable ex)  {}
    }

    if (doReplace)  {
      extraThreads--;
    }
    else  {
      // The replacement goes straight into the free list through releaseServiceThread.
      TServiceThread replacement = TServiceThread.createThread(this);
      replacement.start();
      replacedThreads++;
      releaseServiceThread(replacement);
    }
  }

/**
 * Dump the list of free threads managed by the pool to System.out.
 */
  public void dumpThreads()
  {
    System.out.println("Free Pool:");

    for (TServiceThread wst = freeHead; wst  != null; wst = wst.next) {
      System.out.println("   " + wst);
    }
  }

/**
 * Shutdown all threads belonging to this pool.
 */
  public void shutdown()
  {
    // Set first so threads ending below do not trigger replacements in uncaughtException.
    shuttingDown = true;

    Thread[] threads = new Thread[activeCount()];
    enumerate(threads);

    // The array can hold trailing nulls when fewer threads exist than activeCount reported.
    for (int i=0; i<threads.length; i++)  {
      if (threads[i] == null)
        continue;

      if (threads[i] instanceof TServiceThread)
        ((TServiceThread)threads[i]).endService();

      if (!(threads[i] instanceof Station.StationRestarter))  {
        threads[i].interrupt();
      }
    }

    freeTail = freeHead = null;  // This keeps the free linked list correct
  }  //shutdown

/**
 * This flag turns On/Off hard limit checks on the maximum number of threads allowed.
 *
 * @return <i>true</i> if there is a hard limit on the number of threads.
 */
  public boolean isHardLimit()
    {
      if (Nre.platform().isVxWorks())
      {
        return true; // always true on VxWorks
      }

      long ticks = Nre.ticks();
      long delta = ticks - lastSysCheck;
      if (delta > 10000)
      {
        lastSysCheck = ticks;
        hardLimit = Nre.getPropertyBoolean( "webServer.hardLimit", false);
      }
      return hardLimit;
    }

/**
 * @param  w The writer to add the thread status to.
 */
  public void statusSummaryHtml(PrintWriter w)
  {
    // Thread Counts
    w.print("<div class='section'>");
    w.print("Thread Counts");
    w.print("</div>");
    w.print("<table>");
    w.print("  <tr>");
    w.print("    <td style='font: bold 11px Tahoma;'>");
    w.print("Active Threads:");
    w.print("</td>");
    w.print("    <td style='padding-left: 20px;'>");
    w.print(threadCount());
    w.print("</td>");
    w.print("  </tr>");
    w.print("  <tr>");
    w.print("    <td style='font: bold 11px Tahoma;'>");
    w.print("Created Threads:");
    w.print("</td>");
    w.print("    <td style='padding-left: 20px;'>");
    w.print(createdThreads);
    w.print("</td>");
    w.print("  </tr>");
    w.print("  <tr>");
    w.print("    <td style='font: bold 11px Tahoma;'>");
    w.print("Replaced Threads:");
    w.print("</td>");
    w.print("    <td style='padding-left: 20px;'>");
    w.print(replacedThreads);
    w.print("</td>");
    w.print("  </tr>");
    w.print("</table>");

    // Free Thread Pool
    w.print("<div class='section'>");
    w.print("Free Thread Pool");
    w.print("</div>");
    w.print("<table>");
    w.print("<tr>");
    w.print("<td style='padding-right: 20px; font: bold 11px Tahoma;'>Name</td>");
    w.print("<td style='padding-right: 20px; font: bold 11px Tahoma;'>State</td>");
    w.print("</tr>");
    for (TServiceThread t=freeHead; t!=null; t=t.next)
    {
      w.print("<tr>");
      w.print("<td>");
      w.print(t.getName());
      w.print("</td>");
      w.print("<td>");
      w.print(t.isIdle() ? "idle" : "busy");
      w.print("</td>");
      w.print("</tr>");
    }
    w.print("</table>");

    // All Threads
    w.print("<div class='section'>");
    w.print("All Threads &nbsp;&nbsp;&nbsp;");
    // Each link uses the disconnect query parameter with '*' or a thread name.
    w.print("<a href='/prism/webserver?disconnect=*'>Disconnect All</a>");
    w.print("</div>");
    w.print("<table>");
    w.print("<tr>");
    w.print("<td style='padding-right: 20px; font: bold 11px Tahoma;'>Name</td>");
    w.print("<td style='padding-right: 20px; font: bold 11px Tahoma;'>State</td>");
    w.print("<td style='padding-right: 20px; font: bold 11px Tahoma;'>Remote Address</td>");
    w.print("<td  style='padding-right: 20px; font: bold 11px Tahoma;' colspan='2'>Uri</td>");
    w.print("</tr>");

    Thread[] threads = new Thread[activeCount()];
    enumerate(threads);

    for(int i=0; i< threads.length; i++)
    {
      if(threads[i] == null) continue;
      if ( !(threads[i] instanceof TServiceThread)) continue;

      TServiceThread t = (TServiceThread)threads[i];
      String add;

      w.print("<tr>");
      w.print("<td>");
      w.print(t.getName());
      w.print("</td>");
      w.print("<td>");
      w.print(t.isIdle() ? "idle" : "busy");
      w.print("</td>");

      add = t.getRemoteAddress();
      w.print("<td>");
      w.print(add == null ? "" : add);
      w.print("</td>");
      w.print("<td>");
      // The URI comes from the client and is escaped before it is written into the page.
      if (t.getUri() != null)  {
        w.print(escapeHtml(t.getUri()));
        w.print(" ");
      }
      w.print("</td>");

      w.print("<td style='padding-left: 10px;'>");
      // No link for the thread rendering this page, matching disconnect's skip of the current
      // thread.
      if ( Thread.currentThread() != t )
      {
        w.print("<a href='/prism/webserver?disconnect=");
        w.print(t.getName());
        w.print("'>Disconnect</a></td>");
      }
      else  {
        w.print("&nbsp;");
      }
      w.print("</tr>");
    }
    w.print("</table>");
  }  //statusSummaryHtml()

/**
 * Escape the characters of a client supplied value that are special in html.
 */
  private static String escapeHtml(String s)
  {
    // Covers the five characters special in text and quoted attributes, e.g. a<b&c becomes
    // a&lt;b&amp;c.
    StringBuffer buf = new StringBuffer(s.length());
    for (int i=0; i<s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '<':  buf.append("&lt;");   break;
        case '>':  buf.append("&gt;");   break;
        case '&':  buf.append("&amp;");  break;
        case '"':  buf.append("&quot;"); break;
        case '\'': buf.append("&#39;");  break;
        default:   buf.append(c);
      }
    }
    return buf.toString();
  }

/**
 * Return the count of all the service threads managed by the pool.
 *
 * @return The number of active service threads
 */
  public int threadCount()
  {
    int count = 0;
    Thread[] threads = new Thread[activeCount()];
    enumerate(threads);

    // Counts only TServiceThread members and skips the null slots enumerate leaves unfilled.
    for(int i=0; i< threads.length; i++)
    {
      if(threads[i] == null) continue;
      if ( !(threads[i] instanceof TServiceThread)) continue;
      count++;
    }
    return count;
  }


  ////////////////////////////////////////////////////////////////////
  //  constructor
  ////////////////////////////////////////////////////////////////////
  public ServiceThreadPool(int capacity, TWebServer server)
  {
    super("ServiceThreadGroup");
    poolSize = capacity;
    this.server = server;
    freeHead = freeTail = null;
    // Starts the check clock now so the property read below is not repeated until 10000 ticks
    // pass.
    lastSysCheck = Nre.ticks();
    hardLimit = Nre.getPropertyBoolean( "webServer.hardLimit", false);
  }

  ////////////////////////////////////////////////////////////////////
  //  Attributes
  ////////////////////////////////////////////////////////////////////
  private boolean hardLimit = false;
  private long lastSysCheck;
  private TWebServer server;
  private TServiceThread freeHead;
  private TServiceThread freeTail;
  /**
   * The number of pooled threads. createdThreads never passes it; threads beyond it are counted in
   * extraThreads.
   */
  private int poolSize;
  private int freeCount;
  private int createdThreads = 0;
  private int extraThreads = 0;
  private int replacedThreads = 0;
  private boolean shuttingDown = false;

}
