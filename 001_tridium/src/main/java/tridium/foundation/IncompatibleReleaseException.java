/*
 * Exception holding a local and a remote release string. getMessage builds its text from both on
 * every call, so a null release appears as "null", and no message is passed to Exception.
 */
package tridium.foundation;

public class IncompatibleReleaseException
  extends Exception
{

  public String getLocalRelease() { return localRelease; }
  public String getRemoteRelease() { return remoteRelease; }

  public String getMessage()
  {
    return "Software releases are incompatible. Local: " + localRelease + ", Remote: " +
      remoteRelease;
  }

  public IncompatibleReleaseException(String localRelease, String remoteRelease)
  {
    this.localRelease = localRelease;
    this.remoteRelease = remoteRelease;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  private String localRelease;
  private String remoteRelease;

}
