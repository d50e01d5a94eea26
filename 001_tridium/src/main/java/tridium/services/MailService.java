/*
 * Sends email through an SMTP session built from node properties, with a background thread that
 * delivers queued messages and retries failed ones from an on-disk outbox. The send methods only
 * build the message and enqueue it. run dequeues one message per pass, and sendImpl stores each
 * delivery in the sent folder on success or in the outbox on failure. When the queue is empty and
 * the retry time has passed, checkOutbox resends outbox messages in order and writes back those
 * still unsent. startService sets up the session, folders and thread, and stopService ends the
 * loop through the alive flag and notifyAll.
 */
package tridium.services;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Provider;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import tridium.foundation.Alert;
import tridium.foundation.Service;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.enum_.EngUnitsEnum;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.node.NodeCommand;
import tridium.foundation.node.NodeInfo;
import tridium.foundation.util.Queue;
import tridium.nre.Nre;
import tridium.services.mail.DsMailRecipients;
import tridium.services.mail.MailFolder;

/**
 * MailService provides mail support.
 *
 */
public class MailService
  extends Service
  implements Runnable
{

/////////////////////////////////////////////////////////////////
// Constants
/////////////////////////////////////////////////////////////////

  public static final String OUTBOX_FOLDER = "outbox.mbx";
  public static final String SENT_FOLDER = "sent.mbx";

/////////////////////////////////////////////////////////////////
// Commands
/////////////////////////////////////////////////////////////////

  public static final int CMD_DELETE_OUTBOX = 1001;

/////////////////////////////////////////////////////////////////
// NodeInfo
/////////////////////////////////////////////////////////////////

  public static final int FIRST_INDEX = 5;

  /**
   * Properties occupy indexes 5 through 11. LAST_INDEX tracks PASSWORD and must move if a property
   * is added after it.
   */
  public final static int ENABLED = FIRST_INDEX;
  public final static int SMTP_HOST = FIRST_INDEX + 1;
  public final static int FROM_ADDRESS = FIRST_INDEX + 2;
  public final static int OUTBOX_RETRY_TIME = FIRST_INDEX + 3;
  public final static int DEBUG_ON = FIRST_INDEX + 4;
  public final static int USERNAME = FIRST_INDEX + 5;
  public final static int PASSWORD = FIRST_INDEX + 6;

  public static final int LAST_INDEX = PASSWORD;

  protected static final NodeInfo nodeInfo = new NodeInfo(Service.nodeInfo, LAST_INDEX);

  static
  {
    // Index 4 lies below FIRST_INDEX, so it is not added here; only its default text is replaced.
    nodeInfo.property(4).setDefaultValue(new DsString("Service to store and send email."));

    nodeInfo.add(ENABLED, "enabled", 1,
      4, 4,
      new DsBoolean(false));
    nodeInfo.add(SMTP_HOST, "smtpHost", 9,
      4, 4,
      new DsString());
    nodeInfo.add(FROM_ADDRESS, "fromAddress", 9,
      4, 4,
      new DsString("nobody@nowhere.com"));
    // The retry time defaults to 10 minutes. run turns it into milliseconds with a one-minute
    // floor.
    nodeInfo.add(OUTBOX_RETRY_TIME, "outboxRetryTime", 5,
      4, 4,
      new DsInteger(10)).addFacets()
      .setFixedEngUnits(EngUnitsEnum.MINUTES);
    nodeInfo.add(DEBUG_ON, "debugOn", 1,
      8, 4,
      new DsBoolean(false));
    // These are read by MailServiceAuthenticator when the session asks for credentials.
    // Authentication itself is switched on by the mail.smtp.auth platform property, not by these
    // values.
    nodeInfo.add(USERNAME, "username", 9,
      4, 4,
      new DsString(""));
    nodeInfo.add(PASSWORD, "password", 9,
      4, 4,
      new DsString(""));
  }

/////////////////////////////////////////////////////////////////
// Service
/////////////////////////////////////////////////////////////////

  public int getServiceType() { return 10; }

  public void startService()
  {
    try
    {
      // init session
      String host = getString(SMTP_HOST);
      int port = -1;
      // A port is split off only when a colon follows at least one character. "relay:2525" gives
      // host "relay" and port 2525, while ":25" stays the whole host and no port is set. A
      // non-numeric port throws, which skips the rest of startup, including the thread.
      int j = host.indexOf(':');
      if (j>0)
      {
        port = Integer.parseInt(host.substring(j+1));
        host = host.substring(0, j);
      }

      Properties props = new Properties();
      props.put("mail.smtp.host", host);
      // Only a positive port is passed on; otherwise the mail library uses its own default port.
      if (port>0) props.put("mail.smtp.port", ""+port);

      if (Nre.getPropertyBoolean("mail.smtp.auth", false))
      {
        props.put("mail.smtp.auth", "true");
      }

      // getInstance returns a new session with the current properties. The authenticator reads
      // username and password at each request, so edits apply without a restart.
      session = Session.getInstance(props, new MailServiceAuthenticator());
      // sendImpl overrides this setting before every send, using the debugOn property.
      session.setDebug(true);

      // init outbox
      String projMail = Nre.platform().projectMail();
      // mkdir creates only the last directory level. The folder paths are projectMail with the
      // file name appended directly.
      File f = new File(projMail);
      if (!f.exists())
        f.mkdir();
      outbox = new MailFolder(projMail + OUTBOX_FOLDER);

      // On a flash file system sent stays null, and sendImpl then saves nothing after a successful
      // send.
      if (!Nre.platform().isFlashFileSystem())
        sent = new MailFolder(projMail + SENT_FOLDER);

      // thread
      alive = true;
      thread = new Thread(this, "mail");
      thread.start();
    }
    catch(Exception e)
    {
      Sys.alert(new Alert(4, this, "Cannot init mail service", e));
    }
  }

  public void stopService()
  {
    synchronized(this)
    {
      // Setting alive under the monitor and waking the thread lets run leave its wait and exit at
      // its next loop check.
      alive = false;
      notifyAll();
    }
  }

  /**
   * Send email
   *
   * @param recipients Recipient addresses.
   * @param subject Subject line of the email.
   * @param text Text of the email message.
   */
  public void send(String recipients, String subject, String text)
  {
    send(new DsMailRecipients(recipients), subject, text);
  }

  /**
   * Send email
   *
   * @param recipients Recipients of the email.
   * @param subject Subject line of the email.
   * @param text Message body of the email.
   */
  public void send(DsMailRecipients recipients, String subject, String text)
  {
    try
    {
      MimeBodyPart textPart = new MimeBodyPart();
      // mail.useUTF defaults to true, and the same property decides the subject encoding below.
      if (Nre.getPropertyBoolean("mail.useUTF", true))  // encode the message body as UTF-8
        textPart.setText(text,"UTF-8");
      else
        textPart.setText(text);
      
      Multipart mp = new MimeMultipart();
      mp.addBodyPart(textPart);

      MimeMessage message = new MimeMessage(session);
      // Errors here, such as a malformed fromAddress, are reported as alerts and the message is
      // dropped rather than thrown to the caller.
      message.setFrom(new InternetAddress(getString(FROM_ADDRESS)));
      message.setRecipients(Message.RecipientType.TO, recipients.getToAddr());
      message.setRecipients(Message.RecipientType.CC, recipients.getCcAddr());
      message.setRecipients(Message.RecipientType.BCC, recipients.getBccAddr());

      if (Nre.getPropertyBoolean("mail.useUTF", true))  // encode the subject as UTF-8
        message.setSubject(subject, "UTF-8");
      else
        message.setSubject(subject);
        
      message.setSentDate(new Date());
      message.setContent(mp);

      send(message);
    }
    catch(Exception e)
    {
      Sys.alert(new Alert(4, this, "Cannot send mail", e));
    }
  }

  /**
   * Generic send
   */
  synchronized public void send(Message message)
  {
    // ENABLED is checked at enqueue time, so a disabled service discards new messages instead of
    // keeping them. Messages already queued are still sent, because run does not check this flag.
    if (!getBoolean(ENABLED))
    {
      System.out.println("MailService disabled; throwing away message");
      return;
    }

    try
    {
      // The method is synchronized so that notifyAll can be called; it wakes run if it is waiting
      // for the retry time.
      queue.enqueue(message);
      notifyAll();
    }
    catch(Exception e)
    {
      Sys.alert(new Alert(4, this, "Cannot send mail", e));
    }
  }

  public void run()
  {
    long retryTime = 0;
    // Comparing against the thread field ends this loop once startService has started a newer
    // thread.
    while(alive && thread == Thread.currentThread())
    {
      try
      {
        // Queued messages take priority; the outbox is only checked when the queue is empty.
        if (!queue.isEmpty())
        {
          Message m = (Message)queue.dequeue();
          if (isDebugOn()) debug("queued message", m);
          sendImpl(m, true);
        }
        else if (System.currentTimeMillis() >= retryTime - 50)
        {
          // retryTime starts at 0, so the first idle pass checks the outbox at once. The 50 ms
          // slack stops a wait that wakes slightly early from waiting again for only a few
          // milliseconds.
          if (isDebugOn()) debug("checkOutbox");
          checkOutbox();
          // retry at least once a minute
          int retryMillis = getInt(OUTBOX_RETRY_TIME)*60*1000;
          // For example, 10 minutes gives 600000 ms, while 0 or a negative value is raised to
          // 60000 ms.
          if (retryMillis < 60000)
            retryMillis = 60000;
          retryTime = System.currentTimeMillis() + retryMillis;
        }
        else
        {
          if (isDebugOn()) debug("waiting...");
          // This branch is reached only when the current time is more than 50 ms before retryTime,
          // which keeps the timeout positive in the normal case. send and stopService can wake it
          // early through notifyAll.
          synchronized(this) { wait(retryTime - System.currentTimeMillis()); }
          if (isDebugOn()) debug("awake");
        }
      }
      catch(Exception err)
      {
        // Any exception is reported as an alert and the loop goes on to its next pass.
        Sys.alert(new Alert(4, this, "In mail service loop", err));
      }
    }
  }

  /**
   * putInOutbox is true for freshly queued messages, so a failure saves them to the outbox.
   * checkOutbox passes false, and a failure then returns at once without appending, because
   * checkOutbox writes the unsent remainder itself.
   */
  protected boolean sendImpl(Message message, boolean putInOutbox)
  {
    boolean sentOk = false;
    try
    {
      if (isDebugOn()) debug("sendImpl try...", message);
      session.setDebug(isDebugOn());
      Transport.send(message);
      sentOk = true;
    }
    catch(Exception e)
    {
      Sys.alert(new Alert(4, this, "Cannot send mail", e));
      if (!putInOutbox)
      {
        return false;
      }
    }

    // save to the sent folder on success, otherwise to the outbox
    try
    {
      // A success with no sent folder, or a failure with a null outbox, saves nothing.
      MailFolder folder = (sentOk)? sent : outbox;
      if (folder != null)
      {
        folder.append(message);
        if (isDebugOn()) debug("saved to " + folder, message);
      }
    }
    catch(Exception e1)
    {
      Sys.alert(new Alert(4, this, "Cannot save mail to folder", e1));
    }

    return sentOk;
  }

  /**
   * Check the outbox to see if we have anything to send.
   * Called from service's thread when retry timer elapse.
   */
  protected void checkOutbox()
    throws IOException
  {
    // An empty outbox skips both reading and rewriting the file.
    if (outbox.isEmpty()) return;

    Message[] outgoing;
    try
    {
      outgoing = outbox.read(session);
    }
    catch(Exception e)
    {
      Sys.alert(new Alert(4, this, "Mail outbox is corrupt", e));
      // An unreadable outbox is backed up and cleared, so its messages are not retried on later
      // passes.
      outbox.backupAndClear();
      return;
    }

    if (isDebugOn()) debug("sending outbox (" + outgoing.length + ")");
    int i=0;
    for(; i<outgoing.length; ++i)
    {
      // Stopping at the first failure keeps the remaining messages in their original order.
      if (!sendImpl(outgoing[i], false)) break;
    }

    // if we failed on message i, create a new outbox with
    // all the remaining messages starting at i
    if (i < outgoing.length)
    {
      // For example, with 5 messages and the third one failing, i is 2, so rem holds messages 2 to
      // 4 (3 messages) and these are written back to the outbox. Messages 0 and 1 were already
      // saved to the sent folder, if there is one.
      Message[] rem = new Message[outgoing.length-i];
      System.arraycopy(outgoing, i, rem, 0, outgoing.length-i);
      try
      {
        if (isDebugOn()) debug("saving back to outbox (" + rem.length + ")");
        outbox.write(rem);
      }
      catch(Exception e)
      {
        Sys.alert(new Alert(4, this, "Could not restore to outbox", e));
      }
    }

    // if we completed all the messages
    // then create empty outbox
    else
    {
      // Every message was sent, so the outbox is emptied.
      outbox.clear();
    }
  }

/////////////////////////////////////////////////////////////////
// Commands
/////////////////////////////////////////////////////////////////

  protected void getCommands(Vector v)
  {
    // This command is added before the inherited ones.
    v.addElement(new NodeCommand(CMD_DELETE_OUTBOX, "deleteOutbox", 9));
    super.getCommands(v);
  }

  protected boolean doCommand(NodeCommandEvent ev)
  {
    switch(ev.getCommandId())
    {
      case CMD_DELETE_OUTBOX:
        deleteOutbox();
        return true;
    }
    return super.doCommand(ev);
  }

  public void deleteOutbox()
  {
    Sys.alert(new Alert(1, this, "Outbox deleted"));
    // Deletes the outbox file by its path rather than through the outbox MailFolder object.
    new File(Nre.platform().projectMail() + OUTBOX_FOLDER).delete();
  }

/////////////////////////////////////////////////////////////////
// Diagnostics
/////////////////////////////////////////////////////////////////

  public final boolean isDebugOn() { return getBoolean(DEBUG_ON); }
  public void debug(String msg) { System.out.println("MailService: " + msg); }
  public void debug(String msg, Message message)
  {
    try
    {
      // getSubject can throw; the fallback still prints the message text, with [null] in place of
      // the subject.
      System.out.println("MailService: " + msg + " [" + message.getSubject() + "]");
    }
    catch(Exception err)
    {
      System.out.println("MailService: " + msg + " [null]" );
    }
  }
/////////////////////////////////////////////////////////////////
// Misc
/////////////////////////////////////////////////////////////////

  public void dump()
  {
    super.dump();
    System.out.println("--- MailService ---");
    System.out.println("Providers:");
    // session is set only in startService, so dump needs the service to have started.
    Provider[] p = session.getProviders();
    for(int i=0; i<p.length; ++i) System.out.println("  " + p[i] + " " + p[i].getVersion());
    System.out.println("-------------------");
  }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  private Session session;
  private boolean alive;
  /**
   * The field is volatile so that run sees a replacement thread set by a later startService.
   */
  private volatile Thread thread;
  private MailFolder outbox, sent;
  /**
   * send fills this queue and only the run thread drains it.
   */
  private Queue queue = new Queue("MailQueue", 100);

/////////////////////////////////////////////////////////////////
// Node
/////////////////////////////////////////////////////////////////

  public NodeInfo getStaticInfo() { return nodeInfo; }

  /**
   * A non-static inner class, so it reads this service's USERNAME and PASSWORD properties
   * directly.
   */
  class MailServiceAuthenticator
    extends Authenticator
  {
    protected PasswordAuthentication getPasswordAuthentication()
    {
      if (isDebugOn()) System.out.println("MailService: Authenticator.getPasswordAuthentication");
      String userName = getString(USERNAME);
      String password = getString(PASSWORD);
      return new PasswordAuthentication(userName, password);
    }
  }

}
