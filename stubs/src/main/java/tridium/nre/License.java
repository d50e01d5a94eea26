// Stand-in for the platform layer (tridium.nre), written from its callers: the licence of this
// install. There is none, so every check is refused; nothing can make one pass.
package tridium.nre;

import java.io.PrintWriter;

/**
 * License answers as an install without a licence.
 */
public class License
{
  License() { }

  public void checkFeature(String feature)
    throws LicenseException
  {
    throw new LicenseException("Feature '" + feature + "' is not licensed: no licence installed");
  }

  public void checkCompatibility(boolean isClientVm, String remoteOrgIds, String remoteProjectIds)
    throws LicenseException
  {
    throw new LicenseException("No licence installed; cannot check compatibility with orgs '" +
      remoteOrgIds + "', projects '" + remoteProjectIds + "'");
  }

  /** No licence, so no licence property. */
  public String getProperty(String name)
    throws LicenseException
  {
    throw new LicenseException("No licence installed; no property '" + name + "'");
  }

  /** No licence, no brand: callers fall back to their default prefix. */
  public String getBrand() { return ""; }

  public String getOrgIdsList() { return ""; }

  public String getProjectIdsList() { return ""; }

  public void dump(PrintWriter out)
  {
    out.println("License: none installed; every feature is refused.");
  }
}
