/*
 * Issues alarm events and acknowledgements for a host Node. Each issue path finds the host's
 * notification class through an int property of the host and builds a DxEventSetRow from it. The
 * row is stored in the EventBuffer and then queued with the notification service. acknowledgeAlarm
 * matches an acknowledgement against the buffer and then queues an ack notification through
 * EventSourceUtil, while sendUndeliveredEvents requeues buffered rows still marked failed.
 */
package tridium.notification.util;

import tridium.datax.DxSet;
import tridium.datax.DxTypeMismatchException;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsStatusFlags;
import tridium.foundation.enum_.EventStateEnum;
import tridium.foundation.enum_.EventTypeEnum;
import tridium.foundation.enum_.NotifyTypeEnum;
import tridium.foundation.node.Node;
import tridium.notification.NotificationClass;
import tridium.notification.NotificationService;
import tridium.notification.datax.DxAlarmAckSetRow;
import tridium.notification.datax.DxEventSetRow;

public class EventSourceHelper
{
  public void issueProxyEvent(Node host, EventTypeEnum eventType, EventStateEnum originalState, EventStateEnum newState, String alarmText, DsStatusFlags statusFlags, String messageText, String proxyExt)
  {
    // A null alarm text falls back to the host's own alarm text.
    if (alarmText == null)
      alarmText = host.getAlarmText();
    // Proxy variants pass true, so the host swid is recorded both as the source and as the proxy
    // agent.
    issueEvent(host.getSwidString(), eventType, originalState, newState, alarmText, statusFlags, messageText, proxyExt, true);
  }

  public void issueProxyEvent(Node host, EventTypeEnum eventType, EventStateEnum originalState, EventStateEnum newState, DsStatusFlags statusFlags, String messageText, String proxyExt)
  {
    issueEvent(host.getSwidString(), eventType, originalState, newState, host.getAlarmText(), statusFlags, messageText, proxyExt, true);
  }

  /**
   * Non-proxy variants leave the proxy agent null, and this one always uses the host's alarm text.
   */
  public void issueEvent(EventTypeEnum eventType, EventStateEnum originalState, EventStateEnum newState, DsStatusFlags statusFlags, String messageText, String proxyExt)
  {
    issueEvent(host.getSwidString(), eventType, originalState, newState, host.getAlarmText(), statusFlags, messageText, proxyExt, false);
  }

  public void issueEvent(EventTypeEnum eventType, EventStateEnum originalState, EventStateEnum newState, String alarmText, DsStatusFlags statusFlags, String messageText, String proxyExt)
  {
    issueEvent(host.getSwidString(), eventType, originalState, newState, alarmText, statusFlags, messageText, proxyExt, false);
  }

  public boolean acknowledgeAlarm(DxAlarmAckSetRow ack, boolean requireEvent)
  {
    // In FixedEventBuffer this is true only when a buffered event has the ack's timestamp, and
    // that event then records the ack source and time.
    boolean alarm = eventBuffer.ackEvent(ack);

    // With requireEvent set, an ack that matches no buffered event is dropped and no ack
    // notification is queued.
    if (alarm == false && requireEvent == true)
      return false;

    try
    {
      // validates the acked state; throws on an unknown state
      EventSourceUtil.getTransitionType(ack.getAckedState());
      // Returns true only when a notification class exists and the event matched. A
      // DxTypeMismatchException while reading the ack gives false.
      return EventSourceUtil.issueAckNotification(getNotificationClass(), alarm, eventType, ack);
    }
    catch (DxTypeMismatchException e) { e.printStackTrace(); }
    return false;
  }

  public void sendUndeliveredEvents()
  {
    // The result may be null; FixedEventBuffer returns null instead of an empty array when nothing
    // is undelivered.
    DxEventSetRow[] u = eventBuffer.getUndeliveredEvents();
    if (u != null)
      for (int i=0; i<u.length; i++)
        notification().queueEvent(u[i]);
  }

  public DxSet getAllEvents()
  {
    return (DxSet)eventBuffer.getAllEvents();
  }

  public static final NotificationService notification()
  {
    return (NotificationService)Sys.service(2);
  }

  private final void issueEvent(String swid, EventTypeEnum eventType, EventStateEnum originalState, EventStateEnum newState, String alarmText, DsStatusFlags statusFlags, String messageText, String proxyExt, boolean isProxy)
  {
    // Without a notification class nothing is stored or queued.
    NotificationClass nc = getNotificationClass();
    if (nc == null)
      return;

    // The transition index picks the priority and ack-required entries of the class, so a NORMAL
    // new state gives 2. A state outside the handled ones throws IllegalStateException.
    int transitionType = EventSourceUtil.getTransitionType(newState);

    String proxyAgent = null;
    if (isProxy)
      proxyAgent = host.getSwidString();
    // This timestamp identifies the row later: FixedEventBuffer matches acks by an equal timestamp
    // and drops the smallest one when full.
    long timestamp = NotificationService.currentTimeRoundedMillis();

    DxEventSetRow e = new DxEventSetRow(
        swid,                                 // source swid
        timestamp,                            // timestamp
        nc.getId(),                           // notification class ID
        nc.getEventPriority(transitionType),  // event priority
        eventType,                            // event type
        alarmText,                            // message text
        NotifyTypeEnum.ALARM,                 // notification type
        nc.getAckRequired(transitionType),    // ack required
        originalState,                        // originating state
        newState,                             // destination state
        statusFlags,                          // status flags
        messageText,                          // user text
        proxyExt,                             // proxy extension
        host.getSecurityGroups(),             // security groups
        proxyAgent);                          // proxy Swid

    // Because the row is buffered before it is queued, it stays available for ack matching and
    // resends even if queueing throws.
    eventBuffer.putEvent(e);
    notification().queueEvent(e);
  }

  public NotificationClass getNotificationClass()
  {
    // The host property at ncPropIndex holds the notification class id; issueEvent treats a null
    // result as no class.
    return notification().getNotificationClass(host.getInt(ncPropIndex));
  }

  /**
   * eventType is used only for ack notifications, because issued events take their own type
   * argument.
   */
  public EventSourceHelper(Node host, int ncPropIndex, EventBuffer eventBuffer, EventTypeEnum eventType)
  {
    this.host = host;
    this.eventBuffer = eventBuffer;
    this.eventType = eventType;
    this.ncPropIndex = ncPropIndex;
  }

  private Node host;
  private EventTypeEnum eventType;
  private EventBuffer eventBuffer;
  private int ncPropIndex;
}
