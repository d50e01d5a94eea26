package tridium.foundation.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Vector;

import tridium.foundation.Alert;
import tridium.foundation.Sys;

/**
 * The DatagramServer is used to pass small amounts of data between stations,
 * such as KeepAlives.
 */
public class DatagramServer
  implements Runnable
{

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

/** The maximum length for datagram packet */
public static final int PACKET_LENGTH = 64;

/** Request packet type */
public static final byte REQUEST = 0;

/** Response packet type */
public static final byte RESPONSE = 1;


/**
 * sender uses an ephemeral port for outgoing packets. server is bound to port and only receives.
 */
private DatagramSocket server;
private DatagramSocket sender;
private int port;
private byte[] response;
private Vector keepAliveListeners;


/**
 * Both loops in run test this flag. stop clears it.
 */
private boolean alive = true;

//////////////////////////////////////////////////////////////////////////
// Main Loop
//////////////////////////////////////////////////////////////////////////

/**
 * Set the 'string identifier' for the Station running this DatagramServer
 *
 * @param stationName str
 */
public void setStationName(String stationName)
{
  try
  {
    // The response layout is one RESPONSE byte, then writeUTF (a 2-byte length plus the bytes).
    // "S1" gives 5 bytes. It is built once and reused, and must stay within PACKET_LENGTH or
    // sendDatagram refuses it. On failure the previous value is kept.
    ByteArrayOutputStream bout = new ByteArrayOutputStream(32);
    DataOutputStream dout = new DataOutputStream(bout);
    dout.write(DatagramServer.RESPONSE);
    dout.writeUTF(stationName);
    dout.flush();
    response = bout.toByteArray();
  }
  catch (Exception e) {}
}

/** Set the port number to listen on. */
public void setPort(int x) { port = x; }

/**
 * Create a server for listening to UDP datagrams sent to the server.
 * This thread will respond to request datagrams with a response packet
 * that contains the station name, and pass response datagrams on to the
 * KeepAlive listeners.
 *
 * Essentially, this is a small server.
 */
public void run()
{
  // The outer loop opens the sockets and reopens them after the inner loop breaks. The inner loop
  // receives packets.
  alive = true;
  outer: while (alive)
  {
    // first open the server's datagram socket
    try
    {
      // create a socket to send responses with
      sender = new DatagramSocket();

      // create a socket to listen for requests
      server = new DatagramSocket(port);
    }
    catch(BindException e)
    {
      // BindException is a SocketException, so it has to be caught first. A busy port is retried
      // every 10 seconds instead of stopping the server.
      Sys.alert(new Alert(4, "DatagramServer.run",
        "Cannot bind to datagram socket @ port " + port, e));
      try { sender.close(); } catch(Exception ignored) {}
      try { Thread.sleep(10000); } catch(Exception ignored) {}
      continue outer;
    }
    catch(java.net.SocketException e)
    {
      Sys.alert(new Alert(2, "DatagramServer.run",
        "Error opening datagram socket.", e));
      // Any other socket error while opening stops the server for good.
      break outer;
    }
    catch(Throwable e)
    {
      Sys.alert(new Alert(4, "DatagramServer.run",
        "Cannot open datagram socket.", e));
      try { Thread.sleep(10000); } catch(Exception ignored) {}
    }


    inner: while (alive)
    {
      try
      {
        // A fresh buffer is used per packet. Datagrams longer than PACKET_LENGTH are truncated by
        // receive.
        byte[] in = new byte[PACKET_LENGTH];
        DatagramPacket str = new DatagramPacket(in, in.length);

        // TODO - should we set a receive timeout on the socket and
        // continue at intervals - inside the inner loop, so we can
        // more quickly reboot the server.

        server.receive(str);

        // we received the request packet - now process it
        // don't do this in another thread, just do it inline
        processPacket(str);
      }
      catch(java.net.SocketException e)
      {
        // This includes the exception raised when stop closes the socket. The outer loop then
        // either ends, because alive is false, or reopens the sockets.
        try { server.close(); } catch(Exception ignored) {}
        break inner;
      }
      catch(IOException e)
      {
        // Other receive errors are reported, and listening continues on the same socket.
        Sys.alert(new Alert(2, "DatagramServer.run",
          "Error receiving packet.", e));
      }
    }
  }

  // Reached only once alive is false or an open failed with a non-bind socket error.
  Sys.alert(new Alert(1, "DatagramServer.run",
        "Datagram server stopped."));

  // do any cleanup we need to
  try { sender.close(); }
  catch(Exception ignored) {}
  try { server.close(); }
  catch(Exception ignored) {}
}

/** Send a datagram from the existing DatagramSocket. */
public void sendDatagram(InetAddress addr, int port, byte[] data)
  throws IOException
{
  // Same limit as the receive buffer, so a peer running this server gets the whole packet.
  if (data.length > PACKET_LENGTH)
    throw new IOException(
      "NetDriver maximum packet length exceeded: " + data.length +
      " > " + PACKET_LENGTH);

  DatagramPacket packet =
    new DatagramPacket(data, data.length, addr, port);
  sendDatagram(packet);
}

/** Send a datagram over the sender socket */
public void sendDatagram(DatagramPacket packet)
  throws IOException
{
  sender.send(packet);
}


//////////////////////////////////////////////////////////////////////////
// Methods
//////////////////////////////////////////////////////////////////////////

/** First determine whether the packet is a response or a request */
protected void processPacket(DatagramPacket packet)
{
  // Empty packets are ignored. A first byte of REQUEST means a request, and any other value is
  // treated as a response.
  if (packet.getLength() == 0)
    return;
  if (packet.getData()[0] == REQUEST)
    sendResponse(packet);
  else
    readResponse(packet);
}

/**
 * Send a response to the address of the request, on the port given in the
 * request.  The response contains a marker for response along with a string
 * identifier for the station.
 */
protected void sendResponse(DatagramPacket server)
{
  int replyPort = -1;

  try
  {
    // Reads the packet's full buffer, so bytes past a short request read as zero.
    ByteArrayInputStream bin = new ByteArrayInputStream(server.getData());
    DataInputStream din = new DataInputStream(bin);

    // The request layout is a type byte, then a 4-byte big-endian reply port. Bytes 00 00 00 1F 90
    // give port 8080.
    byte type = (byte)din.read();
    replyPort = din.readInt();
  }
  catch(Exception e)
  {
  }

  try
  {
    // The reply goes to the request's source address, but on the port named in the payload. If
    // reading the port failed it is still -1, and the failed send is reported.
    sendDatagram(server.getAddress(), replyPort, response);
  }
  catch (Exception e)
  {
    Sys.alert(new Alert(2, "DatagramServer.sendResponse",
      "Cannot send ping response.", e));
  }
}

/** read the station identifier from the response and fire a KeepAlive for it */
protected void readResponse(DatagramPacket response)
{
  String data = null;
  try
  {
    ByteArrayInputStream bin = new ByteArrayInputStream(response.getData());
    DataInputStream din = new DataInputStream(bin);

    // This byte is the type of the packet - we don't really care at this point
    byte type = (byte)din.read();
    // act on the contents
    data = din.readUTF();

  }
  catch (Exception e)
  {
    Sys.alert(new Alert(2, "DatagramServer.readResponse",
      "Invalid response from: " + response.getAddress().getHostName(), e));
    return;
  }

  // Fired outside the try, so a listener's exception is not reported as an invalid response.
  fireKeepAlive(data);
}


/** Stop listening. */
public void stop()
{
  // Repeated calls do nothing. Closing the sockets makes a blocked receive throw SocketException,
  // which ends run.
  if (!alive) return;
  alive = false;
  try { server.close(); } catch(Exception ignored) {}
  try { sender.close(); } catch(Exception ignored) {}
}


//////////////////////////////////////////////////////////////////////////
// Constructors
//////////////////////////////////////////////////////////////////////////

/** Construct a default server that listens on port 80 */
public DatagramServer() { this(80); }

/** Construct a default server that listens on the specified port */
public DatagramServer(int port)
{
  this.port = port;
}



//////////////////////////////////////////////////////////////////////////
//  KeepAlive Listeners
//////////////////////////////////////////////////////////////////////////


/**
 * Add the specified KeepAlive handler
 *
 * @param listener listener
 */
public void addKeepAliveListener(KeepAliveListener listener)
{
  // The list is created on first add and stays null until then.
  if (keepAliveListeners == null)
    keepAliveListeners = new Vector(1);
  keepAliveListeners.addElement(listener);
}

/**
 * Remove the specified KeepAlive handler
 *
 * @param listener listener
 */
public void removeKeepAliveListener(KeepAliveListener listener)
{
  if (keepAliveListeners == null)
    return;
  keepAliveListeners.removeElement(listener);
}

/**
 * Fire this keepAlive notification to all listeners.
 *
 * @param ip station identifier
 */
public void fireKeepAlive(String ip)
{
  if (keepAliveListeners == null)
    return;
  // Runs on the receiving thread, in the order listeners were added. A slow listener delays
  // handling of the next packet.
  for (int i=0; i<keepAliveListeners.size(); ++i)
    ((KeepAliveListener)keepAliveListeners.elementAt(i)).stationAlive(ip);
}

} // End DatagramServer
