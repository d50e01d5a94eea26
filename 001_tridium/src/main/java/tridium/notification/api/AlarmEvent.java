/*
 * Alarm-kind notification event: it fixes the kind to ALARM and adds typed getters for row slots 7
 * to 14, skipping slot 10.
 */
package tridium.notification.api;

import tridium.notification.datax.DxEventSetRow;

public class AlarmEvent
  extends NotificationEvent
{

  public boolean getAckRequired() { return getBoolean(7); }

  public String getFromState() { return getString(8); }

  public String getToState() { return getString(9); }
  
  public String getNewValue() { return getString(11); }
  
  public String getSetpointValue() { return getString(12); }

  public String getErrorLimit() { return getString(13); }
  
  public String getDeadband() { return getString(14); }
  
  public AlarmEvent(DxEventSetRow setRow)
  {
    // Passing ALARM makes getId return 0 for every alarm.
    super(ALARM, setRow);
  }
  
}
