/*
 * Static helpers that map an event state to a transition index and queue acknowledgement
 * notifications with the notification service. issueAckNotification builds the ack row from the
 * ack. When there is an alarm with a notification class, it also adds that class's id and
 * priority.
 */
package tridium.notification.util;

import tridium.datax.DxTypeMismatchException;
import tridium.foundation.Sys;
import tridium.foundation.enum_.EventStateEnum;
import tridium.foundation.enum_.EventTypeEnum;
import tridium.notification.NotificationClass;
import tridium.notification.NotificationService;
import tridium.notification.datax.DxAlarmAckSetRow;
import tridium.notification.datax.DxEventSetRow;

public class EventSourceUtil
{
  /**
   * The index is 0 for HIGH_LIMIT, LOW_LIMIT or OFFNORMAL, 1 for FAULT and 2 for NORMAL. Any other
   * state throws IllegalStateException, which the callers shown here do not catch.
   */
  public static int getTransitionType(EventStateEnum toState)
  {
    if (toState == EventStateEnum.HIGH_LIMIT || toState == EventStateEnum.LOW_LIMIT || toState == EventStateEnum.OFFNORMAL)
      return 0;
    else if (toState == EventStateEnum.FAULT)
      return 1;
    else if (toState == EventStateEnum.NORMAL)
      return 2;
    else
      throw new IllegalStateException();
  }

  public static void issueCleanupAckNotification(DxAlarmAckSetRow e)
  {
    // With no class and no event type, the ack row gets id and priority -1 and the call returns
    // false.
    issueAckNotification(null, false, null, e);
  }

  public static boolean issueAckNotification(NotificationClass nc, boolean alarm, EventTypeEnum eventType, DxAlarmAckSetRow e)
  {
    try {
      int transitionType = getTransitionType(e.getAckedState());
      int ncId = -1;
      int priority = -1;
      // A missing class forces the non-alarm path, so id and priority stay -1.
      if (nc == null)
        alarm = false;
      if (alarm)
      {
        ncId = nc.getId();
        priority = nc.getEventPriority(transitionType);
      }
      DxEventSetRow ackEvent = DxEventSetRow.newAckNotification(e, ncId, priority, eventType);
      notification().queueEvent(ackEvent);
      return alarm;
    } catch (DxTypeMismatchException t) { t.printStackTrace(); }
    return false;
  }

  public static final NotificationService notification()
  {
    return (NotificationService)Sys.service(2);
  }
}
