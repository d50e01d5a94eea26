/*
 * Daemon thread that wakes every second and forces a garbage collection once the gc.daemon
 * interval has passed since the last one.
 */
package tridium.foundation.prism;

import tridium.nre.Nre;

public class GcDaemon extends Thread
{
////////////////////////////////////////////////////////////////
// Control
////////////////////////////////////////////////////////////////

  public void gc()
  {
    System.out.print("<gc>");
    System.out.flush();
    System.gc();
  }
  
  public void run()
  {
    while (true)
    {
      try {
        Thread.sleep(1000);
        if (expired()) gc();
      }
      catch(Throwable t) { t.printStackTrace(); }
    }
  }

////////////////////////////////////////////////////////////////
// Expiration
////////////////////////////////////////////////////////////////

  public boolean expired()
  {
    // The interval is read on every check: 0 or less turns forced collection off, and anything
    // below 1000 is raised to 1000, so 300 becomes 1000.
    int time = Nre.getPropertyInt("gc.daemon", 0);
    if (time <= 0) return false;
    if (time < 1000) time = 1000;
    if (Nre.ticks() < lastGC + time) return false;
    lastGC = Nre.ticks();
    return true;
  }
  
  private long lastGC;

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public GcDaemon()
  {
    super("Force GC Daemon");
    setDaemon(true);
  }
}
