// Stand-in for the platform layer (tridium.nre.drivers), written from its implementors (Station,
// Prism): the events of a UPS or power monitor.
package tridium.nre.drivers;

public interface PowerListener
{
  public void powerLost();
  public void powerLostShutdown();
  public void powerRestored();
  public void batteryFailed();
  public void batteryPassed();
  public void upsCommLoss(String msg);
  public void upsCommRestore(String msg);
}
