package tridium.tools;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tridium.StationFixture;
import tridium.foundation.Station;
import tridium.foundation.Sys;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeSet;
import tridium.foundation.prism.Prism;
import tridium.nre.Nre;
import tridium.pstore.FilePStore;

/**
 * The /recover start rebuilds a corrupt config.db from config.sns through
 * the dbadmin command, and backupHere has a second local station back
 * itself up.
 */
public class DbAdminTest
{
  static Station station;
  static NodeSet snapshot;

  /** StationMain.bootPStore with /recover, the licence check aside. */
  @BeforeClass public static void recover()
    throws Exception
  {
    StationFixture.home();
    // The snapshot is read before config.db is overwritten. It is the reference for the node
    // comparison after recovery.
    snapshot = read(Nre.platform().projectConfigSns());
    // 1024 zero bytes replace config.db so the store no longer opens.
    FileOutputStream out = new FileOutputStream(Nre.platform().projectConfigDb());
    out.write(new byte[1024]);
    out.close();

    // attemptBoot: the corrupt store does not open
    FilePStore p = new FilePStore(Nre.platform().projectConfigDb());
    // Opening must throw. Closing then releases the file before dbadmin rewrites it.
    try { p.openPStore(); fail(); }
    catch (Exception e) { p.closePStore(); }

    // attemptRecovery, then attemptBoot again
    Sys.snsRecovery = true;
    // Recovery rebuilds config.db from config.sns and leaves the old file as config.db.old, which
    // recoversFromSns checks.
    Nre.platform().system("dbadmin demo c sns db /v /q");
    station = StationFixture.boot();
  }

  @Test public void recoversFromSns()
  {
    assertTrue(station.getBoolean(Station.IS_RUNNING));
    Prism prism = station.session().prism();
    int n = 0;
    // Every snapshot node must come back under the same handle with the same class and name. n > 1
    // ensures more than one node was compared.
    for (Enumeration e = snapshot.getNodes(); e.hasMoreElements(); ++n)
    {
      Node s = (Node)e.nextElement();
      Node b = prism.lookup(s.getHandle());
      assertEquals(s.getClass(), b.getClass());
      assertEquals(s.getName(), b.getName());
    }
    assertTrue(n > 1);
    assertTrue(new File(Nre.platform().projectConfigDb() + ".old").exists());
  }

  @Test public void backupHere()
    throws Exception
  {
    // Deleted first, so a config.sns found afterwards was written by this backup.
    File sns = new File(subordinate(), "stations/demo/config.sns");
    sns.delete();
    StringWriter trace = new StringWriter();
    new DbAdmin(host, new PrintWriter(trace)).backupHere(0, "admin", "admin");
    assertTrue(trace.toString(), trace.toString().contains("Backed up"));
    assertEquals(snapshot.size(), read(sns.getPath()).size());
  }

  @Test public void backupHereRefusedLogin()
    throws Exception
  {
    subordinate();
    try
    {
      new DbAdmin(host, new PrintWriter(new StringWriter())).backupHere(0, "admin", "wrong");
      fail();
    }
    catch (Exception e)
    {
      // A wrong password is refused with HTTP 401 in the message.
      assertTrue(e.getMessage(), e.getMessage().contains("401"));
    }
  }

////////////////////////////////////////////////////////////////
// A second local station
////////////////////////////////////////////////////////////////

  /** Start the subordinate once; its home. */
  public static synchronized File subordinate()
    throws Exception
  {
    // Synchronized, so only one subordinate is started. Its output is read until the line
    // "subordinate <port> <home>". If the process ends without that line, host stays null and the
    // assertion fails.
    if (subordinate == null)
    {
      // Same classpath; the child runs this class's main. Standard error is merged so one reader
      // drains both streams.
      subordinate = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
        DbAdminTest.class.getName()).redirectErrorStream(true).start();
      BufferedReader in = new BufferedReader(new InputStreamReader(subordinate.getInputStream()));
      for (String line; (line = in.readLine()) != null; )
      {
        if (!line.startsWith("subordinate ")) continue;
        String[] f = line.split(" ");
        host = "127.0.0.1:" + f[1];
        subordinateHome = new File(f[2]);
        break;
      }
      assertNotNull("subordinate did not start", host);
      // keep draining its console so it never blocks
      new Thread()
      {
        public void run()
        {
          try { while (in.readLine() != null); }
          catch (Exception e) { }
        }
      }.start();
    }
    return subordinateHome;
  }

  @AfterClass public static void stopSubordinate()
  {
    // Ends the child at class end; otherwise it sleeps ten minutes before exiting.
    if (subordinate != null) subordinate.destroy();
  }

  /** The subordinate station: boots the shipped station and tells where. */
  public static void main(String[] args)
    throws Exception
  {
    StationFixture.boot();
    System.out.println("subordinate " + StationFixture.port() + " " + StationFixture.home());
    // Keeps the subordinate alive for ten minutes (600000 ms).
    Thread.sleep(600000);
  }

  static Process subordinate;
  public static String host;
  static File subordinateHome;

  static NodeSet read(String file)
    throws Exception
  {
    NodeSet ns = new NodeSet();
    InputStream in = new FileInputStream(file);
    ns.read(in);
    in.close();
    return ns;
  }
}
