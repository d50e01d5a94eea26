/*
 * Represents one alarm-ack row as eight DxObject values placed at the column positions
 * DxAlarmAckSet defines. Typed getters read the values back by those indices. Both convenience
 * constructors wrap plain Java values in Dx types and delegate to the eight-DxObject constructor,
 * which orders them and installs them with init. Every constructor passes 3 to the superclass.
 */
package tridium.notification.datax;

import tridium.datax.DxObject;
import tridium.datax.DxTypeMismatchException;
import tridium.datax.types.DxInteger;
import tridium.datax.types.DxString;
import tridium.datax.types.DxTimestamp;
import tridium.foundation.enum_.EventStateEnum;

public class DxAlarmAckSetRow
  extends DxNotificationSetRow
{
  public String getSwid()
    throws DxTypeMismatchException
  {
    return getString(DxAlarmAckSet.EVENT_SWID_INDEX);
  }

  public void setSwid(String swid)
    throws DxTypeMismatchException
  {
    setString(DxAlarmAckSet.EVENT_SWID_INDEX, swid);
  }

  public long getTimestamp()
    throws DxTypeMismatchException
  {
    return getTimestamp(DxAlarmAckSet.TSTAMP_INDEX);
  }

  public EventStateEnum getAckedState()
    throws DxTypeMismatchException
  {
    String ackedState = getString(DxAlarmAckSet.ACKED_STATE_INDEX);
    // The convenience constructors store alarmState.getTag() in this column, so parseTag turns the
    // stored tag back into the enum.
    return EventStateEnum.parseTag(ackedState);
  }

  public String getAckSource()
    throws DxTypeMismatchException
  {
    return getString(DxAlarmAckSet.ACK_SOURCE_INDEX);
  }

  public long getTimeOfAck()
    throws DxTypeMismatchException
  {
    return getTimestamp(DxAlarmAckSet.TIME_OF_ACK_INDEX);
  }

  public String getExtEventData()
    throws DxTypeMismatchException
  {
    return getString(DxAlarmAckSet.EXT_EVENT_DATA_INDEX);
  }

  public String getProxySwid()
    throws DxTypeMismatchException
  {
    return getString(DxAlarmAckSet.PROXY_SWID_INDEX);
  }

  public DxAlarmAckSetRow(DxObject [] values)
  {
    // The array goes to the superclass as given, so it must already follow DxAlarmAckSet index
    // order.
    super(3, values);
  }

  public DxAlarmAckSetRow(String eventSwid, long ackTimestamp, EventStateEnum alarmState, String ackedBy, long timeOfAck, String extEventData, String proxySwid, int id)
  {
    // alarmState must be non-null, because getTag is called on it.
    this(new DxString(eventSwid),
         new DxTimestamp(ackTimestamp),
         new DxString(alarmState.getTag()),
         new DxString(ackedBy),
         new DxTimestamp(timeOfAck),
         new DxString(extEventData),
         new DxString(proxySwid),
         new DxInteger(id));
  }

  /**
   * Takes extEventData before timeOfAck, the reverse of the constructor above, but stores both in
   * the same columns. The proxy swid column gets a no-argument DxString.
   */
  public DxAlarmAckSetRow(String eventSwid, long ackTimestamp, EventStateEnum alarmState, String ackedBy, String extEventData, long timeOfAck, int id)
  {
    this(new DxString(eventSwid),
         new DxTimestamp(ackTimestamp),
         new DxString(alarmState.getTag()),
         new DxString(ackedBy),
         new DxTimestamp(timeOfAck),
         new DxString(extEventData),
         new DxString(),
         new DxInteger(id));
  }

  public DxAlarmAckSetRow(DxObject eventSwid,
                          DxObject tstamp,
                          DxObject alarmState,
                          DxObject ackedBy,
                          DxObject timeOfAck,
                          DxObject exData,
                          DxObject proxySwid,
                          DxObject id)
  {
    // Java requires the superclass call to come first, so the array is built afterwards and
    // installed by init. Its order must match the index constants, e.g. timeOfAck sits at
    // TIME_OF_ACK_INDEX 4.
    super(3);
    DxObject[] values = new DxObject[]
    {
      eventSwid, tstamp, alarmState, ackedBy, timeOfAck, exData, proxySwid, id
    };
    init(values);
  }
}
