/*
 * A configurable node that registers itself with the notification service (Sys.service(2)) under
 * its notificationClass number. It holds per-transition ack-required bits and event priorities,
 * and turns each delivered notification row into a trigger on notificationOutput. It is registered
 * in doInit only when its number isn't -1, unregistered the same way in doCleanup, and moved to
 * the new number when that property changes. It may only sit below a NotificationService.
 */
package tridium.notification;

import tridium.foundation.IllegalChildException;
import tridium.foundation.Sys;
import tridium.foundation.TIllegalArgumentException;
import tridium.foundation.dataspecies.DsEventTransitionBits;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsSlaveSync;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.node.ExecutableNode;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeInfo;
import tridium.notification.dataspecies.DsEventPriorities;
import tridium.notification.dataspecies.DsNotificationTrigger;
import tridium.notification.datax.DxNotificationSetRow;

public class NotificationClass extends ExecutableNode
{

// Construction
////////////////////////////////////////////////////////////////

  /** Default constructor. */
  public NotificationClass() {}
  
  
// NodeInfo
////////////////////////////////////////////////////////////////

  /** NodeInfo - Property name = "description". Type = DsString. */
  public final static int FIRST_INDEX = 4;
  /**
   * DESCRIPTION through SLAVE_IN take slots 4 to 10, after ExecutableNode's properties, with
   * LAST_INDEX marking the top slot.
   */
  public final static int DESCRIPTION   = 4;

  /** NodeInfo - Property name = "notificationClass". Type = DsInteger. */
  public final static int NOTIFICATION_CLASS = 5;

  /** NodeInfo - Property name = "ackRequired". Type = DsEventTransitionBits. */
  public final static int ACK_REQUIRED        = 6;
  
  public final static int EVENT_PRIORITIES    = 7;
  
  public final static int NOTIFICATION_OUTPUT = 8;
  
  public final static int MASTER_OUT = 9;
  
  public final static int SLAVE_IN   = 10;
  
  public final static int LAST_INDEX = 10;
  
  protected static final NodeInfo nodeInfo = new NodeInfo(ExecutableNode.nodeInfo, LAST_INDEX);

  static
  {
    nodeInfo.add(DESCRIPTION, 
      "description",   9,
      0, 4194436,
      new DsString("no description"));

    // Defaults to -1, which this class treats as unassigned and never registers; the facets limit
    // the value to -1 through 8388607.
    nodeInfo.add(NOTIFICATION_CLASS,
      "notificationClass", 5,
      4, 5275652,
      new DsInteger(-1)).addFacets(1).setMin(-1.0F).setMax(8388607.0F);

    // ackRequired and eventPriorities are read per transition by getAckRequired and
    // getEventPriority.
    nodeInfo.add(ACK_REQUIRED,
      "ackRequired",   37,
      4, 4194308,
      new DsEventTransitionBits(true));

    nodeInfo.add(EVENT_PRIORITIES,
      "eventPriorities",   93,
      4, 4194308,
      new DsEventPriorities());
                 
    // Written by deliverNotification with a trigger wrapping the delivered row.
    nodeInfo.add(NOTIFICATION_OUTPUT,
      "notificationOutput",  94,
      8, 72,
      new DsNotificationTrigger());
                                                         
    nodeInfo.add(MASTER_OUT,
      "masterOut",   58,
      8, 64,
      new DsSlaveSync());
      
    nodeInfo.add(SLAVE_IN,
      "slaveIn",   58,
      8, 32, 
      new DsSlaveSync());
  }
  
  protected void doInit()
  {
    super.doInit();
    // Registration is skipped while the number is -1, and doCleanup unregisters only under the
    // same condition, so the two stay paired.
    if (getInt(NOTIFICATION_CLASS) != -1)
      notification().registerNotificationClass(this, getId());
  }

  /** @see tridium.foundation.node.Node#doCleanup */
  protected void doCleanup()
  {
    if (getInt(NOTIFICATION_CLASS) != -1) 
      notification().unregisterNotificationClass(getId());
    super.doCleanup();
  }

  /** @see tridium.foundation.node.Node#getDisplayType */
  public String getDisplayType()
  {
    int id = getInt(NOTIFICATION_CLASS);
    // For example, class 12 displays as "Notif Class 12", and an unassigned -1 displays as "Notif
    // Class ???".
    if (id == -1) return "Notif Class ???";
    return "Notif Class " + id;
  }

// NotificationClass
////////////////////////////////////////////////////////////////

  /** @see tridium.foundation.node.Node#getStaticInfo */
  public NodeInfo getStaticInfo() { return nodeInfo; }

  /** @see tridium.foundation.node.Node#isAncestorLegal */
  public void isAncestorLegal(Node[] path) throws IllegalChildException
  {
    // Any NotificationService anywhere in the path is enough; otherwise, including for an empty
    // path, IllegalChildException is thrown.
    for (int i=0; i<path.length; ++i)
      if (path[i] instanceof NotificationService)
        return;
    throw new IllegalChildException();
  }

  /**
    * deliverNotification
    *
    * @param notif
    */
  public boolean deliverNotification(DxNotificationSetRow notif)
  {
    // The recipient-delivered flag means a row passed in again does not fire the output a second
    // time; the method returns true either way.
    if (!notif.isRecipientDelivered()) 
    {
      writeOutput(NOTIFICATION_OUTPUT,new DsNotificationTrigger(notif));
      notif.markRecipientDelivered();
    }
    return true;
  }

  protected /*virtual*/ void trapPropertyChange(NodePropertyChangeEvent event)
  {
    int id = event.getProperty();
    // Only notificationClass may change here. The new number is checked with the service, then the
    // registration under the current getId(), still the old value before the commit, is removed
    // and the new number is registered. An invalid number throws TIllegalArgumentException(425),
    // any other property throws TIllegalArgumentException, and in both cases the change is not
    // committed.
    if (id == NOTIFICATION_CLASS)
    {
      if (notification().isValidNotificationClass(event.getNewValueInt()))
      {
        notification().unregisterNotificationClass(getId());
        notification().registerNotificationClass(this, event.getNewValueInt());
      }
      else
        throw new TIllegalArgumentException(425);
    }
    else throw new TIllegalArgumentException();
    commitPropertyChange(event);
  }
  
  /**
   * Reads the property live, so during trapPropertyChange it still returns the old number until
   * commitPropertyChange runs.
   */
  public int getId() { return getInt(NOTIFICATION_CLASS); }
  public boolean getAckRequired(int transition) {
    return ((DsEventTransitionBits)get(ACK_REQUIRED)).getBit(transition);
  }

  public int getEventPriority(int transition) {
    return ((DsEventPriorities)get(EVENT_PRIORITIES)).getPriority(transition);
  }
  
  static private NotificationService notification() {return (NotificationService)Sys.service(2);}

}
