/*
 * Represents one alert row as twelve DxObject values at DxAlertSet's column positions. The static
 * factory builds a display-ack row from existing Dx values, the field constructor builds an
 * event-tagged row from Java values, and the array constructor takes values as given. Every
 * constructor passes 2 to the superclass. Notify-type checks compare the stored tag with
 * NotifyTypeEnum tags.
 */
package tridium.notification.datax;

import tridium.datax.DxObject;
import tridium.datax.DxTypeMismatchException;
import tridium.datax.types.DxInteger;
import tridium.datax.types.DxNull;
import tridium.datax.types.DxString;
import tridium.datax.types.DxTimestamp;
import tridium.foundation.enum_.AlertTypeEnum;
import tridium.foundation.enum_.NotifyTypeEnum;

public class DxAlertSetRow extends DxNotificationSetRow
{
  public static DxAlertSetRow newDisplayAckRow(DxObject swid, DxObject tstamp, DxObject notifClassId, DxObject priority,
          DxObject alertType, DxObject messageText, DxObject ackSource, DxObject timeOfAck, DxObject id)
  {
    // Sets some columns to fixed values: message text is an empty string, notify type is the
    // DISPLAY_ACK tag, alert limit is DxNull, and security groups is a no-argument DxInteger. The
    // other columns come from the arguments, in index order.
    DxObject[] values = new DxObject[]
    {
      swid,
      tstamp,
      notifClassId,
      priority,
      alertType,
      new DxString(""), //msgText
      new DxString(NotifyTypeEnum.DISPLAY_ACK.getTag()), //notifyType
      new DxNull(), //alertLimit
      ackSource,
      timeOfAck,
      new DxInteger(),
      id
    };
    return new DxAlertSetRow(values);
  }

  public String getSwid()
          throws DxTypeMismatchException
  {
    return getString(DxAlertSet.ALERT_SWID_INDEX);
  }

  public long getTimestamp()
          throws DxTypeMismatchException
  {
    return getTimestamp(DxAlertSet.TSTAMP_INDEX);
  }

  public int getNotificationClassId()
          throws DxTypeMismatchException
  {
    return getInt(DxAlertSet.NOTIFICATION_CLASS_INDEX);
  }

  public int getPriority()
          throws DxTypeMismatchException
  {
    return getInt(DxAlertSet.PRIORITY_INDEX);
  }

  public String getAlertTypeAsString()
          throws DxTypeMismatchException
  {
    return getString(DxAlertSet.ALERT_TYPE_INDEX);
  }

  public String getMsgText()
          throws DxTypeMismatchException
  {
    return getString(DxAlertSet.MESSAGE_TEXT_INDEX);
  }

  public String getNotifyTypeAsString()
          throws DxTypeMismatchException
  {
    return getString(DxAlertSet.NOTIFY_TYPE_INDEX);
  }

  public boolean isDisplayAck()
          throws DxTypeMismatchException
  {
    // Uses an exact String.equals against the tag. Rows from newDisplayAckRow therefore return
    // true, and rows from the field constructor, tagged EVENT, return false.
    return getString(DxAlertSet.NOTIFY_TYPE_INDEX).equals(NotifyTypeEnum.DISPLAY_ACK.getTag());
  }

  public String getAlertLimitAsString()
          throws DxTypeMismatchException
  {
    return getString(DxAlertSet.ALERT_LIMIT_INDEX);
  }

  public String getAckSource()
          throws DxTypeMismatchException
  {
    return getString(DxAlertSet.ACK_SOURCE_INDEX);
  }

  public long getTimeOfAck()
          throws DxTypeMismatchException
  {
    return getTimestamp(DxAlertSet.TIME_OF_ACK_INDEX);
  }

  public int getSecurityGroups()
          throws DxTypeMismatchException
  {
    return getInt(DxAlertSet.SECURITY_GROUPS_INDEX);
  }

  public int getId()
          throws DxTypeMismatchException
  {
    return getInt(DxAlertSet.ID_INDEX);
  }

  public void setId(int id)
          throws DxTypeMismatchException
  {
    setInt(DxAlertSet.ID_INDEX, id);
  }

  public DxAlertSetRow(DxObject [] values)
  {
    // The array must already follow DxAlertSet index order, because every getter reads by fixed
    // position.
    super(2, values);
  }

  public DxAlertSetRow(String swid, long timestamp, int notifClassId, int priority,
                      AlertTypeEnum alertType, String msgText, DxObject alertLimit, byte securityGroups)
  {
    // The values are built after the required superclass call and then installed by init. The
    // notify type is always the EVENT tag, and ack source, time of ack and id start as no-argument
    // Dx objects. alertType must be non-null, because getTag is called on it.
    super(2);
    DxObject[] values = new DxObject[]
    {
      new DxString(swid),
      new DxTimestamp(timestamp),
      new DxInteger(notifClassId),
      new DxInteger(priority),
      new DxString(alertType.getTag()),
      new DxString(msgText),
      new DxString(NotifyTypeEnum.EVENT.getTag()),
      alertLimit,
      new DxString(),
      new DxTimestamp(),
      new DxInteger(securityGroups),
      new DxInteger()
    };
    init(values);
  }
}
