package tridium.foundation.node;

/**
 * ForeignDeviceNode is the interface of nodes representing a foreign device.
 */
public interface ForeignDeviceNode
{
  public boolean isDown();
  public boolean ping();
  /**
   * Passes in the new down state of the device.
   */
  public void changeStatus(boolean isDown);
}
