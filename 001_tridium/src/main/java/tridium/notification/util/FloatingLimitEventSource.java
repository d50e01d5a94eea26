/*
 * A control event source for floating limit events; it adds nothing.
 */
package tridium.notification.util;

public interface FloatingLimitEventSource extends ControlEventSource { }
