/*
 * A source that can resend alerts it has not yet delivered.
 */
package tridium.notification.util;

public interface AlertSource
{
  public void sendUndeliveredAlerts();
}
