/*
 * Marker for two-state event sources that report a change of state.
 */
package tridium.notification.util;

public interface ChangeOfStateEventSource extends TwoStateEventSource
{
}
