package tridium.services;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import tridium.StationFixture;
import tridium.apps.ProgramNode;
import tridium.foundation.Sys;
import tridium.foundation.prism.Prism;
import tridium.nre.Nre;
import tridium.pstore.FilePStore;

/**
 * E-mail: a program's mailSend goes through the station's MailService to an
 * SMTP responder on 127.0.0.1; refused mail waits in outbox.mbx and is retried.
 */
public class MailJobTest
{
  static ServerSocket smtp;
  static Vector mails = new Vector();
  static volatile boolean refuse;
  static Prism prism;

  @BeforeClass
  public static void boot()
    throws Exception
  {
    // Port 0 lets the system pick a free port. The socket is bound to loopback only, with a
    // backlog of 5.
    smtp = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
    Thread t = new Thread() { public void run() { serve(); } };
    // Daemon, so the endless accept loop does not keep the JVM alive after the tests.
    t.setDaemon(true);
    t.start();

    // point the stored MailService (handle 10) at the responder, then boot
    StationFixture.home();
    // The stored service is edited before boot, so the station starts with these settings.
    FilePStore p = new FilePStore(Nre.platform().projectConfigDb());
    p.openPStore();
    MailService m = (MailService)p.read(10);
    m.setString(MailService.SMTP_HOST, "127.0.0.1:" + smtp.getLocalPort(), 0);
    m.setBoolean(MailService.ENABLED, true, 0);
    m.setInt(MailService.OUTBOX_RETRY_TIME, 1, 0);    // the least: a minute
    p.update(10, m);
    p.closePStore();
    prism = StationFixture.boot().prism();
  }

  /** A tiny SMTP server: records each message's data; refuses senders while refuse is set. */
  static void serve()
  {
    // Serves one connection at a time. Any I/O error ends only that connection, and the loop
    // accepts the next.
    while (true)
    try (Socket s = smtp.accept())
    {
      // ISO-8859-1 maps every byte to one char, so no input is ever malformed.
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
      PrintWriter out = new PrintWriter(s.getOutputStream(), true);
      out.print("220 test\r\n"); out.flush();
      StringBuffer data = null;
      for (String line; (line = in.readLine()) != null; )
      {
        // Every command gets "250 ok" unless a case below differs. A refused MAIL gets 451, a
        // transient code, so the client keeps the mail and retries.
        String r = "250 ok";
        // Inside DATA, lines are collected until the lone "." ends the message. The "." itself is
        // then answered with "250 ok".
        if (data != null)
        {
          if (!line.equals(".")) { data.append(line).append('\n'); continue; }
          mails.addElement(data.toString());
          data = null;
        }
        else if (line.startsWith("MAIL") && refuse) r = "451 try later";
        else if (line.startsWith("DATA")) { data = new StringBuffer(); r = "354 go"; }
        else if (line.startsWith("QUIT")) r = "221 bye";
        out.print(r + "\r\n"); out.flush();
      }
    }
    catch (Exception e) { }
  }

  static String mbx(String name)
    throws Exception
  {
    File f = new File(Nre.platform().projectMail() + name);
    // A mailbox file that does not exist reads as "", so the checks treat it as empty.
    return f.exists() ? new String(Files.readAllBytes(f.toPath()), "ISO-8859-1") : "";
  }

  /** Wait up to ms for the n-th mail, then for the folder to hold the text. */
  static void await(int n, String folder, String text, long ms)
    throws Exception
  {
    long end = System.currentTimeMillis() + ms;
    // Returns quietly on timeout; the assertions that follow report the failure.
    while ((mails.size() < n || !mbx(folder).contains(text)) && System.currentTimeMillis() < end)
      Thread.sleep(100);
  }

  @Test
  public void programMailIsSentOrKeptInOutboxAndRetried()
    throws Exception
  {
    ProgramNode p = (ProgramNode)StationFixture.paste(prism, 0, new ProgramNode(), "mailer");
    // the engine runs the program every cycle: it mails once per change of n
    p.build("input int n\nint last\nif n != last\n  last = n\n" +
      "  mailSend(\"op@example.com\", \"Boiler\", \"pressure low\")\nendif\n");

    // nDefault: the input is not linked
    p.setInt(21, 1, p.getHandle());
    await(1, MailService.SENT_FOLDER, "pressure low", 10000);
    assertEquals(1, mails.size());
    // The recorded data includes the headers, so the subject line is there.
    assertTrue((String)mails.elementAt(0), ((String)mails.elementAt(0)).contains("Subject: Boiler"));
    assertTrue(mbx(MailService.SENT_FOLDER).contains("pressure low"));

    // refused: kept in the outbox until the retry (at least a minute after the last check)
    refuse = true;
    p.setInt(21, 2, p.getHandle());
    await(1, MailService.OUTBOX_FOLDER, "pressure low", 10000);
    assertTrue(mbx(MailService.OUTBOX_FOLDER).contains("pressure low"));
    refuse = false;
    // Waits up to 70 s (700 × 100 ms), since the retry comes a minute or more after the last
    // check. Stops once the second mail is in and the outbox is empty.
    for (int i = 0; i < 700 && (mails.size() < 2 || mbx(MailService.OUTBOX_FOLDER).length() > 0); ++i)
      Thread.sleep(100);
    assertEquals(2, mails.size());
    assertEquals("", mbx(MailService.OUTBOX_FOLDER));
  }

  /** A recipient list that ends with a separator and a space is sent to its one address. */
  @Test
  public void listEndingInSeparatorIsSent()
    throws Exception
  {
    // The tests share the static mails vector and may run in either order, so the count is taken
    // relative to the current size.
    int n = mails.size();
    ((MailService)Sys.service(10)).send("op@example.com; ", "Pump", "pump stopped");
    await(n + 1, MailService.SENT_FOLDER, "pump stopped", 10000);
    assertEquals(n + 1, mails.size());
    assertTrue(mbx(MailService.SENT_FOLDER).contains("pump stopped"));
    // the other case counts mails from none
    mails.removeElementAt(n);
  }
}
