package tridium.foundation;

import static org.junit.Assert.*;

import java.net.DatagramSocket;

import org.junit.Test;

import tridium.StationFixture;
import tridium.datax.DxSet;
import tridium.foundation.dataspecies.DsAddress;
import tridium.foundation.dataspecies.DsAddressBook;
import tridium.foundation.net.DatagramServer;
import tridium.notification.datax.DxEventSetRow;

/**
 * Station monitoring: a booted station's StationMonitor pings an address
 * book station over UDP every 10 s.  The peer (a DatagramServer on a free
 * port of 127.0.0.1) is silent at first, so after the failure time of one
 * minute the station raises stationDown; once the peer answers the next
 * keep-alive, stationUp.  Multicast discovery stays off.  Takes about 90 s.
 */
public class StationMonitorJobTest
{
  @Test(timeout = 150000)
  public void silentPeerGoesDownThenUp()
    throws Exception
  {
    Station station = StationFixture.boot();
    int port;
    // Binds port 0 to find a free port, then closes it so the peer can bind later. Until then,
    // pings to it go unanswered.
    try (DatagramSocket s = new DatagramSocket(0)) { port = s.getLocalPort(); }
    DsAddress peer = new DsAddress();
    peer.setStationName("peer");
    peer.setHostAddress("127.0.0.1:" + port);
    // 1 here is the one-minute failure time.
    peer.setFailureTime(1);
    // Changes a clone of the address book and sets it back, so the station applies the change
    // through set().
    DsAddressBook book = (DsAddressBook)station.getClone(Station.ADDRESS_BOOK);
    assertTrue(book.addAddress(peer));
    station.set(Station.ADDRESS_BOOK, book, Handle.FACTORY);

    String down = "stationDown peer (127.0.0.1:" + port + ")";
    String up = "stationUp peer (127.0.0.1:" + port + ")";
    // 100 s covers the one-minute failure time plus pings every 10 s.
    assertTrue(waitForEvent(station, down, 100000));
    assertFalse(hasEvent(station, up));

    DatagramServer server = new DatagramServer(port);
    server.setStationName("peer");
    new Thread(server, "peer").start();
    try
    {
      // 30 s is enough for the next keep-alive, which is sent every 10 s.
      assertTrue(waitForEvent(station, up, 30000));
    }
    finally { server.stop(); }
  }

  static boolean waitForEvent(Station station, String text, long ms)
    throws Exception
  {
    // Polls every 500 ms until the deadline and returns false if the event never appears.
    for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(500))
      if (hasEvent(station, text)) return true;
    return false;
  }

  /** Is there an event with that text among the station's events (DataX getStationEvents)? */
  static boolean hasEvent(Station station, String text)
    throws Exception
  {
    DxSet events = station.handleAction(null, Station.DX_GET_STATION_EVENTS, null);
    for (int i=0; i<events.getRowCount(); ++i)
      if (text.equals(((DxEventSetRow)events.getRow(i)).getMsgText())) return true;
    return false;
  }
}
