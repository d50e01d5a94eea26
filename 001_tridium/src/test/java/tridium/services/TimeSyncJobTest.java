package tridium.services;

import static org.junit.Assert.*;

import java.net.DatagramSocket;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import tridium.StationFixture;
import tridium.foundation.Alert;
import tridium.foundation.ErrorHandler;
import tridium.foundation.Service;
import tridium.foundation.Sys;
import tridium.services.timesync.DsTimeSyncServer;
import tridium.services.timesync.TimeProtocolServer;

/**
 * Time synchronisation: the station's TimeSyncService polls a Time Protocol
 * server on 127.0.0.1 and asks the platform to reset the clock.
 */
public class TimeSyncJobTest
{
  static TimeSyncService ts;
  static Vector alerts = new Vector();

  @BeforeClass
  public static void boot()
    throws Exception
  {
    StationFixture.boot();
    ts = (TimeSyncService)Sys.service(Service.TIME_SYNC);
    // Records each alert's text, then passes it on to the default report so normal handling still
    // happens.
    Sys.install(new ErrorHandler()
    {
      public void report(Alert a) { alerts.addElement(a.toString()); super.report(a); }
    });
  }

  /**
   * Asks the system for a free UDP port and releases it so the server can bind it.
   */
  static int freePort()
    throws Exception
  {
    DatagramSocket s = new DatagramSocket(0);
    int port = s.getLocalPort();
    s.close();
    return port;
  }

  static void sync(String host)
  {
    // Cleared on every sync, so assertions see only this sync's alerts.
    alerts.removeAllElements();
    ts.set(TimeSyncService.TIME_PROTOCOL_SERVER_1, new DsTimeSyncServer(false, host), ts.getHandle());
    ts.invokeCommand(TimeSyncService.CMD_SYNC_TO_SERVER, null, ts.getHandle());
  }

  @Test
  public void syncResetsClockPastTolerance()
    throws Exception
  {
    long before = System.currentTimeMillis();
    int port = freePort();
    TimeProtocolServer server = new TimeProtocolServer(port);
    server.start();
    try
    {
      // the local server agrees with this clock; a tolerance of 0 makes any delta a reset
      ts.setInt(TimeSyncService.CLIENT_RESET_TOLERANCE, 0, ts.getHandle());
      sync("127.0.0.1:" + port);
      // The report starts with a leading space: " Success: ".
      assertTrue(ts.getString(TimeSyncService.SERVER_REPORT_1), ts.getString(TimeSyncService.SERVER_REPORT_1).startsWith(" Success: "));
      assertTrue(alerts.toString(), alerts.toString().contains("Changing system time"));
      // the platform leaves the machine clock alone
      assertTrue(Math.abs(System.currentTimeMillis() - before) < 60000);
    }
    finally { server.kill(); }
  }
}
