/*
 * An event source that also supplies an int time delay.
 */
package tridium.notification.util;

public interface ControlEventSource extends EventSource
{
  public int getTimeDelay();
}
