/*
 * Shared wire constants for discovery: the header values DiscoveryAnnouncement writes and the
 * multicast destination DiscoverySender sends to.
 */
package tridium.foundation.prism;

public interface DiscoveryConst 
{
  public static final int MAGIC = 0x62616a61;
  public static final int VERSION = 2;
  public static final String MULTICAST_ADDRESS = "224.0.1.84";
  public static final int MULTICAST_PORT = 4161;  
  public static final String DRIVER_MODULE_NAME = "r2station";
  public static final String DRIVER_MODULE_VERSION = "1.0";
  public static final String DRIVER_TYPE_NAME = "R2StationDriver";
}
