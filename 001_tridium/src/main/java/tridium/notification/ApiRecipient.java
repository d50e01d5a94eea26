/*
 * Republishes each received notification as an API event: event rows of type 1 become AlarmEvent
 * and alert rows of type 2 become AlertEvent, fired through the ApiRecipientApi that createApi
 * supplies. It adds no properties of its own.
 */
package tridium.notification;

import tridium.api.NodeApi;
import tridium.foundation.Alert;
import tridium.foundation.Sys;
import tridium.foundation.node.NodeInfo;
import tridium.notification.api.AlarmEvent;
import tridium.notification.api.AlertEvent;
import tridium.notification.datax.DxAlertSetRow;
import tridium.notification.datax.DxEventSetRow;
import tridium.notification.datax.DxNotificationSetRow;

public class ApiRecipient extends NotificationRecipient
{

////////////////////////////////////////////////////////////////
// Property indexes
////////////////////////////////////////////////////////////////

  public static final int FIRST_INDEX = 7;
  /**
   * LAST_INDEX is one below FIRST_INDEX, so the node has no properties beyond those it inherits.
   */
  public static final int LAST_INDEX  = FIRST_INDEX -1; 

////////////////////////////////////////////////////////////////
// Static Info
////////////////////////////////////////////////////////////////

  protected static final NodeInfo nodeInfo =
    new NodeInfo(NotificationRecipient.nodeInfo, LAST_INDEX);

//////////////////////////////////////////////////////////////////////////
// Notification
//////////////////////////////////////////////////////////////////////////

  public void doReceiveNotificationSetRow(DxNotificationSetRow notification)
  {
    try
    {
      // The cast relies on createApi returning an ApiRecipientApi.
      ApiRecipientApi api = (ApiRecipientApi) getApi();

      // Types other than 1 and 2 fire no event.
      if ( notification.getType() == 1 )
      {
        api.fireEvent(new AlarmEvent((DxEventSetRow)notification));
      }

      if ( notification.getType() == 2 )
      {
        api.fireEvent(new AlertEvent((DxAlertSetRow)notification));
      }
    }
    catch (Exception e)
    {
      // A failed cast or fire is turned into a system alert rather than thrown.
      Sys.alert(new Alert( 4, this, "Failed to email", e));
    }
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public NodeInfo getStaticInfo() { return nodeInfo; }
 
  protected NodeApi createApi()  {return new ApiRecipientApi(this);}

}
