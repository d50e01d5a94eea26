/*
 * Server end of the event channel: it queues events for the nodes a client subscribes to and
 * writes each one out from the service loop. The handshake is split in two. preHandshake sends the
 * magic value and returns the int the client answers with, and postHandshake sends one final int.
 * This matches EventClient, which reads the magic, writes its session id, and reads one more int.
 * init must run on the thread that will block on the queue, because close interrupts that thread
 * before cleaning up the queue.
 */
package tridium.foundation.prism;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tridium.foundation.ServerSession;
import tridium.foundation.event.TEvent;
import tridium.foundation.node.Node;

/**
 * EventServer implements ProxyService on the local service which channels
 * events back to the client.
 */
public class EventServer extends RemoteConnection
{
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /** The thread running the service loop */
  Thread thread;
  
  /** The parent server session */
  ServerSession serverSession;

  /** Server-side of the event bus */
  ProxyEventQueue queue;
  
////////////////////////////////////////////////////////////////
// Connection
////////////////////////////////////////////////////////////////

  /** Handshake with the client end full duplex channel */
  public int preHandshake() throws IOException
  {
    out.writeInt(0x27917060);
    out.flush();
    return in.readInt();
  }
 
  public void postHandshake() throws IOException
  {
    out.writeInt(0x45);
    out.flush();
  }

////////////////////////////////////////////////////////////////
// Subscribe
////////////////////////////////////////////////////////////////

  public void init(ServerSession s)
  {
    thread = Thread.currentThread();
    serverSession = s;
    queue = new ProxyEventQueue(s);
  }
  
  /**
   * The mask is ORed into the node's clerk filter, so repeated subscribes add up event kinds.
   */
  public void subscribe(Node node, int mask)
  {
    ProxyQueueClerk clerk = (ProxyQueueClerk)queue.addClerk(node);
    clerk.setFilter(clerk.getFilter() | mask);
  }

  /**
   * With controls set, the node's clerk is removed entirely; otherwise only the mask bits are
   * cleared, so filter 0b0111 with mask 0b0010 leaves 0b0101.
   */
  public void unsubscribe(Node node, int mask, boolean controls)
  {
    if (controls) queue.removeClerk(node.getHandle());
    else
    {
      ProxyQueueClerk clerk = (ProxyQueueClerk)queue.getClerk(node.getHandle());
      if (clerk != null)
        clerk.setFilter(clerk.getFilter() & ~mask);
    }
  }

////////////////////////////////////////////////////////////////
// Loop
////////////////////////////////////////////////////////////////

  public void doServiceLoop() throws Exception
  {
    try {
      TEvent event = queue.waitForEvent();
      if (event != null) sendEvent(event);
    }
    catch(InterruptedException ie) {}
  }

  public void disconnected(Throwable cause)
  {
    serverSession.destroy(cause);
  }
  
////////////////////////////////////////////////////////////////
// Cleanup
////////////////////////////////////////////////////////////////

  public void close()
  {
    super.close();
    thread.interrupt();
    queue.cleanup();
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public EventServer(Prism prism, 
                     InputStream in, 
                     OutputStream out)
  {
    super(prism, in, out);
  }
}
