// Stand-in for the platform layer (tridium.nre), written from its callers: the checked exception
// of a refused licence check (the callers catch it and show its message).
package tridium.nre;

/**
 * Thrown when the licence does not allow a feature.
 */
public class LicenseException extends Exception
{
  public LicenseException(String msg)
  {
    super(msg);
  }
}
