/*
 * Callback contract through which listeners receive EventSelectionEvent notifications.
 */
package tridium.web.schedule.pub;

public interface EventSelectionListener
{
  public void eventSelectionChanged(EventSelectionEvent evt);
}
