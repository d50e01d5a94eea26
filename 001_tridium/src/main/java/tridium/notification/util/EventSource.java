/*
 * A source that applies alarm acknowledgements and can resend undelivered events.
 */
package tridium.notification.util;

import tridium.notification.datax.DxAlarmAckSetRow;

public interface EventSource
{
  public boolean acknowledgeAlarm(DxAlarmAckSetRow alarmAck, boolean alarm);
  public void sendUndeliveredEvents();
}
