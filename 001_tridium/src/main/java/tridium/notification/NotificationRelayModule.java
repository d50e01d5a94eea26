/*
 * Forwards locally processed event and alert notifications to an archive station, and applies
 * alarm acknowledgements addressed to this station. stationReady resolves the archive address and
 * opens a client session to it. Each event or alert the base module processes is wrapped in a
 * one-row set and handed to deliverSet, which tries an existing server session for the archive
 * station first and the client session second. Undelivered ack notifications stay on the base
 * module's list. A notification sync is queued whenever a mode 3 session to the archive address
 * connects.
 */
package tridium.notification;

import tridium.foundation.Alert;
import tridium.foundation.ClientSession;
import tridium.foundation.ServerSession;
import tridium.foundation.Session;
import tridium.foundation.SessionEvent;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsAddress;
import tridium.foundation.dataspecies.DsAddresses;
import tridium.foundation.node.Node;
import tridium.notification.datax.DxAlarmAckSet;
import tridium.notification.datax.DxAlarmAckSetRow;
import tridium.notification.datax.DxAlertSet;
import tridium.notification.datax.DxAlertSetRow;
import tridium.notification.datax.DxEventSet;
import tridium.notification.datax.DxEventSetRow;
import tridium.notification.datax.DxNotifSyncSetRow;
import tridium.notification.datax.DxNotificationSet;
import tridium.nre.Nre;

public class NotificationRelayModule extends NotificationModule
{
///////////////////////////////////////////////////////////////////////////
// Public Methods
///////////////////////////////////////////////////////////////////////////

  public void stationReady()
  {
    try
    {
      // The archive address is chosen from the service's address list in slot 5 by this service's
      // session id. Any failure during the lookup is treated the same as no address.
      archiveAddr = ((DsAddresses)(ns.get(5))).
        getAddress(ns.getSessionId());
    }
    catch (Exception e)
    {
      archiveAddr = null;
    }
    if (archiveAddr == null)
    {
      Sys.alert(new Alert(4, "NotificationRelayModule", 
        "Invalid archive address"));
      // Without an address no client session is created, so deliverSet returns false for every set
      // until this runs again successfully.
      return;
    }

    int sessionMode = 1; 

    try
    {
      clientSession = Sys.sm().createClientSession(sessionMode, archiveAddr);
    }
    catch (Exception e)
    {
      // On failure clientSession stays null, and deliverSet can then only deliver through a server
      // session.
      Sys.alert(new Alert(4, this, "Unable to connect to server", e));
    }
  }

  public void sessionConnected(SessionEvent event)
  {
    Session session = event.getSession();
    if (isDebugOn()) debug("sessionConnected: " + event);
    // Only mode 3 sessions whose remote address is the archive address trigger a sync. Other
    // sessions are only logged.
    if (session.mode == 3)
    {
      if (session.asClient().getRemoteAddress().equals(archiveAddr))
      {
        ns.queueNotificationSync(new DxNotifSyncSetRow());
      }
    }
  }

  public DxNotificationSet processAlarmAckSet(DxAlarmAckSet set)
    throws Exception
  {
    DxNotificationSet responseSet = null;

    String stationName = set.getStation();
    String localStationName = ((Node)Sys.station()).getName(); 
    // Sets for another station are rejected outright, so none of their rows are acknowledged here.
    if (!localStationName.equals(stationName))
      throw new IllegalStateException();

    DxAlarmAckSetRow[] rows = set.getAlarmAckRows();
    // processAlarmAck catches its own exceptions, so one bad row does not stop the remaining rows.
    for (int i = 0; i < rows.length; i++)
      processAlarmAck(rows[i]);

    // Always null, so no response set is sent back for acknowledgements.
    return responseSet;
  }

  public void doProcessEvent(DxEventSetRow row)
  {
    boolean wasDelivered = deliverSet(new DxEventSet(new DxEventSetRow[] {row}));
    if (wasDelivered)
      row.markDelivered();
    else
    {
      row.markDeliveryFailed(); 
      boolean ackNotification = false;
      // If the ack flag can't be read, the row counts as an ordinary event and is not kept for
      // resending.
      try { ackNotification = row.isAckNotification(); }
      catch (Exception e) {}
      
      if (ackNotification)
      {
        // Kept on the ack list so sendUndeliveredAckNotifs can queue it again when a notification
        // sync arrives.
        addUndeliveredAckNotification(row);
      }
    }
  }

  public void doProcessAlert(DxAlertSetRow row) 
  {
    // Failed alerts are only marked failed. Unlike ack notifications, they are not kept on a list
    // here.
    boolean wasDelivered = deliverSet(new DxAlertSet(new DxAlertSetRow[] {row}));
    if (wasDelivered)
      row.markDelivered();
    else
      row.markDeliveryFailed();
  }

  private final boolean deliverSet(DxNotificationSet set)
  {
    boolean wasDelivered = false;
    if (archiveAddr == null)
      return wasDelivered;

    // See if there is a valid session for the station.
    ServerSession session = 
      Sys.sm().getServerSessionByStationName(archiveAddr.getStationName());
    // A send failure on the server session falls through to the client session below rather than
    // returning false.
    if (session != null)
    {
      System.out.println("Using server session" + Nre.ticks());
      // a valid session for station exists, send the event
      try
      {
        session.getDatax().sendSync("notification", set);
        wasDelivered = true;
        System.out.println("Set delivered via server session @ " + Nre.ticks());
      }
      catch (Exception e) 
      {
        e.printStackTrace();
        Sys.alert(new Alert(4, 
          this, "Unable to send notification", e)); 
      }
      debug("Using server session: wasDelivered " + wasDelivered);
      if (wasDelivered)
        return wasDelivered;
    }

    if (clientSession == null)
      return false;
    if (!clientSession.isConnected())
    {
      debug("Not connected, connecting ASYNC");
      // Only starts the connection. This set is reported undelivered, so the caller marks it
      // failed.
      clientSession.connectAsync(this, -1);
      return false;
    }

    // Otherwise use the established (client) session to deliver
    // the set. 
    try
    {
      debug("Already connected, sending event..." +
        Nre.ticks());
      clientSession.connectAsync(this, -1);
      clientSession.datax.sendSync("notification", set);
      wasDelivered = true;
      // The client session is disconnected after each successful send.
      clientSession.disconnect(this);
      System.out.println("Set delivered via client session " +
        Nre.ticks());
    }
    catch (Exception e)
    {
      e.printStackTrace();
      Sys.alert(new Alert(4, 
        this, "Unable to send notification", e)); 
    }

    return wasDelivered;
  }

///////////////////////////////////////////////////////////////////////////
// 
///////////////////////////////////////////////////////////////////////////

  public NotificationRelayModule(NotificationService ns)
  {
    super(ns);

    // Install the notification handler on both dx servers and clients.
    Sys.sm().dxClient().installHandler("notification", this);
    // Registering on both the dx client and the dx server lets handleAction receive "notification"
    // sets over either kind of session.
    Sys.sm().dxServer().installHandler("notification", this);
  }

///////////////////////////////////////////////////////////////////////////
// Attributes 
///////////////////////////////////////////////////////////////////////////

  private DsAddress archiveAddr = null;

///////////////////////////////////////////////////////////////////////////
// Fields 
///////////////////////////////////////////////////////////////////////////

  private ClientSession clientSession;

}
