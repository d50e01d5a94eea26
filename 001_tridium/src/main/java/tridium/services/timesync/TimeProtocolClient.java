/*
 * Queries a UDP time server. An empty datagram is sent, and a four-byte reply is read as seconds
 * since 1900. The result is converted to Unix milliseconds and corrected by half the measured
 * round trip. Timeouts are retried up to FETCH_RETRY_COUNT times; a reply of the wrong length, or
 * running out of retries, yields null. main parses host{:port} for a one-off query.
 */
package tridium.services.timesync;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.StringTokenizer;

public class
TimeProtocolClient
  implements TimeSyncConst
{

  public static TimeReport
  fetchTime(String hostName, int port)
    throws IOException
  {
    byte[] buf = new byte[0];

    InetAddress address = InetAddress.getByName(hostName);
    DatagramPacket packet = new DatagramPacket(buf, 0, address, port);

    DatagramSocket ds = new DatagramSocket();
    ds.setSoTimeout(DATAGRAM_SOCKET_TIMEOUT);

    int retryCount = 0;
    while(retryCount < FETCH_RETRY_COUNT)
    {
      try
      {
        long startTime = System.currentTimeMillis();

        ds.send(packet);

        byte[] rbuf = new byte[4];
        DatagramPacket response = new DatagramPacket(rbuf, rbuf.length);
        // Each receive waits at most DATAGRAM_SOCKET_TIMEOUT ms; a timeout lands in the catch
        // below and the request is resent.
        ds.receive(response);

        if(response.getLength() != 4)
        {
          System.out.println("Time server " + address + " returned invalid length " + response.getLength());
          break;
        }
        else
        {
          long endTime = System.currentTimeMillis();
          // The int sum goes negative when the top byte is 0x80 or more; the mask turns it back
          // into an unsigned 32-bit value.
          long seconds = (((rbuf[0] & 0xff) << 24) +
                          ((rbuf[1] & 0xff) << 16) +
                          ((rbuf[2] & 0xff) <<  8) +
                          ((rbuf[3] & 0xff)      )) & 0x0ffffffffL;

          long serverTimePart = (seconds - EPOCH_DELTA) * 1000L;

          TimeReport tr = new TimeReport();
          tr.roundTrip  = endTime - startTime;
          tr.oneWayTrip = tr.roundTrip / 2L;

          // Example: a 40 ms round trip adds 20 ms to the server's whole-second value.
          tr.serverTime = serverTimePart + tr.oneWayTrip;
          tr.myTime     = endTime;

          tr.delta      = tr.serverTime - tr.myTime;

          tr.buf        = rbuf;

          ds.close();
          return tr;
        }
      }
      catch(InterruptedIOException e)
      {
        retryCount++;
      }
    }
    ds.close();
    return null;
  }

  public static void
  main(String[] args)
    throws IOException
  {
    if(args.length < 1)
    {
      System.out.println("usage: TimeProtocolClient <host{:port}>");
      return;
    }

    int port = TIME_PROTOCOL_PORT;
    StringTokenizer st = new StringTokenizer(args[0], ":");
    String host = st.nextToken();
    if(st.hasMoreTokens())
      port = Integer.parseInt(st.nextToken());

    System.out.println("Fetch time from: " + host + ":" + port);
    TimeReport tr = fetchTime(host, port);
    if(tr == null)
      System.out.println("Failed");
    else
      tr.dump();
  }

}
