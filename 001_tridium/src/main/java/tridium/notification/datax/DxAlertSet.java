/*
 * Defines the twelve-column layout of an alert set and wraps alert rows in it. The index
 * constants, NAMES and TYPES line up by position, and DxAlertSetRow uses the same indices for its
 * accessors and constructors. The static getSwid and getId read columns from any DxSetRow, so they
 * also work on rows not typed as DxAlertSetRow. The constructor hands the shared METADATA and the
 * rows to the superclass.
 */
package tridium.notification.datax;

import tridium.datax.DxSetMetaData;
import tridium.datax.DxSetRow;
import tridium.datax.DxTypeMismatchException;

/**
 * <code>DxAlertSet</code> encapsulates an unambiguous typed set of notification alert data.
 *
 */
public class DxAlertSet
  extends DxNotificationSet
{
  public static final int ALERT_SWID_INDEX         = 0;
  public static final int TSTAMP_INDEX             = 1;
  public static final int NOTIFICATION_CLASS_INDEX = 2;
  public static final int PRIORITY_INDEX           = 3;
  public static final int ALERT_TYPE_INDEX         = 4;
  public static final int MESSAGE_TEXT_INDEX       = 5;
  public static final int NOTIFY_TYPE_INDEX        = 6;
  public static final int ALERT_LIMIT_INDEX        = 7;
  public static final int ACK_SOURCE_INDEX         = 8;
  public static final int TIME_OF_ACK_INDEX        = 9;
  public static final int SECURITY_GROUPS_INDEX    = 10;
  public static final int ID_INDEX                 = 11;

  public static final String ALERT_SWID_ELEMENT = "alertSwid";
  public static final String TSTAMP_ELEMENT = "tstamp";
  public static final String NOTIFICATION_CLASS_ELEMENT = "notificationClass";
  public static final String PRIORITY_ELEMENT = "priority";
  public static final String ALERT_TYPE_ELEMENT = "alertType";
  public static final String MESSAGE_TEXT_ELEMENT = "messageText";
  public static final String NOTIFY_TYPE_ELEMENT = "notifyType";
  public static final String ALERT_LIMIT_ELEMENT = "alertLimit";
  public static final String ACK_SOURCE_ELEMENT = "ackSource";
  public static final String TIME_OF_ACK_ELEMENT = "timeOfAck";
  public static final String SECURITY_GROUPS_ELEMENT = "securityGroups";
  public static final String ID_ELEMENT = "id";

  public static final String [] NAMES =
  {
    ALERT_SWID_ELEMENT, TSTAMP_ELEMENT, NOTIFICATION_CLASS_ELEMENT, PRIORITY_ELEMENT,
    ALERT_TYPE_ELEMENT, MESSAGE_TEXT_ELEMENT, NOTIFY_TYPE_ELEMENT, ALERT_LIMIT_ELEMENT,
    ACK_SOURCE_ELEMENT, TIME_OF_ACK_ELEMENT, SECURITY_GROUPS_ELEMENT, ID_ELEMENT
  };

  /**
   * Holds one type code per name in NAMES, twelve each. TYPES and NAMES must stay declared above
   * METADATA, because static fields initialize in textual order and METADATA would otherwise get
   * null arrays.
   */
  public static final int [] TYPES =
  {
    9, 10, 5, 5,
    9, 9, 9, 1,
    9, 10, 5, 5,
  };

  /**
   *  static final single instance of <code>DxSetMetaData</code>. This object will be shared
   *  by all DxSet instances.
   */
  public static final DxSetMetaData METADATA = new DxSetMetaData(TYPES, NAMES);


  public DxAlertSetRow [] getAlertRows()
  {
    // The cast works only if getRows returns an array whose runtime type is DxAlertSetRow[]. Any
    // other array type throws ClassCastException.
    return (DxAlertSetRow [])getRows();
  }


    /**
   * Extract the notification swid from the row
   */
  public static String getSwid(DxSetRow row)
    throws DxTypeMismatchException
  {
    // Reads column 0 of whatever row is passed. For a row built to a different layout, that is
    // that layout's first column, not an alert swid.
    return row.getString(ALERT_SWID_INDEX);
  }

  /**
   * Extract the id from the row
   */
  public static int getId(DxSetRow row)
    throws DxTypeMismatchException
  {
    // Reads column 11, the last in the layout. DxAlertSetRow's field constructor leaves it as a
    // no-argument DxInteger until setId is called.
    return row.getInt(ID_INDEX);
  }

  /**
   * Create a Dx alert set from the given rows.
   */
  public DxAlertSet(DxAlertSetRow [] rows)
  {
    // The same METADATA instance is shared by every alert set.
    super(METADATA, rows, ALERT_DX_SET);
  }
}
