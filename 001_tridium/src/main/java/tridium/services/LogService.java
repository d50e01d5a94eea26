/*
 * Runs as a node service that serves log and archive records through two servlets and writes
 * archived record sets into a local database schema. initService must run before startService and
 * archive, because it creates the ArchiveDaemon, the RemoteArchiveHandler and both servlets those
 * calls use. archiveLocal takes a DxSet tagged with a swid attribute and hands it to every
 * registered LogArchiveHandlerServiceNode. It then inserts the set into a table named from that
 * swid and reports the last row's timestamp to the lazily built IncomingArchives. Commands and
 * triggers both route to archiveAll and clearLastDailyArchive, and getRecords reads from the
 * archive or the live logs depending on archiveMode.
 */
package tridium.services;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

import tridium.datax.DxSet;
import tridium.datax.sql.DxSqlUtil;
import tridium.datax.types.DxString;
import tridium.foundation.Alert;
import tridium.foundation.Service;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsAddresses;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.dataspecies.DsTime;
import tridium.foundation.dataspecies.DsTimestamp;
import tridium.foundation.dataspecies.DsTrigger;
import tridium.foundation.dataspecies.DsUserSecurityMask;
import tridium.foundation.enum_.ArchiveModeEnum;
import tridium.foundation.enum_.EngUnitsEnum;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.node.NodeInfo;
import tridium.foundation.node.TriggerData;
import tridium.log.Log;
import tridium.log.LogArchiveHandlerServiceNode;
import tridium.log.service.ArchiveAccessServlet;
import tridium.log.service.ArchiveDaemon;
import tridium.log.service.IncomingArchives;
import tridium.log.service.LogAccessServlet;
import tridium.log.service.RemoteArchiveHandler;
import tridium.nre.Nre;
import tridium.util.SqlUtil;

/**
 * LogService provides log access and archiving support.
 *
 */
public class LogService
  extends Service
{

/////////////////////////////////////////////////////////////////
// Constants
/////////////////////////////////////////////////////////////////

  public static String ARCHIVE_SCHEMA = "archive";

/////////////////////////////////////////////////////////////////
// Commands
/////////////////////////////////////////////////////////////////

  public static final int CMD_CLEAR_LAST_DAILY_ARCHIVE = 1001;
  public static final int CMD_ARCHIVE_ALL = 1002;

/////////////////////////////////////////////////////////////////
// NodeInfo
/////////////////////////////////////////////////////////////////

  public static final int FIRST_INDEX = 5;
  /**
   * Property indexes run from FIRST_INDEX 5 through LAST_INDEX 14 (5 + 9). A new property must
   * take the next index and LAST_INDEX must move with it, since nodeInfo is built with LAST_INDEX.
   */
  public final static int LOG_URL_PREFIX = FIRST_INDEX;
  public final static int ARCHIVE_URL_PREFIX = FIRST_INDEX + 1;
  public final static int ARCHIVE_MODE = FIRST_INDEX + 2;
  public final static int ARCHIVE_ADDRESS = FIRST_INDEX + 3;
  public final static int ARCHIVE_TIME = FIRST_INDEX + 4;
  public final static int LAST_DAILY_ARCHIVE = FIRST_INDEX + 5;
  public final static int MIN_RETRY_TIME = FIRST_INDEX + 6;
  public final static int MAX_RETRY_TIME = FIRST_INDEX + 7;
  public static final int DO_ARCHIVE_ALL_TRIGGER = FIRST_INDEX + 8;
  public static final int DO_CLEAR_LAST_DAILY_ARCHIVE_TRIGGER = FIRST_INDEX + 9;
  public static final int LAST_INDEX = DO_CLEAR_LAST_DAILY_ARCHIVE_TRIGGER;


  protected static final NodeInfo nodeInfo = new NodeInfo(Service.nodeInfo, LAST_INDEX);

  static
  {
    // Index 4 lies below FIRST_INDEX, so it is not one of the properties added in this block; only
    // its default text is replaced here.
    nodeInfo.property(4).setDefaultValue(new DsString("Provides log support."));

    nodeInfo.add(LOG_URL_PREFIX, "logUrlPrefix", 9,
      4, 6,
      new DsString("log"));
    nodeInfo.add(ARCHIVE_URL_PREFIX, "archiveUrlPrefix", 9,
      4, 6,
      new DsString("archive"));
    nodeInfo.add(ARCHIVE_MODE, "archiveMode", 19,
      4, 4,
      new DsEnum(ArchiveModeEnum.ARCHIVE_DISABLED));
    nodeInfo.add(ARCHIVE_ADDRESS, "archiveAddress", 23,
      4, 4,
      new DsAddresses(null, true));
    nodeInfo.add(ARCHIVE_TIME, "archiveTime", 60,
      4, 4,
      new DsTime(2, 0, 0, 0));
    nodeInfo.add(LAST_DAILY_ARCHIVE, "lastDailyArchive", 62,
      4, 4,
      new DsTimestamp());

    // The retry bounds default to 5 and 15, and their unit is fixed to minutes.
    nodeInfo.add(MIN_RETRY_TIME, "minRetryTime", 5,
      4, 4,
      new DsInteger(5)).addFacets()
      .setFixedEngUnits(EngUnitsEnum.MINUTES);

    nodeInfo.add(MAX_RETRY_TIME, "maxRetryTime", 5,
      4, 4,
      new DsInteger(15)).addFacets()
      .setFixedEngUnits(EngUnitsEnum.MINUTES);

    // Both trigger properties are dispatched by doHandleTrigger to the same methods that doCommand
    // runs for the two commands.
    nodeInfo.add(DO_ARCHIVE_ALL_TRIGGER, "doArchiveAllTrigger", 63,
      8, 32,
      new DsTrigger());
    nodeInfo.add(DO_CLEAR_LAST_DAILY_ARCHIVE_TRIGGER, "doClearLastDailyArchiveTrigger", 63,
      8, 32,
      new DsTrigger());
  }

/////////////////////////////////////////////////////////////////
// Basics
/////////////////////////////////////////////////////////////////

  public LogService()
  {
  }

/////////////////////////////////////////////////////////////////
// API
/////////////////////////////////////////////////////////////////

  /**
   * Add to archive queue.
   */
  public void archive(Log log)
  {
    // This only queues the log. archiveDaemon is created in initService, so calling this before
    // initService throws NullPointerException.
    archiveDaemon.addToArchiveList(log);
  }

  public ArchiveModeEnum getArchiveMode()
  {
    return (ArchiveModeEnum)getEnum(ARCHIVE_MODE);
  }
  
  public ArchiveDaemon getArchiveDaemon()
  {
     return archiveDaemon;
  }
  
  public IncomingArchives getIncomingArchives()
  {
     // The instance is built on first use. If init throws, the stack trace is printed and the
     // instance is still kept and returned, so init is not tried again on later calls.
     if (incomingArchives==null) {
        incomingArchives = new IncomingArchives();
        try {
           incomingArchives.init(this);
        }
        catch(Exception e) { e.printStackTrace(); }
     }
     
     return incomingArchives;
  }
  

/////////////////////////////////////////////////////////////////
// Archive Local
/////////////////////////////////////////////////////////////////

  /**
   * Archive LogRec to local Archive database.
   */
  public synchronized void archiveLocal(DxSet set)
    throws Exception
  {
    Connection conn = null;
    try
    {
      // get database
      if (dbService==null)
      {
        // The service is looked up once and cached. stopService clears the cache, so the first
        // archive after a restart looks it up again.
        dbService = (DatabaseService)Sys.service(4);
      }

      // get a connection
      conn = dbService.getConnection();

      // check schema
      SqlUtil.checkSchema(conn, ARCHIVE_SCHEMA);

      // construct table name
      String swid = set.getAttribute("swid").getString();
      // The swid comes from the set's attribute, which getRecords also sets on the sets it
      // returns.
      String name = SqlUtil.swidToTable(swid);
      trace("  archiveLocal: " + swid);

      // call each archive handler to archive
      for(int i=0; i<logArchiveHandlers.size(); ++i)
        ((LogArchiveHandlerServiceNode)logArchiveHandlers.elementAt(i)).enqueue(set);

      // try to archive; attempt to fix database
      // on error and try again once more
      for(int retry = 0; ; ++retry) {
        // The handlers above receive the set before this insert, so they get it even if the local
        // insert fails. The first pass inserts directly. On failure, the second pass runs
        // checkTable against the set's metadata and then inserts again; a second failure is
        // rethrown, so there are at most two inserts.
        try {
          // insert into database
          if (retry != 0)
            DxSqlUtil.checkTable(conn, ARCHIVE_SCHEMA, name, set.getMetaData());
          dbService.insert(conn, ARCHIVE_SCHEMA, name, set);
          break;
        }
        catch(Exception e) {
          if (retry == 0) continue;
          throw e;
        }
      }
      
      // determine last log record timestamp of this update,
      // -1 if the set has no rows
      long ts = -1;
      // With no rows ts stays -1. With N>0 rows it is the tstamp of row N-1, the last
      // row.
      if (set.getRowCount()>0)
      {
        // The reported timestamp comes from the last row alone, so it depends on the set's row
        // order. For example, rows stamped 100, 200 and 300 report 300.
        int tstampCol = set.getMetaData().getRequiredColumnIndex("tstamp");
        ts = set.getRow(set.getRowCount()-1).getTimestamp(tstampCol);
      }
      
      // call archive
      getIncomingArchives().archived(swid, ts);

      trace("  success!");
    }
    catch(Exception e)
    {
      trace("  failure: " + e);
      System.out.println("ERROR: LogService.archive: " + e);
      if (e instanceof SQLException)
      {
        try
        {
          // On an SQLException the connection is closed here, and the finally block then passes
          // the already closed connection to freeConnection.
          if (conn!=null) conn.close();
          System.out.println("ERROR: LogService.archive: Force close of connection!");
        }
        catch(Exception err) { err.printStackTrace(); }
      }
      // The original exception is rethrown unchanged after it has been logged.
      throw e;
    }
    finally
    {
      if (conn!=null) dbService.freeConnection(conn);
    }
  }

  public void register(LogArchiveHandlerServiceNode handler)
  {
    // Removing the handler first keeps at most one equal entry. A re-registered handler moves to
    // the end of the order in which archiveLocal calls the handlers.
    logArchiveHandlers.removeElement(handler);
    logArchiveHandlers.addElement(handler);
  }

  public void unregister(LogArchiveHandlerServiceNode handler)
  {
    logArchiveHandlers.removeElement(handler);
  }

/////////////////////////////////////////////////////////////////
// Service
/////////////////////////////////////////////////////////////////

  public int getServiceType() { return 3; }

  /**
   * This must run before startService: it creates archiveDaemon, which startService starts, and
   * the servlets that getRecords and the index methods call. The URL prefixes are read only here,
   * when the servlets are registered.
   */
  public void initService()
  {
    // create my archive and remote archive daemons
    archiveDaemon = new ArchiveDaemon(this);
    remoteArchiveHandler = new RemoteArchiveHandler(this);

    // log access servlet
    String prefix = getString(LOG_URL_PREFIX);
    logAccess = new LogAccessServlet(this, prefix);
    Sys.net().registerServlet(prefix, logAccess, false);
    // Only the log servlet is also registered as a browser view.
    Sys.net().registerBrowserViewServlet(logAccess);

    // archive access servlet
    prefix = getString(ARCHIVE_URL_PREFIX);
    archiveAccess = new ArchiveAccessServlet(this, prefix);
    Sys.net().registerServlet(prefix, archiveAccess, false);
  }

  public void startService()
  {
    // startup archive daemon
    archiveDaemon.start();
  }

  public void stopService()
  {
    // Dropping the cached database service makes archiveLocal look it up again after a restart.
    dbService = null;
    archiveDaemon.kill();
  }

  public void getCommands(Vector commands)
  {
    super.getCommands(commands);
    addCmd(commands, CMD_CLEAR_LAST_DAILY_ARCHIVE, "clearLastDailyArchive", 9);
    addCmd(commands, CMD_ARCHIVE_ALL, "archiveAll", 9);
  }

  public boolean doCommand(NodeCommandEvent ev)
  {
    switch(ev.getCommandId())
    {
      case CMD_CLEAR_LAST_DAILY_ARCHIVE: clearLastDailyArchive(); return true;
      case CMD_ARCHIVE_ALL: archiveAll(); return true;
    }
    return super.doCommand(ev);
  }

  public void archiveAll()
  {
    Sys.alert(new Alert(1, this, "archiveAll"));
    trace("archiveAll");

    // Walks every node in the session's prism and asks each Log's support object to archive; nodes
    // of other types are skipped.
    Enumeration nodes = session().prism().getAllNodes();
    while(nodes.hasMoreElements())
    {
      Object n = nodes.nextElement();
      if (n instanceof Log)
      {
        ((Log)n).getSupport().archive();
      }
    }
  }

  public void clearLastDailyArchive()
  {
    // Resets lastDailyArchive to a newly constructed DsTimestamp, the same kind of value the
    // property is given as its default.
    trace("clearLastDailyArchive");
    set(LAST_DAILY_ARCHIVE, new DsTimestamp(), getHandle());
  }

/////////////////////////////////////////////////////////////////
// Triggers
/////////////////////////////////////////////////////////////////

  public void doHandleTrigger(TriggerData data)
  {
    switch(data.getTargetProperty())
    {
      case DO_ARCHIVE_ALL_TRIGGER:
        archiveAll();
        break;

      case DO_CLEAR_LAST_DAILY_ARCHIVE_TRIGGER:
        clearLastDailyArchive();
        break;

      // Trigger targets other than the two above go to the inherited handler.
      default: super.doHandleTrigger(data);
    }
  }

/////////////////////////////////////////////////////////////////
// Access
/////////////////////////////////////////////////////////////////

  /**
   * Use local archive database or local logs depending
   * upon the archive mode, starting from the given timestamp.
   */
   public DxSet getRecords(String swid, long start)
    throws Exception
  {
    // Passing Long.MAX_VALUE and Integer.MAX_VALUE means only the start time limits the result.
    return getRecords(swid, start, Long.MAX_VALUE, Integer.MAX_VALUE);
  }
  
  public DxSet getRecords(String swid, long start, long end, int maxCount)
    throws Exception
  {
    DxSet set;
    DsUserSecurityMask userMask = DsUserSecurityMask.EVERYTHING;
    // Only ARCHIVE_LOCAL reads the archive database; every other mode, ARCHIVE_DISABLED included,
    // reads the live logs. The mask is always EVERYTHING, so no per-user filtering applies here.
    if (getArchiveMode()==ArchiveModeEnum.ARCHIVE_LOCAL)
      set = archiveAccess.getRecords(swid, start, end, maxCount, userMask, false).set;
    else
      set = logAccess.getRecords(swid, start, end, maxCount, userMask, false).set;
      
    // Tagging the set with swid gives it the attribute that archiveLocal reads to choose its
    // table.
    set.putAttribute("swid", new DxString(swid));
    return set;
  }

  public Vector getLocalLogIndex(DsUserSecurityMask userMask)
    throws Exception
  {
    return logAccess.getIndex(userMask);
  }

  public Vector getArchiveLogIndex(DsUserSecurityMask userMask)
    throws Exception
  {
    return archiveAccess.getIndex(userMask);
  }

/////////////////////////////////////////////////////////////////
// Diagnostics
/////////////////////////////////////////////////////////////////

  public static boolean isTraceOn()
  {
    // The property is read on each call, so every trace message checks archive.trace again. It
    // defaults to off.
    return Nre.getPropertyBoolean("archive.trace", false);
  }

  public static void trace(String msg)
  {
    if (isTraceOn()) System.out.println("Archive> " + msg);
  }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  private DatabaseService dbService;
  private LogAccessServlet logAccess;
  private ArchiveAccessServlet archiveAccess;
  private ArchiveDaemon archiveDaemon;
  private RemoteArchiveHandler remoteArchiveHandler;
  /**
   * Registration order is the order in which archiveLocal hands sets to the handlers.
   */
  private Vector logArchiveHandlers = new Vector();
  /**
   * This stays null until getIncomingArchives first runs.
   */
  private IncomingArchives incomingArchives = null;

/////////////////////////////////////////////////////////////////
// Node
/////////////////////////////////////////////////////////////////

  public NodeInfo getStaticInfo() { return nodeInfo; }

}
