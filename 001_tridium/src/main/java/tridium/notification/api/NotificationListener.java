/*
 * Callback interface with one method for each event kind: alarms and alerts.
 */
package tridium.notification.api;

public interface NotificationListener
{
  void processAlarm(AlarmEvent event);
  
  void processAlert(AlertEvent event);
}
