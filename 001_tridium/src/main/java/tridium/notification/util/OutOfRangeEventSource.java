/*
 * Adds no members; OutOfRangeEventSupport relies only on inherited ones such as getTimeDelay.
 */
package tridium.notification.util;

public interface OutOfRangeEventSource extends ControlEventSource
{

}
