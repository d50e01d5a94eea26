package tridium.tools;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

import tridium.StationFixture;
import tridium.foundation.Alert;
import tridium.foundation.ErrorHandler;
import tridium.foundation.Sys;
import tridium.nre.Nre;

/**
 * The station command and its boot failure.
 */
public class StationMainTest
{
  /** The README's start command stops at the licence check. */
  @Test public void startCommandStopsAtLicence()
    throws Exception
  {
    File home = StationFixture.home();
    ProcessBuilder pb = new ProcessBuilder("sh", new File(home, "bin/station").getPath(), "demo");
    pb.environment().put("CLASSPATH", System.getProperty("java.class.path"));
    pb.environment().put("NRE_HOME", home.getPath() + "/");
    pb.redirectErrorStream(true);
    Process p = pb.start();
    // All output is read before waitFor, so the child never blocks on a full pipe.
    String out = new String(p.getInputStream().readAllBytes());
    // The start command exits with 255 when the licence check stops it.
    assertEquals(out, 255, p.waitFor());
    assertTrue(out, out.contains("Station not licensed"));
    assertFalse(out, out.contains("Station started"));
  }

  /** A missing config.db is the boot failure, with its alert. */
  @Test public void missingDatabaseFailsBoot()
    throws Exception
  {
    StationFixture.home();
    // The project "missing" has no config.db.
    Nre.platform().setProject("missing");
    final Vector alerts = new Vector();
    // records alerts instead of ending the VM on a fatal one
    Sys.install(new ErrorHandler()
    {
      public void report(Alert alert) { alerts.addElement(alert.toString()); }
    });
    // attemptBoot is private, and it returns its failure as a Throwable rather than throwing it.
    Method attemptBoot = StationMain.class.getDeclaredMethod("attemptBoot");
    attemptBoot.setAccessible(true);
    Throwable err = (Throwable)attemptBoot.invoke(new StationMain(new String[] { "missing" }));
    assertNotNull(err);
    assertTrue(alerts.toString(), alerts.toString().contains("Project database does not exist"));
  }
}
