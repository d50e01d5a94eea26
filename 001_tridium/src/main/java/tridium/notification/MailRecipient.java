/*
 * Emails notification rows to a set of mail recipients. Display acks are dropped, and ack
 * notifications are dropped unless routeAcks is set. The code then picks the field mask that fits
 * the row (alarm, alarm ack or alert) and builds the body with NotificationFormat. If formatting
 * fails, the row's toString is used instead, and the mail goes out through the service returned by
 * Sys.service(10). A failure anywhere in reading properties or sending is reported as an Alert and
 * is not thrown to the caller.
 */
package tridium.notification;

import tridium.foundation.Alert;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsGenericBitString;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.enum_.NotifyTypeEnum;
import tridium.foundation.node.NodeInfo;
import tridium.notification.dataspecies.DsAckFieldBits;
import tridium.notification.dataspecies.DsAlertFieldBits;
import tridium.notification.dataspecies.DsEventFieldBits;
import tridium.notification.datax.DxEventSetRow;
import tridium.notification.datax.DxNotificationSetRow;
import tridium.services.MailService;
import tridium.services.mail.DsMailRecipients;

/**
  * MailRecipient sends out notifications via Mail Server.
  */
public class MailRecipient extends NotificationRecipient
{

// Construction
////////////////////////////////////////////////////////////////

  /** Constructor. */
  public MailRecipient() {}
  

// NodeInfo
////////////////////////////////////////////////////////////////

  /** Property name = "address". Type = DsMailRecipients. */
  public static final int FIRST_INDEX = 7;
  /**
   * ADDRESS through ALERT_FIELDS take slots 7 to 12, after the parent's properties; FIRST_INDEX
   * and LAST_INDEX bound that range, so a new property needs LAST_INDEX raised to match.
   */
  public static final int ADDRESS = 7;
  public static final int SUBJECT = 8;
  public static final int ROUTE_ACKS = 9;
  public static final int ALARM_FIELDS = 10;
  public static final int ACK_FIELDS = 11;
  public static final int ALERT_FIELDS = 12;
  public static final int LAST_INDEX = 12;
  
  /**
   * Built on NotificationRecipient's info with LAST_INDEX as the top slot, so the parent's
   * properties stay at their indices below FIRST_INDEX.
   */
  protected static final NodeInfo nodeInfo = new NodeInfo(NotificationRecipient.nodeInfo, LAST_INDEX);
  static
  {
    nodeInfo.add(ADDRESS, "address", 75, 4, 4,
      new DsMailRecipients());
    nodeInfo.add(SUBJECT, "subject", 9, 4, 4,
      new DsString("Niagara Alarm"));
    nodeInfo.add(ROUTE_ACKS, "routeAcks", 1, 4, 4,
      new DsBoolean());
    // The three field masks default to allBits(), so an unconfigured recipient writes every field
    // of the row into the mail body.
    nodeInfo.add(ALARM_FIELDS, "alarmFields", 111, 4, 4,
      DsEventFieldBits.allBits()).addFacets().setFlag(512);
    nodeInfo.add(ACK_FIELDS, "ackFields", 112, 4, 4,
      DsAckFieldBits.allBits()).addFacets().setFlag(512);
    nodeInfo.add(ALERT_FIELDS, "alertFields", 113, 4, 4,
      DsAlertFieldBits.allBits()).addFacets().setFlag(512);
  }
  
  public NodeInfo getStaticInfo() { return nodeInfo; }
  
// Behavior
////////////////////////////////////////////////////////////////

  /**
    * doReceiveNotificationSetRow
    *
    * @param row the received notification
    */
  public void doReceiveNotificationSetRow(DxNotificationSetRow row)
  {
    // Set in both the inner try and its catch, so it always holds a value by the time send is
    // called.
    String body;
    
    try
    {
      // Display acks are never forwarded; ack notifications only when routeAcks is set
      if (row.isDisplayAck()) return;
      if (row.isAckNotification() && !getBoolean(ROUTE_ACKS)) return;
      
      DsMailRecipients recipients = (DsMailRecipients)get(ADDRESS);
      String subject = getString(SUBJECT);
      
      DsGenericBitString bits = null;
      try
      {
        // Grab the event bits property depending upon the row type
        switch(row.getType())
        {
          // Type 1 rows are event rows. An alarm ack is recognised by comparing the notify type
          // tag, and if that lookup throws, the row is treated as a plain alarm and alarmFields is
          // used.
          case 1:
            boolean isAlarmAck = false;
            try
            {
              isAlarmAck = ((DxEventSetRow)row).getNotifyTypeAsString().equals(
                NotifyTypeEnum.ACK_NOTIFICATION.getTag());
            } 
            catch (Exception e) {}
            
            if (isAlarmAck == false)
            {
              bits = (DsEventFieldBits)get(ALARM_FIELDS);
            }
            else
            {
              bits = (DsAckFieldBits)get(ACK_FIELDS);
            }
            break;
            
          // Type 2 rows are alerts and use the alertFields mask.
          case 2:
            bits = (DsAlertFieldBits)get(ALERT_FIELDS);
            break;
            
          // Any other type leaves bits null and passes it to format as is; if that throws, the
          // catch below falls back to row.toString().
          default:
            break;
        }
        // Build body string using field names and values
        body = NotificationFormat.format(row, bits);
      }
      catch (Exception e)
      {
        // Incase a bad bits is loaded just produce a standard toString
        body = row.toString();
      }
      
      ((MailService)Sys.service(10)).send(
        recipients, subject, body);
    }
    catch (Exception e) 
    {
      // Reached for failures outside body formatting, such as a bad cast of the address property
      // or a send error; the notification is dropped after the alert.
      Sys.alert(new Alert(4, this, "Failed to email", e));
    }
  }

}
