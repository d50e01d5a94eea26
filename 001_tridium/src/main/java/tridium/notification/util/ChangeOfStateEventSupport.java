/*
 * Two-state event support bound to a change-of-state source; adds no behavior.
 */
package tridium.notification.util;

public class ChangeOfStateEventSupport extends TwoStateEventSupport
{
  public ChangeOfStateEventSupport(ChangeOfStateEventSource s)
  {
    super(s);
  }
}
