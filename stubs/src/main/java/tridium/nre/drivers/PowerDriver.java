// Stand-in for the platform layer (tridium.nre.drivers), written from its callers (Station, Prism):
// the power monitor. This host has none, so no listener is ever called.
package tridium.nre.drivers;

public class PowerDriver
{
  public void addListener(PowerListener l) { }

  public void removeListener(PowerListener l) { }

  /** Nothing to poll. */
  public void startPolling() { }
}
