/*
 * Describes one tool type: its name, display name, class name, icon, singleton flag and flags,
 * plus two license feature names, one checked for stand-alone use and one otherwise. Both feature
 * names start as the owning subsystem's module name. The setters lowercase a new name, and a null
 * name means no license check is made.
 */
package tridium.foundation;

import tridium.foundation.dataspecies.DsUrl;
import tridium.nre.LicenseException;
import tridium.nre.Module;
import tridium.nre.Nre;

/**
 * ToolSpec is the specification for a VM tool type
 * registered through Subsystem.
 */
public class ToolSpec
{
  public String getName() { return name; }
  public String getDisplayName() { return displayName; }
  public String getClassName() { return className; }
  public DsUrl getIcon() { return icon; }
  public boolean isSingleton() { return singleton; }
  public String getFuiLicense() { return fuiLicense; }
  /**
   * Returns this so that calls can be chained.
   */
  public ToolSpec setFuiLicense(String x)
  {
    if (x != null) x = x.toLowerCase();
    this.fuiLicense = x; 
    return this;
  }
  public String getStandAloneLicense() { return standAloneLicense; }
  public ToolSpec setStandAloneLicense(String x)
  {
    if (x != null) x = x.toLowerCase();
    this.standAloneLicense = x; 
    return this;
  }
  /**
   * Picks the feature for the requested mode. A null feature passes, a LicenseException from the
   * feature check gives false, and any other exception propagates.
   */
  public boolean isLicensed(boolean standAlone)
  {
    String feature = standAlone ? standAloneLicense : fuiLicense;
    if (feature == null) return true;
    try
    {
      Nre.license().checkFeature(feature);
      return true;
    }
    catch (LicenseException e)
    {
      return false;
    }
  }

  public ToolSpec(Subsystem subsystem,
                  String  name,
                  String  displayName,
                  String  className,
                  DsUrl  icon,
                  boolean singleton)
  {
    this(subsystem, name, displayName, className, icon, singleton, 0);
  }
  
  public ToolSpec(Subsystem subsystem,
                  String  name,
                  String  displayName,
                  String  className,
                  DsUrl  icon,
                  boolean singleton, 
                  int     flags)
  {
    this.name        = name;
    this.displayName = displayName;
    this.className   = className;
    this.icon        = icon;
    this.singleton   = singleton;
    this.flags       = flags;
    // The subsystem is cast to Module, so it must also be a Module or this throws
    // ClassCastException; the module name is stored as given, without lowercasing.
    this.standAloneLicense = ((Module)subsystem).getName();
    this.fuiLicense = ((Module)subsystem).getName();
  }

  private String  name;
  private String  displayName;
  private String  className;
  private DsUrl  icon;
  private int     flags;
  private String fuiLicense;
  private String standAloneLicense;
  private boolean singleton;
}
