/*
 * Stores a source's event rows: it adds rows, lists them all, returns undelivered ones and matches
 * acknowledgements to them.
 */
package tridium.notification.util;

import tridium.notification.datax.DxAlarmAckSetRow;
import tridium.notification.datax.DxEventSet;
import tridium.notification.datax.DxEventSetRow;

public interface EventBuffer
{
  public void putEvent(DxEventSetRow event);
  public DxEventSet getAllEvents();
  public boolean ackEvent(DxAlarmAckSetRow ackEvent);
  public DxEventSetRow[] getUndeliveredEvents();
}
