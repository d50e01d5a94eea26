package tridium.services;

import java.util.Date;
import java.util.Vector;

import tridium.foundation.Alert;
import tridium.foundation.Service;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsAddress;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsDate;
import tridium.foundation.dataspecies.DsDateTime;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.dataspecies.DsTime;
import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.enum_.EngUnitsEnum;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.node.NodeCommand;
import tridium.foundation.node.NodeInfo;
import tridium.foundation.util.TextUtil;
import tridium.nre.Nre;
import tridium.services.timesync.DsTimeSyncServer;
import tridium.services.timesync.TimeProtocolClient;
import tridium.services.timesync.TimeProtocolServer;
import tridium.services.timesync.TimeReport;
import tridium.services.timesync.TimeSyncConst;

/**
 * Service that synchronizes the system time with up to three
 * configured Time Protocol servers, and optionally runs a
 * Time Protocol server of its own.
 */
public class TimeSyncService extends Service implements TimeSyncConst
{

    public int getServiceType()  { return 8; }

//////////////////////////////////////////////////////////////////////////////////////
//                             Service Initialization
//////////////////////////////////////////////////////////////////////////////////////

/**
 * Start up our client and server threads.
 *
 * OVERRIDE
 */
  public void initService()
  {
    client = new TimeSyncClient(this);  // always start the client
    client.start();

    // start our server if enabled
    try
    {
      if ( getBoolean(SERVER_ENABLED) )
      {
        server = new TimeProtocolServer( getInt(SERVER_PORT) );
        server.start();
      }
    }
    catch (Exception e) { Sys.alert(new Alert(4, this, "Could not start time server", e)); }

  }


/**
 * Do this when shutting down.
 *
 * OVERRIDE
 */
  public void stopService()
  {
    if (server != null) { server.kill(); server = null; }
    if (client != null) { client.kill(); client = null; }
  }


/**
 * Used by kits to qualify the service.
 *
 * OVERRIDE
 */
  public String getType() { return "TimeSyncService"; }


//////////////////////////////////////////////////////////////////////////////////////
//                               Client Operation
//////////////////////////////////////////////////////////////////////////////////////

/**
 * Poll all configured time servers, and modify the system time
 * as necessary.
 * <p>
 * Rules:
 * - must poll ALL configured servers and they must reply
 * - average all replies
 * - if the difference among all server deltas is within the reset
 *   tolerance, and the average server time differs from local time
 *   by at least the reset tolerance, then reset system time
 *   to the new average; reset tolerance is configurable
 * - if the server deltas differ by at least the reset tolerance,
 *   do not change the system time
 */
  private final void syncToServer(boolean multiSession)
  {
    final boolean debug = getBoolean(DEBUG_ON);

    // count all configured servers
    int countServers = 0;
    if ( !( ((DsTimeSyncServer)get(TIME_PROTOCOL_SERVER_1)).isNull() )) countServers++;  // null means unconfigured
    if ( !( ((DsTimeSyncServer)get(TIME_PROTOCOL_SERVER_2)).isNull() )) countServers++;
    if ( !( ((DsTimeSyncServer)get(TIME_PROTOCOL_SERVER_3)).isNull() )) countServers++;
    // The tolerance property is in seconds, and the multiply is done in long arithmetic. The
    // default of 30 gives 30000 ms.
    long resetMillis = getInt(CLIENT_RESET_TOLERANCE) * 1000L;

    // One slot per session: a scheduled sync runs two sessions ten seconds apart, a manual command
    // runs one. Each slot holds that session's average delta in milliseconds.
    long  deltas[] = new long[(multiSession) ? 2 : 1];
    for (int i=0; i<deltas.length; i++)
    {
      if (i > 0) try { Thread.sleep(10000); } catch (Exception e) {}
      if (debug) System.out.println("**** Timesync: begin session " + i);
      TimeReport r1 = pollServer(TIME_PROTOCOL_SERVER_1, SERVER_REPORT_1);
      TimeReport r2 = pollServer(TIME_PROTOCOL_SERVER_2, SERVER_REPORT_2);
      TimeReport r3 = pollServer(TIME_PROTOCOL_SERVER_3, SERVER_REPORT_3);
      long sum = 0;
      int countTimes = 0;
      if (r1 != null) { sum += r1.delta; countTimes++; }
      if (r2 != null) { sum += r2.delta; countTimes++; }
      if (r3 != null) { sum += r3.delta; countTimes++; }

      // Every configured server must answer. With two configured and one silent, countTimes is 1,
      // not 2, so the sync aborts. With none configured, countTimes is 0, which also aborts and
      // avoids dividing by zero.
      if ( (countTimes == 0) || (countTimes != countServers) )
      {
        Sys.alert(new Alert(1, this, "Timesync aborting: not all servers responded."));
        return;
      }

      // Integer division truncates toward zero. For example, deltas of 1000, 2000 and 4000 ms
      // average to 2333 ms.
      long delta = sum / countTimes;
      if (debug)
      {
        if (r1 != null) r1.dump();
        if (r2 != null) r2.dump();
        if (r3 != null) r3.dump();
        System.out.println("Timesync session " + i + " average delta: " + delta);
      }

      // check the deltas
      boolean isSuspect = false;
      // Any pair of servers that disagrees by at least the reset tolerance marks the session
      // suspect. With the default 30 s tolerance, deltas of +5 s and +40 s are 35 s apart and
      // block the reset.
      if (countTimes > 1)
      {
        if (r1 != null && r2 != null)
        if (Math.abs(r1.delta - r2.delta) >= resetMillis) isSuspect = true;
        if (r2 != null && r3 != null)
        if (Math.abs(r2.delta - r3.delta) >= resetMillis) isSuspect = true;
        if (r1 != null && r3 != null)
        if (Math.abs(r1.delta - r3.delta) >= resetMillis) isSuspect = true;
      }

      // if any suspect deltas, don't reset the system time
      if (isSuspect)
      {
        long localTime  = System.currentTimeMillis();
        Sys.alert(new Alert(1, this, "Timesync received a suspect value: " +
            "Local time = " + (new Date(localTime)) + ",  " +
            "average received time = " + (new Date(localTime + delta))));

        if (r1 != null) r1.dump();
        if (r2 != null) r2.dump();
        if (r3 != null) r3.dump();
        return;
      }

      deltas[i] = delta;
    }

    long delta = 0;
    // This averages the per-session deltas. It is reached only when every session completed
    // without an abort or a suspect result.
    for (int i=deltas.length; --i>=0;) delta += deltas[i];
    delta /= deltas.length;
    long localTime = System.currentTimeMillis();
    long received  = localTime + delta;
    if (debug) System.out.println("Timesync average session delta: " + delta + "ms");

    // The labelled block lets a disagreement between sessions skip the time change below without
    // returning early.
    kill: {
    // if any deltas disagree, just display in alert and don't change time
    for (int i=deltas.length; --i>0;)
    {
      // Every pair of sessions is compared. With a single session the outer loop never runs, so no
      // comparison is made.
      for (int j=i; --j>=0;)
      {
        if (Math.abs(deltas[i] - deltas[j]) >= resetMillis)
        {
          Sys.alert(new Alert(1, this, "Timesync received a suspect value: " +
              "Local time = " + (new Date(localTime)) + ",  " +
              "average received time = " + (new Date(received))));
          break kill;
        }
      }
    }


    // check to see if we need to adjust system time
    if (Math.abs(delta) >= resetMillis)
    {
      Sys.alert(new Alert(2, this, "Changing system time " +
          "\"" + new Date(localTime) + "\" " +
          "-> \"" + new Date(received) + "\""));

      // The current time is read again so that time spent issuing the alert is not lost. The delta
      // is applied to now, not to the earlier localTime.
      long newTime = System.currentTimeMillis() + delta;
      Nre.platform().setSystemTime(newTime);
    }
    }
  }


/**
 * Poll the referenced server, and write a status to result.
 */
  private final TimeReport pollServer(int indexServer, int indexResult)
  {
    // Each branch below overwrites the placeholder. It survives only if a branch leaves result
    // unset.
    String      result = "Error: ???";
    String      serverInfo = "?";
    String      addr;
    int         port;
    TimeReport  times = null;

    try
    {
      DsTimeSyncServer server = (DsTimeSyncServer) get(indexServer);
      serverInfo = server.toString(null);
      addr = null;
      port = 0;

      if (!getBoolean(CLIENT_ENABLED)) result = "Disabled";
      else if (server.isNull()) result = "Unconfigured";
      else if ( server.isUseSupervisor() )
      {
        DsAddress dsAddress = session().prism().getStation().getAddressBook().getSupervisor();
        if (dsAddress == null) result = "Error: Supervisor unconfigured";
        else
        {
          addr = dsAddress.getHost();
          // Supervisor polling always uses port 37 and ignores any configured port. The Time
          // Protocol server also defaults to port 37.
          port = 37;
        }
      }
      else
      {
        String config = server.getHostName();
        addr = DsUrl.getHost(config);
        // When the host string carries no port, the port falls back to 37.
        port = DsUrl.getPort(config, 37);
      }

      if (addr != null)
      {
        times = TimeProtocolClient.fetchTime(addr, port);
        if (times == null) result =  " No response: " + TextUtil.formatTimeStamp();
        else result = " Success: " + TextUtil.formatDateTime(times.serverTime);
      }
    }
    catch (Exception e)
    {
      result = "Error: " + e;
      times = null;
    }

    // The status string is written back to the report property whether polling succeeded, failed
    // or was skipped.
    setString(indexResult, result, getHandle());
    if (getBoolean(DEBUG_ON)) System.out.println("TimeSync.poll(" + serverInfo + ") -> " + result);
    return times;
  }


/**
 * After changes, gently wake up the reader thread.
 *
 * OVERRIDE
 */
  protected void notifyPropertyChange(NodePropertyChangeEvent e)
  {
    // Proxies do not own the client and server threads, so they must not start or stop them.
    if (isProxy()) return;
  
    switch(e.getProperty())
    {
      case SERVER_ENABLED:
      try
      {
        boolean enabled = getBoolean(SERVER_ENABLED);
        if (enabled)
        {
          // Enabling while a server already runs replaces the reference without killing the old
          // server.
          server = new TimeProtocolServer(getInt(SERVER_PORT));
          server.start();
        }
        else
        {
          if (server != null) { server.kill(); server = null; }
        }
      }
      catch (Exception err)
      {
        Sys.alert(new Alert(4, this, "Could not start/stop time server", err));
      }
      break;

      case CLIENT_POLL_FREQUENCY:  // do immediate interrupt only when changing tick frequency
        // make sure changes are picked up without delay
        if (client != null) client.interrupt();
        return;

      default:
        break;
    }

    super.notifyPropertyChange(e);
  }

/**
 * Add commands.
 *
 * OVERRIDE
 */
  protected void getCommands(Vector v)
  {
    v.addElement(new NodeCommand(CMD_SYNC_TO_SERVER, "syncToServer", 1));
  
    super.getCommands(v);
  }


/**
 * Handle dynamic command verbs.
 *
 * OVERRIDE
 */
  protected boolean doCommand(NodeCommandEvent e)
  {
    switch (e.getCommandId())
    {
      case CMD_SYNC_TO_SERVER:
        // A manual sync runs a single session, so there is no ten second wait.
        syncToServer(false);
        break;

        default: return super.doCommand(e);
      }
  
      return true;
  }




  /**
   * Background thread for performing polls.
   */
  static class TimeSyncClient extends Thread
  {
    public void run()
    {
      isAlive = true;
      while (isAlive)
      try
      {
        // see if a daily syncTime is configured
        String sleepString = Nre.getProperty("timesync.syncTime", "").trim();
        // The poll frequency property is in minutes. The default of 15 gives a 900000 ms sleep.
        long sleepTime = service.getInt(CLIENT_POLL_FREQUENCY) * 60 * 1000;  // default if not from syncTime property

        // with a syncTime, sleep until that time of day and then sync
        if ( !sleepString.equals("") )
        {
          try
          {
            DsTime       dsTime = TextUtil.parseTime(sleepString);
            DsDate       dsToday = new DsDate(System.currentTimeMillis());

            DsDateTime   dsSync = new DsDateTime(dsToday, dsTime);
            DsDateTime   dsNow = new DsDateTime(System.currentTimeMillis());
            // If today's sync time has already passed, the target moves to the same time tomorrow.
            if ( dsNow.isAfter(dsSync) ) dsSync = dsSync.getNextDay();

            sleepTime = dsSync.getTimeMillis() - dsNow.getTimeMillis();

            if (service.getBoolean(DEBUG_ON)) System.out.println("Timesync sleeping until " + dsSync);
          }
          catch (Exception e) { Sys.alert(new Alert(4, "TimeSyncServer", "Error parsing property syncTime \"" + sleepString + "\"", e)); }

          Thread.sleep(sleepTime);
          service.syncToServer(true);
        }
        else
        {
          service.syncToServer(true);
          if (service.getBoolean(DEBUG_ON)) System.out.println("Timesync sleeping for " + sleepTime + "ms");

          Thread.sleep(sleepTime);
        }
      }

      // interrupted to reset tick or re-read a changed property
      catch (InterruptedException e) { continue; }

      // oops
      catch (Exception e)
      {
        Sys.alert(new Alert(4, "TimeSyncServer", "TimeSyncClient error", e));
        // After an unexpected error, the loop waits one poll period so a failure that keeps
        // repeating does not loop tightly.
        try { Thread.sleep( service.getInt(CLIENT_POLL_FREQUENCY) * 60 * 1000 ); }
        catch (Exception ee) {}
      }
    }

    /**
     * Clearing the flag first ensures the interrupted sleep exits the loop instead of continuing.
     */
    public void kill() { isAlive = false; this.interrupt(); }
    private boolean isAlive;

    public TimeSyncClient(TimeSyncService service)
    {
      super("TimeSyncClient");
      this.service = service;
    }
    private final TimeSyncService service;

  }

/**
Dump me.

OVERRIDE
*/
public void dump()
{
  super.dump();
}

/**
Return my static info.

OVERRIDE
*/
public NodeInfo getStaticInfo() { return nodeInfo; }
  
/////////////////////////////////////////////////////////////////
// Attributes
/////////////////////////////////////////////////////////////////

public static final int FIRST_INDEX  =  5;  // first index at our node level

/**
 * These indexes must run contiguously from FIRST_INDEX up to LAST_INDEX, because nodeInfo is sized
 * by LAST_INDEX.
 */
public static final int SERVER_REPORT_1          =  5;
public static final int SERVER_REPORT_2          =  6;
public static final int SERVER_REPORT_3          =  7;
public static final int SERVER_ENABLED           =  8;
public static final int SERVER_PORT              =  9;
public static final int CLIENT_ENABLED           = 10;
public static final int CLIENT_POLL_FREQUENCY    = 11;
public static final int CLIENT_RESET_TOLERANCE   = 12;
public static final int TIME_PROTOCOL_SERVER_1   = 13;
public static final int TIME_PROTOCOL_SERVER_2   = 14;
public static final int TIME_PROTOCOL_SERVER_3   = 15;
public static final int DEBUG_ON                 = 16;

public static final int LAST_INDEX                              = 16;  // last index at this node level

  public static final int CMD_SYNC_TO_SERVER                      = 1001;
protected static final NodeInfo nodeInfo = new NodeInfo(Service.nodeInfo, LAST_INDEX);

static
{
  nodeInfo.property(4).setDefaultValue(new DsString("Time synchronization."));
  
  nodeInfo.add(SERVER_REPORT_1,         "serverReport1",          9,  0, 10,    new DsString("unknown"));
  nodeInfo.add(SERVER_REPORT_2,         "serverReport2",          9,  0, 10,    new DsString("unknown"));
  nodeInfo.add(SERVER_REPORT_3,         "serverReport3",          9,  0, 10,    new DsString("unknown"));
  nodeInfo.add(SERVER_ENABLED,          "serverEnabled",          1,  4, 65540, new DsBoolean(true));
  nodeInfo.add(SERVER_PORT,             "serverPort",             5,  4, 4,     new DsInteger(37));
  nodeInfo.add(CLIENT_ENABLED,          "clientEnabled",          1,  4, 4,     new DsBoolean(true));
  nodeInfo.add(CLIENT_POLL_FREQUENCY,   "clientPollFrequency",    5,  4, 65540, new DsInteger(15)).addFacets().setFixedEngUnits(EngUnitsEnum.MINUTES);
  nodeInfo.add(CLIENT_RESET_TOLERANCE,  "clientResetTolerance",   5,  4, 4,     new DsInteger(30)).addFacets().setFixedEngUnits(EngUnitsEnum.SECONDS);
  nodeInfo.add(TIME_PROTOCOL_SERVER_1,  "timeProtocolServer1",    76, 4, 4,     new DsTimeSyncServer());
  nodeInfo.add(TIME_PROTOCOL_SERVER_2,  "timeProtocolServer2",    76, 4, 4,     new DsTimeSyncServer());
  nodeInfo.add(TIME_PROTOCOL_SERVER_3,  "timeProtocolServer3",    76, 4, 4,     new DsTimeSyncServer());
  nodeInfo.add(DEBUG_ON,                "debugOn",                1,  8, 4,     new DsBoolean(false));
}


/////////////////////////////////////////////////////////////////
// Implemenation
/////////////////////////////////////////////////////////////////

  private boolean isAlive = false;
  private TimeSyncClient    client;
  private TimeProtocolServer  server;

}
