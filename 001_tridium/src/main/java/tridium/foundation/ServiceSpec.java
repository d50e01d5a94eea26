/*
 * ServiceSpec holds the registration data for one service type: a type code, display and
 * implementation names, the implementing class name, and install flag bits. Service's static
 * lookups match on the code and the class name. Everything is fixed by the constructor except the
 * optional new-station step class name.
 */
package tridium.foundation;

/**
 * ServiceSpec contains ServiceType-specific
 * configuration parameters.
 */
public class ServiceSpec 
{
  private int code;
  public int  getTypeCode()             { return code; }

  private String commonName;
  public String  getCommonName()        { return commonName; }
  
  private String implName;
  public String getImplementationName() { return implName; }
  
  private String className;
  public String getClassName() { return className; } 
  
  private int flags;
  
  /**
   * Each flag accessor tests one bit, so a spec built with flags 3 reports both default and server
   * install.
   */
  public boolean isDefaultInstall()    { return (flags & Service.DEFAULT_INSTALL) != 0; }

  /**
   * Does service install on server install?
   */
  public boolean isServerInstall()    { return (flags & Service.SERVER_INSTALL) != 0; }
   
  public String toString() { return implName + " Service"; }
  
  //Non-null if new-station creation needs to init this service via a step.
  private String newStationStepClassName;
  public String getNewStationStepClassName() { return newStationStepClassName; }
  /**
   * The setter returns this so it can be chained onto construction, as in new
   * ServiceSpec(...).setNewStationStepClassName(name).
   */
  public ServiceSpec setNewStationStepClassName(String newStationStepClassName)
  {
    this.newStationStepClassName = newStationStepClassName;
    return this;
  }
  
  /**
   * Construct ServiceSpec.
   */ 
  public ServiceSpec(int code, String commonName, String implName, String className, int flags)
  { this.code = code; this.commonName = commonName; this.implName = implName;
    this.className = className; this.flags = flags;
  }

}
