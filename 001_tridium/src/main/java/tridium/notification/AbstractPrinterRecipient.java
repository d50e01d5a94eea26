/*
 * Formats alarm and alert notifications into fixed-width text records and passes them through a
 * disk-backed queue to a background print thread. doInit registers the node as an alert source,
 * opens a queue file named after the node in the project directory, fills the printer-name list
 * and starts PrintThread. Each accepted notification is built in the shared sbuf by the print
 * helpers, closed by flush and enqueued, with the oldest record dropped when the queue is full.
 * PrintThread peeks at the head, hands the text to the subclass's doPrint and dequeues it only
 * after that returns. generateAlert builds a printer-failure alert and keeps it so
 * sendUndeliveredAlerts can queue it again.
 */
package tridium.notification;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.datax.types.DxString;
import tridium.foundation.Alert;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsPrinterName;
import tridium.foundation.enum_.AlertTypeEnum;
import tridium.foundation.enum_.EventTypeEnum;
import tridium.foundation.enum_.NotifyTypeEnum;
import tridium.foundation.event.NodeRenameEvent;
import tridium.foundation.node.NodeInfo;
import tridium.notification.datax.DxAlertSetRow;
import tridium.notification.datax.DxEventSetRow;
import tridium.notification.datax.DxNotificationSetRow;
import tridium.notification.util.AlertSource;
import tridium.nre.Nre;
import tridium.nre.drivers.PrintDriver;
import tridium.util.DiskQueue;

public abstract class AbstractPrinterRecipient extends NotificationRecipient implements AlertSource
{

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  protected static final int MAX_QUEUE_SIZE = 2000;

  /**
   * Thirty spaces; the padding helpers take at most this many per step, so wider gaps are built in
   * several chunks.
   */
  protected static final String PADDING =
    "                              ";

  protected static final int INDENT = 5;
  protected static final int TIME_WIDTH = 26;
  protected static final int SWID_WIDTH = 53;
  protected static final int LABEL_WIDTH = 15;
  protected static final int VALUE_WIDTH = 59;
  /**
   * A column header is written before the first record and again before every eighth record after
   * it.
   */
  protected static final int HEADER_INTERVAL = 8;

////////////////////////////////////////////////////////////////
// Property indexes
////////////////////////////////////////////////////////////////

  public static final int FIRST_INDEX           =  7;
  /**
   * Properties are numbered from FIRST_INDEX to LAST_INDEX, and nodeInfo is sized from LAST_INDEX,
   * so a new property needs a new index and LAST_INDEX must be raised to match.
   */
  public static final int ROUTE_ACKS            =  7;
  public static final int PRINTER_NAME          =  8;
  public static final int ALERT_NOTIFICATION_CLASS = 9;
  public static final int LAST_INDEX            =  9;

////////////////////////////////////////////////////////////////
// Static Info
////////////////////////////////////////////////////////////////

  protected static final NodeInfo nodeInfo =
    new NodeInfo(NotificationRecipient.nodeInfo, LAST_INDEX);

  /**
   * Registers the three properties once in the static nodeInfo that all instances share; the
   * printerName value gets its printer list later, in doInit.
   */
  static
  {
    nodeInfo.add(
      // routeAcks              boolean          [routeAcks]
      ROUTE_ACKS, "routeAcks", 1,
      4,
      4, new DsBoolean());

    nodeInfo.add(
      // printerName             PrinterName      [printerName]
      PRINTER_NAME, "printerName", 109,
      4,
      4, new DsPrinterName());

    nodeInfo.add(
      // alertNotificationClass       INumber          [alertNotificationClass]
      ALERT_NOTIFICATION_CLASS, "alertNotificationClass",
        5,
      5,
      4, new DsInteger());
    }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  protected PrintDriver pd;
                                                                    
  /**
   * One buffer reused for every record: processNotification resets it, the print helpers append to
   * it and flush empties it.
   */
  protected StringBuffer sbuf;
  /**
   * Number of records formatted so far; it decides when printHeader runs.
   */
  protected int count;
  protected boolean first = true;
  protected boolean genAlert = true;

  /**
   * Most recent alert from generateAlert, kept so sendUndeliveredAlerts can queue it again while
   * it is still undelivered.
   */
  protected DxAlertSetRow lastAlert;

  /**
   * Holds QueueRec text between processNotification, which adds records, and PrintThread, which
   * removes them; it is null after doCleanup or when opening fails.
   */
  protected DiskQueue queue;

  protected Object queueSync = new Object ();
  protected Object printSync = new Object ();

  protected PrintThread printThread;

////////////////////////////////////////////////////////////////
// Initialize
////////////////////////////////////////////////////////////////

  public void doInit()
  {
    //  register as our alert source
    notification().registerAlertSource(this);

    //  create our queue
    try
    {
      // The path is the project directory plus the node name plus ".prt", the same pattern
      // doMyselfRemoved and renamed use; the queue holds at most MAX_QUEUE_SIZE records.
      queue = new DiskQueue (
	  Nre.platform().project() + getName() + ".prt", MAX_QUEUE_SIZE);
    }
    catch (java.io.IOException ioe)
    {
      ioe.printStackTrace();

      // Returning here skips the printer list and the thread start, so a node whose queue cannot
      // be opened has no print thread.
      return;
    }

    // The stored value is cloned, given the subclass's printer list and written back through set;
    // a null list is replaced by an empty array.
    DsPrinterName v = (DsPrinterName) get( PRINTER_NAME ).clone();
    String[] printerList = getPrinterList();
    
    if( printerList == null )
    {
      printerList = new String[0];
    }
    
    v.setPrinterList( printerList );
    set( PRINTER_NAME, v, getHandle() );

    // The thread is started last, after the queue exists, because its loop reads the queue
    // straight away.
    printThread = new PrintThread (this);
    printThread.start();
  }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  public final PrintDriver pd()
  {
    // The driver is looked up once and cached.
    if( pd == null ) pd = (PrintDriver) Nre.driver( "lineprt" );
    return pd;
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  public abstract String[] getPrinterList();

  /**
   * Cleanup this object
   */
  public void doCleanup()
  {
    //  remove as our alert source
    notification().unregisterAlertSource(this);

    //  close our queue
    if (queue != null)
    {
      queue.close();

      // Clearing the field makes renamed do nothing once the node has been cleaned up.
      queue = null;
    }

    if( printThread != null )
    {
      printThread.kill();
      printThread = null;
    }
  }

  public void doMyselfRemoved()
  {
    // Deletes the queue file and its ".lock" companion; the name must be built exactly as in
    // doInit or the files stay behind.
    String qName = Nre.platform().project() + getName() + ".prt";
    File f = new File(qName);
    if (f.exists())
      f.delete();
    f = new File(qName + ".lock");
    if (f.exists())
      f.delete();
  }

//////////////////////////////////////////////////////////////////////////
// Renaming
//////////////////////////////////////////////////////////////////////////

  public void renamed(NodeRenameEvent renameEvent)
  {
    if (queue != null)
    {
      // Closes the queue, renames its file to match the new node name and reopens it, so pending
      // records carry over; for example, node "prn1" renamed to "prn2" moves project+"prn1.prt" to
      // project+"prn2.prt".
      String oldname = queue.getFileName();
      String newname = Nre.platform().project() + renameEvent.getNewName() + ".prt";

      queue.close();
      new File(oldname).renameTo(new File(newname));

      try
      {
        queue = new DiskQueue(newname, MAX_QUEUE_SIZE);
      }
      catch (java.io.IOException ioe)
      {
	ioe.printStackTrace();

	return;
      }

      // The old lock file is removed only after the queue has been reopened under the new name.
      File f = new File(oldname + ".lock");
      if (f.exists())
        f.delete();
    }
  }

////////////////////////////////////////////////////////////////
// Receive notification
////////////////////////////////////////////////////////////////

  /**
   * Public interface method: receive a notification.
   */
  public void doReceiveNotificationSetRow( 
               tridium.notification.datax.DxNotificationSetRow notification )
  {
    try
    {
      //  ignore display ack's
      if (notification.isDisplayAck())
        return;

      //  figure out if route ack's
      if ( (notification.isAckNotification()) && (!getBoolean( ROUTE_ACKS )) )
      return;

      //  queue the notification for printing
      if( pd != null )
      processNotification( notification );
    }
    catch (Exception e)
    {
      // Any exception is turned into a system alert, so none reaches the caller.
      Sys.alert(new Alert( 4, this, "Failed to print alarm.", e));
    }
  }

////////////////////////////////////////////////////////////////
// Notification
////////////////////////////////////////////////////////////////

  /**
   * Formats the notification and queues the text for the print thread.
   */
  protected void processNotification(DxNotificationSetRow notification)
  {
    //  sbuf
    if (sbuf == null)
      sbuf = new StringBuffer(240); 
    else
      sbuf.setLength(0);

    //  alarms
    int type = notification.getType();
    // Type 1 is handled as an event row and type 2 as an alert row; any other type leaves sbuf
    // empty, so only flush's two newlines are queued.
    if (type == 1)
      printAlarm((DxEventSetRow)notification);
    else if (type == 2)
      printAlert((DxAlertSetRow)notification);

    //  flush
    String s = flush();

    //  enqueue
    boolean gotIt = false;
    // A full queue throws IllegalStateException; the oldest record is then dequeued and the
    // enqueue tried again, so the newest text is kept. If that dequeue fails, or enqueue throws
    // IOException, an alert is raised and this record is dropped.
    while (!gotIt)
    {
      try
      {
        queue.enqueue(new QueueRec(s), 0);
        gotIt = true;
      }
      catch (IllegalStateException ise)  // queue must be full policy
      {
        try
        {
          queue.dequeue();
        }
        catch (IOException ioe)
        {
          Sys.alert( new Alert( 4, "PrinterRecipient", 
                     "Cannot queue event.", ise ) );
          gotIt = true;
        }
      }
      catch (IOException ioe)
      {
        Sys.alert( new Alert( 4, "PrinterRecipient", 
                   "Cannot queue event.", ioe ) );
        gotIt = true;
      }
    }
  }

  protected String getPrinterName()
  {
    DsPrinterName pn = (DsPrinterName)get( PRINTER_NAME );
    // Null means the default printer is selected.
    if( pn.isDefault() ) return null;
    else return pn.getName();
  }

  /**
   * Called on the print thread with the text of one record; an InterruptedException ends that
   * thread's loop.
   */
  protected abstract void doPrint (String text)
    throws InterruptedException;

  /**
   * Generate system alert.
   */
  protected void generateAlert()
  {
    NotificationClass nc = getAlertNotificationClass();
    // With no notification class configured, no alert is raised.
    if (nc == null)
      return;

    StringBuffer b = new StringBuffer(100);
    // The message is "Printer failure on <host>." or "Printer failure on <host>: <printer>."; for
    // example, host h1 with printer lp gives "Printer failure on h1: lp.".
    b.append("Printer failure on ").append(Sys.net().getLocalHostName());
    String pName = getPrinterName();
    if( pName != null )
        {
            b.append(": ").append( pName );
        }
    b.append('.');

    long stamp = System.currentTimeMillis();
    // Built with the current time, priority 255, type EQUIPMENT_FAILURE and an empty DxString.
    DxAlertSetRow alert = new DxAlertSetRow(getSwidString(), stamp, 
      nc.getId(), 255, AlertTypeEnum.EQUIPMENT_FAILURE, b.toString(), new DxString(""), 
      getSecurityGroups());

        lastAlert = alert;
    notification().queueAlert(alert);
  }

////////////////////////////////////////////////////////////////
// Alert generation
////////////////////////////////////////////////////////////////

  /**
   * Get our NotificationService.  
   */
  protected static final NotificationService notification()
  {
    return (NotificationService)Sys.service( 2 );
  }

  /**
   * Get the AlertNotificationClass.
   */
  protected NotificationClass getAlertNotificationClass()
   {
       // The integer property is looked up in the service; a null result means no alert is sent.
       int       num =  getInt( ALERT_NOTIFICATION_CLASS );

       return notification().getNotificationClass( num );
   }

//////////////////////////////////////////////////////////////////////////
// Alert Source
//////////////////////////////////////////////////////////////////////////

  public void sendUndeliveredAlerts()
  {
    if (lastAlert == null)
      return;

    // Only the latest alert is resent, and only while it reports itself as undelivered.
    if (lastAlert.isUndelivered())
      notification().queueAlert(lastAlert);
  }

//////////////////////////////////////////////////////////////////////////
// Printing
//////////////////////////////////////////////////////////////////////////

  protected void printHeader()
  {
    // Writes the Timestamp and Swid column titles padded to 26 and 53 characters, then dash rules
    // under them and a blank line.
    print("Timestamp", TIME_WIDTH);
    print("Swid", SWID_WIDTH);
    print("\n");
    print("---------", TIME_WIDTH);
    print("----", SWID_WIDTH);
    print("\n\n");
  }

  protected void printAlarm (DxEventSetRow notification)
  {
    // With HEADER_INTERVAL 8, counts 0, 8 and 16 print a header before the 1st, 9th and 17th
    // records; alarms, acks and alerts all share the one count.
    if (count == 0 || count % HEADER_INTERVAL == 0)
      printHeader();
    // An ack takes the header check and the increment twice, once here and once in printAlarmAck.
    count++;

    boolean isAck = false;
    try
    {
      // A record is an ack when its notify type tag equals ACK_NOTIFICATION's tag; if the getter
      // throws, it is printed as an alarm.
      isAck = notification.getNotifyTypeAsString().equals( NotifyTypeEnum.ACK_NOTIFICATION.getTag() );
    }
    catch (Exception e) {}

    if (isAck)
    {
      printAlarmAck(notification);
      return;
    }

    //  timestamp
    long state = -1;
    // If the getter throws, the timestamp is -1 and is still passed to formatTimeStamp.
    try { state = notification.getTimestamp(); } catch (Exception e) {}
    print(NotificationFormat.formatTimeStamp(state), TIME_WIDTH);

    //  swid
    String swid = null;
    try { swid = notification.getSwid(); }
    catch (Exception e) { swid = "unknown"; }
    print(swid, SWID_WIDTH);
    print("\n\n");

    //  alarm type
    indent(INDENT);
    print("Alarm type:", LABEL_WIDTH);
    String str = "unknown";
    try
    {
      str = notification.getEventTypeAsString();
    }
    catch (Exception e) {}
    // A string the enum does not know is printed as it stands; a known type without a formatted
    // name falls back to its tag.
    EventTypeEnum et = NotificationFormat.getEventType(str);
    if (et == null)
    {
      printTrunc(str, VALUE_WIDTH);
    }
    else
    {
      str = NotificationFormat.formatEventType(et);
      if (str == null)
        printTrunc(et.getTag(), VALUE_WIDTH);
      else
        printTrunc(str, VALUE_WIDTH);
    }
    print("\n");

    //  priority
    indent(INDENT);
    // 255 is printed when the getter throws.
    int prio = 255;
    try
    {
      prio = notification.getPriority();
    }
    catch (Exception e) {}
    print("Priority:", LABEL_WIDTH);
    printTrunc(Integer.toString(prio), VALUE_WIDTH);
    print("\n");

    //  message
    indent(INDENT);
    String msgText = null;
    try { msgText = notification.getMsgText(); }
    catch (Exception e) { msgText = ""; }
    print("Message:", LABEL_WIDTH);
    // printTrunc keeps the first 59 characters; a 70-character message loses its last 11.
    printTrunc(msgText, VALUE_WIDTH);
    print("\n");

    //  from state
    indent(INDENT);
    String fromState = null;
    try { fromState = notification.getFromStateAsString(); } 
    catch (Exception e) { fromState = "unknown"; }
    print("From state:", LABEL_WIDTH);
    printTrunc(fromState, VALUE_WIDTH);
    print("\n");

    //  to state
    indent(INDENT);
    String toState = null;
    try { toState = notification.getToStateAsString(); } 
    catch (Exception e) { toState = "unknown"; }
    print("To state:", LABEL_WIDTH);
    printTrunc(toState, VALUE_WIDTH);
    print("\n");

    //  write specific parameters
    writeSpecificParameters(et, notification);
  }

  /**
   * Adds lines that depend on the event type; any getter that throws prints "?" in place of its
   * value.
   */
  protected void writeSpecificParameters(EventTypeEnum et, 
           DxEventSetRow notification)
  {
    //  Alarm parameters
    if (et == EventTypeEnum.CHANGE_OF_STATE ||
        et == EventTypeEnum.CHANGE_OF_VALUE)
    {
      //  new value
      String newv = null;
      try { newv = notification.getNewValueAsString(); } 
      catch (Exception e) { newv = "?"; }
      // For change-of-state and change-of-value events, the line is skipped when the value is null
      // or the literal "null".
      if (newv != null && !newv.equals("null"))
      {
        indent(INDENT);
        print("New value:", LABEL_WIDTH);
        printTrunc(newv, VALUE_WIDTH);
        print("\n");
      }
    }
    else if (et == EventTypeEnum.COMMAND_FAILURE)
    {
      //  command value
      indent(INDENT);
      print("Command value:", LABEL_WIDTH);
      String cval = null;
      try { cval = notification.getNewValueAsString(); }
      catch (Exception e) { cval = "?"; }
      printTrunc(cval, VALUE_WIDTH);
      print("\n");

      //  feedback value
      indent(INDENT);
      print("Feedback value:", LABEL_WIDTH);
      String fval = null;
      try { fval = notification.getSetpointValueAsString(); }
      catch (Exception e) { fval = "?"; }
      printTrunc(fval, VALUE_WIDTH);
      print("\n");
    }
    else if (et == EventTypeEnum.FLOATING_LIMIT)
    {
      //  referenced value
      indent(INDENT);
      print("Referenced value:", LABEL_WIDTH);
      String newValue = null;
      try { newValue = notification.getNewValueAsString(); }
      catch (Exception e) { newValue= "?"; }
      printTrunc(newValue, VALUE_WIDTH);
      print("\n");

      //  setpoint value
      indent(INDENT);
      print("Setpoint value:", LABEL_WIDTH);
      String spval = null;
      try { spval = notification.getSetpointValueAsString(); }
      catch (Exception e) { spval = "?"; }
      printTrunc(spval, VALUE_WIDTH);
      print("\n");

      //  error limit
      indent(INDENT);
      print("Error limit:", LABEL_WIDTH);
      String errlim = null;
      try { errlim = notification.getErrorLimitAsString(); }
      catch (Exception e) { errlim = "?"; }
      printTrunc(errlim, VALUE_WIDTH);
      print("\n");
    }
    else if (et == EventTypeEnum.OUT_OF_RANGE)
    {
      //  exceeding value
      indent(INDENT);
      print("Exceeding value:", LABEL_WIDTH);
      String newValue = null;
      try { newValue = notification.getNewValueAsString(); }
      catch (Exception e) { newValue= "?"; }
      printTrunc(newValue, VALUE_WIDTH);
      print("\n");

      //  deadband
      indent(INDENT);
      print("Deadband:", LABEL_WIDTH);
      String db = null;
      try { db = notification.getDeadbandAsString(); }
      catch (Exception e) { db = "?"; }
      printTrunc(db, VALUE_WIDTH);
      print("\n");

      //  exceeded limit
      indent(INDENT);
      print("Exceeded limit:", LABEL_WIDTH);
      String errlim = null;
      try { errlim = notification.getErrorLimitAsString(); }
      catch (Exception e) { errlim = "?"; }
      printTrunc(errlim, VALUE_WIDTH);
      print("\n");
    }
    else
    {
      //  new value
      indent(INDENT);
      print("New value:", LABEL_WIDTH);
      String newValue = null;
      try { newValue = notification.getNewValueAsString(); }
      catch (Exception e) { newValue= "?"; }
      printTrunc(newValue, VALUE_WIDTH);
      print("\n");

      //  setpoint value
      indent(INDENT);
      print("Setpoint value:", LABEL_WIDTH);
      String spval = null;
      try { spval = notification.getSetpointValueAsString(); }
      catch (Exception e) { spval = "?"; }
      printTrunc(spval, VALUE_WIDTH);
      print("\n");

      //  error limit
      indent(INDENT);
      print("Error limit:", LABEL_WIDTH);
      String errlim = null;
      try { errlim = notification.getErrorLimitAsString(); }
      catch (Exception e) { errlim = "?"; }
      printTrunc(errlim, VALUE_WIDTH);
      print("\n");
    }
  }
    
  /**
   * Both the timestamp column and the "Alarm time" line come from getTimestamp.
   */
  protected void printAlarmAck (DxEventSetRow notification)
  {
    if (count == 0 || count % HEADER_INTERVAL == 0)
      printHeader();
    count++;

    //  timestamp
    long state = -1;
    try { state = notification.getTimestamp(); } catch (Exception e) {}
    print(NotificationFormat.formatTimeStamp(state), TIME_WIDTH);

    //  swid
    String swid = null;
    try { swid = notification.getSwid(); } 
    catch (Exception e) { swid = "unknown"; }
    print(swid, SWID_WIDTH);
    print("\n\n");

    //  alarm time
    indent(INDENT);
    print("Alarm time:", LABEL_WIDTH);
    long alarmTime = -1;
    try { alarmTime = notification.getTimestamp(); } catch (Exception e) {}
    printTrunc(NotificationFormat.formatTimeStamp(alarmTime), VALUE_WIDTH);
    print("\n");

    //  alarm type
    indent(INDENT);
    print("Alarm type:", LABEL_WIDTH);
    String str = "unknown";
    try
    {
      str = notification.getEventTypeAsString();
    }
    catch (Exception e) {}
    EventTypeEnum et = NotificationFormat.getEventType(str);
    if (et == null)
    {
      printTrunc(str, VALUE_WIDTH);
    }
    else
    {
      str = NotificationFormat.formatEventType(et);
      if (str == null)
        printTrunc(et.getTag(), VALUE_WIDTH);
      else
        printTrunc(str, VALUE_WIDTH);
    }
    print("\n");

    //  priority
    indent(INDENT);
    int prio = 255;
    try { prio = notification.getPriority(); } 
    catch (Exception e) {}
    print("Priority:", LABEL_WIDTH);
    printTrunc(Integer.toString(prio), VALUE_WIDTH);
    print("\n");

    //  acked state
    indent(INDENT);
    String toState = null;
    try { toState = notification.getToStateAsString(); } 
    catch (Exception e) { toState = "unknown"; }
    print("Acked state:", LABEL_WIDTH);
    printTrunc(toState, VALUE_WIDTH);
    print("\n");

    //  acked by
    indent(INDENT);
    String src = null;
    try 
    { 
      src = notification.getAckSource(); 
    } 
    catch (Exception e) { src = "unknown"; }
    print("Acked by:", LABEL_WIDTH);
    printTrunc(src, VALUE_WIDTH);
    print("\n");
  }

  protected void printAlert (DxAlertSetRow notification)
  {
    if (count == 0 || count % HEADER_INTERVAL == 0)
      printHeader();
    count++;

    boolean isAck = false;
    try
    {
      // A record is an ack when its notify type tag equals DISPLAY_ACK's tag.
      isAck = notification.getNotifyTypeAsString().equals( NotifyTypeEnum.DISPLAY_ACK.getTag() );
    }
    catch (Exception e) {}

    if (isAck)
    {
      printAlertAck(notification);
      return;
    }

    //  timestamp
    long state = -1;
    try { state = notification.getTimestamp(); } catch (Exception e) {}
    print(NotificationFormat.formatTimeStamp(state), TIME_WIDTH);

    //  swid
    String swid = null;
    try { swid = notification.getSwid(); } 
    catch (Exception e) { swid = "unknown"; }
    print(swid, SWID_WIDTH);
    print("\n\n");

    //  alert type
    indent(INDENT);
    print("Alert type:", LABEL_WIDTH);
    String str = "unknown";
    try
    {
      str = notification.getAlertTypeAsString();
    }
    catch (Exception e) 
    {}
    AlertTypeEnum at = NotificationFormat.getAlertType(str);
    if (at == null)
    {
      printTrunc(str, VALUE_WIDTH);
    }
    else
    {
      str = NotificationFormat.formatAlertType(at);
      if (str == null)
        printTrunc(at.getTag(), VALUE_WIDTH);
      else
        printTrunc(str, VALUE_WIDTH);
    }
    print("\n");

    //  priority
    indent(INDENT);
    int prio = 255;
    try
    {
      prio = notification.getPriority();
    }
    catch (Exception e)
    {}
    print("Priority:", LABEL_WIDTH);
    printTrunc(Integer.toString(prio), VALUE_WIDTH);
    print("\n");

    //  message
    String msgText = null;
    try { msgText = notification.getMsgText(); } 
    catch (Exception e) { msgText = ""; }
    // The message line is left out when the text is null or empty.
    if (msgText != null && msgText.length() > 0)
    {
      indent(INDENT);
      print("Message:", LABEL_WIDTH);
      printTrunc(msgText, VALUE_WIDTH);
      print("\n");
    }

    //  limit
    indent(INDENT);
    print("Limit:", LABEL_WIDTH);
    String limit = null;
    try { limit = notification.getAlertLimitAsString(); }
    catch (Exception e) { limit = "?"; }
    printTrunc(limit, VALUE_WIDTH);
    print("\n");
  }

  /**
   * The timestamp column shows the time of ack, and the "Alert time" line shows the original
   * timestamp.
   */
  protected void printAlertAck (DxAlertSetRow notification)
  {
    if (count == 0 || count % HEADER_INTERVAL == 0)
      printHeader();
    count++;

    //  acked timestamp
    long state = -1;
    try { state = notification.getTimeOfAck(); } catch (Exception e) {}
    print(NotificationFormat.formatTimeStamp(state), TIME_WIDTH);

    //  swid
    String swid = null;
    try { swid = notification.getSwid(); } 
    catch (Exception e) { swid = "unknown"; }
    print(swid, SWID_WIDTH);
    print("\n\n");

    //  alert time
    indent(INDENT);
    print("Alert time:", LABEL_WIDTH);
    long alertTime = -1;
    try { alertTime = notification.getTimestamp(); } catch (Exception e) {}
    printTrunc(NotificationFormat.formatTimeStamp(alertTime), VALUE_WIDTH);
    print("\n");

    //  alert type
    indent(INDENT);
    print("Alert type:", LABEL_WIDTH);
    String str = "unknown";
    try
    {
      str = notification.getAlertTypeAsString();
    }
    catch (Exception e)
    {}
    AlertTypeEnum at = NotificationFormat.getAlertType(str);
    if (at == null)
    {
      printTrunc(str, VALUE_WIDTH);
    }
    else
    {
      str = NotificationFormat.formatAlertType(at);
      if (str == null)
        printTrunc(at.getTag(), VALUE_WIDTH);
      else
        printTrunc(str, VALUE_WIDTH);
    }
    print("\n");

    //  acked by
    indent(INDENT);
    String src = null;
    try
    {
      src = notification.getAckSource(); 
    }  
    catch (Exception e) { src = "unknown"; }
    print("Acked by:", LABEL_WIDTH);
    printTrunc(src, VALUE_WIDTH);
    print("\n");
  }

//////////////////////////////////////////////////////////////////////////
// String helpers
//////////////////////////////////////////////////////////////////////////

  protected String flush()
  {
    String str = null;

    // The two newlines put a blank line between records; the buffer is cleared after its text is
    // taken.
    sbuf.append("\n\n");
    str = sbuf.toString();
    sbuf.setLength(0);

    return str;
  }

  /**
   * Pads in chunks of at most 30 spaces; for example, 70 is written as 30, 30 and 10.
   */
  protected void indent(int spaces)
  {
    int pad = 0;
    while (spaces > 0)
    {
      pad = Math.min(PADDING.length(), spaces);
      print(PADDING.substring(0,pad));
      spaces -= pad;
    }
  }

  protected void print(String s)
  {
    sbuf.append(s);
  }

  protected void printTrunc(String s, int width)
  {
    // Cuts long text to width but never pads short text.
    if (s.length() > width)
      print(s.substring(0, width));
    else
      print(s);
  }

  protected void print(String s, int width)
  {
    // A negative width writes the text unchanged. Otherwise the text is padded or cut to exactly
    // width; for example, "Swid" at 53 gets 30 spaces (34 characters) and then 19 more.
    if (width >= 0)   // left justified
    {
      if (s.length() <= width)   // pad
      {
        int more = width - s.length();
        while (more > 0)
        {
          s = s + PADDING.substring(0,Math.min(PADDING.length(),more));
          more = width - s.length();
        }
      }
      else     // truncate
      {
        s = s.substring(0,width);
      }
    }
    print(s);
  }

  protected void printCenter(String s, int width)
  {
    int left = 0;
    int right = 0;
    int len = s.length();

    // Falls back to print(s, width) when the width is 2 or less or the text is longer. Otherwise
    // the extra space on an odd split goes to the right: "ab" in 7 gives pad 5, left 2, right 3.
    if (width <= 2 || width < len)
      print(s, width);
    else
    {
      int pad = width - len;
      left = pad / 2;
      right = pad - left;
      s = "                              ".substring(0,left) + s + 
          "                              ".substring(0,right);
      print(s);
    }
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public NodeInfo getStaticInfo() { return nodeInfo; }

////////////////////////////////////////////////////////////////
// Components
////////////////////////////////////////////////////////////////
  public static class PrintThread extends Thread
    {
        /**
         * Loop flag, set in the constructor and cleared by kill.
         */
        public boolean alive;
        private final AbstractPrinterRecipient recipient;
    
    public void run()
    { 
     try
     {
      while (alive)
      {
        QueueRec rec = null;
        try
        {
          // Reads the head record without removing it.
          rec = (QueueRec) recipient.queue.head(10000);  //  =peek
        }
        catch (IOException ioe )
        {
          // After a read error the thread sleeps 30 seconds before trying again.
          ioe.printStackTrace();

          try
          {
            Thread.sleep( 30*1000 );
          }
          catch (InterruptedException e ) {}
        }

        if (alive && rec != null)
        {
          // The record is dequeued only after doPrint returns and only if the thread is still
          // alive, so text interrupted by kill stays in the file.
          recipient.doPrint(rec.s);

          if (alive)
          {
            try
            {
              recipient.queue.dequeue();
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
          }
        }
      }
     }
     catch( InterruptedException e )
        {
            // Only an interrupt from doPrint reaches here; it ends the thread and cancels the
            // driver's wait for the selected printer, null for the default.
            if( recipient.pd != null )
            recipient.pd.cancelWait( recipient.getPrinterName() );
        }
    }

    public boolean isRunning()
    {
      return alive;
    }

    public void kill()
    {
      // The flag is cleared before stop so the loop will not dequeue a record it has not finished
      // printing.
      alive = false;
      
      super.stop();
    }

    public PrintThread ( AbstractPrinterRecipient requestor )
    {
      // The thread is named after the node.
      super (requestor.getName());

      this.recipient = requestor;

      alive = true;
    }
  }

  /**
   * A disk-queue record holding one string. The no-arg constructor is what Externalizable uses to
   * rebuild records when reading. writeUTF allows at most 65535 encoded bytes.
   */
  public static class QueueRec implements Externalizable
  {
    public QueueRec () {s = null;}
    public QueueRec (String text) {s = text;}

    public String s;

    public void readExternal (ObjectInput in)
      throws IOException
    {
      s = in.readUTF();
    }

    public void writeExternal (ObjectOutput out)
      throws IOException
    {
      out.writeUTF(s);
    }
  }
}
