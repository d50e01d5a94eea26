/*
 * Wraps one notification set row and exposes its slots as typed getters shared by the alarm and
 * alert event kinds. Every getter reads a fixed slot index through one of four package-private
 * helpers. Each helper turns the row's checked type-mismatch exception into an unchecked
 * IllegalStateException, so callers need no try block. Subclasses choose the kind constant and add
 * getters for their own slots above slot 6.
 */
package tridium.notification.api;

import tridium.datax.DxTypeMismatchException;
import tridium.notification.datax.DxNotificationSetRow;

public class NotificationEvent
{

  ///////////////////////////////////////////////////////////////////////////  
  // Fields
  ///////////////////////////////////////////////////////////////////////////  

  public static final int ALARM = 0;
  
  /**
   * Kind constant passed by AlertEvent; ALARM above is the one AlarmEvent passes.
   */
  public static final int ALERT = 1;

  /**
   * Source of every slot value; assigned only in the constructor and never replaced afterwards.
   */
  private DxNotificationSetRow setRow;
  
  /**
   * Holds the kind constant from the constructor, not a per-event number, so getId returns 0 for
   * alarms and 1 for alerts.
   */
  private int id;
  
  ///////////////////////////////////////////////////////////////////////////  
  // Access
  ///////////////////////////////////////////////////////////////////////////  

  /**
   * Return the notification event id.
   */
  public int   getId() { return id; }

  /**
   * Return the event id.
   */
  public int   getEventId() { return getInt(22); }
  
  /**
   * Return the SWID.  
   */
  public String getSwid() { return getString(0); }
  
  /**
   * Return the timestamp of the event.
   */
  public long getTimestamp() { return getTimestamp(1); }
    
  /**
   * Return the notification class id.
   */
  public int getNotificationClassId() { return getInt(2); }
    
  /**
   * Return the priority.
   */
  public int getPriority() { return getInt(3); }
  
  /**
   * Return the event type.
   */
  public String getEventType() { return getString(4); }
  
  /**
   * Return the message text.
   */
  public String getMessageText() { return getString(5); }

  /**
   * Return the notify type.
   */
  public String getNotifyType() { return getString(6); }

  /**
   * Delegates to the row, so a null row given to the constructor makes this throw
   * NullPointerException.
   */
  public String toString() { return setRow.toString(); }
  
  ///////////////////////////////////////////////////////////////////////////  
  // DataX accessors
  ///////////////////////////////////////////////////////////////////////////  

  long getTimestamp(int slot)
  {
    try
    {
      return setRow.getTimestamp(slot);
    }
    catch (DxTypeMismatchException e)
    {
      // Only the exception's text is kept in the message; the original exception is not attached
      // as the cause.
      throw new IllegalStateException(e.toString());
    }
  }
  
  String getString(int slot)
  {
    try
    {
      return setRow.getString(slot);
    }
    catch (DxTypeMismatchException e)
    {
      throw new IllegalStateException(e.toString());
    }
  }

  int getInt(int slot)
  {
    try
    {
      return setRow.getInt(slot);
    }
    catch (DxTypeMismatchException e)
    {
      throw new IllegalStateException(e.toString());
    }
  }

  boolean getBoolean(int slot)
  {
    try
    {
      return setRow.getBoolean(slot);
    }
    catch (DxTypeMismatchException e)
    {
      throw new IllegalStateException(e.toString());
    }
  }
  
  ///////////////////////////////////////////////////////////////////////////  
  // Constructor
  ///////////////////////////////////////////////////////////////////////////  

  protected NotificationEvent(int id, DxNotificationSetRow setRow)
  {
    // Reached through a subclass constructor or from this package, because the constructor is
    // protected.
    this.id     = id;
    this.setRow = setRow;
  }
  
}
