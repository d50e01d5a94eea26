/*
 * Callback through which node property change events are delivered.
 */
package tridium.foundation.event;

public interface NodePropertyChangeListener
{

  /**
   * Property change callback.
   */
  public void propertyChanged(NodePropertyChangeEvent event);

}
