package tridium.foundation.prism;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tridium.foundation.ClientSession;
import tridium.foundation.event.NodeEvent;
import tridium.foundation.event.TEvent;
import tridium.foundation.node.Node;

/**
 * EventClient implements ProxyServices on the remote connection
 * that are used to relay events from the server.
 **/
public class EventClient extends RemoteConnection implements Runnable
{
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /** The parent client session which instantiated this instance */
  private ClientSession clientSession;

////////////////////////////////////////////////////////////////
// Connection
////////////////////////////////////////////////////////////////

  /** Handshake with the server end full duplex channel */
  public void handshake(int sessionId) throws Exception
  {
    // This must mirror EventServer: the server sends the magic, the client replies with the
    // session id, and the server answers with one int.
    int sig = in.readInt();
    if (sig != 0x27917060) throw new IOException("Invalid magic number");
    out.writeInt(sessionId);
    out.flush();
    // The reply is still read so the stream stays aligned for the events that follow.
    in.readInt(); // event session ID is not used
  }

////////////////////////////////////////////////////////////////
// ProxyService
////////////////////////////////////////////////////////////////

  public void run()
  {
    serviceLoop();
  }

  /**
   * Handles exactly one event per call. Node events go through the prism dispatch. Others go to
   * the local node and are dropped if the handle is not found.
   */
  public void doServiceLoop() throws Exception
  {
    // read the event
    TEvent event = readEvent();
    
    if (event.isNodeEvent())
      prism.dispatchInProxy((NodeEvent)event);
    else
    {
      Node node = prism.lookup(event.getHandle());
      if (node != null) node.fireEvent(event);
    }
  }

  /**
   * Losing the event channel ends the whole client session.
   */
  public void disconnected(Throwable cause)
  {
    clientSession.disconnect(cause);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public EventClient(ClientSession clientSession, 
                     InputStream in, 
                     OutputStream out)
  {
    super(clientSession.prism(), in, out);
    this.clientSession = clientSession;
  }
}
