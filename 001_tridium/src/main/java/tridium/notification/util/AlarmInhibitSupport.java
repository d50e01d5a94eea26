/*
 * Drives an AlarmInhibitor's inhibit flag from a boolean status input and a soft timer. evaluate
 * compares each input with the last one. A change to true, or to false on a TYPE_BO_MSO node, sets
 * inhibit and starts a timer whose expiry clears it. TYPE_BI_MSI_AI_AO_LP nodes keep inhibit set
 * while the input is false.
 */
package tridium.notification.util;

import tridium.foundation.dataspecies.DsBooleanStatus;
import tridium.nre.Nre;
import tridium.nre.drivers.TimerListener;

public class AlarmInhibitSupport implements TimerListener
{
  public static final int TYPE_BO_MSO = 0;
  public static final int TYPE_BI_MSI_AI_AO_LP = 1;

  boolean alarmInhibit = false;
  int timerId = -1;

  boolean lastStatusInhibit;
  AlarmInhibitor alio;
  int nodeType;

  public void evaluate(DsBooleanStatus b)
  {
    if (lastStatusInhibit != b.getBoolean()) // value changed
    {
      if (b.getBoolean()) // set to inhibit
        start(alio.getInhibitTime());
      else if (nodeType == TYPE_BI_MSI_AI_AO_LP)
        alio.setAlarmInhibit(true);
      else
        start(alio.getInhibitTime() * 3);
    }
    if (b.getBoolean() == false && nodeType == TYPE_BI_MSI_AI_AO_LP)
      alio.setAlarmInhibit(true);
    lastStatusInhibit = b.getBoolean();
  }

  /**
   * A zero delay leaves the flag alone. Otherwise any running timer is cancelled first, so one
   * expiry is pending. Example: a falling edge on a TYPE_BO_MSO node with inhibit time 10 starts a
   * 30 delay.
   */
  private final void start(int delay)
  {
    if (delay == 0)
      return;
    if (timerId != -1)
      Nre.timers().cancelTimer(timerId);
    alio.setAlarmInhibit(true);
    timerId = Nre.timers().addSoftTimer(this, delay);
  }

  /**
   * TimerListener callback.
   */
  public long timerExpired(int timerId, Object timerData)
  {
    alio.setAlarmInhibit(false);
    timerId = -1;
    return 0L;
  }

  public AlarmInhibitSupport(AlarmInhibitor alio, int nodeType)
  {
    this.alio = alio;
    this.nodeType = nodeType;
  }
}
