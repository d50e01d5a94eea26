package tridium.notification;

import tridium.datax.DxSet;
import tridium.datax.DxSetRow;
import tridium.datax.DxTypeMismatchException;
import tridium.datax.SqlDxConst;
import tridium.datax.types.DxString;
import tridium.notification.datax.DxAlertSet;
import tridium.notification.datax.DxAlertSetRow;
import tridium.notification.datax.DxEventSet;
import tridium.notification.datax.DxEventSetRow;
import tridium.notification.datax.DxNotificationSetRow;

/**
 * DsArchiveModule is a NotificationArchiveModule that keeps its tables
 * in the DxSets held by the notification service.
 */
public class DsArchiveModule extends NotificationArchiveModule
  implements SqlDxConst
{
  /**
   * Constructor.
   */
  public DsArchiveModule(NotificationService ns)
  {
    super(ns);
  }
  
  /**
   * Open the database. Fetches the EventHistory, UnackedAlarms, AlertHistory
   * and UnackedAlerts sets from the service and computes the next event
   * and alert ids.
   */
  protected synchronized void openDb()
    throws Exception
  {
    // Repeated calls are no-ops, so the sets and id counters are fetched and computed only once.
    if (open)
    {
      return;
    }
    open = true;
    
    // Get the DxSets
    
    unackedEventSet = ns.getUnackedEventSet();
    eventHistorySet = ns.getEventHistorySet();
    unackedAlertSet = ns.getUnackedAlertSet();
    alertHistorySet = ns.getAlertHistorySet();
    
    // Figure out the next ID's for events and alerts
    // from the highest ID in each history table.
    
    nextEventId = 0;
    // Each next id is one above the highest id in its history table; with rows 3, 7 and 5 the next
    // id is 8, and an empty table gives 1.
    DxSetRow[] eventRows = eventHistorySet.getRows();
    for (int i = 0; i < eventHistorySet.getRowCount(); ++i)
    {
      int id = DxEventSet.getId(eventRows[i]);
      if (id > nextEventId) nextEventId = id;
    }
    nextEventId++;
    
    nextAlertId = 0;
    DxSetRow[] alertRows = alertHistorySet.getRows();
    for (int i = 0; i < alertHistorySet.getRowCount(); ++i)
    {
      int id = DxAlertSet.getId(alertRows[i]);
      if (id > nextAlertId) nextAlertId = id;
    }
    nextAlertId++;
    System.out.println("Next event ID: "+nextEventId+" alert ID "+nextAlertId);
  }


  protected int getNextEventId() 
  { 
    // Returns the current id and then advances, so successive calls yield 8, 9, 10 after the
    // example above.
    return nextEventId++;
  }
  
  protected int getNextAlertId() 
  { 
    return nextAlertId++; 
  } 
  
  public synchronized void updateEventHistory(DxEventSetRow evt)
  {  
    // The history is capped at MAX_EVENT_HISTORY rows through appendShift.
    historyInsert(eventHistorySet, evt, MAX_EVENT_HISTORY, 1);
    ns.dirtyEventHistorySet();
  }


  public synchronized DxString updateUnackedAlarmTable(DxEventSetRow evt)
  {
    DxString flag = null;
    try
    {
      if (evt.isAckNotification() || evt.isDisplayAck())
      {
        // See if the alarm is in the Unacked table.
        // If so, delete it.
        
        int delid = -1;
        int evtid = evt.getId();
        int count = unackedEventSet.getRowCount();
        // An id of -1 means the event carries no id, so the unacked row is found by swid and
        // to-state, and the found row's id is copied into the event.
        if (evtid == -1)
        {
          String sw = evt.getSwid();
          String toState = evt.getToStateAsString();
          for (int i = 0; i < count; ++i)
          {
            DxSetRow row = unackedEventSet.getRow(i);
            if ((DxEventSet.getToState(row).equals(toState)) &&
                (DxEventSet.getSwid(row).equals(sw)))
            {
              delid = i;
              evt.setId(DxEventSet.getId(row));
              break;
            }
          }
        }
        else
        {
          for (int i = 0; i < count; ++i)
          {
            if (DxEventSet.getId(unackedEventSet.getRow(i)) == evtid)
            {
              delid = i;
              break;
            }
          }
        }
        
        // DX_DELETED is returned whether or not a matching row was found.
        if (delid != -1)
        {
          unackedEventSet.delete(delid);
          flag = DX_DELETED;
        }
        else
        {
          flag = DX_DELETED;
        }
      }
      else
      {
        // Conflict resolution 1 replaces a row with the same swid and to-state; when full, rows
        // are ordered on column 1 and then on column 3.
        unackedInsert(unackedEventSet, evt,
          1, MAX_UNACKED_EVENTS, 1, 3);
        flag = DX_INSERTED;
      }
      
      // The unacked alarm set is marked dirty so the change to the alarm table is kept.
      ns.dirtyUnackedEventSet();
      return flag;
    }
    catch (DxTypeMismatchException err)
    {
      err.printStackTrace();
    }
    // Null is returned only when a type mismatch was caught.
    return null;
  }


  public synchronized void updateAlertHistory(DxAlertSetRow evt)
    throws Exception
  {
    historyInsert(alertHistorySet, evt, MAX_ALERT_HISTORY, 1);
    ns.dirtyAlertHistorySet();
  }
  
  
  public synchronized DxString updateUnackedAlertTable(DxAlertSetRow evt)
    throws Exception
  {
    DxString flag = null;
    try
    {
      if (evt.isDisplayAck())
      {
        int count = unackedAlertSet.getRowCount();
        int evtid = evt.getId();
        // Only the first row with the event's id is deleted, and DX_DELETED is returned even when
        // no row matched.
        for (int i = 0; i < count; ++i)
        {
          if (DxAlertSet.getId(unackedAlertSet.getRow(i)) == evtid)
          {
            unackedAlertSet.delete(i);
            break;
          }
        }
        flag = DX_DELETED;
      }
      else
      {
        // Conflict resolution 2 skips the swid and to-state replacement step, so rows are only
        // appended or displace the last row.
        unackedInsert(unackedAlertSet, evt,
          2, MAX_UNACKED_ALERTS, 1, 3);
        flag = DX_INSERTED;
      }
      
      ns.dirtyUnackedAlertSet();
      return flag;
    }
    catch (DxTypeMismatchException err)
    {
      err.printStackTrace();
    }
    return null;
  }

  
  /**
   * Callers get a clone, so changing the returned set leaves the stored unacked tables unchanged;
   * the data source name and option are not used.
   */
  public DxSet getTable(String dsName, String tableType, int option)
  {
    if (tableType.equalsIgnoreCase("UnackedAlarms"))
    {
      return (DxSet) unackedEventSet.clone();
    }
    if (tableType.equalsIgnoreCase("UnackedAlerts"))
    {
      return (DxSet) unackedAlertSet.clone();
    }
    throw new IllegalArgumentException("Invalid table name " + tableType);
  }
  
  
  ////////////////////////////////////////////////////////////////
  // Internal methods
  ////////////////////////////////////////////////////////////////

  
  /**
    * Insert a row into an unacked set.
    *
    * If conflictRes is 1, a row with the same swid (column 0) and
    * to-state (column 9) is replaced by the source row. Otherwise the
    * row is appended while the set holds fewer than recordConstraint rows.
    * When the set is full it is sorted on priIndex and secIndex, and the
    * last row is replaced if the source row's secIndex value is not greater.
    */
  void unackedInsert(DxSet dest, DxNotificationSetRow source, int conflictRes,
    int recordConstraint, int priIndex, int secIndex)
  {    
    try
    {
      int destCount = dest.getRowCount();
      // Step one: Try to overwrite a preexisting value
      if (conflictRes == 1)
      {
        String swid = source.getString(0);
        String toState = source.getString(9);
        DxSetRow[] rows = dest.getRows();
        for (int i = 0; i < destCount; ++i)
        {
          DxSetRow row = rows[i];
          if (row.getString(9).equals(toState) && row.getString(0).equals(swid))
          {
            // The replacement is written into the array returned by getRows, so it lands in the
            // set only if that array is the set's own storage.
            rows[i] = source;
            return;
          }
        }
      }
      // Step two:Add the value if it fits
      if (destCount < recordConstraint)
      {
        dest.append(source);
        return;
      }
      // Step three: Compare to the pop value. Requires a sort
      dest.sort(priIndex, true);
      dest.sort(secIndex);
      DxSetRow rec = dest.getRow(destCount - 1);
      int popTime = rec.getInt(secIndex);
      int sourceTime = source.getInt(secIndex);
      // A full set keeps its size: the last row is displaced only when the new row's secIndex
      // value is not greater; otherwise the new row is dropped.
      if (sourceTime <= popTime)
      {
        dest.replace(destCount - 1, source);
      }
      // Step four: Leave dest set unchanged
    }
    catch (DxTypeMismatchException err)
    {
      err.printStackTrace();
    }
  }
  
  /**
   * The priIndex argument is not used; appendShift takes only the row and the cap.
   */
  void historyInsert(DxSet dest, DxNotificationSetRow source,
    int recordConstraint, int priIndex)
  {
    dest.appendShift(source, recordConstraint);
  }

  
  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  public static final int MAX_EVENT_HISTORY = 250;
  public static final int MAX_UNACKED_EVENTS = 250;
  public static final int MAX_ALERT_HISTORY = 250;
  public static final int MAX_UNACKED_ALERTS = 250;

  private boolean open = false;
  private int nextEventId;
  private int nextAlertId;
  private DxSet eventHistorySet;
  private DxSet unackedEventSet;
  private DxSet alertHistorySet;
  private DxSet unackedAlertSet;
}
