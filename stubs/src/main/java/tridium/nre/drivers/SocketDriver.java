// Stand-in for the platform layer (tridium.nre.drivers), written from its callers (TWebServer,
// SessionManager): the socket service behind Nre.socket().
package tridium.nre.drivers;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLServerSocketFactory;

import tridium.nre.net.UnsupportedProtocolException;

/**
 * SocketDriver opens server sockets: "tcp" always, "ssl" only when the JDK has a key store
 * (system property javax.net.ssl.keyStore).
 */
public class SocketDriver
{
  public ServerSocket createServer(String protocol, int port, int backlog)
    throws IOException
  {
    if (protocol.equals("tcp")) return new ServerSocket(port, backlog);
    if (protocol.equals("ssl") && System.getProperty("javax.net.ssl.keyStore") != null)
      return SSLServerSocketFactory.getDefault().createServerSocket(port, backlog);
    throw new UnsupportedProtocolException("Protocol '" + protocol + "' not available" +
      (protocol.equals("ssl") ? ": no key store set (javax.net.ssl.keyStore)" : ""));
  }

  /** Lists the threads that are busy opening an outgoing connection. */
  public void dumpThreadTable(PrintWriter out)
  {
    Iterator it = Thread.getAllStackTraces().entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry e = (Map.Entry)it.next();
      StackTraceElement[] st = (StackTraceElement[])e.getValue();
      for (int i = 0; i < st.length; ++i)
        if (st[i].getClassName().equals("java.net.Socket") && st[i].getMethodName().equals("connect"))
        {
          out.println("  " + ((Thread)e.getKey()).getName() + "  " + st[i]);
          break;
        }
    }
  }
}
