// Stand-in for the platform layer (tridium.nre.drivers), written from its caller
// (ControlEngineService): the hardware watchdog. This host has none; it never fires.
package tridium.nre.drivers;

public class WatchdogDriver
{
  /** A new watchdog id. */
  public synchronized int create() { return ++lastId; }

  public void start(int id, int seconds) { }

  public void reset(int id, int seconds) { }

  public void delete(int id) { }

  private int lastId;
}
