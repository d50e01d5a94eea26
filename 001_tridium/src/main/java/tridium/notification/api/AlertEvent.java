/*
 * Alert-kind event: fixes the kind to ALERT and reads the alert limit from slot 7.
 */
package tridium.notification.api;

import tridium.notification.datax.DxAlertSetRow;

public class AlertEvent
  extends NotificationEvent
{

  public String getAlertLimit() { return getString(7); }
  
  public AlertEvent(DxAlertSetRow setRow)
  {
    super(ALERT, setRow);
  }
  
}
