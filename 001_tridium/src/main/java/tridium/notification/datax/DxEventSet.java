/*
 * Defines the twenty-three-column layout of a notification event set and wraps event rows in it.
 * The index constants, NAMES and TYPES are parallel by position, and DxEventSetRow builds and
 * reads its values by the same indices. Any column change therefore has to touch all three and
 * every row constructor. Static helpers read the swid, to-state and id from a generic DxSetRow.
 * The two constructors accept rows either as a typed array or as a Vector, each with the shared
 * METADATA.
 */
package tridium.notification.datax;

import java.util.Vector;

import tridium.datax.DxSetMetaData;
import tridium.datax.DxSetRow;
import tridium.datax.DxTypeMismatchException;

/**
 * <code>DxEventSet</code> is an unambiguous typed set of notification event data.
 *
 */
public class DxEventSet
  extends DxNotificationSet
{
  /**
   * Each index is a position in NAMES, TYPES and every row's value array. They run from 0 to 22
   * without gaps, and the row constructors rely on that order.
   */
  public static final int    SWID_INDEX                = 0;
  public static final int    TSTAMP_INDEX              = 1;
  public static final int    NOTIFICATION_CLASS_INDEX  = 2;
  public static final int    PRIORITY_INDEX            = 3;
  public static final int    EVENT_TYPE_INDEX          = 4;
  public static final int    MESSAGE_TEXT_INDEX        = 5;
  public static final int    NOTIFY_TYPE_INDEX         = 6;
  public static final int    ACK_REQUIRED_INDEX        = 7;
  public static final int    FROM_STATE_INDEX          = 8;
  public static final int    TO_STATE_INDEX            = 9;
  public static final int    STATUS_FLAGS_INDEX        = 10;
  public static final int    NEW_VALUE_INDEX           = 11;
  public static final int    SETPOINT_VALUE_INDEX      = 12;
  public static final int    ERROR_LIMIT_INDEX         = 13;
  public static final int    DEADBAND_INDEX            = 14;
  public static final int    COUNT_INDEX               = 15;
  public static final int    EXT_EVENT_TYPE_INDEX      = 16;
  public static final int    EXT_EVENT_DATA_INDEX      = 17;
  public static final int    ACK_SOURCE_INDEX          = 18;
  public static final int    TIME_OF_ACK_INDEX         = 19;
  public static final int    SECURITY_GROUPS_INDEX     = 20;
  public static final int    PROXY_SWID_INDEX          = 21;
  public static final int    ID_INDEX                  = 22;

  public static final String SWID_ELEMENT              = "eventSwid";
  public static final String TSTAMP_ELEMENT            = "tstamp";
  public static final String NOTIFICATION_CLASS_ELEMENT= "notificationClass";
  public static final String PRIORITY_ELEMENT          = "priority";
  public static final String EVENT_TYPE_ELEMENT        = "eventType";
  public static final String MESSAGE_TEXT_ELEMENT      = "messageText";
  public static final String NOTIFY_TYPE_ELEMENT       = "notifyType";
  public static final String ACK_REQUIRED_ELEMENT      = "ackRequired";
  public static final String FROM_STATE_ELEMENT        = "fromState";
  public static final String TO_STATE_ELEMENT          = "toState";
  public static final String STATUS_FLAGS_ELEMENT      = "status";
  public static final String NEW_VALUE_ELEMENT         = "newValue";
  public static final String SETPOINT_VALUE            = "setpointValue";
  public static final String ERROR_LIMIT               = "errorLimit";
  public static final String DEADBAND                  = "deadband";
  public static final String COUNT                     = "eventCount";
  public static final String EXT_EVENT_TYPE            = "extEventType";
  public static final String EXT_EVENT_DATA            = "extEventData";
  public static final String ACK_SOURCE_ELEMENT        = "ackSource";
  public static final String TIME_OF_ACK_ELEMENT       = "timeOfAck";
  public static final String SECURITY_GROUPS_ELEMENT   = "securityGroups";
  public static final String PROXY_SWID_ELEMENT        = "proxySwid";
  public static final String ID_ELEMENT                = "id";

  /**
   * Lists the column names in index order. Several constants here lack the _ELEMENT suffix but
   * play the same role.
   */
  public static final String [] NAMES =
  {
    SWID_ELEMENT, TSTAMP_ELEMENT, NOTIFICATION_CLASS_ELEMENT, PRIORITY_ELEMENT,
    EVENT_TYPE_ELEMENT, MESSAGE_TEXT_ELEMENT, NOTIFY_TYPE_ELEMENT, ACK_REQUIRED_ELEMENT,
    FROM_STATE_ELEMENT, TO_STATE_ELEMENT, STATUS_FLAGS_ELEMENT, NEW_VALUE_ELEMENT,
    SETPOINT_VALUE, ERROR_LIMIT, DEADBAND, COUNT, EXT_EVENT_TYPE, EXT_EVENT_DATA,
    ACK_SOURCE_ELEMENT, TIME_OF_ACK_ELEMENT, SECURITY_GROUPS_ELEMENT, PROXY_SWID_ELEMENT, ID_ELEMENT
  };

  /**
   * Holds one type code per column in NAMES order, 23 entries. It must stay above METADATA,
   * because static fields initialize in textual order.
   */
  public static final int [] TYPES =
  {
    9, 10, 5, 5, 9, 9,
    9, 4, 9, 9, 11,
    1, 1, 1, 1, 5, 9, 9,
    9, 10, 5, 9, 5
  };

  /**
   *  static final single instance of <code>DxSetMetaData</code>. This object will be shared
   *  by all DxSet instances.
   */
  public static final DxSetMetaData METADATA = new DxSetMetaData(TYPES, NAMES);

  /** Shared constant for unknown notification record ID. */
  public static final int UNKNOWN_ID                         = -1;

  public DxEventSetRow [] getEventRows()
  {
    // Whether getRows yields a DxEventSetRow[] depends on how the superclass stores the rows,
    // notably for the Vector constructor. A different runtime array type makes this cast throw
    // ClassCastException.
    return (DxEventSetRow [])getRows();
  }

  /**
   * Extract the notification swid from the row
   */
  public static String getSwid(DxSetRow row)
    throws DxTypeMismatchException
  {
    // Reads column 0 of any row passed in, whatever layout that row follows.
    return row.getString(SWID_INDEX);
  }

  /**
   * Extract the notification toState from the row
   */
  public static String getToState(DxSetRow row)
    throws DxTypeMismatchException
  {
    // Returns the raw tag string. DxEventSetRow.getToState parses the same column into an
    // EventStateEnum.
    return row.getString(TO_STATE_INDEX);
  }

  /**
   * Extract the id from the row
   */
  public static int getId(DxSetRow row)
    throws DxTypeMismatchException
  {
    // Rows from DxEventSetRow's field constructors hold UNKNOWN_ID, -1, in this column until setId
    // stores a real id.
    return row.getInt(ID_INDEX);
  }

  /**
   * Create a Dx event set from the given rows.
   */
  public DxEventSet(DxEventSetRow [] rows)
  {
    super(METADATA, rows, EVENT_DX_SET);
  }

  public DxEventSet(Vector rows)
  {
    // Passes the raw Vector to the superclass unchanged. Its elements are not checked here.
    super(METADATA, rows, EVENT_DX_SET);
  }
}
