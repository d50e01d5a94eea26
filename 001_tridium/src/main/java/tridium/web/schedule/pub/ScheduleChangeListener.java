/*
 * Receives ScheduleChangeEvents; applets register through their model's addScheduleChangeListener.
 */
package tridium.web.schedule.pub;

public interface ScheduleChangeListener
{
  public void scheduleChanged(ScheduleChangeEvent event);
}
