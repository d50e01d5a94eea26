/*
 * Represents one row of a notification event set as twenty-three DxObject values at the positions
 * DxEventSet defines, all passed to the superclass with code 1. Two static factories derive rows
 * for acknowledgement notifications and display acks from existing Dx values. Three field
 * constructors turn Java values into Dx objects and leave the id at UNKNOWN_ID for a later setId.
 * The predicates classify a row by its notify-type tag, and the enum getters parse stored tags
 * back with parseTag, reversing the getTag calls made when the row was built.
 */
package tridium.notification.datax;

import tridium.datax.DxObject;
import tridium.datax.DxTypeMismatchException;
import tridium.datax.types.DxBoolean;
import tridium.datax.types.DxInteger;
import tridium.datax.types.DxNull;
import tridium.datax.types.DxStatusFlags;
import tridium.datax.types.DxString;
import tridium.datax.types.DxTimestamp;
import tridium.foundation.dataspecies.DsStatusFlags;
import tridium.foundation.enum_.EventStateEnum;
import tridium.foundation.enum_.EventTypeEnum;
import tridium.foundation.enum_.NotifyTypeEnum;

public class DxEventSetRow extends DxNotificationSetRow
{
  /**
   * Maps an alarm-ack row onto the event layout. The two layouts number their columns differently,
   * so each ack column is fetched by its DxAlarmAckSet index and placed at the matching DxEventSet
   * position. For example, the acked state at ack index 2 becomes toState at event index 9, and
   * the ack id at index 7 becomes the event id at index 22.
   */
  public static DxEventSetRow newAckNotification(DxAlarmAckSetRow ack, int notifClassId, int priority, EventTypeEnum eventType)
  {
    boolean ackRequired = false;
    // A null eventType yields a DxString built from null rather than an exception. ack must be
    // non-null, because getDxObject is called on it directly.
    DxObject[] values = new DxObject[]
    {
      ack.getDxObject(DxAlarmAckSet.EVENT_SWID_INDEX),//swid,
      ack.getDxObject(DxAlarmAckSet.TSTAMP_INDEX),    //tstamp,
      new DxInteger(notifClassId),
      new DxInteger(priority),
      new DxString(eventType != null ? eventType.getTag() : null),
      new DxString(),                                 //msgText
      new DxString(NotifyTypeEnum.ACK_NOTIFICATION.getTag()),
      new DxBoolean(ackRequired),
      new DxString(),                                 //fromState
      ack.getDxObject(DxAlarmAckSet.ACKED_STATE_INDEX), //toState
      new DxStatusFlags(),                            //status
      new DxNull(),                                   //newValue,
      new DxNull(),                                   //setpointValue,
      new DxNull(),                                   //errorLimitValue,
      new DxNull(),                                   //deadbandValue,
      new DxInteger(),                                //count
      new DxString(""),                               //ext event type
      new DxString(""),                               //ext event data
      ack.getDxObject(DxAlarmAckSet.ACK_SOURCE_INDEX),
      ack.getDxObject(DxAlarmAckSet.TIME_OF_ACK_INDEX),
      new DxInteger(),                                // security groups
      ack.getDxObject(DxAlarmAckSet.PROXY_SWID_INDEX),//proxy swid for ack notifications
      ack.getDxObject(DxAlarmAckSet.ID_INDEX)         // id
    };

    return new DxEventSetRow(values);
  }

  public static DxEventSetRow newDisplayAckRow(DxObject swid, DxObject tstamp, DxObject notifClassId, DxObject priority,
          DxObject eventType, DxObject toState, DxObject msgText, DxObject ackSource,
          DxObject timeOfAck, DxObject proxySwid, DxObject id)
  {
    boolean ackRequired = false;
    // Fixes notify type to DISPLAY_ACK, ackRequired to false, and the four numeric columns to
    // DxNull. The msgText argument goes into the column at EXT_EVENT_TYPE_INDEX, while the column
    // at MESSAGE_TEXT_INDEX gets an empty DxString, so getExtEventType returns that argument for
    // these rows.
    DxObject[] values = new DxObject[]
    {
      swid,
      tstamp,
      notifClassId,
      priority,
      eventType,
      new DxString(""),                               //msgText
      new DxString(NotifyTypeEnum.DISPLAY_ACK.getTag()),
      new DxBoolean(ackRequired),
      new DxString(""),                               //fromState
      toState,                                        //toState
      new DxStatusFlags(),                            //status
      new DxNull(),                                   //newValue
      new DxNull(),                                   //setpointValue
      new DxNull(),                                   //errorLimitValue
      new DxNull(),                                   //deadbandValue
      new DxInteger(),                                //count
      msgText,                                        //ext event type
      new DxString(""),                               //ext event data
      ackSource,
      timeOfAck,
      new DxInteger(),
      proxySwid,
      id
    };

    return new DxEventSetRow(values);
  }
  
  public String getSwid()
    throws DxTypeMismatchException
  {
    return getString(DxEventSet.SWID_INDEX);
  }

  public long getTimestamp()
    throws DxTypeMismatchException
  {
    return getTimestamp(DxEventSet.TSTAMP_INDEX);
  }

  public int getNotificationClassId()
    throws DxTypeMismatchException
  {
    return getInt(DxEventSet.NOTIFICATION_CLASS_INDEX);
  }

  public int getPriority()
    throws DxTypeMismatchException
  {
    return getInt(DxEventSet.PRIORITY_INDEX);
  }

  public String getEventTypeAsString()
    throws DxTypeMismatchException
  {
    return getString(DxEventSet.EVENT_TYPE_INDEX);
  }

  
  public EventTypeEnum getEventType()
      throws DxTypeMismatchException
  {
    // Reverses the eventType.getTag() stored by the field constructors.
    return EventTypeEnum.parseTag(getEventTypeAsString());
  }
  
  public String getMsgText()
    throws DxTypeMismatchException
  {
    return getString(DxEventSet.MESSAGE_TEXT_INDEX);
  }
  
  public void setMsgText(String msg) 
    throws DxTypeMismatchException
  {
    setString(DxEventSet.MESSAGE_TEXT_INDEX, msg);  
  }

  /**
   * Stores the tag, so the is-predicates below reflect the change at once. nt must be non-null.
   */
  public void setNotifyType(NotifyTypeEnum nt) 
    throws DxTypeMismatchException 
  {
    setString(DxEventSet.NOTIFY_TYPE_INDEX, nt.getTag()); 
  }

  public String getNotifyTypeAsString()
    throws DxTypeMismatchException
  {
    return getString(DxEventSet.NOTIFY_TYPE_INDEX);
  }

  public boolean isEvent()
    throws DxTypeMismatchException
  {
    // All four predicates compare the stored tag with String.equals, so matching is exact and
    // case-sensitive.
    return getNotifyTypeAsString().equals(NotifyTypeEnum.EVENT.getTag());
  }

  public boolean isAlarm()
    throws DxTypeMismatchException
  {
    return getNotifyTypeAsString().equals(NotifyTypeEnum.ALARM.getTag());
  }

  public boolean isAckNotification()
    throws DxTypeMismatchException
  {
    // True for rows from newAckNotification, which store the ACK_NOTIFICATION tag.
    return getNotifyTypeAsString().equals(NotifyTypeEnum.ACK_NOTIFICATION.getTag());
  }

  public boolean isDisplayAck()
    throws DxTypeMismatchException
  {
    // True for rows from newDisplayAckRow.
    return getNotifyTypeAsString().equals(NotifyTypeEnum.DISPLAY_ACK.getTag());
  }

  public boolean getAckRequired()
    throws DxTypeMismatchException
  {
    // Both factories store false here. The field constructors store their ackRequired argument.
    return getBoolean(DxEventSet.ACK_REQUIRED_INDEX);
  }

  public String getFromStateAsString()
    throws DxTypeMismatchException
  {
    return getString(DxEventSet.FROM_STATE_INDEX);
  }

  public EventStateEnum getToState()
      throws DxTypeMismatchException
    {
      // Reverses the toState.getTag() stored by the constructors, or the acked-state tag that
      // newAckNotification copies from the ack row.
      return EventStateEnum.parseTag(getToStateAsString());
    }
  
  public String getToStateAsString()
    throws DxTypeMismatchException
  {
    return getString(DxEventSet.TO_STATE_INDEX);
  }

  public int getStatusFlagsAsInt()
    throws DxTypeMismatchException
  {
    // Reads the status column as an int. getStatusFlags wraps the same column in DsStatusFlags
    // instead.
    return getInt(DxEventSet.STATUS_FLAGS_INDEX);
  }

  public DsStatusFlags getStatusFlags()
    throws DxTypeMismatchException
  {
    // The cast needs a DxStatusFlags in the status column; the factories and the
    // DxStatusFlags-taking constructor store one there. Any other DxObject in that column throws
    // ClassCastException.
    return new DsStatusFlags((DxStatusFlags)getDxObject(DxEventSet.STATUS_FLAGS_INDEX));
  }

  public String getNewValueAsString() 
    throws DxTypeMismatchException
  {
    return getString(DxEventSet.NEW_VALUE_INDEX);
  }

 public String getSetpointValueAsString()
   throws DxTypeMismatchException
 {
    return getString(DxEventSet.SETPOINT_VALUE_INDEX);
 }
  
 public String getErrorLimitAsString()
   throws DxTypeMismatchException
 {
   return getString(DxEventSet.ERROR_LIMIT_INDEX);
 }
  
 public String getDeadbandAsString()
   throws DxTypeMismatchException
 {
   return getString(DxEventSet.DEADBAND_INDEX);
 }

 public int getCount()
   throws DxTypeMismatchException
 {
   // Only the last field constructor records a count. The factories and the other constructors put
   // a no-argument DxInteger here.
   return getInt(DxEventSet.COUNT_INDEX);
 }

  public String getExtEventType()
    throws DxTypeMismatchException
  {
    return getString(DxEventSet.EXT_EVENT_TYPE_INDEX);
  }

  public String getExtEventData()
    throws DxTypeMismatchException
  {
    return getString(DxEventSet.EXT_EVENT_DATA_INDEX);
  }
  
  public String getAckSource()
    throws DxTypeMismatchException
  {
    return getString(DxEventSet.ACK_SOURCE_INDEX);
  }

  public void setAckSource(String ackSource)
    throws DxTypeMismatchException
  {
    setString(DxEventSet.ACK_SOURCE_INDEX, ackSource);
  }

  public long getTimeOfAck()
    throws DxTypeMismatchException
  {
    return getTimestamp(DxEventSet.TIME_OF_ACK_INDEX);
  }

  public void setTimeOfAck(long val)
    throws DxTypeMismatchException
  {
    // Fills the time-of-ack column that every field constructor leaves as a no-argument
    // DxTimestamp.
    setTimestamp(DxEventSet.TIME_OF_ACK_INDEX, val);
  }

  public int getSecurityGroups()
    throws DxTypeMismatchException
  {
    return getInt(DxEventSet.SECURITY_GROUPS_INDEX);
  }

  public String getProxySwid()
    throws DxTypeMismatchException
  {
    return getString(DxEventSet.PROXY_SWID_INDEX);   
  }

  public int getId()
    throws DxTypeMismatchException
  {
    return getInt(DxEventSet.ID_INDEX);
  }

  public void setId(int id)
    throws DxTypeMismatchException
  {
    // Replaces the UNKNOWN_ID, -1, that the field constructors store.
    setInt(DxEventSet.ID_INDEX, id);
  }

  public DxEventSetRow(DxObject [] values)
  {
    // The array must hold all 23 columns in DxEventSet index order, because every accessor reads
    // by fixed position.
    super(1, values);
  }
  
  public DxEventSetRow(String swid, long timestamp, int notificationClassId, int priority,
      EventTypeEnum eventType, String msgText, NotifyTypeEnum notifyType, boolean ackRequired,
      EventStateEnum fromState, EventStateEnum toState, DsStatusFlags statusFlags, String newValue,
      String setpointValue, byte securityGroups, String proxySwid)
  {
    // Java requires the superclass call first, so the values are built afterwards and installed by
    // init. fromState may be null and is then stored as a DxString of null. eventType, notifyType,
    // toState and statusFlags must be non-null, because methods are called on them. The numeric
    // value columns get DxNull, and the string newValue and setpointValue land in the columns read
    // by getExtEventType and getExtEventData.
    super(1);
    String fromStateStr = fromState != null ? fromState.getTag() : null;
    DxObject [] values = new DxObject[]
    {
      new DxString(swid),            //swid,
      new DxTimestamp(timestamp),    //tstamp,
      new DxInteger(notificationClassId), //notifClassId,
      new DxInteger(priority),       //priority,
      new DxString(eventType.getTag()),
      new DxString(msgText),
      new DxString(notifyType.getTag()), //notifyType
      new DxBoolean(ackRequired),
      new DxString(fromStateStr),    //fromState,
      new DxString(toState.getTag()),//toState,
      statusFlags.toDxObject(),      //status,
      new DxNull(),                  //new numeric value,
      new DxNull(),                  //setpoint numeric value,
      new DxNull(),                  //error limit numeric value,
      new DxNull(),                  //deadband numeric value,
      new DxInteger(),
      new DxString(newValue),        //new string value
      new DxString(setpointValue),   //setpoint string value 
      new DxString(),                //ack source
      new DxTimestamp(),             //timeOfAck
      new DxInteger(securityGroups),
      new DxString(proxySwid),
      new DxInteger(DxEventSet.UNKNOWN_ID)      // id
    };

    init(values);
  }
  
  public DxEventSetRow(String swid, long timestamp, int notificationClassId, int priority,
               EventTypeEnum eventType, String msgText, NotifyTypeEnum notifyType, boolean ackRequired,
               EventStateEnum fromState, EventStateEnum toState, DxStatusFlags statusFlags, DxObject newValue,
               DxObject setpointValue, DxObject errorLimitValue, DxObject deadbandValue,
               String extEventType, String extEventData, byte securityGroups, String proxySwid)
  {
    // Uses the same layout as the constructor above. The status flags arrive as a DxStatusFlags,
    // and the four numeric DxObjects are stored directly. extEventType and extEventData go into
    // their own columns, and fromState may again be null.
    super(1);
    String fromStateStr = fromState != null ? fromState.getTag() : null;
    DxObject [] values = new DxObject[]
    {
      new DxString(swid),            //swid,
      new DxTimestamp(timestamp),    //tstamp,
      new DxInteger(notificationClassId), //notifClassId,
      new DxInteger(priority),       //priority,
      new DxString(eventType.getTag()),
      new DxString(msgText),
      new DxString(notifyType.getTag()), //notifyType
      new DxBoolean(ackRequired),
      new DxString(fromStateStr),    //fromState,
      new DxString(toState.getTag()),//toState,
      statusFlags,                   //status,
      newValue,
      setpointValue,
      errorLimitValue,
      deadbandValue,
      new DxInteger(),
      new DxString(extEventType),    //ext event type
      new DxString(extEventData),    //ext event data 
      new DxString(),                //ack source
      new DxTimestamp(),             //timeOfAck
      new DxInteger(securityGroups),
      new DxString(proxySwid),
      new DxInteger(DxEventSet.UNKNOWN_ID)      // id
    };

    init(values);
  }

  public DxEventSetRow(String swid, long timestamp, int notificationClassId, int priority,
      EventTypeEnum eventType, String msgText, NotifyTypeEnum notifyType, boolean ackRequired,
      EventStateEnum fromState, EventStateEnum toState, DsStatusFlags statusFlags, DxObject newValue,
      DxObject setpointValue, DxObject errorLimitValue, DxObject deadbandValue, int count,
      byte securityGroups)
  {
    // Unlike the other two constructors, this one calls fromState.getTag() without a null check,
    // so fromState must be non-null. It is the only field constructor that stores count. It leaves
    // the ext event, ack and proxy swid columns as no-argument Dx objects.
    super(1);
    DxObject [] values = new DxObject[]
    {
      new DxString(swid),            //swid,
      new DxTimestamp(timestamp),    //tstamp,
      new DxInteger(notificationClassId), //notifClassId,
      new DxInteger(priority),       //priority,
      new DxString(eventType.getTag()),
      new DxString(msgText),
      new DxString(notifyType.getTag()), //notifyType
      new DxBoolean(ackRequired),
      new DxString(fromState.getTag()),//fromState,
      new DxString(toState.getTag()),//toState,
      statusFlags.toDxObject(),    //status,
      newValue,
      setpointValue,
      errorLimitValue,
      deadbandValue,
      new DxInteger(count),
      new DxString(),                //ext event type
      new DxString(),                //ext event data 
      new DxString(),                //ack source
      new DxTimestamp(),             //timeOfAck
      new DxInteger(securityGroups),
      new DxString(),                //proxy swid
      new DxInteger(DxEventSet.UNKNOWN_ID)        // id
    };

    init(values);
  }  
}
