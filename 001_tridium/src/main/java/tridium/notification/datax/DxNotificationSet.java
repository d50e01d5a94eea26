/*
 * Wraps a generic DxSet of notifications as a typed set. The set's kind is an integer in the
 * notifDxSetType attribute, and station and alarm status are optional string attributes. parseSet
 * reads that integer, rebuilds each row as the matching event, alert or alarm-ack row type, builds
 * the matching subclass and copies over station and alarm status when they are present. The class
 * is also a TLinkedListElement, so a set can sit in a list managed by a TLinkedListManager through
 * its next and manager fields.
 */
package tridium.notification.datax;

import java.util.Vector;

import tridium.datax.DxObject;
import tridium.datax.DxSet;
import tridium.datax.DxSetMetaData;
import tridium.datax.DxSetRow;
import tridium.datax.types.DxInteger;
import tridium.datax.types.DxString;
import tridium.util.TLinkedListElement;
import tridium.util.TLinkedListManager;

public class DxNotificationSet extends DxSet implements TLinkedListElement
{
  /**
   * Attribute keys; the type attribute holds a DxInteger equal to one of the *_DX_SET_TYPE codes
   * below.
   */
  public static final String NOTIFICATION_DX_SET_TYPE = "notifDxSetType";
  public static final String STATION = "station";
  public static final String ALARM_STATUS = "alarmStatus";
  public static final int EVENT_DX_SET_TYPE = 1;
  public static final int ALERT_DX_SET_TYPE = 2;
  public static final int ALARM_ACK_DX_SET_TYPE = 3;
  public static final int NOTIFICATION_SYNC_DX_SET_TYPE = 4;
  /**
   * Shared DxInteger values that the subclasses pass to the constructors as the type attribute.
   */
  public static final DxInteger EVENT_DX_SET = new DxInteger(EVENT_DX_SET_TYPE);
  public static final DxInteger ALERT_DX_SET = new DxInteger(ALERT_DX_SET_TYPE);
  public static final DxInteger ALARM_ACK_DX_SET = new DxInteger(ALARM_ACK_DX_SET_TYPE);
  public static final DxInteger NOTIFICATION_SYNC_DX_SET = new DxInteger(NOTIFICATION_SYNC_DX_SET_TYPE);

  /**
   * This method will take a DxSet and create a
   * DxNotificationSet object.
   *
   * @exception Exception notification exceptions
   */
  public static DxNotificationSet parseSet(DxSet set) throws Exception
  {
    // The cast throws ClassCastException if the attribute is not a DxInteger, and getInt throws
    // NullPointerException if getAttribute returns null.
    int notificationSetType = ((DxInteger)set.getAttribute(NOTIFICATION_DX_SET_TYPE)).getInt();
    DxSetRow[] setRows = set.getRows();
    DxNotificationSet notificationSet;

    // Each case copies the element arrays row by row into the typed row class, and a set with no
    // rows yields an empty typed set. Any other code, including NOTIFICATION_SYNC_DX_SET_TYPE,
    // throws IllegalArgumentException.
    switch (notificationSetType)
    {
      case EVENT_DX_SET_TYPE:
        DxEventSetRow[] eventRows = new DxEventSetRow[setRows.length];
        for (int i=0; i<setRows.length; i++)
          eventRows[i] = new DxEventSetRow(setRows[i].getElements());
        notificationSet = new DxEventSet(eventRows);
        break;

      case ALERT_DX_SET_TYPE:
        DxAlertSetRow[] alertRows = new DxAlertSetRow[setRows.length];
        for (int i=0; i<setRows.length; i++)
          alertRows[i] = new DxAlertSetRow(setRows[i].getElements());
        notificationSet = new DxAlertSet(alertRows);
        break;

      case ALARM_ACK_DX_SET_TYPE:
        DxAlarmAckSetRow[] ackRows = new DxAlarmAckSetRow[setRows.length];
        for (int i=0; i<setRows.length; i++)
          ackRows[i] = new DxAlarmAckSetRow(setRows[i].getElements());
        notificationSet = new DxAlarmAckSet(ackRows);
        break;

      default:
        throw new IllegalArgumentException();
    }

    // Station and alarm status are optional. Only attributes present on the source set are copied,
    // so missing ones stay absent instead of being put as null.
    DxObject station = set.getAttribute(STATION);
    DxObject alarmStatus = set.getAttribute(ALARM_STATUS);

    if (station != null) notificationSet.putAttribute(STATION, station);
    if (alarmStatus != null) notificationSet.putAttribute(ALARM_STATUS, alarmStatus);

    return notificationSet;
  }

  public int getType()
  {
    // Same lookup and cast as parseSet; every constructor shown here puts this attribute.
    return ((DxInteger)getAttribute(NOTIFICATION_DX_SET_TYPE)).getInt();
  }

  public String getStation()
  {
    // Returns null when the attribute is absent; a value that is not a DxString throws
    // ClassCastException.
    DxString station = (DxString)getAttribute(STATION);
    if (station == null)
      return null;
    return station.getString();
  }

  public void setStation(String station)
  {
    // Replaces any earlier value with a new DxString wrapping the argument.
    putAttribute(STATION, new DxString(station));
  }

  public String getAlarmStatus()
  {
    DxString alarmStatus = (DxString)getAttribute(ALARM_STATUS);
    if (alarmStatus == null)
      return null;
    return alarmStatus.getString();
  }

  public void setAlarmStatus(String alarmStatus)
  {
    putAttribute(ALARM_STATUS, new DxString(alarmStatus));
  }

  /**
   * TLinkedListElement methods
   */
  private TLinkedListElement next;

  public TLinkedListElement getNext()
  {
    return next;
  }

  public void setNext(TLinkedListElement next)
  {
    this.next = next;
  }

  /**
   * Manager of the list that holds this set; this class only stores and returns it.
   */
  private TLinkedListManager mgr;

  public TLinkedListManager getLinkedListManager()
  {
    return mgr;
  }

  public void setLinkedListManager(TLinkedListManager mgr)
  {
    this.mgr = mgr;
  }

  /**
   * For subclasses: the implicit DxSet no-argument constructor runs first, then only the type is
   * recorded.
   */
  protected DxNotificationSet(DxInteger type) { putAttribute(NOTIFICATION_DX_SET_TYPE, type); }
  /**
   * Both public constructors hand metadata and rows to DxSet first, then tag the set with its type
   * code.
   */
  public DxNotificationSet(DxSetMetaData metaData, Vector rows, DxInteger type)
  {
    super(metaData, rows);
    putAttribute(NOTIFICATION_DX_SET_TYPE, type);
  }
  public DxNotificationSet(DxSetMetaData metaData, DxSetRow[] rows, DxInteger type)
  {
    super(metaData, rows);
    putAttribute(NOTIFICATION_DX_SET_TYPE, type);
  }
}
