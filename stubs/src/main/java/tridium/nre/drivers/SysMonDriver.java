// Stand-in for the platform layer (tridium.nre.drivers), written from its caller (Station): the
// hardware monitor. This host has none, so the listeners are kept but never called.
package tridium.nre.drivers;

import java.util.Vector;

public class SysMonDriver
{
  public void addListener(SysMonListener l) { listeners.addElement(l); }

  public void removeListener(SysMonListener l) { listeners.removeElement(l); }

  /** Nothing to poll. */
  public void startPolling() { }

  private final Vector listeners = new Vector();
}
