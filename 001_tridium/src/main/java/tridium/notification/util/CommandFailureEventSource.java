/*
 * Marker for two-state event sources that report command failures.
 */
package tridium.notification.util;

public interface CommandFailureEventSource extends TwoStateEventSource
{
}
