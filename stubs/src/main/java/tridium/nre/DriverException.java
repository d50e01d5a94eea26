// Stand-in for the platform layer (tridium.nre), written from its callers: the unchecked exception
// of a driver that could not be loaded (Station and StationMain catch it and show the cause).
package tridium.nre;

/**
 * Thrown when a named driver cannot be had.
 */
public class DriverException extends RuntimeException
{
  public DriverException(String msg, Throwable loadError)
  {
    super(msg, loadError);
    this.loadError = loadError;
  }

  /** The failure that kept the driver from loading, or null. */
  public Throwable getLoadError()
  {
    return loadError;
  }

  private final Throwable loadError;
}
