/*
 * Exports the station's node tree over HTTP, either as a binary node set (format 0) or as XML (any
 * other format). serviceBackup streams the export to the response, and serviceBackupLocal and
 * backup write it to the project configuration file on this host. backupSubordinates starts one
 * background thread that asks each subordinate station in the address book to back itself up.
 * serviceSns and serviceXml pick a single node by the swid in the request URI. The backupSubs
 * field is the only state shared across requests and is read and cleared under this module's
 * monitor.
 */
package tridium.foundation.prism;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

import tridium.foundation.Alert;
import tridium.foundation.Station;
import tridium.foundation.Sys;
import tridium.foundation.TRuntimeException;
import tridium.foundation.dataspecies.DsAddress;
import tridium.foundation.dataspecies.DsDateTime;
import tridium.foundation.event.StatusLineEvent;
import tridium.foundation.net.TServlet;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeProperty;
import tridium.foundation.node.NodeSet;
import tridium.foundation.node.Swid;
import tridium.nre.Nre;
import tridium.nre.util.MimeConst;
import tridium.tools.DbAdmin;
import tridium.xml.node.NodeXmlGenerator;

/**
 * BackupModule.
 */
public class BackupModule
  extends PrismModule
{

////////////////////////////////////////////////////////////////
// Api
////////////////////////////////////////////////////////////////

  /**
   * Service a backup query.
   */
  public void serviceBackup(HttpServletRequest req, HttpServletResponse res)
    throws IOException
  {
    try
    {
      String query        = req.getQueryString();
      // A request without a query string passes null, which parseFormat treats like a missing
      // format field.
      Hashtable postParam = (query == null) ? null : HttpUtils.parseQueryString(query);
      int format          = parseFormat(postParam);

      // The content type is set before anything is written; on failure the catch turns the error
      // into an alert and a 500 response.
      res.setContentType(Nre.getDatabaseFormatMimeType(format).getBaseType());
      writeBackup(format, res.getOutputStream(), null);
    }
    catch(Exception e)
    {
      Sys.alert(new Alert(4, "Prism", "Could not perform backup", e));
      res.sendError(500, e.toString());
    }
  }

  /**
   * Service a query to initiate backup locally.
   */
  public void serviceBackupLocal(HttpServletRequest req, HttpServletResponse res)
    throws IOException
  {
    // Progress and errors go to the response as plain text lines, and the backup itself goes to a
    // file on this host.
    res.setContentType("text/plain");
    PrintWriter out = res.getWriter();

    try
    {
      String query        = req.getQueryString();
      Hashtable postParam = (query == null) ? null : HttpUtils.parseQueryString(query);
      int format          = parseFormat(postParam);

      // Only format 0 may be written on a flash file system; any other format gets an error line
      // instead of a backup.
      if (format != 0 && Nre.platform().isFlashFileSystem())
      {
        out.println("ERROR:  May only backup SNS to flash file system");
        out.flush();
        return;
      }

      // backup repeats the flash check, so direct callers of backup are held to the same rule.
      backup(format, out);
    }
    catch(Exception e)
    {
      Sys.alert(new Alert(4, "Prism", "Could not perform backup", e));
      res.sendError(500, e.toString());
    }
  }

  /**
   * Invoked by serviceBackupLocal().
   * Performs the server-side logic to write out the SNS to
   * a file, keeping the previous file as ".old".
   */
  public void backup(int format, PrintWriter out)
    throws Exception
  {
    if (format != 0 && Nre.platform().isFlashFileSystem())
      throw new IllegalArgumentException("Only SNS to flash file system");

    // With a configured file name of db, the export goes to db.new, the previous db becomes db.old
    // and db.new becomes db.
    String dbFileName = Nre.platform().projectConfig(format);
    String oldFileName = dbFileName + ".old";
    String newFileName = dbFileName + ".new";
    FileOutputStream outFile = new FileOutputStream(newFileName);
    try
    {
      // If the export throws, the rename steps below are skipped, so the existing file and its
      // .old copy stay as they were.
      writeBackup(format, outFile, out);
    }
    finally
    {
      if (outFile != null) outFile.close();
    }

    // Any older .old is deleted first so the current file can be renamed onto that name.
    File oldFile = new File(oldFileName);
    if (oldFile.exists()) oldFile.delete();
    File dbFile = new File(dbFileName);
    if (dbFile.exists()) dbFile.renameTo(oldFile);
    new File(newFileName).renameTo(dbFile);

    if (out != null)
    {
      out.println("**** Backed up: " + dbFileName + " [" + DsDateTime.currentDateTime() + "]");
      out.flush();
    }
  }

  /**
   * Parse the format= parameter for an HTTp-like query
   * string.
   */
  private final int parseFormat(Hashtable postParam)
  {
    String formatStr = TServlet.getPostField("format", postParam);
    // A missing format field gives 2, which writeBackup exports through the XML generator since
    // only 0 selects the binary node set.
    if (formatStr == null) return 2;
    return Nre.parseDatabaseFormat(formatStr);
  }

  /**
   * Invoked by serviceBackup() and backup() to write out
   * the SNS in binary or xml form.
   */
  private final void writeBackup(int format, OutputStream outFile, PrintWriter out)
    throws IOException
  {
    Station station = this.prism.getStation();
    // Format 0 writes the station alone as a binary node set; every other value produces XML.
    if (format == 0)
    {
      NodeSet.create(new Node[] { station }, false, false)
        .write(outFile);
    }
    else
    {
      NodeXmlGenerator gen = new NodeXmlGenerator(station);
      // out may be null, as it is when called from serviceBackup.
      gen.setTrace(out);
      gen.write(new PrintWriter(outFile));
    }
  }

  /**
   * Spawn a thread which backs up all the subordinates.
   * While the thread is running, further calls throw
   * TRuntimeException 504.
   */
  public synchronized void backupSubordinates(int format, PrintWriter trace)
    throws Exception
  {
    // A non-null backupSubs means a run is still in progress; the thread clears it under this same
    // monitor when it finishes.
    if (backupSubs != null) throw new TRuntimeException(504);
    backupSubs = new BackupSubsThread(this, format, trace);
    backupSubs.start();
  }

  /**
   * Backup a subordinate of this master to format
   * on the subordinate host.
   */
  public void backupSubordinate(int format, PrintWriter trace, DsAddress address)
    throws Exception
  {
    // log into sub and send backupHere command
    String host = address.getHostAddress();
    String user = address.getUserName();
    String pass = address.getPassword();
    // DbAdmin connects to the subordinate's host with the address book's user name and password
    // and has it back up locally in the given format.
    new DbAdmin(host, trace).backupHere(format, user, pass);
  }

  /**
   * Service of sns backups via URL.  URL's have these forms:
   *
   *   /prism/sns                    // redirect to self station
   *   /prism/sns/foo.sns            // backup foo
   */
  public void serviceSns(HttpServletRequest req, HttpServletResponse res)
    throws IOException
  {
    try
    {
      // parse swid here
      String swid = req.getRequestURI();
      String z = "/prism/sns";
      int dot;

      // "/prism/sns" is 10 characters, so URIs of 11 characters or fewer, namely "/prism/sns" and
      // "/prism/sns/", redirect to "/prism/sns/<station name>.sns".
      if (swid.length() <= 1+z.length())
      {
        String prim = ((Node)getStation()).getName();
        res.sendRedirect("/prism/sns" + '/' + prim + ".sns");
        return;
      }

      // For "/prism/sns/foo.sns" the first dot is at index 14, leaving "/prism/sns/foo".
      dot = swid.indexOf('.');
      if (dot > 0) swid = swid.substring(0, dot);

      // Drops "/prism/sns"; for "/prism/sns/foo.sns" this leaves the swid "/foo".
      swid = swid.substring(z.length()); // chop off BASE
      Node node = lookup(new Swid(swid));

      // An unknown swid gets 404 before the content type is set or any output is written.
      if (node == null)
      {
        res.sendError(404, "Invalid swid: "+ swid);
        return;
      }

      NodeSet nodeSet = NodeSet.create(new Node[] { node }, false, false);
      res.setContentType(MimeConst.SNS.toString());
      nodeSet.write(res.getOutputStream());
    }
    catch(Exception e)
    {
      Sys.alert(new Alert(4, "Prism", "Could not service sns", e));
      res.sendError(500);
    }
  }

  /**
   * HTTP GET service for retrieving the station
   * configuration in xml form:
   *
   *   /prism/xml/@101                   // backup /101 node
   *   /prism/xml/@101.classes           // backup class property
   */
  public void serviceXml(HttpServletRequest req, HttpServletResponse res)
    throws IOException
  {
    try
    {
      // parse swid and prop name
      String swid     = null;
      String prop     = null;
      String orig     = req.getRequestURI();
      // "/prism/xml" is 10 characters; for "/prism/xml/@101.classes" the identity is
      // "/@101.classes", and a bare "/prism/xml" becomes "/".
      String identity = orig.substring("/prism/xml".length());
      if (identity.length() < 1) identity = "/";
      // For "/@101.classes" the dot is at index 5, giving swid "/@101" and prop "classes"; with no
      // dot the whole identity is the swid.
      int dot = identity.indexOf('.');
      if (dot > 0)
      {
        swid = identity.substring(0, dot);
        prop = identity.substring(1+dot);
      }
      else
      {
        swid = identity;
      }

      // traverse node down to prop...
      Node node = lookup(new Swid(swid));
      // Both lookups finish before the content type is set and the writer is obtained, so a 404 or
      // 400 goes out before any XML is written.
      if (node == null)
      {
        res.sendError(404, "Invalid swid: "+ swid);
        return;
      }
      NodeProperty nodeProp = null;
      if (prop != null)
      {
        nodeProp = node.property(prop);
        if (nodeProp == null)
        {
          res.sendError(400, "Invalid prop: "+ prop);
          return;
        }
      }

      // definitely doing xml here
      res.setContentType("text/xml");
      PrintWriter out = res.getWriter();
      NodeXmlGenerator generator = new NodeXmlGenerator(node);
      // Without a property every property is wrapped in a nodeDump element; with one, only that
      // property is written, with no wrapper.
      if (prop == null)
      {
        out.println("<!-- " + identity + " -->");
        out.println("<nodeDump>");
        NodeProperty[] props = node.properties();
        for(int i = 0; i< props.length; ++i)
          generator.writeProperty(out, node, props[i], 0);
        out.println("</nodeDump>");
      }
      else
      {
        out.println("<!-- " + identity + " -->");
        generator.writeProperty(out, node, nodeProp, 0);
      }
      out.flush();
    }
    catch(Exception e)
    {
      Sys.alert(new Alert(4, "Prism", "Could not service xml", e));
      res.sendError(500);
    }
  }

////////////////////////////////////////////////////////////////
// Private
////////////////////////////////////////////////////////////////

  static class BackupSubsThread extends Thread
  {
    /**
     * Runs one pass over the address book for backupSubordinates, using the module for the station
     * and for each subordinate backup.
     */
    public BackupSubsThread(BackupModule x, int format, PrintWriter trace)
    {
      super("BackupSubsThread");
      this.module = x;
      this.format = format;
      this.trace = trace;
    }

    public void run()
    {
      try
      {
        // agent to update status line
        Node station = module.prism.getStation();
        // The station's handle tags every status line event from this run.
        int agent = station.getHandle();
        // A null trace falls back to standard output, so later trace calls need no null checks.
        if (trace == null) trace = new PrintWriter(System.out);
        station.dispatch(new StatusLineEvent(agent,
          "Backing up subordinates..."));

        // walk through addresses and backup
        trace.println("**** backupSubordinates ****");
        trace.flush();
        DsAddress[] addresses = module.prism.getStation().getAddressBook().getAddressList();
        int numTotal = 0;
        int numSuccess = 0;
        for(int i=0; i<addresses.length; ++i)
        {
          DsAddress a = addresses[i];
          // Null entries and non-subordinate addresses are skipped and not counted in numTotal.
          if (a == null) continue;
          if (!a.isSubordinate()) continue;

          // invoke backupSubordinate()
          numTotal++;
          String station2 = a.getStationName() + " [" + a.getHostAddress() + "]";
          // Each subordinate's failure is caught here, so one unreachable station does not stop
          // the rest.
          try
          {
            station.dispatch(new StatusLineEvent(agent,
              "Backing up " + station2 + "..."));
            trace.println("*** BACKING UP: " + station2);
            trace.flush();
            module.backupSubordinate(format, trace, a);
            station.dispatch(new StatusLineEvent(agent,
              "Backed up " + station2 + " successfully!"));
            trace.println("*** FINISHED: " + station2);
            numSuccess++;
          }
          catch(Exception e)
          {
            String reason = station2 + ": " + e;
            trace.println("*** FAILED: " + reason);
            station.dispatch(new StatusLineEvent(agent,
              "FAILED to backup " + reason));
          }
          trace.flush();
        }

        // finished
        String msg;
        // With three subordinates and one failure this reports "Backed up 2 of 3 stations." at
        // level 4; with no subordinates 0 equals 0 and success is reported.
        if (numSuccess == numTotal)
        {
          msg = "Successfully backed up " + numSuccess + " stations";
          station.dispatch(new StatusLineEvent(agent, 2, msg));
        }
        else
        {
          msg = "Backed up " + numSuccess + " of " +numTotal+ " stations.";
          station.dispatch(new StatusLineEvent(agent, 4, msg));
        }
        trace.println("**** " + msg);
        trace.flush();
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        // Cleared in finally, under the module's monitor, so even a failed run lets
        // backupSubordinates start a new one.
        synchronized(module) { module.backupSubs = null; }
      }
    }

    private final BackupModule module;
    private int format;
    private PrintWriter trace;
  }

  /**
   * Non-null only while a subordinate backup thread is running.
   */
  private BackupSubsThread backupSubs;

////////////////////////////////////////////////////////////////
// Constructor Support
////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public BackupModule(Prism prism)
  {
    super(prism);
  }

}
