// Stand-in for the platform layer (tridium.nre.drivers), written from its caller (Station): the
// hardware monitor. This host has none, so no listener is ever called.
package tridium.nre.drivers;

public class SysMonDriver
{
  public void addListener(SysMonListener l) { }

  public void removeListener(SysMonListener l) { }

  /** Nothing to poll. */
  public void startPolling() { }
}
