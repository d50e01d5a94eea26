package tridium.tools;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Enumeration;

import tridium.foundation.Handle;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeSet;
import tridium.foundation.prism.PrismConst;
import tridium.nre.Nre;
import tridium.nre.net.HttpConnection;
import tridium.nre.net.HttpConst;
import tridium.pstore.FilePStore;
import tridium.util.CmdLine;

/**
 * DbAdmin is the station database tool.  From the command line it rebuilds
 * a station's config.db from its config.sns snapshot (the /recover boot runs
 * it); as an object it asks a station over the network to back itself up
 * (a master backing up its subordinates).
 */
public class DbAdmin
    extends CmdLine
{

////////////////////////////////////////////////////////////////
// Command line
////////////////////////////////////////////////////////////////

  public void dumpUsage()
  {
    println("");
    println("usage: dbadmin <stationDir> c sns db [/v] [/q]");
    println("  <stationDir> - station directory of the database");
    println("  c sns db     - convert config.sns into a new config.db");
    println("  /v           - verbose: list each node written");
    println("  /q           - quiet: replace config.db without asking");
  }

  public void doIt()
  {
    String project = getArg(0);
    // Only the exact words "c sns db" are accepted. Anything else prints the usage and stops.
    if (!getArg(1).equals("c") || !getArg(2).equals("sns") || !getArg(3).equals("db"))
    {
      dumpUsage();
      bomb("Invalid arguments");
    }

    // a tool VM: the store locks are taken as a tool, no station is started
    sysToolInit(project);
    try
    {
      snsToDb(checkQual("/v"), checkQual("/q"));
    }
    catch (Throwable e)
    {
      bomb("Cannot convert sns to db", e);
    }
  }

  /**
   * Read the project's config.sns and write every node of it, keyed by
   * handle, into a fresh config.db.  The store is built beside the old one
   * as ".new" and rotated in the way BackupModule rotates its backups, so the
   * old database is kept as ".old".
   */
  private final void snsToDb(boolean verbose, boolean quiet)
    throws Exception
  {
    String snsName = Nre.platform().projectConfigSns();
    String dbName  = Nre.platform().projectConfigDb();
    File dbFile = new File(dbName);
    // With /q the replacement goes ahead without a prompt. A refusal returns before any file is
    // touched.
    if (dbFile.exists() && !confirm("Replace " + dbName + "?", quiet))
      return;

    // read the snapshot
    println("Reading " + snsName);
    NodeSet nodeSet = new NodeSet();
    InputStream in = new BufferedInputStream(new FileInputStream(snsName));
    try
    {
      nodeSet.read(in);
    }
    finally
    {
      in.close();
    }

    // write each node into a new store
    File newFile = new File(dbName + ".new");
    // A leftover ".new" from an earlier run is removed so the store starts empty.
    if (newFile.exists()) newFile.delete();
    FilePStore pstore = new FilePStore(newFile);
    pstore.createPStore();
    try
    {
      Enumeration e = nodeSet.getNodes();
      while (e.hasMoreElements())
      {
        Node node = (Node)e.nextElement();
        pstore.create(node.getHandle(), node);
        if (verbose)
          println("  " + Handle.toString(node.getHandle()) + " " + node.getName() +
            " [" + node.getClass().getName() + "]");
      }
      // Sync runs before close so every node is on disk before the files are renamed.
      pstore.sync();
    }
    finally
    {
      pstore.closePStore();
    }

    // rotate: config.db -> config.db.old, config.db.new -> config.db
    File oldFile = new File(dbName + ".old");
    // renameTo does not replace an existing file on every platform, so the old target is removed
    // first.
    if (oldFile.exists()) oldFile.delete();
    if (dbFile.exists()) dbFile.renameTo(oldFile);
    // If this rename fails, config.db has already moved to ".old". The data survives in ".old" and
    // ".new".
    if (!newFile.renameTo(dbFile))
      throw new Exception("Cannot rename " + newFile + " to " + dbFile);
    println("**** Converted " + nodeSet.size() + " nodes: " + snsName + " -> " + dbName);
  }

  public static void main(String[] args)
  {
    (new DbAdmin(args)).doIt();
  }

////////////////////////////////////////////////////////////////
// Remote backup
////////////////////////////////////////////////////////////////

  /**
   * Log in to the station at host ("name[:port]") as user and have it back
   * itself up in format (0 SNS, 2 XML) into its own station directory.  The
   * station's backup report is copied to the trace; a refused login, a
   * failed request or an ERROR line from the station is thrown.
   */
  public void backupHere(int format, String user, String pass)
    throws Exception
  {
    // host may carry a port, e.g. "station1:8080". The backup format goes in the query string.
    URL url = new URL("http://" + host + PrismConst.BACKUP_LOCAL_URI + "?format=" + format);
    trace.println("  backupHere: " + url);
    trace.flush();

    HttpConnection conn = new HttpConnection(url);
    try
    {
      int response = conn.open(user, pass);
      // Any status but 200 is thrown, including a refused login.
      if (response != 200)
        throw new Exception("Invalid response: " + response + " " + HttpConst.getReasonPhrase(response));

      // the station answers with text/plain lines and closes the connection
      BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
      String line;
      while ((line = in.readLine()) != null)
      {
        trace.println("  " + line);
        trace.flush();
        // The station reports a failed backup inside a 200 response, so the body must be scanned.
        // The first ERROR line ends the read.
        if (line.startsWith("ERROR")) throw new Exception(line.trim());
      }
    }
    finally
    {
      conn.close();
    }
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public DbAdmin(String[] args)
  {
    super(args);
  }

  /**
   * Constructor used only for backupHere; it has no command line.
   */
  public DbAdmin(String host, PrintWriter trace)
  {
    super(null);
    this.host = host;
    this.trace = trace;
  }

  private String host;
  private PrintWriter trace;
}
