/*
 * Routes notification rows through a message queue to an archive module, and keeps the registries
 * that notification delivery relies on. The archiveMode property picks the module implementation.
 * A change to archiveMode on the master swaps the module under moduleLock, so
 * handleNotificationRow and handleNotificationSet never see it half replaced. The queue* methods
 * mark rows and add them to listHelper, which was built with this service as its LinkedListUser;
 * processMsg hands each queued row to the module. Lifecycle order matters: initService builds the
 * maps, lists and module, startService starts the module, and stationReady readies the module
 * before starting the queue. Notification classes are held by integer id, and event and alert
 * sources are kept in lists that can be asked to resend undelivered items.
 */
package tridium.notification;

import java.util.Enumeration;
import java.util.Vector;

import tridium.datax.DxSet;
import tridium.foundation.Alert;
import tridium.foundation.IllegalChildException;
import tridium.foundation.Service;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsAddresses;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsDxSet;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.enum_.NotificationArchiveEnum;
import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeInfo;
import tridium.notification.datax.DxAlarmAckSetRow;
import tridium.notification.datax.DxAlertSet;
import tridium.notification.datax.DxAlertSetRow;
import tridium.notification.datax.DxEventSet;
import tridium.notification.datax.DxEventSetRow;
import tridium.notification.datax.DxNotifSyncSetRow;
import tridium.notification.datax.DxNotificationSet;
import tridium.notification.datax.DxNotificationSetRow;
import tridium.notification.util.AlertSource;
import tridium.notification.util.EventSource;
import tridium.nre.util.IntHashtable;
import tridium.services.helpers.LinkedListHelper;
import tridium.services.helpers.LinkedListUser;
import tridium.util.TLinkedListElement;

public class NotificationService extends Service implements LinkedListUser
{
//  Constants
//////////////////////////////////////////////////////////////////////////

  public static final int FIRST_INDEX          = 5;
  
  /**
   * Indexes continue after the inherited properties, so with FIRST_INDEX 5 they run from 5 to 11;
   * LAST_INDEX must equal the highest one because it sizes nodeInfo.
   */
  public static final int ALARM_ARCHIVE_ADDRESS = FIRST_INDEX;
  public static final int ARCHIVE_MODE          = FIRST_INDEX+1;
  public static final int DEBUG                 = FIRST_INDEX+2;

  /**
   * These four properties each hold a DsDxSet; the package-level get*Set and dirty*Set methods
   * below rely on that wrapper type.
   */
  public static final int UNACKED_EVENT_TABLE    = FIRST_INDEX+3;
  public static final int EVENT_HISTORY_TABLE    = FIRST_INDEX+4;
  public static final int UNACKED_ALERT_TABLE    = FIRST_INDEX+5;
  public static final int ALERT_HISTORY_TABLE    = FIRST_INDEX+6;

  public static final int LAST_INDEX           = FIRST_INDEX+6;


//  NodeInfo
////////////////////////////////////////////////////////////////

  protected static final NodeInfo nodeInfo =
               new NodeInfo(Service.nodeInfo, LAST_INDEX);

  /**
   * Registers this class's properties on the shared static nodeInfo and replaces the default of
   * inherited property 4 with this service's description text.
   */
  static 
  {
    nodeInfo.property(4).setDefaultValue(new DsString("Alarm delivery to supervisor."));
    nodeInfo.add( ALARM_ARCHIVE_ADDRESS, "alarmArchiveAddress",
                  23, 4,
                  4, new DsAddresses(null, true) );
    nodeInfo.add( ARCHIVE_MODE, "archiveMode", 19, 
                  4, 
                  65540, new DsEnum(NotificationArchiveEnum.ARCHIVE_DISABLED) );
    nodeInfo.add( DEBUG, "debug", 1, 8, 
                  4, new DsBoolean(false) );

    nodeInfo.add( UNACKED_EVENT_TABLE, "unackedEventTable", 110, 
                  8,
                  5, 
                  new DsDxSet(new DxEventSet(new DxEventSetRow[0])) );
    nodeInfo.add( EVENT_HISTORY_TABLE, "eventHistoryTable", 110, 
                  8,
                  5, 
                  new DsDxSet(new DxEventSet(new DxEventSetRow[0])) );
    nodeInfo.add( UNACKED_ALERT_TABLE, "unackedAlertTable", 
                  110, 
                  8,
                  5, 
                  new DsDxSet(new DxAlertSet(new DxAlertSetRow[0])) );
    nodeInfo.add( ALERT_HISTORY_TABLE, "alertHistoryTable", 110, 
                  8,
                  5, 
                  new DsDxSet(new DxAlertSet(new DxAlertSetRow[0])) );
  }

//  Type
////////////////////////////////////////////////////////////////////////

  public int getServiceType()
  {
    return 2;
  }

//  Service Lifecycle
////////////////////////////////////////////////////////////////////////

  public void initService()
  {
    // Created here and nulled in cleanupService, so these structures exist only between
    // initService and cleanupService.
    byId          = new IntHashtable();
    eventSourceList = new Vector();
    alertSourceList = new Vector();
    
    // The queue is initialised now but started only in stationReady, after the module has been
    // told the station is ready.
    listHelper = new LinkedListHelper(this);
    listHelper.init();
    
    initArchiveModule();
  }
  
  private final void initArchiveModule() 
  {
    // Matched by identity against four enum constants; a value matching none leaves module as it
    // was.
    NotificationArchiveEnum archiveMode = (NotificationArchiveEnum)getEnum(ARCHIVE_MODE);
    
    if(archiveMode == NotificationArchiveEnum.ARCHIVE_DISABLED) {
      if(isDebugOn()) 
        debug("Notification Archiving is DISABLED");
      // Even with archiving disabled a plain NotificationModule is installed, so module calls
      // elsewhere still have a target.
      module = new NotificationModule(this);
    }
    else if(archiveMode == NotificationArchiveEnum.ARCHIVE_LOCAL) {
      if(isDebugOn()) 
        debug("Notification Archiving is LOCAL using SQL database");
      module = new SqlArchiveModule(this);
    }
    else if(archiveMode == NotificationArchiveEnum.ARCHIVE_LOCAL_NO_SQL) {
      if(isDebugOn()) 
        debug("Notification Archiving is LOCAL using station db");
      
      module = new DsArchiveModule(this);
    }
    else if(archiveMode == NotificationArchiveEnum.ARCHIVE_REMOTE) {
      if(isDebugOn()) 
        debug("Notification Archiving is REMOTE");
      module = new NotificationRelayModule(this);
    }    
  }
  
  public void startService()
  {
    // Relies on initService having already set module.
    module.start();
  }

  public void stationReady()
  {
    module.stationReady();
    
    // Started after module.stationReady so queued rows reach a module that is fully ready.
    listHelper.start();
  }
  
  public void stopService()
  {
    // Module stops before the queue; the queue is only torn down later in cleanupService.
    module.stop();
    listHelper.stop();
  }
  
  public void cleanupService()
  {
    listHelper.cleanup();
    
    byId            = null;
    eventSourceList = null;
    alertSourceList = null;
  }

//  Children
////////////////////////////////////////////////////////////////////////

  public int[] getViews()
  {
    int[] superViews = super.getViews();
    // Prepends views 0 and 1 to the inherited views, so the default view 0 is the first of this
    // class's own views.
    return Node.append(new int[]{ 0, 1 }, superViews);
  }
  
  public int getDefaultView()
  {
    return 0;
  }

  /**
   * Empty body, so no child is ever rejected.
   */
  public void isChildLegal(Node child)
         throws IllegalChildException
  {
  }

//  Property Notifications
////////////////////////////////////////////////////////////////////////

  protected void notifyPropertyChange(NodePropertyChangeEvent event)
  {
    switch (event.getProperty())
    {
      case ARCHIVE_MODE :
        // Only the master rebuilds its module; other copies ignore the mode change.
        if( !isMaster() ) return;
        
        // Stop, rebuild from the new property value, start and stationReady run as one step under
        // moduleLock, the same lock that handleNotificationRow and handleNotificationSet take.
        synchronized(moduleLock) 
        {
          module.stop();
          initArchiveModule();
          module.start();
          module.stationReady();
        }
        
      break;
    }
  }
  
//  Notification handling
////////////////////////////////////////////////////////////////////////

  /*
   * Passes a notification row to the archive module.
   */
  public void handleNotificationRow(DxNotificationSetRow row) throws Exception 
  {
    synchronized(moduleLock) {
      module.handleNotificationRow(row);
    }
  }
  
  /*
   * Passes a notification set to the archive module and returns its result.
   */
  public DxNotificationSet handleNotificationSet(DxNotificationSet request) throws Exception 
  {
    synchronized(moduleLock)
    {
      return module.handleNotificationSet(request);
    }
  }
  
  /*
   * Handles a queued notification row; failures are reported as alerts.
   */
  public void processMsg(TLinkedListElement msg) 
  {
    // The cast assumes every queued element is a DxNotificationSetRow.
    DxNotificationSetRow row = (DxNotificationSetRow)msg;

    try
    {
      handleNotificationRow(row);
    }
    catch(Exception e)
    {
      // Failures become an alert, so processMsg itself returns normally.
      Sys.alert( new Alert( 4, this, "Unable to handle msg", e ) );
    }

  }

  /*
   * Marks an event as pending delivery and queues it.
   */
  public void queueEvent(DxEventSetRow eventRow)
  {
    // The row is marked pending before it enters the queue, so it already carries that state when
    // processMsg handles it.
    eventRow.markDeliveryPending();
    listHelper.addMessage(eventRow);
  }

  /*
   * Marks an alert as pending delivery and queues it.
   */
  public void queueAlert(DxAlertSetRow alertRow)
  {
    alertRow.markDeliveryPending();
    listHelper.addMessage(alertRow);
  }

  /*
   * Queues a notification sync row.
   */
  public void queueNotificationSync(DxNotifSyncSetRow notifRow)
  {
    listHelper.addMessage(notifRow);
  }
  
  /*
   * Queues an alarm ack row.
   */
  public void queueAlarmAck(DxAlarmAckSetRow ackRow)
  {
    listHelper.addMessage(ackRow);
  }
  
//  NotificationClass handling
////////////////////////////////////////////////////////////////////////

  public void registerNotificationClass(NotificationClass nc, int id)
  {
    // An id is accepted only if nothing is registered under it; for example, if class A takes id
    // 7, a later class B with id 7 is rejected with an alert and A stays mapped.
    if (isValidNotificationClass(id))
      byId.put(id, nc);
    else
      Sys.alert(new Alert(4, nc, "Duplicate notification class id " + id));
  }

  public void unregisterNotificationClass(int id)
  {
    byId.remove(id);
  }

  public boolean isValidNotificationClass(int id)
  {
    // True means the id is free, not that a class exists for it.
    return null == byId.get(id);
  }

  public NotificationClass getNotificationClass(int id)
  {
    // Unknown ids return null; the alert and stack trace are produced only the first time each id
    // misses.
    NotificationClass nc = (NotificationClass)byId.get(id);
    if (nc == null)
    {
      boolean alreadyReported = true;
      // badNc is created lazily on the first miss, and its keys are the ids already reported.
      if (badNc == null)
      {
        badNc = new IntHashtable();
        alreadyReported = false;
      }
      else if (badNc.get(id) == null)
        alreadyReported = false;
      if (!alreadyReported)
      {
        try
        {
          // The exception is thrown and caught only so printStackTrace can print the current call
          // stack to standard error.
          throw new IllegalArgumentException("Stack Trace");
        }
        catch (Exception e)
        {
          e.printStackTrace();
          Sys.alert(new Alert(4, this,
                      "Unable to locate notification class " + id));
          // Recording the id suppresses reports on later misses for it, although null is still
          // returned each time.
          badNc.put(id, new Object());
        }
      }
      return null;
    }
    return nc;
  }

//  EventSource handling
////////////////////////////////////////////////////////////////////////

  public void registerEventSource(EventSource eventSource)
  {
    // Checking and adding inside one lock on the list stops the same source from being registered
    // twice.
    synchronized(eventSourceList)
    {
      if( !eventSourceList.contains(eventSource) )
        eventSourceList.addElement(eventSource);
    }
  }

  public void unregisterEventSource(EventSource eventSource)
  {
    eventSourceList.removeElement(eventSource);
  }
  
//  AlertSource handling
////////////////////////////////////////////////////////////////////////

  public void registerAlertSource(AlertSource alertSource)
  {
    synchronized(alertSourceList)
    {
      if( !alertSourceList.contains(alertSource) )
        alertSourceList.addElement(alertSource);
    }
  }

  public void unregisterAlertSource(AlertSource alertSource)
  {
    alertSourceList.removeElement(alertSource);
  }  

  protected void sendUndeliveredEvents() 
  { 
    if(isDebugOn()) debug("sendUndeliveredEvents()");
    // Each registered source is asked in turn to resend its own undelivered events.
    Enumeration e = eventSourceList.elements();
    while(e.hasMoreElements()) {
      EventSource eventSource = (EventSource)e.nextElement();
      eventSource.sendUndeliveredEvents();
    }
  }
  
  protected void sendUndeliveredAlerts() 
  {
    if(isDebugOn()) debug("sendUndeliveredAlerts()");
    // Each registered alert source is asked in turn to resend its undelivered alerts.
    Enumeration e = alertSourceList.elements();
    while(e.hasMoreElements()) {
      AlertSource alertSource = (AlertSource)e.nextElement();
      alertSource.sendUndeliveredAlerts();
    }
  }
  
//  Tables
////////////////////////////////////////////////////////////////////////

  public DxSet getTable(String query, String filterText) throws Exception
  {
    // Table queries go straight to the current module and always pass Integer.MAX_VALUE as the
    // third argument.
    return module.getTable(query, filterText, Integer.MAX_VALUE);
  }

  DxSet getUnackedEventSet()
  {
    // Returns the set inside the property's current DsDxSet, not a copy.
    return ((DsDxSet) get(UNACKED_EVENT_TABLE)).set;
  }
  
  DxSet getEventHistorySet()
  {
    return ((DsDxSet) get(EVENT_HISTORY_TABLE)).set;
  }
  
  DxSet getUnackedAlertSet()
  {
    return ((DsDxSet) get(UNACKED_ALERT_TABLE)).set;
  }
  
  DxSet getAlertHistorySet()
  {
    return ((DsDxSet) get(ALERT_HISTORY_TABLE)).set;
  }
  
  /**
   * Stores the property's own current value again through set, which pushes an in-place change to
   * the set back through the property setter.
   */
  void dirtyUnackedEventSet()
  {
    set(UNACKED_EVENT_TABLE, get(UNACKED_EVENT_TABLE), getHandle());
  }

  void dirtyEventHistorySet()
  {
    set(EVENT_HISTORY_TABLE, get(EVENT_HISTORY_TABLE), getHandle());
  }
  
  void dirtyUnackedAlertSet()
  {
    set(UNACKED_ALERT_TABLE, get(UNACKED_ALERT_TABLE), getHandle());
  }  
  
  void dirtyAlertHistorySet()
  {
    set(ALERT_HISTORY_TABLE, get(ALERT_HISTORY_TABLE), getHandle());
  }

//  Static helpers
////////////////////////////////////////////////////////////////////////
  
  public static final long currentTimeRoundedMillis()
  {
    // Truncates to a multiple of 10 ms; for example, 1234567 becomes 1234560.
    return (System.currentTimeMillis() / 10L) * 10L;
  }

//  Debugging
////////////////////////////////////////////////////////////////////////
  
  public final boolean isDebugOn() { return getBoolean(DEBUG); }
  /**
   * Prints to standard output with a class prefix; callers check isDebugOn first.
   */
  private static final void debug(String msg)
  {
    System.out.println("NotificationService::" + msg);
  }
  
//  Fields
//////////////////////////////////////////////////////////////////////////

  Object moduleLock = new Object();
  // mapping from notification class id to notification class
  private IntHashtable byId;
  private Vector eventSourceList;
  private Vector alertSourceList;
  
  private LinkedListHelper listHelper;

  private NotificationModule module;

  /**
   * Ids already reported as missing by getNotificationClass.
   */
  private IntHashtable badNc;    // used to suppress excessive bad NC error messages
  
//  NodeInfo
////////////////////////////////////////////////////////////////////////

 public NodeInfo getStaticInfo()
  {
    return nodeInfo;
  }  
  
}
