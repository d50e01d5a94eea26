/*
 * Holds one discovery announcement and, when built for sending, its ready multicast packet. The
 * private constructor leaves newOutgoing as the only way to create one from outside. newOutgoing
 * fills the fields and marshals them once, so later field changes do not alter the packet.
 */
package tridium.foundation.prism;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

import tridium.util.ByteBuffer;

public class DiscoveryAnnouncement implements DiscoveryConst
{
  InetAddress address;
  String stationName;
  int port;
  String groups;

  DatagramPacket packet; // out going only

  String description;

  public static DiscoveryAnnouncement newOutgoing(String stationName,
    int port, String groups, String description) throws IOException
  {
    DiscoveryAnnouncement da = new DiscoveryAnnouncement();

    da.stationName = stationName;
    da.port = port;
    da.groups = groups;
    da.description = description;

    da.packet = da.marshal();

    return da;
  }

  private final DatagramPacket marshal() throws IOException
  {
    // Receivers must read the fields back in this same order: magic, version, station name, port,
    // groups, the three driver constants, then description.
    ByteBuffer buf = new ByteBuffer(512);
    buf.writeInt(MAGIC);
    buf.writeInt(VERSION);
    buf.writeUTF(stationName);
    buf.writeInt(port);
    buf.writeUTF(groups);
    buf.writeUTF(DRIVER_MODULE_NAME);
    buf.writeUTF(DRIVER_MODULE_VERSION);
    buf.writeUTF(DRIVER_TYPE_NAME);
    buf.writeUTF(description);

    byte [] b = buf.getBytes();
    // The packet uses getLength so that only the written bytes are sent, not the whole backing
    // array.
    int len = buf.getLength();

    InetAddress a = InetAddress.getByName(MULTICAST_ADDRESS);
    DatagramPacket pkt = new DatagramPacket(b, len, a, MULTICAST_PORT);
    return pkt;
  }

  public String toString()
  {
    return "Announcment \"" + address.getHostName() + ":" + port + "-" + stationName + "\"";
  }

  private DiscoveryAnnouncement()
  {
  }
}
