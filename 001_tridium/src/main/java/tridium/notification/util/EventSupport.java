/*
 * Base state for event support: the event source and a deadline measured in ticks.
 */
package tridium.notification.util;

import tridium.nre.Nre;

public class EventSupport
{
  public boolean debug = false;

  void startTimer(int seconds)
  {
    long ms = seconds * 1000;
    endTime = Nre.ticks() + ms;
  }

  void cancelTimer()
  {
    endTime = -1;
  }

  /**
   * Throws after cancelTimer. For example, startTimer(5) at tick 1000 expires at tick 6000 or
   * later.
   */
  public boolean isTimerExpired()
  {
    long time = Nre.ticks();
    if (endTime == -1)
      throw new IllegalStateException();
    if (time >= endTime)
      return true;
    else
      return false;
  }

  static final void debug(String msg)
  {
    System.out.println(msg);
  }

  public EventSupport(EventSource es) { this.source = es; }

  EventSource source;
  long endTime;
}
