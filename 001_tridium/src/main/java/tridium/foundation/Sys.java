/*
 * Holds process-wide static state for one VM: the subsystem table filled from loaded modules at
 * class load, a registry of master services indexed by service type, the loaded station, the
 * session manager, the error handler, and lazily created network and property helpers. init fixes
 * the VM type once. bootLocalLoad or bootLocalSns creates a master session, loads the station
 * through its prism and starts it. The passes initServices, startServices, stationReady,
 * stopServices and cleanupServices each walk the registry in ascending type order, skip empty
 * slots and report failures through alert instead of throwing. It also turns timeout properties
 * into milliseconds and checks for system clock jumps.
 */
package tridium.foundation;

import java.util.TimeZone;

import tridium.foundation.dataspecies.DsDateTime;
import tridium.foundation.dataspecies.DsStatusFlags;
import tridium.foundation.net.NetDriver;
import tridium.foundation.prism.GcDaemon;
import tridium.nre.LicenseException;
import tridium.nre.Module;
import tridium.nre.Nre;
import tridium.pstore.PStore;

/**
 * Sys holds the VM wide static globals.
 */
public class Sys extends Nre implements ErrorCodes
{

//////////////////////////////////////////////////////////////////////////
// Types
//////////////////////////////////////////////////////////////////////////

  public static final int UNKNOWN_VM_TYPE     = -1;
  /**
   * The three accepted VM types; init rejects any other value, including UNKNOWN_VM_TYPE, which is
   * the starting value of vmType.
   */
  public static final int STATION_VM_TYPE     = 0;
  public static final int CLIENT_VM_TYPE      = 1;
  public static final int TOOL_VM_TYPE        = 2;

  /**
   * Subsystem ids, used as indexes into the subsystems table; when a module with an id of 64 or
   * more is present, the table has to grow at class load.
   */
  public static final int SUB_FOUNDATION        = 0;
  public static final int SUB_UI                = 1;
  public static final int SUB_LONWORKS          = 2;
  public static final int SUB_BACNET            = 3;
  public static final int SUB_MODBUS            = 4;
  public static final int SUB_INNOVATEC         = 5;
  public static final int SUB_DDE               = 6;
  public static final int SUB_API               = 7;
  public static final int SUB_JOHNSON_DDE       = 8;
  public static final int SUB_GE_MODBUS         = 9;
  public static final int SUB_SQL               = 10;
  public static final int SUB_GCM               = 11;
  public static final int SUB_OMRON             = 12;
  public static final int SUB_SNMP              = 13;
  public static final int SUB_ION               = 14;
  public static final int SUB_SITE_VIEW         = 15;
  public static final int SUB_VSERIAL           = 16;
  public static final int SUB_DMS               = 17;
  public static final int SUB_VLON              = 18;
  public static final int SUB_SSL               = 19;
  public static final int SUB_JOHNSON_N1        = 20;
  public static final int SUB_MODBUS_ASYNC      = 21;
  public static final int SUB_WATTMASTER        = 22;
  public static final int SUB_JOHNSON_N2        = 23;
  public static final int SUB_MULTI_SITE        = 24;
  public static final int SUB_HONEYWELL_CBUS    = 25;
  public static final int SUB_CPC_EINSTEIN      = 26;
  public static final int SUB_CPC_REFLECS       = 27;
  public static final int SUB_CBUS              = 28;
  public static final int SUB_BASYS             = 29;
  public static final int SUB_WIZARD            = 30;
  public static final int SUB_DATA_AIRE         = 31;
  public static final int SUB_LON_DEVICE_BASE   = 32;
  
  public static final int SUB_PHAST_OPS         = 64;
  public static final int SUB_AA_PUP            = 65;
  public static final int SUB_CUSTOM_APPS       = 66;
  public static final int SUB_AA_PHP            = 67;
  public static final int SUB_RECIPIENTS        = 68;
  public static final int SUB_ERS               = 69;
  public static final int SUB_R3_SUPPORT        = 70;
  public static final int SUB_SYS600            = 71;
  public static final int SUB_AC_INFINITY       = 72;
  public static final int SUB_ANDOVER_AC256     = 73;
  public static final int SUB_OPC_CLIENT        = 74;
  public static final int SUB_SILICON_ENERGY    = 75;
  public static final int SUB_EIB_SERIAL         = 76;
  public static final int SUB_EAS                = 77;
  public static final int SUB_NDIO               = 78;
  public static final int SUB_BACNETX_NOTIFIER   = 79;
  public static final int SUB_DEVICENET_OMRON   = 80;

  public static final int SUB_SERIAL_DRIVER     = 81;
  public static final int SUB_IBS_ASD           = 82;
  public static final int SUB_IBS_LCM           = 83;
  public static final int SUB_IBS_MICROSMART    = 84;
  public static final int SUB_STAEFA_SMART2     = 85;
  public static final int SUB_HI_SOLNS_DDE      = 86;
  public static final int SUB_BMSADC            = 87;
  public static final int SUB_OMRON_HOSTLINK    = 88;
  
  public static final int SUB_ISP               = 89;  
  public static final int SUB_LIB               = 90;  
  public static final int SUB_WIRELESS          = 91;
  public static final int SUB_X10               = 92;  
  public static final int SUB_PROTEUS_ALARMS    = 93;
  public static final int SUB_VTBS              = 94;
  public static final int SUB_MAPNAV            = 95;
  public static final int SUB_VAS               = 96;  
  public static final int SUB_SOLIDYNE          = 97;  
  public static final int SUB_BACNETX_NDIO      = 98;  
  public static final int SUB_CCN               = 99;
  
  public static final int SUB_TREND_IQ          = 100;
  public static final int SUB_GE_LIGHTING       = 101;
  public static final int SUB_MCQUAY            = 102;
  public static final int SUB_WE_UCS3000        = 103;
  public static final int SUB_NOVUS             = 104;
  public static final int SUB_UTILITY_BILLING   = 105;
  public static final int SUB_MCQUAY_CONTROLS_APPS = 106;
  public static final int SUB_ANDI              = 107;
  public static final int SUB_BROWSER_CONFIGURATION = 108;
  public static final int SUB_BACNET_WS         = 109;  
  public static final int SUB_OPC_CLIENT_TELETROL = 110;
  public static final int SUB_WATTMASTERSAT2    = 111;
  public static final int SUB_OPC_CLIENT_WS     = 112;
  public static final int SUB_DNP               = 113;
  public static final int SUB_OPC_DASERVER      = 114; 
  public static final int SUB_AREADAT           = 115;
  public static final int SUB_MODBUS_TCP_WS     = 116;
  public static final int SUB_ENBRIDGE_APPS     = 117;
  public static final int SUB_WR_CLIMATE_TALK   = 118;
  public static final int SUB_JKGENERIC         = 119;
  public static final int SUB_WEB_USER          = 120;
  public static final int SUB_ELREHA            = 121;
  public static final int SUB_SOAP              = 122;
  public static final int SUB_STAEFA_SMART1     = 123;
  public static final int SUB_ERSW              = 124;
  public static final int SUB_CSD               = 125;
  public static final int SUB_BACNETX_MARUBENI  = 126;
  public static final int SUB_BACNETX_STAEFA_MS1800 = 127;
  public static final int SUB_TLS               = 128;
  public static final int SUB_PPI               = 129;
  public static final int SUB_LON_DEVICE_BASE1  = 130;
  
  public static final int SUB_PROGRAM_LIB        = 231;  
  public static final int SUB_BACNETX_STAEFA_MS1800_WS = 232;
  public static final int SUB_TUNNEL_AX         = 233;
  public static final int SUB_FEDERATED         = 234;
  public static final int SUB_WAWA              = 235;
  public static final int SUB_INNOVATIVE_ENERGY = 236; 
  public static final int SUB_WATT_STOPPER      = 237;
  public static final int SUB_ATT_TABS          = 238;
  public static final int SUB_TAC_INET          = 239;
  public static final int SUB_OBIX              = 240;
  public static final int SUB_COMMERCIAL_COOKING = 241;
  public static final int SUB_ATT_VLON          = 242;
  public static final int SUB_SMARTWARE         = 243;
  public static final int SUB_ATT_STD_OUT       = 244;

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  private static ErrorHandler err = new ErrorHandler();

  /**
   * Indexed by subsystem id. It starts with 64 slots and is replaced by a larger copy when a
   * module reports a higher id, so an id with no module leaves a null slot.
   */
  private static Subsystem[] subsystems = new Subsystem[64];

  /**
   * Runs when Sys is first loaded, before the fields declared further down are initialized, so it
   * may use only err and subsystems. Each step catches Throwable and prints it, so a failing
   * module scan or class preload does not stop the GC daemon from starting or the class from
   * loading.
   */
  static
  { 
    // bootstrap all subsystems
    try
    {
      Module[] mods = Nre.modules();
      for (int i=0; i<mods.length; ++i)
        if (mods[i] instanceof Subsystem) 
        {
          Subsystem sub = (Subsystem)mods[i];
          int id = sub.getSubsystemId();
          // Grows to exactly id+1 slots: a module with id 231 turns the 64-slot table into 232
          // slots and keeps existing entries at their indexes.
          if (id >= subsystems.length)
          {
            Subsystem[] x = new Subsystem[id+1];
            System.arraycopy(subsystems, 0, x, 0, subsystems.length);
            subsystems = x;
          }
          // A later module with the same id replaces the earlier one without any warning.
          subsystems[id] = sub;
        }

      // preload node and table classes
      Nre.loadClass("tridium.foundation.DsTable");
      Nre.loadClass("tridium.foundation.node.Node");
      Nre.loadClass("tridium.foundation.node.ExecutableNode");
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }

    // start garbage collection daemon
    try
    {
      GcDaemon gcDaemon = new GcDaemon();
      gcDaemon.start();
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Default in seconds for the connectionTimeout property; getConnectionTimeout scales it to 15000
   * ms.
   */
  public static final int DEFAULT_CONNECTION_TIMEOUT = 15;
  public static final int DEFAULT_SESSION_TIMEOUT    = 60;

  public static boolean adminLaunch = false;
  public static boolean snsRecovery = false;

  private static int vmType = UNKNOWN_VM_TYPE;
  private static Station station;
  private static SessionManager sessionManager = new SessionManager();
  /**
   * Indexed by service type; it starts with 32 slots and registerService grows it to type+1 when
   * needed.
   */
  private static Service[] services = new Service[32];
  private static String localHostName;
  
  private static NetDriver net;
  private static PropsManager props;
  private static TimeZone timeZone = TimeZone.getDefault();
  private static TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");

  static
  {
    // A zone whose raw offset is zero gets its ID changed to GMT, so later callers of getTimeZone
    // see that ID; zones with any other offset keep their ID.
    if (timeZone.getRawOffset() == 0)
      timeZone.setID("GMT");
  }
 
//////////////////////////////////////////////////////////////////////////
// Accessor
//////////////////////////////////////////////////////////////////////////

  public static int getVmType() { return vmType; }

  /**
   * Any value other than the three known types, e.g. 7, yields "Unknown(7)".
   */
  public static String getVmTypeString(int vmType)
  {
    switch(vmType)
    {
      case STATION_VM_TYPE: return "StationVmType";
      case CLIENT_VM_TYPE:  return "ClientVmType";
      case TOOL_VM_TYPE:    return "ToolVmType";
      default: return "Unknown("+vmType+")";
    }
  }

  public static final Station station() { return station; }

  public static final SessionManager sm() { return sessionManager; }
  
  /**
   * Created and started on the first call only; later calls return the same driver.
   */
  public static final NetDriver net()
  {
    if (net == null)
    {
      net = new NetDriver();
      net.start();
    }
    return net;
  }
  
  /**
   * Created on the first call and reused after that.
   */
  public static final PropsManager props()
  {
    if (props == null)
      props = new PropsManager();
    return props;
  }
  
//////////////////////////////////////////////////////////////////////////
// Services
//////////////////////////////////////////////////////////////////////////

  /**
   * Return if the specified service type is available
   */
  public static final boolean isServiceAvailable(int serviceType)
  {
    // Out-of-range types, including negative ones, report false instead of throwing, unlike
    // service.
    if (serviceType >= 0 && serviceType < services.length)
      return (services[serviceType] != null);
    else
      return false;
  }

  /**
   * Get a service by its type.
   */
  public static final Service service(int serviceType)
  {
    // An empty slot and an index outside the array both land in the catch, so either case is
    // reported as a TIllegalArgumentException with code 105 that names the service type.
    try
    {
      if (services[serviceType] == null)
        throw new IllegalArgumentException();
      return services[serviceType];
    }
    catch(Exception e)
    {
      String typeStr = Service.codeToCommonName(serviceType);
      throw new TIllegalArgumentException(105, typeStr);
    }
  }

  /**
   * Register a master service if it is licensed.
   */
  public static final void registerService(Service service)
  {
    // Non-master services are dropped silently, with no alert.
    if (!service.isMaster()) return;
    
    // make sure licensed
    try
    {
      // A license failure is reported as an alert and the service is not stored, so
      // isServiceAvailable stays false for its type.
      service.checkLicensed();
    }
    catch (LicenseException e)
    {
      alert(new Alert(4, service, e.getMessage()));
      return;
    }
    
    int type = service.getServiceType();
    // Grows the table to type+1 slots, e.g. type 40 with 32 slots gives 41 slots, and keeps
    // existing entries.
    if (type >= services.length)
    {
      Service[] x = new Service[type+1];
      System.arraycopy(services, 0, x, 0, services.length);
      services = x;
    }
    // A duplicate is only reported; the new service still replaces the old one below, provided
    // checkSpec returns normally.
    if (services[type] != null)
      alert(new Alert(4, "Sys: "+service, "Service registered more than once"));
    
    // Runs before the slot is written, so if it throws the service is not registered.
    Service.checkSpec(service);

    services[type] = service;
  }

  /**
   * Initialize all registered services.
   */
  public static final void initServices()
  {
    // Each failure is caught per service, so one bad service does not stop the rest from being
    // initialized.
    for (int i=0; i<services.length; ++i)
    {
      if (services[i] != null)
      {
        Service service = services[i];
        try
        {
          service.initService();
        }
        catch(Throwable e)
        {
          alert(new Alert(4, "Sys: "+services[i], "Cannot initService", e));

          // don't try to stop or cleanup
          services[i] = null;

          try
          {
            // The fault flag is set on a copy of the status flags and written back through set.
            // The local reference is used because the slot is already cleared, and any error here
            // is only printed.
            DsStatusFlags flags = service.getStatusFlagsCopy();
            flags.setFault(true);
            service.set(1, flags, service.getHandle());
          }
          catch(Exception ee) { ee.printStackTrace(); }
        }
      }
    }
  }

  public static final void startServices()
  {
    // Starts each service still registered after initServices, in ascending type order; a failure
    // is alerted and the loop goes on.
    for (int i=0; i<services.length; ++i)
      if (services[i] != null)
      {
        Service service = services[i];
        try
        {
          System.out.println("Start service: " + service);
          service.startService();
        }
        catch(Throwable e)
        {
          alert(new Alert(4, "Sys: "+service, "Cannot startService", e));
        }
      }
  }

  public static final void stationReady()
  {
    // Same pass as startServices, calling stationReady on each registered service and alerting on
    // failure.
    for (int i=0; i<services.length; ++i)
      if (services[i] != null)
      {
        Service service = services[i];
        try
        {
          service.stationReady();
        }
        catch(Throwable e)
        {
          alert(new Alert(4, "Sys: "+service, "Call to stationReady failed.", e));
        }
      }
  }

  public static final void stopServices()
  {
    // Stop errors are alerted, not thrown, so every registered service gets its stop call.
    for (int i=0; i<services.length; ++i)
      if (services[i] != null)
      {
        try
        {
          services[i].stopService();
        }
        catch(Throwable e)
        {
          alert(new Alert(4, "Sys: "+services[i], "Cannot stopService", e));
        }
      }
  }


  public static final void cleanupServices()
  {
    // Prints each service before calling cleanupService; a failure is alerted and the remaining
    // services are still cleaned up.
    for (int i=0; i<services.length; ++i)
      if (services[i] != null) 
      {
        System.out.println("Shutdown service: " + services[i]);
        try
        {
          services[i].cleanupService();
        }
        catch(Throwable e)
        {
          alert(new Alert(4, "Sys: "+services[i], "Cannot cleanupService", e));
        }
      }
  }


  /**
   * Unregister a service
   */
  public static final void unregisterService(int serviceType)
  {
    // A type outside the array throws ArrayIndexOutOfBoundsException; a type with no service is
    // left as null.
    services[serviceType] = null;
  }


  /**
   * Reset all services
   */
  public static final void unregisterAllServices()
  {
    // Clears every slot but keeps the array's current length, including any growth from earlier
    // registrations.
    for (int i=0; i<services.length; ++i)
      unregisterService(i);
  }

  /**
   * Returns the registry array itself, so writes through it change the registered services, and
   * its slots may be null.
   */
  public static Service[] services()
  {
    return services;
  }

  /**
   * Every alert goes to whichever handler install set last.
   */
  public static final void alert(Alert alert) { err.report(alert); }

  public static final ErrorHandler err()
    { return err; }

  /**
   * Null restores a new default ErrorHandler instead of leaving err null, so alert keeps working.
   */
  public static final void install(ErrorHandler handler)
  {
    if (handler == null)
      err = new ErrorHandler();
    else
      err = handler;
  }


//////////////////////////////////////////////////////////////////////////
// Boot
//////////////////////////////////////////////////////////////////////////

  /*
   * Initialize
   */
  public static final void init(int vmType)
  {
    // Only one call can succeed: once vmType is set, any further call throws code 301.
    if (Sys.vmType != UNKNOWN_VM_TYPE)
      throw new TRuntimeException(301);

    switch(vmType)
    {
      case STATION_VM_TYPE:
      case CLIENT_VM_TYPE:
      case TOOL_VM_TYPE:
        break;
      // An invalid type throws code 303 before vmType changes, so a later call with a valid type
      // still succeeds.
      default:
        throw new TRuntimeException(303, vmType);
    }

    Sys.vmType = vmType;
  }

  /*
   * Boot load station interface.
   */
  public static final Session bootLocalLoad(PStore pstore)
    throws Exception
  {
    // load station
    Session session = sessionManager.createMasterSession();
    // The station is stored in the static field before boot runs, because boot reads it from
    // there.
    station = session.prism().loadFromPStore(pstore);
    boot();
    return session;
  }

  /*
   * Boot load station interface.
   */
  public static final Session bootLocalSns()
    throws Exception
  {
    // load station
    Session session = sessionManager.createMasterSession();
    // Same order as bootLocalLoad: the station is stored first, then boot starts it.
    station = session.prism().loadFromSns();
    boot();
    return session;
  }

  /**
   * Raises a level 8 alert when no station was loaded, then calls startStation.
   */
  private static final void boot()
  {
    if (station == null)
      alert(new Alert(8, "Sys", "No station to boot!"));

    station.startStation();
  }
  
  /*
   * Get the local host name.
   */
  public static String getLocalHostName()
  {
    // Looked up once and cached; any exception during lookup caches the fallback "localhost", so
    // the lookup is not retried.
    if (localHostName == null)
    {
      try
      {
        localHostName = Nre.platform().getLocalHost().getHostName();
      }
      catch (Exception e)
      {
        localHostName = "localhost";
      }
    }
    return localHostName;
  }
  
  public static void addSessionListener(SessionListener l)
  {
    sessionManager.addSessionListener(l);
  }

  public static void removeSessionListener(SessionListener l)
  {
    sessionManager.removeSessionListener(l);
  }

  public static Subsystem subsystem(int id)
  {
    try
    {
      // An id inside the table with no registered module returns null; an id outside it, including
      // a negative one, throws code 305.
      return subsystems[id];
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      throw new TIllegalArgumentException(305, id);
    }
  }
  
  public static Subsystem[] subsystems()
  {
    // Returns the table itself, null slots included.
    return subsystems;
  }
  
  public static int getSystemPropertyInt(String property, int def)
  {
    return Nre.getPropertyInt(property, def);
  }

  public static boolean getSystemPropertyBoolean(String property, boolean def)
  {
    return  Nre.getPropertyBoolean(property, def);
  }

  /**
   * Returns the network connection timeout in milliseconds.
   * @return the network connection timeout in milliseconds.
   */
  public static long getConnectionTimeout()
  {
    // The property value is in seconds and is scaled with a long multiplier; the default of 15
    // gives 15000 ms.
    return getSystemPropertyInt("connectionTimeout", DEFAULT_CONNECTION_TIMEOUT) * 1000L;
  }

  /**
   * Returns the network request timeout in milliseconds.
   * @return the network request timeout in milliseconds.
   */
  public static int getRequestTimeout()
  {
    // Scaled in int arithmetic; the default of 0 gives 0 ms.
    return getSystemPropertyInt("requestTimeout", 0) * 1000;
  }
  
  /**
   * Returns the network read timeout in milliseconds.
   * @return the network read timeout in milliseconds.
   */
  public static int getReadTimeout()
  {
    return getSystemPropertyInt("readTimeout", 0) * 1000;
  }

  
  /**
   * Returns the default session timeout in milliseconds.
   * @return the default session timeout in milliseconds.
   */
  public static long getSessionTimeout()
  {
    // The property value is in seconds; the default of 30 gives 30000 ms.
    return getSystemPropertyInt("sessionTimeout", 30) * 1000L;
  }

// Checks whether the system time has changed during operation:
// mark the system time and compare two marks taken at different moments.
//      Usage :
//      long timeToCheckSystemTime = Sys.markSystemTime();
//          . . .
//      boolean systemTimeHasChanged =
//             Sys.hasSystemTimeChanged(timeToCheckSystemTime,Sys.markSystemTime());
  
/**
 * To compute change in system time.
 *@return - the absolute difference between nre ticks and system time. 	 
 */
  public static long markSystemTime()
  {
	   // The mark is the absolute gap between Nre ticks and the wall clock. If both advance at the
	   // same rate it stays about constant, so a step in the wall clock shows up as a change
	   // between two marks.
	   long sysTimeToCheck = Nre.ticks()-System.currentTimeMillis(); // Uses Nre system time.
       return  Math.abs(sysTimeToCheck);
  }

/**
 * To check if system time is changed.
 * @param previousTime previous system time mark.
 * @param currentTime current system time mark.	
 * @return true if the time is reset back/forward.	   
 */
  public static boolean hasSystemTimeChanged(long previousTime,long currentTime)
  {
  	// Marks 5000 and 5150 differ by 150 and give false; 5000 and 5300 differ by 300 and give true.
  	// A difference of exactly 200 does not count as a change.
  	if(Math.abs(previousTime - currentTime) > 200) //200 mili seconds = 0.2 seconds
  		return true;
  	else
  		return false;
  }

  /*
   * return timeStamp
   */
  public static String getTimeStampString()
  {
    return DsDateTime.currentDateTime().toString();
  }

  public static void dumpMemoryStats()
  {
    Runtime rt = Runtime.getRuntime();
    // Integer division truncates to whole kilobytes, so 1500 bytes prints as 1kb.
    long t = rt.totalMemory() / 1024;
    long f = rt.freeMemory() / 1024;
    System.err.println("--- Memory ---");
    System.err.println("  Total: "+t+"kb");
    System.err.println("  Free:  "+f+"kb");
  }

  public static  void dumpThreads()
  {
    try
    {
      ThreadGroup group = Thread.currentThread().getThreadGroup();
      // Climbs to the root thread group so that list prints every group and thread below it to
      // standard output.
      while(group.getParent() != null)
        group = group.getParent();

      group.list();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    
    
  }
  
  public static TimeZone getTimeZone()
  {
    // Returns the same TimeZone object on every call, with the GMT rename already applied at class
    // load when its raw offset is zero.
    return timeZone;
  }
  
  public static TimeZone getUTCTimeZone()
  {
    return utcTimeZone;
  }
}
