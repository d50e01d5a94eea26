/*
 * Row type that gives its superclass code 4 and no values.
 */
package tridium.notification.datax;

public class DxNotifSyncSetRow
    extends DxNotificationSetRow
{
  public DxNotifSyncSetRow()
  {
    super(4);
  }
}
