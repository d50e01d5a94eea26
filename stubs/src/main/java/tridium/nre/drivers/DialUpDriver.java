// Stand-in for the platform layer (tridium.nre.drivers), written from its callers (ClientSession,
// StationMain): dial-out over a modem. This host has no modem, so every dial fails.
package tridium.nre.drivers;

/**
 * DialUpDriver reports that no modem is present.
 */
public class DialUpDriver
{
  /** E_DIALUP_MODEM_ERROR of the station's error codes. */
  static final int MODEM_ERROR = 1609;

  public void setDebug(boolean debug) { this.debug = debug; }

  public boolean connect(String address, String user, String password)
  {
    if (debug) System.out.println("DialUp: cannot dial " + address + ": no modem present");
    return false;
  }

  public int getLastError() { return MODEM_ERROR; }

  public void disconnect() { }

  /** Never connected, so no remote address. */
  public String getRemoteIpAddress() { return null; }

  private boolean debug;
}
