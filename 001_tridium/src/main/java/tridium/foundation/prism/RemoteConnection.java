/*
 * Wraps the given streams in TObject streams and frames each event as its id, its handle and then
 * its own external form. serviceLoop repeatedly calls doServiceLoop, which subclasses override to
 * receive and process one message. End-of-stream, socket and other IO failures stop the loop
 * through disconnected. Any other throwable goes to handleError, and the loop then runs again.
 * close shuts both streams and clears isAlive, so the loop stops at its next check.
 */
package tridium.foundation.prism;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

import tridium.foundation.Alert;
import tridium.foundation.Sys;
import tridium.foundation.event.TEvent;
import tridium.foundation.net.TObjectInputStream;
import tridium.foundation.net.TObjectOutputStream;

/**
 * RemoteConnection exchanges events with a remote peer over a pair of
 * streams.
 */
public abstract class RemoteConnection implements PrismConst
{
///////////////////////////////////////////////////////////////////////////////
// Streams
///////////////////////////////////////////////////////////////////////////////
  
  protected TEvent readEvent () throws ClassNotFoundException, IOException
  {
    // Reads in the same order sendEvent writes: id, handle, then the event's body.
    int id     = in.readInt ();
    int handle = in.readInt ();
    // the upper 16 bits of the id select the subsystem that creates the event
    TEvent event  = Sys.subsystem (id >>> 16).createEvent (id, handle);
    event.readExternal (in);
    return event; 
  }
  
  protected void sendEvent (TEvent event) throws IOException
  {
    out.writeInt (event.getId ());
    out.writeInt (event.getHandle ());
    event.writeExternal (out);
    // Flushed after every event, so each one is sent without waiting for more output.
    out.flush ();
  }
   
///////////////////////////////////////////////////////////////////////////////
// Thread
///////////////////////////////////////////////////////////////////////////////
  
  public final void serviceLoop ()
  {
    // isAlive is checked only between passes.
    while (isAlive)
    { 
      try
      {
        doServiceLoop ();
      }
      catch (EOFException e)
      {
        // EOF and socket exceptions are IOExceptions too. Each of these three clauses calls
        // disconnected once and ends the loop.
        disconnected (e);
        return;
      }
      catch (SocketException e)
      {
        disconnected (e);
        return;
      }
      catch (IOException e)
      {
        disconnected (e);
        return;
      }
      catch (Throwable t)
      {         
        // handleError may itself throw. End-of-stream and socket failures still stop the loop, any
        // other Exception only raises an alert and the loop continues, and an Error escapes
        // serviceLoop.
        try
        {
          handleError (t);
        }
        catch (EOFException e)
        {                                                        
          disconnected (e);
          return;
        }
        catch (SocketException e)
        {    
          disconnected (e);
          return;
        }
        catch (Exception e)
        {
          Sys.alert (new Alert (4, "RemoteConnection", "Error during handleError()", e));
        }  
      }
    }
  }
  
  /** This method is implemented in the subclass to do the
    * work of receiving a message and processing it
    * within the service loop. */
  public void doServiceLoop () throws Exception
  {
  } 
  
  /**
   * Called once when the loop stops on a stream failure, with that failure.
   */
  public abstract void disconnected (Throwable e);
  
  public void close ()
  {
    // Each close has its own try, so a failure closing out still lets in be closed.
    try {out.close ();} catch (Exception e) {}
    try {in .close ();} catch (Exception e) {}
    isAlive = false;
  }
  
  // If subclass wants to handle error without terminating service loop then
  // they should override this method          
  public void handleError (Throwable e) throws Exception
  {
    // By default the error is only printed, and serviceLoop goes on to the next pass.
    e.printStackTrace ();
  }
  
///////////////////////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////////////////////
  
  public RemoteConnection (Prism prism, InputStream in, OutputStream out)
  {                                               
    this.prism = prism;
    this.in  = new TObjectInputStream  (in);
    this.out = new TObjectOutputStream (out);
  }
  
///////////////////////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////////////////////

  protected final Prism               prism;
  protected final TObjectOutputStream out;
  protected final TObjectInputStream  in;  
  private          boolean isAlive = true;
}
