package tridium.datax.net;

/**
 * DxConnectionListener is implemented to listen to connect and
 * disconnect events on either DxClient or DxServer.
 */
public interface DxConnectionListener
{
  /**
   * Called from the thread that constructs the exchange, before its reader starts.
   */
  public void connected(DxConnectionEvent e);

  /**
   * Called once per exchange, from whichever thread closed it first.
   */
  public void disconnected(DxConnectionEvent e);
}
