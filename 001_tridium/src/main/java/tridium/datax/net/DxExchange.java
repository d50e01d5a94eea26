package tridium.datax.net;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.StreamCorruptedException;
import java.net.URL;
import java.util.Hashtable;

import tridium.datax.DxConst;
import tridium.datax.DxException;
import tridium.datax.DxObject;
import tridium.datax.DxSet;
import tridium.datax.io.DxInputStream;
import tridium.datax.io.DxOutputStream;
import tridium.nre.net.HttpConnection;

////////////////////////////////////////////////////////////////
// DxExchange
////////////////////////////////////////////////////////////////

/**
 * DxExchange represents an bi-directional connection between
 * a client and a server.  Since both directions can read and
 * write in full duplex, the client versus server nature of 
 * the connection is mixed together.
 */
public class DxExchange
  implements Runnable, DxConst
{

////////////////////////////////////////////////////////////////
// Identity
////////////////////////////////////////////////////////////////

  /**
   * The client user name used to login.  A user name is not
   * necessarily unique.
   */ 
  public String getUser() { return user; }
  
  /**
   * The remote host name.
   */ 
  public String getRemoteHostName() { return remoteHostName; }
  
  /**
   * Return if the HTTP connection was redirected
   */
  public boolean isRedirected() { return conn == null ? false : conn.isRedirected(); }

  /**
   * Return the URL of the actual connection to the server
   */
  public URL getUrl() { return conn == null ? null : conn.getUrl(); }

  /**
   * Close this exchange, release all blocked threads and
   * notify the connection listeners.
   */
  public void close(Throwable err)
  {
    // Only the first call has an effect, so DISCONNECTED fires at most once even when reader and
    // sender both fail.
    if (!isClosed)
    {
      isClosed = true;
      isAlive  = false;
      try { in.close();  } catch (Exception e) {}
      try { out.close(); } catch (Exception e) {}
      // Wakes the sender so its loop sees isAlive false and exits.
      sender.interrupt();
      // Waiting sendSync callers are interrupted, so they fail with InterruptedIOException instead
      // of waiting for BLOCK_TIMEOUT.
      releaseBlockers();
      DxConnectionEvent e = new DxConnectionEvent(DxConnectionEvent.DISCONNECTED_ACTION, this, err);
      callbacks.fireConnectionEvent(e);
    }
  }

  /**
   * Debug string
   */
  public String toString()
  {
    return "Exchange " + user + ":" + remoteHostName + " [" + 
      Integer.toString(System.identityHashCode(this), 36) + "]";
  }
  
////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////

  /**
   * Get the specified attribute sent by this side.
   * On the client these were also passed as parameters
   * on the HTTP query.
   */
  public DxObject getLocalAttribute(String name)
  {
    if (localAttributes == null) return null;
    return (DxObject)localAttributes.get(name);
  }

  /**
   * Get the specified attribute received from the other side.
   */
  public DxObject getRemoteAttribute(String name)
  {
    if (remoteAttributes == null) return null;
    return (DxObject)remoteAttributes.get(name);
  }

////////////////////////////////////////////////////////////////
// Synchronous
////////////////////////////////////////////////////////////////

  public String getSendQueueDebug()
  {
    return "" + sender.getQueueSize() + " (peak " + sender.getPeakSize() + ")";
  }
  
  /**
   * Send a synchronous request and expect to get a response set.  The timeout
   * is subject to BLOCK_TIMEOUT.  This method can be called from multiple
   * threads at once.  The other side must implement DxHandler to service the 
   * action and produce the response set.  Error handling may be done through 
   * thrown exceptions.  IO errors will always result if immediate socket failure.  
   * Protocol errors may be thrown through this method call as sub-classes 
   * of DxException.
   *
   * @see DxExchange.sendAsync()
   */
  public DxSet sendSync(String action, DxSet set)
    throws IOException, DxException
  {
    if (action == null) throw new IllegalArgumentException("null action");
    if (set == null)    throw new IllegalArgumentException("null set");

    // The blocker slot index doubles as the request id that the peer echoes back in its reply.
    Blocker b = getBlocker(Thread.currentThread());
    sendRequest(b.id, action, set);

    block(b);
    // Reached when the wait ended by timeout without a reply.
    if (!b.haveResult) throw new IOException("Request timed out!");
    if (b.exception != null) throw b.exception;
    return b.result;
  }

////////////////////////////////////////////////////////////////
// Asynchronous
////////////////////////////////////////////////////////////////

  /**
   * Send an asynchronous request.  The receiver does not respond 
   * back through an reply.
   */
  public void sendAsync(String action, DxSet set)
    throws IOException, DxException
  {
    sendRequest(-1, action, set);  // -1: no blocker
  }

////////////////////////////////////////////////////////////////
// Send Helpers
////////////////////////////////////////////////////////////////

  private final void sendRequest(int id, String action, DxSet set)
    throws DxException, IOException
  {
    if (isClosed) throw new IOException("Closed");
	// Message type codes on the wire: 0 request, 1 response with set, 2 null response, 3 error, 4
	// keep-alive.
	sender.enqueue(new DxExchangeMsg(0, id, action, set));  // 0: request
  }

  private final void sendResponse(int id, DxSet set)
    throws DxException, IOException
  {
    if (isClosed) throw new IOException("Closed");
    // Async requests carry id -1, so nothing is sent back for them.
    if (id == -1) return;  // no blocker waiting
    int type = (set != null ? 1 : 2);  // 1: response with set, 2: null response
    sender.enqueue(new DxExchangeMsg(type, id, null, set));
  }

  private final void sendError(int id, String err)
    throws IOException
  {
    if (isClosed) throw new IOException("Closed");
    if (id == -1) return;  // no blocker waiting
    sender.enqueue(new DxExchangeMsg(3, id, err, null));  // 3: error response
  }
  
  /**
  * 
  * Check if the DxExchange is alive (= the thread is still running).
  */
  final boolean isAlive()
  {
    return isAlive;
  }
  
////////////////////////////////////////////////////////////////
// Runnable
////////////////////////////////////////////////////////////////

  /**
   * Main loop keeps reading from the input stream until
   * we get an IOException.
   */
  public void run()
  {
	// The sender thread starts together with the reader, so replies and keep-alives flow only
	// while run() is active.
	sender.start();
    for(;;)
    { 
		
	  if(!isAlive)
		  break;
	
      try
      {
    	DxSet set = new DxSet();
    	
    	if (listener!=null)
    		listener.messageReceiving(this);
        
        // header
        int datax = in.readInt();
        int id    = in.readInt();
        
        if (listener!=null)
        	listener.messageReceived(this);
          
        // body
		switch (datax)
		{	  	  
		  case 0:  // request
			doRequest(id);  
		  	break;
		  case 1:  // response with set
		  case 2:  // null response
		  case 3:  // error response
		  	doResponse(datax, id);
			break;
		  case 4:  // keep alive
		  	break;
		  default:	
	        // An unknown type ends the loop through the IOException handler, closing the exchange.
	        throw new StreamCorruptedException();
		}
      }
      catch (IOException e)
      {
        close(e);
        break;
      }
    }
  }

  /**
   * Process an incoming request.
   */
  private final void doRequest(int id)
    throws IOException
  {
    try
    {
      DxSet set = new DxSet();
      String action = in.readUTF();   
      set.readExternal(in);

      // route to handler
      DxHandler h = callbacks.getHandler(action);
      if (h == null)
      {
        System.out.println("Datax: no handler for: " + action);
        // The peer receives an error reply instead of waiting until its timeout.
        sendError(id, "No handler for: " + action);
      }
      else
      {
        DxSet rset = h.handleAction(this, action, set);
        sendResponse(id, rset);
      }
    }
    catch (IOException e)
    {
      // IO failures are rethrown so the read loop closes the exchange; handler failures are only
      // reported to the peer.
      throw e;
    }
    catch (Exception e)
    {
      try { sendError(id, e.toString()); }
      catch (IOException e2) { throw e2; }
    }
  }

  private final void doResponse(int type, int id)
    throws IOException
  {
    // decode result
    DxSet set = null;
    String err = null;
    if (type == 1)
    {
      set = new DxSet();
      set.readExternal(in);
    }
    else if (type == 3)
    {
      err = in.readUTF();
    }
    
    // get the blocker for this id
    if (id == -1) return;
    synchronized(blockLock)
    {
      for (int i=0; i<blockTable.length; ++i)
      {
        Blocker b = blockTable[i];
        // A slot freed and reused may give a late reply to a newer request with the same id.
        if (b == null || b.id != id) continue;

        // we found the blocker!
        synchronized(b)
        {
          if (type == 3)
            b.exception = new DxRemoteException(err);
          else
            b.result = set;
          b.haveResult = true;
          b.notify();
        }
        return;
      }
      System.out.println("ERROR:  invalid block id: " + id);
    }
  }

////////////////////////////////////////////////////////////////
// Blocker
////////////////////////////////////////////////////////////////

  private final Blocker getBlocker(Thread t)
  {
    synchronized(blockLock)
    {
      int i=0; 
      // Reuses the lowest free slot, so ids stay small and are recycled.
      for(; i<blockTable.length; ++i)
        if (blockTable[i] == null) break;

      // if table is full, grow it
      if (i == blockTable.length)
      {
        // The table doubles when full: 1, 2, 4, ... slots.
        Blocker[] newTable = new Blocker[blockTable.length * 2];
        System.arraycopy(blockTable, 0, newTable, 0, blockTable.length);
        blockTable = newTable;
      }
      
      Blocker b = new Blocker();
      b.id     = i;
      b.thread = t;
      blockTable[i] = b;
      return b;
    }
  }

  private final void block(Blocker b)
    throws InterruptedIOException
  {
    try
    {
      synchronized(b)
      {
        if (isClosed) 
		    throw new IllegalStateException("block when closed");

        // block thread
        try
        { 
          // A reply that arrived before the wait is not missed, because haveResult is checked while
          // holding b's lock.
          if (!b.haveResult) b.wait(BLOCK_TIMEOUT); 
        }
        catch (InterruptedException e)
        { 
          throw new InterruptedIOException(); 
        }
      }
    }
    finally
    {
      // we have returned for some reason
      synchronized(blockLock)
      {
        // The slot is freed on every exit path, so its id can be reused.
        b.thread = null;
        blockTable[b.id] = null;
      }
    }
  }

  /**
   * Interrupt all the threads that are currently blocked
   * waiting for results on this exchange.
   */
  private final void releaseBlockers()
  {
    synchronized(blockLock)
    {
      for (int i=0; i<blockTable.length; ++i)
      {
        Blocker b = blockTable[i];
        if (b == null) continue;
        // Entries are kept in place; each waiting thread clears its own slot in block().
        b.thread.interrupt();
        b.thread = null;
      }
    }
  }
  
////////////////////////////////////////////////////////////////
// Listeners
////////////////////////////////////////////////////////////////

  /**
   * Get registered connection listeners.
   */
  public DxConnectionListener[] getConnectionListeners()
  {
    return callbacks.getConnectionListeners();
  }

////////////////////////////////////////////////////////////////
// MessageListener
////////////////////////////////////////////////////////////////
  
  /**
   * Get the currently installed DxMessageListener,
   * or null if none is installed.
   */
  public DxMessageListener getMessageListener()
  {
    return listener;
  }

  /**
   * Set the DxMessageListener for this exchange.
   */
  public void setMessageListener(DxMessageListener l)
  {
    listener = l;
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  DxExchange(DxCallbacks callbacks,  HttpConnection c, 
             DxInputStream in, DxOutputStream out, 
             String user, String rserver, 
             Hashtable lset, Hashtable rset)
  {
    this.callbacks = callbacks;        
    this.conn = c;        
    this.in  = in;
    this.out = out;
    this.user = user;
    this.sender = new DxExchangeSender(this, out);
    this.remoteHostName = rserver;
    this.localAttributes = lset;
    this.remoteAttributes = rset;
    
    // Listeners see the exchange before its threads run.
    callbacks.fireConnectionEvent(DxConnectionEvent.CONNECTED_ACTION, this);
  }

////////////////////////////////////////////////////////////////
// Blocker
////////////////////////////////////////////////////////////////

  static class Blocker
  {
    int id;
    DxException exception;
    DxSet result;
	boolean haveResult = false;
	Thread thread;
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  // config
  public static final int BLOCK_TIMEOUT = 1800000;  // 30 min

  /**
   * Not used in this class; request ids come from blockTable.
   */
  public int id;                  
  
  private boolean isClosed = false;
  
  private DxCallbacks callbacks;

  private HttpConnection conn;
  private DxInputStream in;
  private DxOutputStream out;
  private boolean isAlive = true; // the thread is running
  
  private DxExchangeSender sender;
  private Object blockLock     = new Object();
  /**
   * Starts with one slot and grows on demand.
   */
  private Blocker[] blockTable = new Blocker[1];
  private String user;
  private String remoteHostName;
  private Hashtable localAttributes;
  private Hashtable remoteAttributes;
  
  DxMessageListener listener;

}
