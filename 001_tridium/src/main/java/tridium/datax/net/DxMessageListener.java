package tridium.datax.net;

/**
 * DxMessageListener is notified when an exchange is sending, has sent,
 * is receiving or has received a message.
 */
public interface DxMessageListener
{ 
  /**
   * Called on the sender thread, including for keep-alives.
   */
  public void messageSending(DxExchange ex);
  public void messageSent(DxExchange ex);      
  /**
   * Called on the reader thread before and after reading a frame header.
   */
  public void messageReceiving(DxExchange ex);  
  public void messageReceived(DxExchange ex);  
}
