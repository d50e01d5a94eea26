package tridium.services.timesync;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * RFC 868 time server thread: it answers every datagram with the current time as 4 big-endian
 * bytes.
 */
public class
TimeProtocolServer
  extends Thread
  implements TimeSyncConst
{

  private DatagramSocket socket;

  /**
   * Not volatile; the 500 ms receive timeout lets the loop see this flag eventually.
   */
  private boolean isAlive;   // Are we still running?

  public void
  run()
  {
    isAlive = true;

    // Make a packet to reuse
    byte[] buf = new byte[4];
    DatagramPacket packet = new DatagramPacket(buf, buf.length);

    while(isAlive)
    {
      try
      {
        // receive request for seconds
        socket.receive(packet);

        // get current time as seconds since 1900
        long time = (System.currentTimeMillis() / 1000L) + EPOCH_DELTA;

        // Only the low 32 bits are sent, so the count wraps in 2036 as RFC 868 defines.
        buf[0] = (byte)(time >>> 24 & 0xff);
        buf[1] = (byte)(time >>> 16 & 0xff);
        buf[2] = (byte)(time >>> 8 & 0xff);
        buf[3] = (byte)(time >>> 0 & 0xff);

        // Send data.
        packet.setData(buf);
        // The reply reuses the received packet, so it goes back to the sender's address. The
        // length is reset because receive shrank it.
        packet.setLength(buf.length);
        socket.send(packet);
      }
      catch(InterruptedIOException e)
      {
        // receive timed out; check isAlive and wait again
      }
      catch(Exception e)
      {
        // Errors after kill closes the socket are printed too, until the flag is seen.
        e.printStackTrace();
      }
    }
  }

  public void
  kill()
  {
    try
    {
      socket.close();
    }
    catch(Exception e)
    {
    }
    isAlive = false;
  }

  public static void
  main(String[] args)
    throws Exception
  {
    // Port 37 usually needs elevated privileges.
    TimeProtocolServer tps = new TimeProtocolServer(37);
    tps.start();
  }

  public TimeProtocolServer(int port)
    throws IOException
  {
    super("TimeProtocolServer");
    socket = new DatagramSocket(port);

    // Set the socket timeout to 500ms.
    socket.setSoTimeout(500);
  }

}
