/*
 * Starts a station from the command line: main wraps the argument array, and doIt checks the
 * license, reads the station directory and qualifiers, sets the platform project and calls
 * Sys.init before booting. Booting uses the sns file when /sns is given, or else the project's
 * config database. If the database boot fails, a dbadmin recovery command runs and the boot is
 * tried once more. The project name sits in a static field so getProject can serve it without an
 * instance.
 */
package tridium.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.StringTokenizer;

import tridium.foundation.Alert;
import tridium.foundation.Sys;
import tridium.foundation.net.TWebServer;
import tridium.nre.DriverException;
import tridium.nre.LicenseException;
import tridium.nre.Nre;
import tridium.nre.drivers.DialUpDriver;
import tridium.pstore.FilePStore;
import tridium.util.CmdLine;

public class StationMain
    extends CmdLine
{
  public void dumpUsage()
  {
    println("");
    println("usage: station <stationDir> [/sns]");
    println("  <stationDir> - station directory for database");
    println("  /recover     - attempt recovery from sns file if can't");
    println("                 boot from config.db");
    println("  /sns         - boot the station from sns file and");
    println("                 shutdown when power is lost");
  }

  public void doIt()
  {
    try
    {
      // A failed license check raises a severity 8 alert, which is fatal: the station exits.
      Nre.license().checkFeature("coreRuntime");
    }
    catch (DriverException e)
    {
      Sys.alert(new Alert(8, null, "Station not licensed", e.getLoadError()));
    } 
    catch (LicenseException e)
    {
      Sys.alert(new Alert(8, null, "Station not licensed", e));
    }

    int i = 0;
    // The first positional argument is the station directory, stored before anything calls
    // getProject.
    project = getArg(i++);

    // Each of these qualifiers is optional and only sets a debug or launch flag before booting
    // starts.
    if (checkQual("/dumpFiles")) TWebServer.dumpFiles = true;
    if (checkQual("/dumpRequests")) TWebServer.dumpRequests = true;
    if (checkQual("/dumpResponses")) TWebServer.dumpResponses = true;
    if (checkQual("/dialDebug")) ((DialUpDriver)Nre.driver("dialup")).setDebug(true);
    if (checkQual("/adminLaunch")) Sys.adminLaunch = true;

    // A value such as de_CH is split on underscores into language de and country CH. Any exception
    // is printed, and startup goes on with the default locale unchanged.
    String loc = checkParam("/locale");
    if (loc != null)
    {
      try
      {
        String lang = null;
        String country = "";
        String variant = "";

        StringTokenizer tokens = new StringTokenizer(loc, "_");

        if (tokens.hasMoreTokens())
          lang = tokens.nextToken();
        if (tokens.hasMoreTokens())
          country = tokens.nextToken();
        if (tokens.hasMoreTokens())
          variant = tokens.nextToken(); // variant is ignored

        Locale locale = new Locale(lang, country);
        System.out.println(
          new StringBuffer()
          .append("Setting locale to ")
          .append(loc.toString())
          .append(".").toString());
        Locale.setDefault(locale);
      }
      catch (Exception exc)
      {
        exc.printStackTrace();
      }
    }

    boolean sns = checkQual("/sns");

    System.out.println("Tridium Niagara Station, r" + Nre.getCoreRelease() + " [" + project + "]");
    // This must precede booting, because attemptBoot asks the platform for the project's config
    // database path.
    Nre.platform().setProject(project);
    Sys.init(0);

    // actually boot the system
    if (sns) bootSns();
    else     bootPStore(project);
  }

  private final void bootSns()
  {
    try
    {
      Sys.bootLocalSns();
      createQNXDbFile("sns");
    }
    catch (Throwable e)
    {
      Sys.alert(new Alert(8, null, "Cannot boot station from sns", e));
    }
  }

  private final void bootPStore(String project)
  {
    // first attempt at booting
    Throwable err = attemptBoot();
    if (err == null) return;

    // first failed attempt -- the alert is less severe when /recover is given;
    // recovery is attempted either way
    int type = (checkQual("/recover")) ? 2 : 8;
    Sys.alert(new Alert(type, null, "Boot failed", err));
    attemptRecovery(project);

    // second attempt at booting
    if ((err = attemptBoot()) != null)
      Sys.alert(new Alert(8, null, "Cannot boot station!", err));
  }

  /**
   * Returns the failure rather than throwing it, so bootPStore can raise an alert, run recovery
   * and retry. Null means the station booted from the database.
   */
  private final Throwable attemptBoot()
  {
    FilePStore p = null;
    try
    {
      String qualifiedPStoreName = Nre.platform().projectConfigDb();
      p = new FilePStore(qualifiedPStoreName);
      if (!p.exists())
      {
        Sys.alert(
          new Alert(8, null, "Project database does not exist: " +
          qualifiedPStoreName));
      }
      p.openPStore();
      Sys.bootLocalLoad(p);
      createQNXDbFile("db");
      return null;
    }
    catch (Throwable local)
    {
      // Errors from closing are swallowed, so the caller gets the original boot failure.
      try
      {
        p.closePStore();
      }
      catch (Exception e)
      {
        ;
      }

      return local;
    }
  }

  private final void attemptRecovery(String project)
  {
    try
    {
      // The recovery flag is set before the dbadmin command runs, and bootPStore calls attemptBoot
      // again afterwards.
      Sys.snsRecovery = true;
      Sys.alert(new Alert(1, null, "Attempt SNS backup recovery"));
      String c = "dbadmin " + project + " c sns db /v /q";
      Nre.platform().system(c);
    }
    catch (Exception e)
    {
      Sys.alert(new Alert(8, null, "Cannot boot station; recovery failed!", e));
    }
  }

  public static String getProject()
  {
    return project;
  }

  public static void main(String[] args)
  {
    (new StationMain(args)).doIt();
  }

  public void createQNXDbFile(String format)
  {
    // Writes only when os.name, lowercased, is exactly qnx. The file
    // /tmp/station_<project>_dbFormat then holds sns or db, recording which source booted. A write
    // failure is only printed.
    if (System.getProperty("os.name").toLowerCase().equals("qnx"))
    {
      try
      {
        File formatFile =
          new File("/tmp/station_" + getProject() + "_dbFormat");
        PrintWriter writer =
          new PrintWriter(new FileOutputStream(formatFile));
        writer.print(format);
        writer.flush();
        writer.close();
      }
      catch (Exception e)
      {
        System.out.println("Failed to create QNX db format file! " + e);
      }
    }
  }

  public StationMain(String[] args)
  {
    super(args);
  }

  /**
   * Static so getProject works without an instance; it is null until doIt has run.
   */
  private static String project;
}
