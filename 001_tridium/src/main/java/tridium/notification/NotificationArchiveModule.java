/*
 * Persists event and alert rows into history and unacknowledged tables, and pushes each table
 * change to remote sessions that subscribed to it. The constructor installs this module as the
 * datax handler for the notification action on client and server, and for the listener and table
 * actions on the server; cleanup removes all of them. Remote subscriptions are RemoteEntry records
 * in remoteListeners, keyed by session id and upper-cased schema and table. doProcessEvent and
 * doProcessAlert write through subclass hooks and then call fireNotifUpdate. Acks for another
 * station go over an existing server session. Otherwise they are queued in pendingAcks and flushed
 * by sendPendingAcks once a client session connects, or stored locally as ack notifications when
 * no session can be created.
 */
package tridium.notification;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import tridium.datax.DxObject;
import tridium.datax.DxSet;
import tridium.datax.SqlDxConst;
import tridium.datax.net.DxExchange;
import tridium.datax.types.DxInteger;
import tridium.datax.types.DxString;
import tridium.foundation.Alert;
import tridium.foundation.ClientSession;
import tridium.foundation.ServerSession;
import tridium.foundation.Session;
import tridium.foundation.SessionEvent;
import tridium.foundation.Sys;
import tridium.foundation.node.Node;
import tridium.notification.datax.DxAlarmAckSet;
import tridium.notification.datax.DxAlarmAckSetRow;
import tridium.notification.datax.DxAlertSet;
import tridium.notification.datax.DxAlertSetRow;
import tridium.notification.datax.DxEventSet;
import tridium.notification.datax.DxEventSetRow;
import tridium.notification.datax.DxNotificationSet;

public abstract class NotificationArchiveModule extends NotificationModule 
    implements SqlDxConst {


    /**
     * NotificationModule
     *
     */
    public NotificationArchiveModule(NotificationService notif)
    {
      // DX_NOTIFICATION is handled on both the client and the server side; the other four actions
      // are server-only.
      super(notif);
      Sys.sm().dxClient().installHandler(NotificationConst.DX_NOTIFICATION, this);
      Sys.sm().dxServer().installHandler(NotificationConst.DX_NOTIFICATION, this);
      
      Sys.sm().dxServer().installHandler(NotificationConst.DX_ADD_NOTIF_LISTENER, this);
      Sys.sm().dxServer().installHandler(NotificationConst.DX_REMOVE_NOTIF_LISTENER, this);
      Sys.sm().dxServer().installHandler(NotificationConst.DX_NOTIF_GET_TABLE_ACTION, this);
      Sys.sm().dxServer().installHandler(NotificationConst.DX_FIRE_NOTIF_UPDATE, this);
      
      // Maps a station name to a Vector of DxAlarmAckSet waiting for delivery; filled by
      // doRemoteAlarmAck and emptied by sendPendingAcks.
      pendingAcks = new Hashtable();
    }
    
    public void stationReady() {}

    public /*virtual*/ void cleanup() 
    {
      // Undoes each handler registration made in the constructor and also detaches this module as
      // a session listener.
      Sys.sm().removeSessionListener(this);  
      Sys.sm().dxClient().uninstallHandler(NotificationConst.DX_NOTIFICATION);
      Sys.sm().dxServer().uninstallHandler(NotificationConst.DX_NOTIFICATION);
      Sys.sm().dxServer().uninstallHandler(NotificationConst.DX_ADD_NOTIF_LISTENER);
      Sys.sm().dxServer().uninstallHandler(NotificationConst.DX_REMOVE_NOTIF_LISTENER);
      Sys.sm().dxServer().uninstallHandler(NotificationConst.DX_NOTIF_GET_TABLE_ACTION);
      Sys.sm().dxServer().uninstallHandler(NotificationConst.DX_FIRE_NOTIF_UPDATE);
    }
    
    public void sessionConnected(SessionEvent e) 
    { 
      try
      {
        Session session = e.getSession();      
        // Only mode 3 sessions lead to a flush. The pending acks for that session's station are
        // sent on a new thread named after the station, not on the thread that delivered this
        // event.
        if (session.mode != 3) return;
        String stationName = session.asClient().getStationName();
        RemoteAckHandler handler = new RemoteAckHandler(stationName);
        Thread t = new Thread(handler, "RemoteAckHandler-" + stationName);
        t.start();
      }
      catch(Exception ex)
      {
        // Errors are printed and swallowed; any queued acks stay in pendingAcks.
        ex.printStackTrace();
      }
    }
    
    public void sessionDestroyed(SessionEvent e) 
    {
      int id;
        
      // Only the end of a mode 2 session purges subscriptions, and every entry whose sessionId
      // equals the ended session's id is dropped.
      if (e.getSession().mode != 2) return;
      id = e.getSessionId();
        
      // A new vector of the entries to keep is built, then the shared vector is trimmed to it
      // under its lock, so fireNotifUpdate's clone never sees a half-edited list.
      Vector newVector = new Vector();
      synchronized (remoteListeners) 
      {
        for (int i=0; i<remoteListeners.size(); ++i)
        {
          RemoteEntry entry = (RemoteEntry)remoteListeners.elementAt(i);
          if (entry.sessionId != id) newVector.addElement(entry);
        }
        // retainAll keeps entries equal to one in newVector by RemoteEntry.equals. For example,
        // entries for sessions 5 and 7 with id 5 leave only the session 7 entry.
        remoteListeners.retainAll(newVector);
      }
    }
    
    public void fireNotifUpdate(DxSet set) 
    {
      // Upper-cased to match the keys stored by handleAddNotifListener. For example, "Event" and
      // "UnackedAlarms" from doProcessEvent become "EVENT" and "UNACKEDALARMS".
      String s = getArg(set, "schema", true);     
      String t = getArg(set, "table", true);
      
      // Loops over a copy, so subscriptions added or removed while sends are in progress don't
      // shift the indices being walked.
      Vector now = (Vector)remoteListeners.clone();
      for (int i=0; i<now.size(); ++i)
      {
        RemoteEntry remote = (RemoteEntry)now.elementAt(i);
        if (!remote.schema.equals(s)) continue;
        if (!remote.table.equals(t)) continue;
        
        // A failed lookup or send for one session is printed, and the loop goes on to the
        // remaining subscribers.
        try
        {
          Session client = Sys.sm().session(remote.sessionId);
          client.asServer().getDatax().sendAsync(NotificationConst.DX_FIRE_NOTIF_UPDATE, set);
        }
        catch(Exception ex) { ex.printStackTrace(); }
      }
    }

    /**
     * One subscription: a session id plus upper-cased schema and table. Two entries are equal when
     * all three match, which removeElement and retainAll depend on.
     */
    static class RemoteEntry
    {
      public boolean equals(Object o)
      {
        RemoteEntry that = (RemoteEntry)o;
        return that.sessionId == sessionId &&
               that.schema.equals(schema) &&
               that.table.equals(table);
      }
        
      int sessionId;
      String schema;
      String table;
    }
    
    
// Dx Dispatching
////////////////////////////////////////////////////////////////
  
  
  
  /**
   * handleAction
   *
   * @param x
   * @param action
   * @param set
   * @return DxSet
   */
  public DxSet handleAction(DxExchange x, String action, DxSet set) throws Exception
  { 
    // Notification sets are parsed and passed to the inherited handleNotificationSet; each
    // listener or table action goes to its own handler, and any other action name throws
    // IllegalStateException.
    if (action.equals(NotificationConst.DX_NOTIFICATION))
    {
      return handleNotificationSet(DxNotificationSet.parseSet(set));
    }
    if (action.equals(NotificationConst.DX_ADD_NOTIF_LISTENER)) return handleAddNotifListener(x, set);
    if (action.equals(NotificationConst.DX_REMOVE_NOTIF_LISTENER)) return handleRemoveNotifListener(x, set);
    if (action.equals(NotificationConst.DX_NOTIF_GET_TABLE_ACTION)) return handleGetTable(x, set);
    throw new IllegalStateException("Unexpected action: " + action);
  }

  /**
   * Get a required attribute as a string, optionally upper-cased.
   */
  public static String getArg(DxSet set, String name, boolean upper)
  {
    // A missing attribute throws IllegalArgumentException. Upper-casing uses String.toUpperCase
    // with the default locale.
    DxObject value = set.getAttribute(name);
    if (value == null) throw new IllegalArgumentException("Missing attribute: " + name);
    String s = value.getString();
    if (upper) return s.toUpperCase();
    return s;
  }

  private final DxSet handleAddNotifListener(DxExchange x, DxSet set) throws Exception
  {
    String s = getArg(set, "schema", true);
    String t = getArg(set, "table", true);
    // The table is fetched before the entry is registered, so if getTable throws, no subscription
    // is added; the returned table is the subscriber's starting snapshot.
    DxSet table = getTable(s, t, Integer.MAX_VALUE);
    
    RemoteEntry entry = new RemoteEntry();
    entry.sessionId = x.id;
    entry.schema = s;
    entry.table = t;
    synchronized (remoteListeners)
    {
      // Removing before adding keeps at most one entry per session, schema and table, so
      // subscribing twice does not lead to two updates per change.
      remoteListeners.removeElement(entry);
      remoteListeners.addElement(entry);
    }
    return table;
  }

  private final DxSet handleRemoveNotifListener(DxExchange x, DxSet set) throws Exception
  {
    String s = getArg(set, "schema", true);
    String t = getArg(set, "table", true);
    
    RemoteEntry entry = new RemoteEntry();
    entry.sessionId = x.id;
    entry.schema = s;
    entry.table = t;
    // Removing an entry that is not present does nothing; the reply is always null.
    remoteListeners.removeElement(entry);
    return null;
  }

  private final DxSet handleGetTable(DxExchange x, DxSet set) throws Exception
  {
    // Schema and table are passed as given, not upper-cased. A missing action defaults to
    // Integer.MAX_VALUE, the same value handleAddNotifListener uses.
    DxObject schema = set.getAttribute("schema");
    if (schema == null) throw new IllegalArgumentException("Missing schema attribute");
    DxObject table = set.getAttribute("table");
    if (table == null) throw new IllegalArgumentException("Missing table attribute");
    DxObject action = set.getAttribute("action");
    if (action == null) action = new DxInteger(Integer.MAX_VALUE);
    return getTable(schema.getString(), table.getString(), action.getInt());
  }

  public void dump()
  {
    for (int i=0; i<remoteListeners.size(); ++i)
    {
      RemoteEntry remote = (RemoteEntry)remoteListeners.elementAt(i);
      // Used as the label when the session lookup throws.
      String session = "invalid session[" + remote.sessionId + "]";
      try
      {
        session = Sys.sm().session(remote.sessionId).toString();
      }
      catch(Exception ex) {}
      System.out.println("  " + remote.schema + "." + remote.table + "  " + session);
    }
  }


// Persist Event
////////////////////////////////////////////////////////////////
  
  /**
   * processEventSet
   *
   * @param event
   */
  public void processEventSet(DxEventSet event) throws Exception
  {
    DxEventSetRow[] r = event.getEventRows();
    // Rows are handled in order by the inherited processEvent; an exception from one row stops the
    // rest and propagates.
    for (int i=0; i<r.length; ++i) processEvent(r[i]);
  }
  
  /**
   * processAlertSet
   *
   * @param alert
   */
  public void processAlertSet(DxAlertSet alert) throws Exception
  {
    DxAlertSetRow[] r = alert.getAlertRows();
    for (int i=0; i<r.length; ++i) processAlert(r[i]);
  }
  
  public DxNotificationSet processAlarmAckSet(DxAlarmAckSet ack) throws Exception
  {
    DxNotificationSet rval = null;
    String stationName = ack.getStation();
    // Acks addressed to this station are applied locally row by row, and null is returned. Any
    // other station goes through doRemoteAlarmAck, whose result (the ack marked pending, or null)
    // is returned to the caller.
    String localStationName = ((Node)Sys.station()).getName();

    if (localStationName.equals(stationName))
    {  
      DxAlarmAckSetRow[] rows = ack.getAlarmAckRows();
      
      for(int i = 0; i < rows.length; ++i)
        processAlarmAck(rows[i]);  
    }    
    else 
    {
      rval = doRemoteAlarmAck(stationName, ack);
    }
    
    return rval;  
  }

  /**
   * Synchronized on this module, so id assignment and table writes for one row finish before the
   * next event or alert row starts.
   */
  public synchronized void doProcessEvent(DxEventSetRow event)
  {
    try
    {
      openDb();
      
      // Ack notifications and display acks keep the id they carry; only new events draw a fresh
      // id.
      if (!event.isAckNotification() && !event.isDisplayAck())
           event.setId(getNextEventId());
        
      updateEventHistory(event);
      // The returned action decides whether subscribers are told; null means the unacked alarm
      // table changed in no way worth pushing.
      DxString eventTableAction = updateUnackedAlarmTable(event);

      // Marked only after both table writes succeed; if either throws, the row stays unmarked and
      // an Alert is raised instead.
      event.markDelivered();
    
      DxEventSetRow[] rows = {event};       
        
      if (eventTableAction != null)
      {
        // A one-row set tagged with schema, table and action, which fireNotifUpdate matches
        // against the upper-cased subscriptions.
        DxSet notif = new DxEventSet(rows);
        notif.putAttribute("schema", NotificationConst.DX_EVENT_SCHEMA);
        notif.putAttribute("table", NotificationConst.DX_UNACKED_ALARM_TABLE_NAME);
        notif.putAttribute("action", eventTableAction);
        fireNotifUpdate(notif);
      }
    }
    catch(Exception e) 
    { 
      Sys.alert(new Alert(4, this, "Unable to process event", e));
    }
  }

  public synchronized void doProcessAlert(DxAlertSetRow alert)
  {
    try
    {
      openDb();
        
      // Unlike events, only display acks keep their id, and the update is always pushed, with
      // whatever action updateUnackedAlertTable returned.
      if (!alert.isDisplayAck()) alert.setId(getNextAlertId());
        
      updateAlertHistory(alert);
      DxString alertTableAction = updateUnackedAlertTable(alert);
      alert.markDelivered(); 

      DxAlertSetRow[] rows = {alert};
      DxSet notif = new DxAlertSet(rows);
      notif.putAttribute("schema", NotificationConst.DX_ALERT_SCHEMA);
      notif.putAttribute("table", NotificationConst.DX_UNACKED_ALERT_TABLE_NAME);
      notif.putAttribute("action", alertTableAction);
      fireNotifUpdate(notif);
    }
    catch(Exception e) 
    {
      Sys.alert(new Alert(4, this, "Unable to process alert", e));
    }
  }  
  
  private final DxNotificationSet doRemoteAlarmAck(String stationName, DxAlarmAckSet ack) throws Exception
  {
    // Try to send the ack immediately.
    ServerSession session = Sys.sm().getServerSessionByStationName(stationName);
    
    // With a live server session to the station, the ack is sent straight away and nothing is
    // queued.
    if (session != null)
    {
      session.getDatax().sendAsync(NotificationConst.DX_NOTIFICATION, ack);
      return null;
    }
    
    // No existing session, try to create a new one if addresses are available.
    synchronized (pendingAcks)
    {
      Vector old = (Vector)pendingAcks.get(stationName);   

      if (old == null)
      {
        old = new Vector(3);
        // Pending acks are kept per station until a client session connects. This check-then-put
        // happens under the pendingAcks lock.
        pendingAcks.put(stationName, old);     
      }
    
      // Add this ack to the list of pending acks.
      old.addElement(ack);
    }

    // Send the pending acks
    ClientSession clientSession =  Sys.sm().createClientSession(stationName);

    // The client session decides the outcome. If it is already connected, the queue is flushed
    // now. If it exists but is not connected, a connect is started and the ack goes back marked
    // pending. If no session could be created, the ack is recorded locally.
    if (clientSession != null)
    {     
      if (clientSession.isConnected())
      {
        sendPendingAcks(stationName);
      }
      else
      {
        clientSession.connectAsync(this, -1);
        // The caller gets this ack back with a status text; the queued copy is sent later by
        // sessionConnected through a RemoteAckHandler.
        ack.setAlarmStatus("Ack delivery pending for station " + stationName + ".");
                
        return ack;
      }        
    }
    else //no remote session and no addresses available
    {
      /* process the acks locally as ack notifications */
      DxAlarmAckSetRow[] alarmArray = ack.getAlarmAckRows();
      
      // Each ack row becomes a local ack notification, stored through doProcessEvent, which also
      // pushes it to UnackedAlarms subscribers.
      for(int i = 0; i < alarmArray.length; ++i)        
        doProcessEvent(DxEventSetRow.newAckNotification(alarmArray[i], -1, -1, null));      
    }
    
    return null;
  }
  
  private final void sendPendingAcks(String stationName)
  {
    debug("Sending pending acks for " + stationName);
    
    synchronized (pendingAcks) 
    {
      // The whole flush holds the pendingAcks lock, so doRemoteAlarmAck cannot add to this
      // station's list mid-send. With no queue or no client session, it returns and leaves the
      // queue in place.
      Vector acks = (Vector)pendingAcks.get(stationName);
      
      if (acks == null) return;
      
      Enumeration e = acks.elements();      
      ClientSession session = Sys.sm().getClientSessionByStationName(stationName);
      
      if (session == null) return;
  
      try 
      {        
        while(e.hasMoreElements())
        {
          DxAlarmAckSet pendingAck = (DxAlarmAckSet)e.nextElement();
          // The first send that throws ends the loop and raises an Alert.
          session.datax.sendAsync(NotificationConst.DX_NOTIFICATION, pendingAck);
        }  
      }
      catch (Exception ex)
      {
      	Sys.alert(new Alert(4, this, "Unable to send remote ack", ex));
      }         
      
      // After the loop, whether or not a send failed, the client session is disconnected and the
      // station's queue is removed.
      session.disconnect(this);     
      pendingAcks.remove(stationName);   
    }    
  }
  
  /**
   * Carries a station name to a new thread, where run flushes that station's queued acks.
   */
  private class RemoteAckHandler implements Runnable
  {   
    public RemoteAckHandler(String stationName)
    {
      this.stationName = stationName;
    }
    
    public void run() 
    {
      debug("Remote ack handler running....");
      sendPendingAcks(stationName);
    }
    
    private String stationName;
  }

// Abstract
////////////////////////////////////////////////////////////////

  /**
   * Prepare any sql statements (only called once).
   */
  protected abstract void openDb() throws Exception;

  /**
   * Write to the EventHistory table.
   */
  protected abstract void updateEventHistory(DxEventSetRow event) throws Exception;

  /**
   * Update the AlertHistory table with the specified alert.
   */
  protected abstract void updateAlertHistory(DxAlertSetRow alert) throws Exception;
    
  /**
   * Update the UnackedAlarms table with the specified event.
   * @return action to register with UnackedAlarms
   */
  protected abstract DxString updateUnackedAlarmTable(DxEventSetRow event) throws Exception;
    
  /**
   * Update the UnackedAlerts table with the specified alert.
   * @return action to register with UnackedAlerts
   */
  protected abstract DxString updateUnackedAlertTable(DxAlertSetRow alert) throws Exception;
  
  /**
   * Next id to assign to a new event or alert.
   */
  protected abstract int getNextEventId();
  /**
   * Like getNextEventId, called only from the synchronized doProcess methods, so two rows are
   * never given ids at the same time.
   */
  protected abstract int getNextAlertId();
  
  /**
   * Get a table and all its attributes.
   */
  public abstract DxSet getTable(String schema, String table, int action) throws Exception;
  
  static private final boolean DEBUG = false;
  
  /**
   * Every use shown locks this table before reading or changing it.
   */
  private Hashtable pendingAcks;
  /**
   * Holds one RemoteEntry per subscription; sessionDestroyed and handleAddNotifListener lock it,
   * and fireNotifUpdate reads a clone.
   */
  private Vector remoteListeners = new Vector();

}
