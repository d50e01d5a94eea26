/*
 * Defines the column layout of an alarm-acknowledgement set and wraps an array of ack rows in it.
 * The index constants, NAMES and TYPES line up by position: column i is named NAMES[i] and has
 * type code TYPES[i]. DxAlarmAckSetRow reads and writes its values by the same indices. METADATA
 * is built once from the two arrays and passed to the superclass by the constructor.
 */
package tridium.notification.datax;

import tridium.datax.DxSetMetaData;

/**
 * <code>DxAlarmAckSet</code> encapsulates an unambiguous typed set of notification ack data.
 *
 */
public class DxAlarmAckSet
  extends DxNotificationSet
{
  public static final int EVENT_SWID_INDEX = 0;
  public static final int TSTAMP_INDEX = 1;
  public static final int ACKED_STATE_INDEX = 2;
  public static final int ACK_SOURCE_INDEX = 3;
  public static final int TIME_OF_ACK_INDEX = 4;
  public static final int EXT_EVENT_DATA_INDEX = 5;
  public static final int PROXY_SWID_INDEX = 6;
  public static final int ID_INDEX = 7;

  public static final String EVENT_SWID_ELEMENT = "eventSwid";
  public static final String TSTAMP_ELEMENT = "tstamp";
  public static final String ACKED_STATE_ELEMENT = "ackedState";
  public static final String ACK_SOURCE_ELEMENT = "ackSource";
  public static final String TIME_OF_ACK_ELEMENT = "timeOfAck";
  public static final String EXT_EVENT_DATA = "extEventData";
  public static final String PROXY_SWID_ELEMENT = "proxySwid";
  public static final String ID_ELEMENT = "id";
  public static final String [] NAMES =
  {
    EVENT_SWID_ELEMENT, TSTAMP_ELEMENT, ACKED_STATE_ELEMENT, ACK_SOURCE_ELEMENT, TIME_OF_ACK_ELEMENT,
    EXT_EVENT_DATA, PROXY_SWID_ELEMENT, ID_ELEMENT
  };
  /**
   * Holds one type code per name in NAMES (eight each). Static fields initialize in textual order,
   * so TYPES and NAMES must stay above METADATA, which would otherwise receive null arrays.
   */
  public static final int [] TYPES =
  {
    9, 10, 9, 9,
    10, 9, 9, 5
  };

  /**
   *  static final single instance of <code>DxSetMetaData</code>. This object will be shared
   *  by all DxSet instances.
   */
  public static final DxSetMetaData METADATA = new DxSetMetaData(TYPES, NAMES);

  public DxAlarmAckSetRow [] getAlarmAckRows()
  {
    // The cast works only if getRows returns an array whose runtime type is DxAlarmAckSetRow[].
    // Any other array type throws ClassCastException.
    return (DxAlarmAckSetRow [])getRows();
  }

  public DxAlarmAckSet(DxAlarmAckSetRow [] alarmAcks)
  {
    super(METADATA, alarmAcks, ALARM_ACK_DX_SET);
  }
}
