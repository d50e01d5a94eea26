/*
 * Callback through which status line events are delivered.
 */
package tridium.foundation.event;

public interface StatusLineListener
{

  /**
   * StatusLine callback.
   */
  public void update(StatusLineEvent event);

}
