package tridium.notification;

import tridium.foundation.IllegalChildException;
import tridium.foundation.dataspecies.DsDate;
import tridium.foundation.dataspecies.DsDaysOfWeekBits;
import tridium.foundation.dataspecies.DsGenericBitString;
import tridium.foundation.dataspecies.DsTime;
import tridium.foundation.dataspecies.DsTimeRange;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeInfo;
import tridium.foundation.node.TriggerData;
import tridium.notification.dataspecies.DsNotificationTrigger;
import tridium.notification.datax.DxNotificationSetRow;

/**
 * A childless node that must have a NotificationService somewhere among its ancestors. It receives
 * notifications through the NOTIFICATION_INPUT trigger, filtered by its valid days and time range.
 */
public abstract class NotificationRecipient extends Node
{
///////////////////////////////////////////////////////////////////////////
// Slots
///////////////////////////////////////////////////////////////////////////

  public static final int FIRST_INDEX    = 4;
  /**
   * Slot indices continue after Node's slots, so FIRST_INDEX and VALID_DAYS are both 4. LAST_INDEX
   * sizes nodeInfo and must stay equal to the highest slot.
   */
  public static final int VALID_DAYS     = 4;
  public static final int TIME_RANGE     = 5;
  public static final int NOTIFICATION_INPUT = 6;
  public static final int LAST_INDEX     = 6;

///////////////////////////////////////////////////////////////////////////
// Public Methods
///////////////////////////////////////////////////////////////////////////

  /**
   * Get associated views for this node type.<p> Any node 
   * that extends this must in turn override this method
   * to add it's view to the list.
   */
  public int[] getViews()
  {
    return new int[] { 2, 3 };
  }

  public int getDefaultView() { return 2; }

  /**
   * Is the specified child legal?
   * Can't have any children.
   */
  public void isChildLegal(Node child)
    throws IllegalChildException
  {
    throw new IllegalChildException();
  }

  public void isAncestorLegal(Node[] ancestors)
    throws IllegalChildException
  {
    // Any ancestor qualifies, not only the direct parent.
    for (int i = 0; i < ancestors.length; i++)
      if (ancestors[i] instanceof NotificationService)
        return;

    throw new IllegalChildException();
  }

  /**
   * Handle receiving a notification set.
   */
  public final boolean receiveNotificationSetRow(DxNotificationSetRow row)
  {
    // Outside the valid days or time range the row is dropped without calling the subclass. The
    // method returns false in both cases.
    if (!isValidTime())
      return false;

    doReceiveNotificationSetRow(row);
    return false;
  }

  public void handleTrigger(TriggerData info)
  {
    // Only the notification input slot is handled; triggers on other slots are ignored.
    switch (info.getTargetProperty())
    {
      case NOTIFICATION_INPUT:
        DsNotificationTrigger notifTrigger = 
          (DsNotificationTrigger)info.getTrigger();
        receiveNotificationSetRow(notifTrigger.getDxNotificationSetRow());
    }
  }

///////////////////////////////////////////////////////////////////////////
// Abstract Methods 
///////////////////////////////////////////////////////////////////////////

  /**
   * Do the actual work if it's valid to receive.
   */
  protected abstract void doReceiveNotificationSetRow(DxNotificationSetRow set);

  /**
   * Determine whether or not the current time falls 
   * within the valid days and time range if there are any.
   */
  protected boolean isValidTime()
  {
    DsTimeRange timeRange = (DsTimeRange)get(TIME_RANGE);
    DsGenericBitString validDays = (DsDaysOfWeekBits)get(VALID_DAYS);
    DsTime currentTime = new DsTime(System.currentTimeMillis()); 
    // first check valid days
    if (!validDays.getBit(DsDate.currentDate().getDayOfWeek()))
      return false;
    // then check the time range
    if (!timeRange.includes(DsTime.currentTime()))
      return false;
 
    return true;
  }

///////////////////////////////////////////////////////////////////////////
// Orkid
///////////////////////////////////////////////////////////////////////////

  protected static final NodeInfo nodeInfo = new NodeInfo(Node.nodeInfo, LAST_INDEX);
  static
  {
    nodeInfo.add(VALID_DAYS, "validDays", 85,
      4, 4, (new DsDaysOfWeekBits()).defaultBits());
    nodeInfo.add(TIME_RANGE, "timeRange", 61,
      4, 4, new DsTimeRange());
    nodeInfo.add(NOTIFICATION_INPUT, "notificationInput", 
      94, 0, ((1 << 3) | (1 << 5)),
      new DsNotificationTrigger());
  }
  public NodeInfo getStaticInfo() { return nodeInfo; }

}
