/*
 * The object whose inhibit flag and inhibit time AlarmInhibitSupport reads and sets.
 */
package tridium.notification.util;

public interface AlarmInhibitor
{
  public int getInhibitTime();
  public boolean getAlarmInhibit();
  public void setAlarmInhibit(boolean set);
}
