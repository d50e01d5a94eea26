/*
 * Two-state event support bound to a command-failure source; adds no behavior.
 */
package tridium.notification.util;

public class CommandFailureEventSupport extends TwoStateEventSupport
{
  public CommandFailureEventSupport(CommandFailureEventSource s)
  {
    super(s);
  }
}
