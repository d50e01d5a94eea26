// Stand-in for the platform layer (tridium.nre.drivers), written from its callers: the timer
// service behind Nre.timers(), on one daemon thread.
package tridium.nre.drivers;

import java.util.Hashtable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * TimerDriver runs one-shot timers that reschedule themselves while their listener returns a
 * positive delay. Ids start at 1 and are never reused, so callers may keep 0 and -1 for "none".
 */
public class TimerDriver
{
  public TimerDriver()
  {
    exec = new ScheduledThreadPoolExecutor(1, new ThreadFactory()
    {
      public Thread newThread(Runnable r)
      {
        Thread t = new Thread(r, "NreTimer");
        t.setDaemon(true);
        return t;
      }
    });
  }

  /** Timer in milliseconds; the listener gets null data. */
  public int addTimer(TimerListener l, long millis)
  {
    return schedule(l, millis, null);
  }

  /** Low resolution timer in seconds. */
  public int addSoftTimer(TimerListener l, long seconds)
  {
    return schedule(l, seconds * 1000, null);
  }

  /** Low resolution timer in seconds; data is handed back to the listener and by cancelTimer. */
  public int addSoftTimer(TimerListener l, long seconds, Object data)
  {
    return schedule(l, seconds * 1000, data);
  }

  /** Cancel a pending timer and return its data; null for an unknown or finished id. */
  public synchronized Object cancelTimer(int id)
  {
    Entry e = (Entry)timers.remove(Integer.valueOf(id));
    if (e == null) return null;
    e.future.cancel(false);
    return e.data;
  }

  private synchronized int schedule(TimerListener l, long millis, Object data)
  {
    Entry e = new Entry(++lastId, l, data);
    timers.put(Integer.valueOf(e.id), e);
    e.future = exec.schedule(e, millis, TimeUnit.MILLISECONDS);
    return e.id;
  }

////////////////////////////////////////////////////////////////
// Entry
////////////////////////////////////////////////////////////////

  class Entry implements Runnable
  {
    Entry(int id, TimerListener l, Object data) { this.id = id; this.l = l; this.data = data; }

    public void run()
    {
      Integer key = Integer.valueOf(id);
      if (timers.get(key) != this) return;
      long next = 0;
      try { next = l.timerExpired(id, data); }
      catch (Throwable t) { t.printStackTrace(); }  // keeps the timer thread alive
      synchronized (TimerDriver.this)
      {
        // cancelled during the callback: stays cancelled
        if (timers.get(key) != this) return;
        if (next > 0) future = exec.schedule(this, next, TimeUnit.MILLISECONDS);
        else timers.remove(key);
      }
    }

    final int id;
    final TimerListener l;
    final Object data;
    Future future;
  }

  private final ScheduledThreadPoolExecutor exec;
  private final Hashtable timers = new Hashtable();
  private int lastId;
}
