/*
 * Keeps event rows in a fixed-size array where null marks a free slot. putEvent fills the first
 * free slot, and when none is free it drops the row with the oldest timestamp. Every method scans
 * all slots under the same lock.
 */
package tridium.notification.util;

import java.util.Vector;

import tridium.datax.DxTypeMismatchException;
import tridium.notification.datax.DxAlarmAckSetRow;
import tridium.notification.datax.DxEventSet;
import tridium.notification.datax.DxEventSetRow;

public class FixedEventBuffer implements EventBuffer
{
  private DxEventSetRow[] buf;

  public synchronized void putEvent(DxEventSetRow event)
  {
    int i = 0;
    // Finds the first null slot. Rows never shift, so after a drop the array order is no longer
    // arrival order.
    for (; i < buf.length && buf[i] != null; i++);
    if (i == buf.length)
    {
      i = dropEvent(buf);
    }
    buf[i] = event;
  }

  public synchronized DxEventSet getAllEvents()
  {
    Vector v = new Vector();
    int i = 0;
    for (; i < buf.length; i++)
      if (buf[i] != null)
        v.addElement(buf[i]);
    return new DxEventSet(v);
  }

  public synchronized DxEventSetRow[] getUndeliveredEvents()
  {
    Vector v = new Vector();
    int i = 0;
    for (; i < buf.length; i++)
      if (buf[i] != null && buf[i].isUndelivered())
        v.addElement(buf[i]);
    // Returns null instead of an empty array when nothing is undelivered.
    if (v.size() == 0)
      return null;
    DxEventSetRow[] ev = new DxEventSetRow[v.size()];
    v.copyInto(ev);
    return ev;
  }

  public synchronized boolean ackEvent(DxAlarmAckSetRow ackEvent)
  {
    try {
      // Matching uses the timestamp alone. The first row with an equal timestamp gets the ack
      // source and time, and later rows with the same timestamp are left unchanged.
      long ts = ackEvent.getTimestamp();
      for (int i = 0; i < buf.length; i++)
      {
        if (buf[i] != null)
        {
          long ets = buf[i].getTimestamp();
          if (ets == ts)
          {
            // We don't care if it is this sourceSwid or not...
            buf[i].setAckSource(ackEvent.getAckSource());
            buf[i].setTimeOfAck(ackEvent.getTimeOfAck());
            return true;
          }
        }
      }
    }
    catch (DxTypeMismatchException t) { throw new IllegalStateException(); }
    return false;
  }

  /**
   * Clears the slot with the smallest timestamp and returns its index; ties keep the lowest index.
   * It is only called on a full buffer, so no slot is null.
   */
  private final static int dropEvent(DxEventSetRow[] x)
  {
    int agedEvent = 0;
    try
    {
      long agedtimestamp = x[0].getTimestamp();
      if (x.length > 1)
      {
        for (int i = 1; i < x.length; i++)
        {
          long xtimestamp = x[i].getTimestamp();
          // Strict less-than keeps the lowest index on ties; for example, timestamps 500, 300,
          // 300, 700 clear index 1.
          if (xtimestamp < agedtimestamp)
          {
            agedEvent = i;
            agedtimestamp = xtimestamp;
          }
        }
      }
      x[agedEvent] = null;
    }
    catch (DxTypeMismatchException t) { throw new IllegalStateException(); }
    return agedEvent;
  }

  /**
   * The capacity is fixed for the buffer's life, and putEvent requires a size of at least one.
   */
  public FixedEventBuffer(int size)
  {
    buf = new DxEventSetRow[size];
  }
}
