package tridium.foundation.event;

/**
 * MessageListener is invoked to deliver a message to a node.
 */
public interface MessageListener
{
        
  /**
   * receiveMessage callback.
   */
  public void receiveMessage(TEvent message);

}
