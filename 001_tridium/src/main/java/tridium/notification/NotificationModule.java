package tridium.notification;

import tridium.datax.DxConst;
import tridium.datax.DxSet;
import tridium.datax.net.DxExchange;
import tridium.datax.net.DxHandler;
import tridium.foundation.Alert;
import tridium.foundation.SessionEvent;
import tridium.foundation.SessionListener;
import tridium.foundation.Sys;
import tridium.foundation.node.Swid;
import tridium.notification.datax.DxAlarmAckSet;
import tridium.notification.datax.DxAlarmAckSetRow;
import tridium.notification.datax.DxAlertSet;
import tridium.notification.datax.DxAlertSetRow;
import tridium.notification.datax.DxEventSet;
import tridium.notification.datax.DxEventSetRow;
import tridium.notification.datax.DxNotifSyncSetRow;
import tridium.notification.datax.DxNotificationSet;
import tridium.notification.datax.DxNotificationSetRow;
import tridium.notification.util.EventSource;
import tridium.util.TLinkedListManager;

/**
 * Receives datax "notification" sets and rows and dispatches them by type. Ack notifications that
 * could not be delivered are kept in FIFO order until a notification sync flushes them.
 */
public class NotificationModule
  implements DxConst, DxHandler, SessionListener, 
             NotificationConst
{
///////////////////////////////////////////////////////////////////////////
// Public Methods
///////////////////////////////////////////////////////////////////////////

  public final void start()   { Sys.sm().addSessionListener(this); }
  public final void stop()    { Sys.sm().removeSessionListener(this); }
  public void stationReady()  {}

  // SessionListener
  public void sessionCreated(SessionEvent event)
  { 
    if (isDebugOn()) 
      debug("sessionCreated: " + event.getSession());
  }
  public void sessionConnected(SessionEvent event) 
  {
    if (isDebugOn()) debug("sessionConnected: " + event);
  }
  public void sessionDisconnected(SessionEvent event) 
  { 
    if (isDebugOn())
      debug("sessionDisconnected: " + event.getSession());
  }
  public void sessionDestroyed(SessionEvent event)
  {
    if (isDebugOn())
      debug("sessionDestroyed: " + event.getSession());
  }

///////////////////////////////////////////////////////////////////////////
// Datax Action Handlers
///////////////////////////////////////////////////////////////////////////

  /**
   * Handle Dx set.
   */
  public DxSet handleAction(DxExchange exch, String actionName, DxSet set)
    throws Exception
  {
    // Only the "notification" action is accepted. Any other name throws instead of returning a
    // null set.
    if (actionName.equals("notification"))
       return handleNotificationSet(DxNotificationSet.parseSet(set));
    else
      throw new IllegalStateException("Unexpected action: " + actionName);
  }

  /**
   * This method handles dx notification sets and returns a null set
   * if no set was generated as a response.
   */
  public DxNotificationSet handleNotificationSet(DxNotificationSet set) 
    throws Exception
  {
    DxNotificationSet responseSet = null;
    // The casts assume parseSet returned the subclass matching getType(). Only alarm ack sets
    // produce a response. An unknown type raises an alert and returns null rather than throwing.
    switch (set.getType())
    {
      case 1:
        processEventSet((DxEventSet)set); 
        break;
      case 2:
        processAlertSet((DxAlertSet)set); 
        break;
      case 3:
        responseSet = processAlarmAckSet((DxAlarmAckSet)set); 
        break; 
      default:
        Sys.alert(new Alert(4, this, 
          "Invalid Dx notification type" + set.getType()));
    }
    return responseSet;
  }

  public void processEventSet(DxEventSet set)
    throws Exception
  {
    throw new IllegalStateException(); 
  }

  public void processAlertSet(DxAlertSet set)
    throws Exception
  {
    throw new IllegalStateException();
  }

  /**
   * In this class these set handlers throw. NotificationRelayModule overrides only
   * processAlarmAckSet.
   */
  public DxNotificationSet processAlarmAckSet(DxAlarmAckSet set)
    throws Exception
  {
    throw new IllegalStateException();
  }

  /**
   * Retrieve a table of event rows from the notification module.
   */
  public DxSet getTable(String tablePath, String whereClause, int maxRows)
    throws Exception
  {
    throw new IllegalStateException(); 
  }

///////////////////////////////////////////////////////////////////////////
// Row implementations
///////////////////////////////////////////////////////////////////////////

  /**
   * Dispatch a notification row by its type.
   */
  public void handleNotificationRow(DxNotificationSetRow row)
    throws Exception
  {
    // Type 4, the notification sync, exists only at row level; handleNotificationSet has no case
    // for it.
    switch (row.getType())
    {
      case 1:
        processEvent((DxEventSetRow)row); 
        break;
      case 2:
        processAlert((DxAlertSetRow)row); 
        break;
      case 3:
        processAlarmAck((DxAlarmAckSetRow)row); 
        break; 
      case 4:
        processNotifSync((DxNotifSyncSetRow)row);
        break;
      default:
        Sys.alert(new Alert(4, this, 
          "Invalid Dx notification type" + row.getType()));
    }
  }

  /**
   * Called when an event is created on a slot.
   */
  protected final void processEvent(DxEventSetRow row)
    throws Exception
  {
    if (isDebugOn()) debug("processEvent");
    // if this event is already acknowledged don't deliver a notification
    if (!row.isDisplayAck())
    {
      // An id of -1 means no notification class. The event is still passed to doProcessEvent.
      int id = row.getNotificationClassId();
      if (id != -1)
      {
        NotificationClass nc = ns.getNotificationClass(id);
        if (nc != null)
          nc.deliverNotification(row);
        else
          Sys.alert(new Alert(4, this, 
            "Invalid notification class ID " + row.getNotificationClassId()));
      }
    }
    // This runs whether or not a notification was delivered, including for acknowledged rows and
    // unknown classes.
    doProcessEvent(row);
  }

  /**
   * Called when an alert is created on a slot.
   */
  protected final void processAlert(DxAlertSetRow row)
    throws Exception
  {
    if (isDebugOn()) debug("processAlert");
    // if this alert is already acknowledged don't deliver a notification
    if (!row.isDisplayAck())
    {
      // This has no -1 check, so every id is looked up and a missing class raises an alert.
      NotificationClass nc = 
        ns.getNotificationClass(row.getNotificationClassId());
      if (nc != null)
        nc.deliverNotification(row);
      else
        Sys.alert(new Alert(4, this, 
          "Invalid notification class ID " + row.getNotificationClassId()));
    }
    doProcessAlert(row);
  }

  /**
   * Called when an alarm is acknowledged.
   */
  public void processAlarmAck(DxAlarmAckSetRow row)
    throws Exception
  {
    try
    {
      // The proxy swid takes priority. A null, empty or literal "null" value falls back to the
      // row's own swid.
      String swid = row.getProxySwid();
      if (swid == null || swid.length() == 0 || swid.equals("null"))
        swid = row.getSwid(); 

      // Look up the proxy point 
      Swid s = new Swid(swid);
      EventSource source = (EventSource)ns.session().prism()
        .lookup(s);

      // When no source is found, an ack notification built with -1 values is queued instead of
      // acknowledging locally.
      if (source == null)
      {
        DxEventSetRow ackNotification = 
          DxEventSetRow.newAckNotification(row, -1, 
            -1, null);

        // The source isn't available locally, so queue the ackNotification
        // for delivery to the remote station.
        ns.queueEvent(ackNotification);
      }
      else
      {
        // Acknowledge the alarm on the specified source.
        source.acknowledgeAlarm(row, false);
      }
    }
    catch (Exception e) 
    {
      // Failures are printed and swallowed, so one bad row does not stop a caller looping over
      // several rows.
      e.printStackTrace();
    }
  }

  /**
   * Called when notification sync
   * set is received from remote station.
   */
  protected void processNotifSync(DxNotifSyncSetRow row)
  {
    // Undelivered items are resent in this order: events, then alerts, then ack notifications.
    if (isDebugOn()) debug("processNotifSync()");
    // send any undelivered event notifications
    ns.sendUndeliveredEvents();

    // send any undelivered alert notifications
    ns.sendUndeliveredAlerts();

    // send any undelivered ack notifications
    sendUndeliveredAckNotifs();
  }

  /**
   * These are subclass hooks called after delivery to the notification class. By default they do
   * nothing.
   */
  public void doProcessEvent(DxEventSetRow row) {}
  public void doProcessAlert(DxAlertSetRow row) {}

///////////////////////////////////////////////////////////////////////////
//
///////////////////////////////////////////////////////////////////////////

  /**
   * Add an ack notification to the tail of the list.
   */
  public void addUndeliveredAckNotification(DxEventSetRow row)
  {
    ackNotifList.addToTail(row);
  }

  /**
   * Send the undelivered ack notifications.
   */
  public void sendUndeliveredAckNotifs()
  {
    if (isDebugOn()) debug("sendingUndeliveredAckNotifs()");
    // This drains the list from the head until it is empty, so rows are re-queued in the order
    // they were added.
    DxEventSetRow row = (DxEventSetRow)ackNotifList.removeFromHead(); 
    while (row != null)
    {
      ns.queueEvent(row);
      row = (DxEventSetRow)ackNotifList.removeFromHead();
    }
  }

///////////////////////////////////////////////////////////////////////////
// 
///////////////////////////////////////////////////////////////////////////

  /** 
   * NotificationService's debug flag.
   */
  public final boolean isDebugOn() { return ns.isDebugOn(); }

  /** 
   * Print debug if modules's debug mode is on.
   */
  public void debug(String msg)
  {
    if (isDebugOn())
      System.out.println("NotificationModule::" + msg);
  }

  /**
   * The list is created here, so ackNotifList is never null after construction.
   */
  public NotificationModule(NotificationService ns) 
  { 
    this.ns = ns;
    ackNotifList = new TLinkedListManager("ackNotifList"); 
  }

///////////////////////////////////////////////////////////////////////////
// Fields 
///////////////////////////////////////////////////////////////////////////

  protected NotificationService ns;
  private TLinkedListManager ackNotifList;

}
