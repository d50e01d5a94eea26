/*
 * Base row for notification sets. It keeps the elements from DxSetRow plus a row type code, a
 * delivery state and a recipient-delivered flag, and it can be linked into a TLinkedListManager
 * list. Subclasses supply the type through the protected constructors, and delivery code moves the
 * state between pending, failed and delivered through the mark methods.
 */
package tridium.notification.datax;

import tridium.datax.DxObject;
import tridium.datax.DxSetRow;
import tridium.datax.DxTypeMismatchException;
import tridium.util.TLinkedListElement;
import tridium.util.TLinkedListManager;

public class DxNotificationSetRow extends DxSetRow implements TLinkedListElement
{
  /**
   * Delivery states; every row built by these constructors starts at DELIVERY_FAILED.
   */
  public static final int DELIVERY_PENDING = 0;
  public static final int DELIVERY_FAILED = 1;
  public static final int DELIVERED = 2;

  /**
   * Row type codes, numbered like the set type codes in DxNotificationSet.
   */
  public static final int EVENT_ROW = 1;
  public static final int ALERT_ROW = 2;
  public static final int ALARM_ACK_ROW = 3;
  public static final int NOTIFICATION_SYNC_ROW = 4;

  /**
   * Replaces the element array and keeps the type, state and list links.
   */
  protected void init(DxObject[] objects)
  {
    elements = objects;
  }

  private TLinkedListElement next;
  private TLinkedListManager mgr;
  private int state;
  private int type;
  private boolean recipientDelivered;

  public int getType()
  {
    return type;
  }

  public void markDelivered()
  {
    state = DELIVERED;
  }

  public void markDeliveryFailed()
  {
    state = DELIVERY_FAILED;
  }

  public void markDeliveryPending()
  {
    state = DELIVERY_PENDING;
  }

  /**
   * Only the failed state counts, so a new row is undelivered until it is marked, while a pending
   * row is not.
   */
  public boolean isUndelivered()
  {
    return state == DELIVERY_FAILED;
  }

  public void markRecipientDelivered()
  {
    recipientDelivered = true;
  }

  public boolean isRecipientDelivered()
  {
    return recipientDelivered;
  }

  /**
   * Both checks return false here; subclasses can override them with checks that may throw
   * DxTypeMismatchException.
   */
  public boolean isAckNotification() throws DxTypeMismatchException
  {
    return false;
  }

  public boolean isDisplayAck() throws DxTypeMismatchException
  {
    return false;
  }

  /**
   * TLinkedListElement methods.
   */
  public TLinkedListElement getNext()
  {
    return next;
  }

  public void setNext(TLinkedListElement next)
  {
    this.next = next;
  }

  public TLinkedListManager getLinkedListManager()
  {
    return mgr;
  }

  public void setLinkedListManager(TLinkedListManager mgr)
  {
    this.mgr = mgr;
  }

  /* Constructor for DxNotificationSetRow */
  protected DxNotificationSetRow(int type, DxObject[] elements)
  {
    super(elements);
    this.type = type;
    this.state = DELIVERY_FAILED;
    this.recipientDelivered = false;
  }

  /**
   * Builds a row with null elements; init can supply them later.
   */
  protected DxNotificationSetRow(int type)
  {
    super(null);
    this.type = type;
    this.state = DELIVERY_FAILED;
    this.recipientDelivered = false;
  }
}
