/*
 * Immutable record of one connection change: the action, the exchange involved, and, for
 * disconnects, the cause that was passed to close.
 */
package tridium.datax.net;

public class DxConnectionEvent
{
  /**
   * Value 1 routes to connected and 2 to disconnected; firing any other value with a listener
   * present throws IllegalStateException.
   */
  public static final int CONNECTED_ACTION    = 1;
  public static final int DISCONNECTED_ACTION = 2;

////////////////////////////////////////////////////////////////
// Accessors
////////////////////////////////////////////////////////////////

  public final int getAction()          { return action; }
  public final DxExchange getExchange() { return exchange; }
  /**
   * Null for connected events, and null for a disconnect when close was given no error.
   */
  public final Throwable getError()     { return err; }
  
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public DxConnectionEvent(int action, DxExchange exchange)  
  { 
    this.action = action;
    this.exchange = exchange;
  }

  public DxConnectionEvent(int action, DxExchange exchange, Throwable err)  
  { 
    this.action = action;
    this.exchange = exchange;
    this.err    = err;
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private int action;
  private DxExchange exchange;
  private Throwable err;

}
