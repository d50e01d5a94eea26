/*
 * Pairs an event set with a delivered flag. The fields are public, so direct field access and the
 * accessors share the same state.
 */
package tridium.notification.util;

import tridium.notification.datax.DxEventSet;

public class EventRecord
{
  public DxEventSet eventSet;
  public boolean eventDelivered;

  public final DxEventSet getEvent()
  {
    return eventSet;
  }

  public final void setEvent(DxEventSet eventSet)
  {
    this.eventSet = eventSet;
  }

  public final boolean isDelivered()
  {
    return eventDelivered;
  }

  public final void setDelivered(boolean eventDelivered)
  {
    this.eventDelivered = eventDelivered;
  }

  public EventRecord() { }

  /**
   * A new record starts undelivered; the no-argument constructor leaves the set null.
   */
  public EventRecord(DxEventSet eventSet)
  {
    this.eventSet = eventSet;
    this.eventDelivered = false;
  }
}
