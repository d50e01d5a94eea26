// Stand-in for the platform layer (tridium.nre.drivers), written from its callers (Station, Prism):
// the power monitor. This host has none, so the listeners are kept but never called.
package tridium.nre.drivers;

import java.util.Vector;

public class PowerDriver
{
  public void addListener(PowerListener l) { listeners.addElement(l); }

  public void removeListener(PowerListener l) { listeners.removeElement(l); }

  /** Nothing to poll. */
  public void startPolling() { }

  private final Vector listeners = new Vector();
}
