package tridium.notification;

import java.util.Vector;

import tridium.api.NodeApi;
import tridium.notification.api.AlarmEvent;
import tridium.notification.api.AlertEvent;
import tridium.notification.api.NotificationEvent;
import tridium.notification.api.NotificationListener;

/**
 * Keeps a registry of notification listeners for an ApiRecipient node and delivers each
 * notification event to every registered listener.
 */
public class ApiRecipientApi extends NodeApi
{

  /**
    * Add a notification listener. If the listener
    * is already in the list of registered listeners
    * then it is not added a second time.
    */
  public void addNotificationListener(NotificationListener l)
  {
    // Removing first keeps at most one entry per listener, and re-adding an existing listener
    // moves it to the end of the delivery order.
    listeners.removeElement(l);
    listeners.addElement(l);
  }
  
  /**
    * Remove the listener from the list of notification listeners.
    */
  public void removeNotificationListener(NotificationListener l)
  {
    listeners.removeElement(l);
  }

  
  public void fireEvent(NotificationEvent evt)
  {
    // Copying into an array lets a listener add or remove listeners during delivery without
    // disturbing this loop.
    NotificationListener[] ls = new NotificationListener[listeners.size()];
    listeners.copyInto(ls);
    for (int i = 0; i < ls.length; ++i)
    {
      // A failure in one listener is printed and does not stop delivery to the rest.
      try
      {
        // event id 0 is an alarm, 1 is an alert
        switch(evt.getId())
        {
          // Ids other than 0 and 1 reach no listener; the cast fails if the event's class does not
          // match its id.
          case 0:
            ls[i].processAlarm((AlarmEvent) evt);
            break;
          case 1:
            ls[i].processAlert((AlertEvent) evt);
            break;
        }
      }
      catch(Throwable err) { err.printStackTrace(); }
    }
  }
 
  /**
   * The node is handed to NodeApi unchanged.
   */
  public ApiRecipientApi(ApiRecipient node)
  { 
    super(node);
  }
  
  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////
  private Vector listeners = new Vector(5);
  
}
