/*
 * Service is the abstract base for background services kept in the node tree. It defines the
 * integer type codes and display names that identify services, the install flag bits that
 * ServiceSpec tests, and lifecycle hook methods that do nothing here and are meant to be
 * overridden. Its static lookups scan the ServiceSpec lists held by every Subsystem returned from
 * Sys.subsystems(): codeToSpecs filters them by code, codeToCommonName and checkSpec build on it,
 * and getSpecs returns them unfiltered. A service accepts no children, must sit under a
 * ServiceContainer, and adds one node property, its description.
 */
package tridium.foundation;

import java.util.Vector;

import tridium.containers.ServiceContainer;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.node.ExecutableNode;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeInfo;
import tridium.nre.LicenseException;
import tridium.nre.Nre;

/**
 * Service is a background service that can run 
 * commands on timer, or data point changes, etc.
 */
public abstract class Service extends ExecutableNode
{      
 
////////////////////////////////////////////////////////////////
// Service Types
////////////////////////////////////////////////////////////////

  public static final int CONTROL_ENGINE              = 0;
  /**
   * Subclasses return one of these codes from getServiceType, and codeToSpecs compares it with
   * ServiceSpec.getTypeCode using plain ==. Nothing in this class checks that the codes are unique
   * or that a code is registered, so a new constant has to be chosen by hand, clear of every value
   * and span already listed.
   */
  public static final int UI_ENGINE                   = 1;
  public static final int NOTIFICATION                = 2;
  public static final int LOG_SERVICE                 = 3;
  public static final int DATABASE                    = 4;
  public static final int AUDIT_LOG                   = 5;
  public static final int ERROR_LOG                   = 6;
  public static final int WEB_UI                      = 7;
  public static final int TIME_SYNC                   = 8;
  public static final int DIAL_UP                     = 9;
  public static final int MAIL                        = 10;

  /**
   * Values 11 through 14 are not used by any constant in this list, and no code here rejects them;
   * a spec registered under one of them would still be found by codeToSpecs.
   */
  public static final int LONWORKS                    = 15;
  public static final int BACNET                      = 16;
  public static final int GENERIC_DDE                 = 17;
  public static final int MODBUS                      = 18;
  public static final int JOHNSON_DDE                 = 19;
  public static final int GE_MODBUS                   = 20;
  public static final int RARP                        = 21;
  public static final int OMRON_XLATE_IP_ADDR         = 23;
  public static final int OMRON_PROTOCOL              = 24;
  public static final int INNOVATEC_IMU_MESSAGING     = 25;
  public static final int SNMP                        = 26;
  public static final int ION_PROTOCOL                = 27;
  public static final int SITE_VIEW                   = 28;

  public static final int DMS_COMM                    = 29;
  /**
   * A constant ending in _MAX holds the top of a numeric span that starts at the matching base
   * constant. Here DMS_COMM 29 through DMS_COMM_MAX 32 covers four values: 29, 30, 31 and 32. No
   * code in this class reads these bounds; lookups still match exact codes only.
   */
  public static final int DMS_COMM_MAX                = 32;

  public static final int GCM_COMM                    = 33;
  public static final int GCM_COMM_MAX                = 36;

  public static final int VSERIAL_COMM                = 37;
  public static final int VSERIAL_MAX                 = 40;

  public static final int VLON_COMM                   = 41;
  public static final int VLON_MAX                    = 42;

  public static final int JOHNSON_N1                  = 43;

  public static final int WATTMASTER                  = 45;
  public static final int JOHNSON_N2                  = 46;
  public static final int POLL_ARCHIVE                = 47;
  public static final int HONEYWELL_CBUS              = 48;

  public static final int CPC_EINSTEIN                = 49;
  public static final int CPC_REFLECS                 = 50;
  public static final int BASYS                       = 51;
  public static final int PHAST_OPS                   = 53;
  public static final int AA_PUP                      = 54;
  public static final int AA_PHP                      = 55;
  public static final int R3_SUPPORT                  = 56;
  public static final int MODBUS_TCP                  = 57;
  public static final int SYS600                      = 58;
  public static final int MODBUS_ASYNC                = 59;
  /**
   * MODBUS_ASYNC 59 through MODBUS_ASYNC_MAX 62 spans four values. A second, separate Modbus async
   * span starts at MODBUS_ASYNC_2, so a spec under 59 is not returned for a lookup of 179.
   */
  public static final int MODBUS_ASYNC_MAX            = 62;
  public static final int AC_INFINITY                 = 63;

  public static final int ANDOVER_AC256               = 64;

  public static final int DATA_AIRE                   = 65;
  public static final int DATA_AIRE_MAX               = 68;
  public static final int OPC_CLIENT                  = 69;
  public static final int SILICON_ENERGY              = 70;
  public static final int EIB_SERIAL                  = 71;
  
  public static final int BACKUP                      = 72;
  public static final int EAS                         = 73;
  public static final int MODBUS_SLAVE                = 74;
  public static final int MODBUS_SLAVE_MAX            = 77;
  public static final int SERIAL_DRIVER               = 78;

  public static final int IBS_ASD                     = 79;
  public static final int IBS_ASD_MAX                 = 80;
  public static final int HI_SOLNS_DDE                = 82;

//  83-86 reserved for Staefa Smart2
  public static final int STAEFA_SMART2_OLD           = 83;
  /**
   * The older Staefa Smart2 span covers 83 through 86, four values, and is separate from
   * STAEFA_SMART2 further down.
   */
  public static final int STAEFA_SMART2_MAX_OLD       = 86;
  public static final int BMS_ADC                     = 87;
  public static final int WIRELESS                    = 89;
  public static final int X10                         = 90;

  public static final int IBS_MICROSMART              = 91;
  public static final int IBS_MICROSMART_MAX          = 92;

  public static final int PROTEUS_ALARMS              = 93;
  public static final int VTBS                        = 94;
  public static final int MAPNAV                      = 95;
  public static final int VAS                         = 96;

  public static final int OMRON_HOSTLINK              = 97;
  public static final int OMRON_HOSTLINK_MAX          = 100;

  public static final int SOLIDYNE                    = 101;
  public static final int SOLIDYNE_MAX               = 104;

  public static final int BMSADC                      = 105;
  public static final int BACNETX_NDIO                = 106;

  public static final int IBS_LCM                     = 107;
  public static final int IBS_LCM_MAX                 = 108;

  public static final int CCN                         = 109;

  public static final int TREND_IQ                    = 110;
  public static final int GE_LIGHTING                 = 111;
 
  public static final int MCQUAY                      = 112;
  public static final int MCQUAY_MAX                  = 113;

  public static final int WE_UCS3000                  = 114;
  public static final int WE_UCS3000_MAX              = 117;

  public static final int ERS                         = 118;
  public static final int NOVUS                       = 119;
  public static final int UTILITY_BILLING             = 120;
  public static final int MCQUAY_CONFIGURATION        = 121;

  public static final int MODBUS_SLAVE_TCP            = 122;
  public static final int ANDI                        = 123;
  /**
   * ANDI_MAX equals ANDI, so this span holds the single value 123.
   */
  public static final int ANDI_MAX                    = 123;
  
  public static final int BROWSER_CONFIGURATION       = 124;
  
  public static final int BACNET_WS                   = 125;
  public static final int OPC_CLIENT_TELETROL         = 126;
  public static final int WATTMASTERSAT2              = 127;
  public static final int OPC_CLIENT_WS               = 128;
  public static final int DNP                         = 129;
  public static final int DNP_MAX                     = 132;
  public static final int OPC_DASERVER                = 133;
  public static final int AREADAT                     = 134;
  public static final int MODBUS_TCP_WS               = 135;
  public static final int LONWORKS_MULTI              = 136;
  public static final int LONWORKS_MULTI_MAX          = 139;
  public static final int WR_CLIMATE_TALK             = 140;

  //New JK Generic service codes go in this range:
  public static final int JKGENERIC                   = 141;
  /**
   * JKGENERIC 141 through JKGENERIC_MAX 147 spans seven values, 141 to 147 inclusive.
   */
  public static final int JKGENERIC_MAX               = 147;

  public static final int WEB_USER                    = 148;
  public static final int ELREHA                      = 149;
  public static final int ELREHA_MAX                  = 152;

  //New modbus tcp codes go in this range:
  public static final int MODBUS_TCP_2                 = 153;
  /**
   * MODBUS_TCP_2 153 through MODBUS_TCP_2_MAX 163 spans eleven values. It is distinct from
   * MODBUS_TCP (57), and codeToSpecs treats each number on its own.
   */
  public static final int MODBUS_TCP_2_MAX             = 163;

  public static final int ERSW                        = 164;
  public static final int STAEFA_SMART1               = 165;
  public static final int STAEFA_SMART1_MAX           = 170;
  
  public static final int SOAP                        = 171;
  public static final int CSD                         = 172;
  public static final int CSD_MAX                     = 178;

  public static final int MODBUS_ASYNC_2              = 179;
  public static final int MODBUS_ASYNC_2_MAX          = 180;
  
  public static final int BACNETX_STAEFA_MS1800       = 181;
  public static final int TLS                         = 182;
  public static final int TLS_MAX                     = 183;
  
  public static final int PPI                         = 184;
  public static final int PPI_MAX                     = 187;
  
  public static final int BACNETX_STAEFA_MS1800_WS    = 188;
  
  public static final int TUNNEL_AX                   = 189;
  public static final int FEDERATED_TIME_SYNC         = 190;
  public static final int WAWA                        = 191;
  
  /**
   * STAEFA_SMART2 192 through 197 spans six values and shares no number with the older 83 to 86
   * span. A spec registered under 85 is therefore not found by codeToSpecs(192), and the reverse
   * holds as well.
   */
  public static final int STAEFA_SMART2               = 192;
  public static final int STAEFA_SMART2_MAX           = 197;
  
  public static final int ATT_TABS                    = 198;

  public static final int TAC_INET                    = 199;
  public static final int TAC_INET_MAX                = 210;
  
  public static final int OBIX                        = 211;

  public static final int MODBUS_SLAVE_2               = 212;
  public static final int MODBUS_SLAVE_2_MAX           = 213;  
  
  // New Modbus TCP Workstation 
  public static final int MODBUS_TCP_WS_2                 = 214;
  /**
   * MODBUS_TCP_WS_2 214 through 224 spans eleven values, apart from the single MODBUS_TCP_WS code
   * 135.
   */
  public static final int MODBUS_TCP_WS_2_MAX             = 224;
  
  public static final int VLON_COMM3                  = 225;
  public static final int VLON_COMM4                  = 226;

  public static final int COMMERCIAL_COOKING          = 227;
  public static final int COMMERCIAL_COOKING_MAX      = 230;
  
  public static final int ATT_VLON_COMM1              = 231;
  public static final int ATT_VLON_COMM2              = 232;
  public static final int ATT_VLON_COMM3              = 233;
  public static final int ATT_VLON_COMM4              = 234;
  
  public static final int ATT_TABS_2                  = 235;
  public static final int ATT_TABS_3                  = 236;
  public static final int ATT_TABS_4                  = 237;
  
  public static final int ATT_STD_OUT                 = 238;

////////////////////////////////////////////////////////////////
// Service Names
////////////////////////////////////////////////////////////////

  public static final String CONTROL_ENGINE_NAME =         "Control Engine";
  /**
   * These strings are not read by any method in this class. codeToCommonName takes its text from
   * the registered ServiceSpec instead, so changing a constant here does not change what that
   * method returns. Some codes, such as the _MAX bounds, have no name constant of their own.
   */
  public static final String UI_ENGINE_NAME =              "User Interface Engine";
  public static final String NOTIFICATION_NAME =            "Notification";
  public static final String LOG_SERVICE_NAME =             "Log";
  public static final String DATABASE_NAME =                "Database";
  public static final String AUDIT_LOG_NAME =               "Audit Log";
  public static final String ERROR_LOG_NAME =               "Error Log";
  public static final String WEB_UI_NAME =                  "Web User Interface";
  public static final String TIME_SYNC_NAME =               "Time Sync";
  public static final String DIAL_UP_NAME =                 "Dial Up";
  public static final String MAIL_NAME =                    "Mail";

  public static final String LONWORKS_NAME =                "Lonworks";
  public static final String LONWORKS_MULTI_NAME =          "LonworksMulti";
  public static final String BACNET_NAME =                  "BACnet";
  public static final String GENERIC_DDE_NAME =             "Generic DDE";
  public static final String MODBUS_NAME =                  "Modbus";
  public static final String JOHNSON_DDE_NAME =             "Johnson DDE";
  public static final String GE_MODBUS_NAME =               "GE Modbus";
  public static final String RARP_NAME =                    "Reverse ARP";
  public static final String OMRON_XLATE_IP_ADDR_NAME =     "Omron IP Addr Translation";
  public static final String OMRON_PROTOCOL_NAME =          "Omron Protocol";
  public static final String INNOVATEC_IMU_MESSAGING_NAME = "Innovatec IMU Messaging";
  public static final String SNMP_NAME =                    "Simple Network Managment Protocol";
  public static final String ION_PROTOCOL_NAME =            "ION Protocol";
  public static final String SITE_VIEW_NAME =               "Site View";

  /**
   * One name constant stands for each span, for example GCM_COMM through GCM_COMM_MAX and DMS_COMM
   * through DMS_COMM_MAX, rather than one per code.
   */
  public static final String GCM_COMM_NAME =                "GCMcommunications";
  public static final String DMS_COMM_NAME =                "DMScommunications";

  public static final String VSERIAL_NAME =                 "Virtual Serial Connection";
  public static final String JOHNSON_N1_NAME =              "Johnson N1";
  public static final String MODBUS_ASYNC_NAME =            "Modbus Async";

  public static final String MODBUS_TCP_NAME =              "Modbus TCP";
  public static final String WATTMASTER_NAME =              "WattMaster";
  public static final String JOHNSON_N2_NAME =              "Johnson N2";
  public static final String POLL_ARCHIVE_NAME =            "Poll Archive";
  public static final String HONEYWELL_CBUS_NAME =          "Honeywell Cbus";

  public static final String CPC_EINSTEIN_NAME =            "Cpc Einstein Protocol";
  public static final String CPC_REFLECS_NAME =             "Cpc Reflecs Protocol";
  public static final String BASYS_NAME =                   "Basys Sz1022s T'Stat";
  public static final String DATA_AIRE_NAME =               "Data Aire Protocol";
  public static final String PHAST_OPS_NAME =               "Phast Ops Protocol";
  public static final String AA_PUP_NAME =                  "American Automatrix PUP";
  public static final String AA_PHP_NAME =                  "American Automatrix PHP";
  public static final String R3_SUPPORT_NAME =              "R3 Support";
  
  public static final String SYS600_NAME =                  "System 600";
  
  public static final String AC_INFINITY_NAME =               "Andover Infinity";
  public static final String ANDOVER_AC256_NAME =           "Andover AC256 Protocol";

  public static final String OPC_CLIENT_NAME =              "Opc Client";

  public static final String SILICON_ENERGY_NAME =          "Silicon Energy";

  public static final String EIB_SERIAL_NAME =              "EIB Serial";
  public static final String BACKUP_NAME =                  "Backup";
  public static final String EAS_NAME =                     "EAS";
  public static final String SERIAL_DRIVER_NAME =           "Serial Driver";
  public static final String IBS_ASD_NAME =                 "Invensys ASD Driver";
  public static final String IBS_LCM_NAME =                 "Invensys LCM Driver";
  public static final String IBS_MICROSMART_NAME =          "Invensys MicroSmart Driver";
  public static final String HI_SOLNS_DDE_NAME =            "HI Solutions DDE Client Driver";
  public static final String BMSADC_NAME =                  "BmsAdc - Singapore";
  public static final String OMRON_HOSTLINK_NAME =          "OmronHostLink";
  public static final String STAEFA_SMART2_NAME =           "StaefaSmart2";
  public static final String WIRELESS_NAME =                "Wireless Service";
  public static final String X10_NAME =                     "x10";
  
  public static final String PROTEUS_ALARMS_NAME =          "Proteus Alarms";
  public static final String VTBS_NAME =                    "Vykon Tenant Billing";
  public static final String MAPNAV_NAME =                  "Map Based Navigation";
  public static final String VAS_NAME =                     "Vykon Alarms";
  public static final String SOLIDYNE_NAME =                "Solidyne";
  
  public static final String BACNETX_NDIO_NAME =            "BACnetX NDIO Export";
  public static final String CCN_NAME =                     "Ccn";
  public static final String TREND_IQ_NAME =                "Trend IQ";
  public static final String GE_LIGHTING_NAME =             "GE Lighting";

  public static final String WE_UCS3000_NAME =              "Williams Electric UCS 3000 Driver";
  
  public static final String ERS_NAME =                     "ERS";
  public static final String NOVUS_NAME =                   "Novus";
  public static final String UTILITY_BILLING_NAME =         "Utility Billing";
  public static final String MCQUAY_CONFIGURATION_NAME  =   "McQuay Configurator";
  public static final String ANDI_NAME =                    "Allied ANDI Service";
  public static final String BROWSER_CONFIGURATION_NAME =   "Browser Configuration";
  public static final String BACNET_WS_NAME =               "BACnet Workstation";
  public static final String OPC_CLIENT_TELETROL_NAME =     "Opc Client for Teletrol";
  public static final String WATTMASTERSAT2_NAME =          "Wattmaster SAT2";
  public static final String OPC_CLIENT_WS_NAME =           "OpcClient Workstation";
  public static final String DNP_NAME =                     "DNP";
  public static final String OPC_DASERVER_NAME =            "Opc Data Access Server";
  public static final String AREADAT_NAME =                 "Area Dat";
  public static final String MODBUS_TCP_WS_NAME =           "ModbusTCP Workstation";
  public static final String WR_CLIMATE_TALK_NAME =         "White Rodgers Climate Talk";
  public static final String JKGENERIC_NAME =               "JKGeneric Serial Driver";
  public static final String WEB_USER_NAME =                "Web User Administration";
  public static final String ELREHA_NAME =                  "Elreha";
  public static final String ERSW_NAME =                    "ERSW";
  public static final String SOAP_NAME =                    "Soap";
  public static final String STAEFA_SMART1_NAME =           "StaefaSmart1";
  public static final String CSD_NAME =                     "Configurable Serial Driver";
  public static final String BACNETX_STAEFA_MS1800_NAME =   "BACnet for Staefa MS-1800";
  public static final String TLS_NAME =                     "TankLevelSystem";
  public static final String PPI_NAME =                     "Power Plant Interface Driver";
  public static final String BACNETX_STAEFA_MS1800_WS_NAME ="BACnet Workstation for Staefa MS-1800";
  public static final String TUNNEL_AX_NAME =               "Tunnel Service for Ax Client";
  public static final String FEDERATED_TIME_SYNC_NAME =     "Federated Time Sync Service";
  public static final String WAWA_NAME =                    "Wawa CStore App";
  public static final String ATT_TABS_NAME =                   "AT&T TABS Service";
  public static final String TAC_INET_NAME =                   "Tac Inet";
  public static final String OBIX_NAME =                       "oBIX";
  public static final String COMMERCIAL_COOKING_NAME =         "Commercial Cooking - Lang and Blodgett Driver";
  
  public static final String ATT_STD_OUT_NAME =                "AT&T Standard Output Service";



////////////////////////////////////////////////////////////////
// Service Install types
////////////////////////////////////////////////////////////////

  public static final int DEFAULT_INSTALL = 1 << 0;
    // service is installed on default station installation
  public static final int SERVER_INSTALL = 1 << 1;
    // exists for web server

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////  

  /**
   * @return node's small icon in bog directory
   */
  public DsUrl getIcon() { return icon; }
  /**
   * The icon URL is a static field built once when the class initializes, so every Service
   * instance returns the same DsUrl object from getIcon unless a subclass overrides that method.
   */
  private static DsUrl icon = Node.genIconUrl("gears.gif");
  
  /**
   * @return service associated with this class
   */
  public abstract int getServiceType();

  /**
   * @return views available in workbench
   */
  public int[] getViews() { return new int[] { 2, 3 }; }
  
////////////////////////////////////////////////////////////////
// NodeSpec flags
////////////////////////////////////////////////////////////////
   
  /**
   * Return flags used by Workbench node type database system.
   */
  public int getNodeSpecFlags() { return super.getNodeSpecFlags() | 4; }
   
////////////////////////////////////////////////////////////////
// History
////////////////////////////////////////////////////////////////
   
  /**
   * Most Services support histories.
   */
  public boolean isHistorySupported() { return true; }

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////    
    
  /**
   * Service engine is in INITIALIZED state.  This is a
   * good opportunity to resolve links and get references
   * to other services.
   */
  public void initService()
  {
  }
    
  /**
   * STARTED state of Service engine run.  It will typically
   * pull current values of points to which they are linked.
   */
  public void startService()
  {
  }

  /**
   * Called when this station is ready for business.
   */
  public void stationReady()
  {
  }    
    
  /**
   * Transition to stopping the service.
   */  
  public void stopService()
  {
  }
    
  /** 
   * Called as the transition stopping of the service
   * process is completed.
   */  
  public void cleanupService()
  {
  } 
  
  /**
   * Service children illegal.
   */
  public void isChildLegal(Node kid) throws IllegalChildException
  {
    // The throw is unconditional, so no node of any type can be placed under a Service. A subclass
    // that needs children has to override this method.
    throw new IllegalChildException();
  }
  
  /**
   * Service parents validated.
   */
  public void isParentLegal(Node mom) throws IllegalChildException
  {
    // A parent is accepted when it is a ServiceContainer or any subclass of one. A null parent
    // fails the instanceof test and falls through to the throw.
    if (mom instanceof ServiceContainer) return;             
    throw new IllegalChildException();
  }
  
  /**
   * Return an array of ServiceSpecs for each
   * ServiceType registered by the specified subsystem.
   */ 
  public static ServiceSpec[] getSpecs(Subsystem subsystem)
  {
    // A null subsystem gives an empty array rather than an exception, so callers can loop over the
    // result without checking for null.
    if (subsystem == null) return new ServiceSpec[0];
    Vector v = subsystem.serviceSpecs;
    ServiceSpec[] specs = new ServiceSpec[v.size()];
    // copyInto copies the element references into a fresh array. Reordering or replacing entries
    // in the returned array leaves the subsystem's Vector untouched, but the ServiceSpec objects
    // themselves are shared. An element that is not a ServiceSpec would make copyInto throw
    // ArrayStoreException.
    v.copyInto(specs);
    return specs;
  }
  
  /**
   * Return an array of ServiceSpecs for all
   * ServiceTypes registered by all subsystems.
   */ 
  public static ServiceSpec[] getSpecs()
  {
    // The result is ordered by subsystem position in this array and then by registration order
    // within each subsystem. A spec held by two subsystems appears twice, because no duplicates
    // are removed.
    Subsystem[] subsystems = Sys.subsystems();
    Vector v = new Vector();
    for(int i=0; i<subsystems.length; ++i)
    {
      // Null slots in the subsystem array are skipped, so a null entry simply adds nothing to the
      // result.
      if (subsystems[i] == null) continue;
      Vector specs = subsystems[i].serviceSpecs;
      for(int j=0; j<specs.size(); ++j)
        v.addElement(specs.elementAt(j));
    }
    // The array is sized after collection ends. With no subsystems, or only empty ones, the result
    // is an empty array, never null.
    ServiceSpec[] r = new ServiceSpec[v.size()];
    v.copyInto(r);
    return r;
  }

  /**
   * Return an array of ServiceSpecs with a typecode
   * matching the one passed in.
   */
  public static ServiceSpec[] codeToSpecs(int typeCode)
  {
    Vector v = new Vector();
    // Each call scans every spec of every subsystem, so its cost grows with the total number of
    // registered specs. Several specs may share one code, and all of them are returned in
    // subsystem order.
    Subsystem[] subsystems = Sys.subsystems();
    for(int i=0; i<subsystems.length; ++i)
    {
      if (subsystems[i] == null) continue;
      Subsystem subsystem = subsystems[i];
      // The size is read once per subsystem before its inner loop starts, so the loop bound stays
      // fixed while that subsystem's Vector is scanned.
      int size = subsystem.serviceSpecs.size();
      for (int j=0; j<size; ++j)
      {
        // The raw Vector is cast element by element; a non-ServiceSpec entry would throw
        // ClassCastException here.
        ServiceSpec spec = (ServiceSpec)subsystem.serviceSpecs.elementAt(j);
        if (spec.getTypeCode() == typeCode) 
          v.addElement(spec);
      }
    }
    ServiceSpec[] specs = new ServiceSpec[v.size()];
    v.copyInto(specs);
    return specs;
  }
  
  /**
   * Return the Common Name of the first ServiceSpec
   * found with a matching typeCode, otherwise return
   * Service[Code number] if we don't find a matching Service.
   */
  public static String codeToCommonName(int typeCode)
  {
    // When several specs share the code, the name comes from the first one in subsystem order. For
    // example, codes 153 and 154 are each looked up on their own, with no grouping by span.
    ServiceSpec[] specs = codeToSpecs(typeCode);
    if (specs.length > 0)
      return specs[0].getCommonName();
    // With no match the fallback is built from the number. typeCode 999 with nothing registered
    // yields "Service[999]", and a negative code such as -1 yields "Service[-1]".
    return "Service[" + typeCode + "]";
  }
    
  /**
   *  Checks that a ServiceSpec exists with the same ServiceType
   *  and class as the given Service.  If none is found, an Alert
   *  is generated for the missing ServiceSpec.
   */
  public static void checkSpec(Service serv)
  {
    // find a ServiceSpec with the same type as the Service
    ServiceSpec[] specs = Service.codeToSpecs(serv.getServiceType());
 
    // The name comes from getClass, so it is the runtime class's full binary name. A subclass of a
    // registered service class does not match its parent's spec, and the spec must carry the exact
    // subclass name.
    String cls = serv.getClass().getName();
    for (int i=0; i<specs.length; i++) 
      if (specs[i].getClassName().equals(cls)) return;
    // This is the only effect when nothing matches. The method returns normally either way, so a
    // missing spec is reported through Sys.alert, not by stopping the service.
    Sys.alert(new Alert(2, serv, "### Missing ServiceSpec! ###"));
  }
  
  /**
   * This does nothing by default. Subclasses may override it, and no code here calls it.
   */
  public void initForNewStation() {}
  

////////////////////////////////////////////////////////////////
// Ax 
////////////////////////////////////////////////////////////////

  /**
   * Checks the license feature for this service's module.
   */
  public void checkLicensed() throws LicenseException
  {
    // The feature checked is whatever getModuleName returns for this node. Any LicenseException
    // from the check passes straight to the caller, because nothing catches it here.
    Nre.license().checkFeature(getModuleName());
  }

///////////////////////////////////////////////////////
// Property Constants
///////////////////////////////////////////////////////
  
  public static final int FIRST_INDEX   = 4;
  /**
   * DESCRIPTION is property index 4. Because LAST_INDEX equals DESCRIPTION, this class defines
   * exactly one property of its own, in the range 4 to 4.
   */
  public static final int DESCRIPTION = FIRST_INDEX;
  public static final int LAST_INDEX  = DESCRIPTION;   
  
///////////////////////////////////////////////////////
// NodeInfo
///////////////////////////////////////////////////////
  
  /** Static NodeInfo constant for this class. */
  protected static final NodeInfo nodeInfo = new NodeInfo(ExecutableNode.nodeInfo, 4);  
  
  /** Static initializer which builds the property indices and defaults. */
  static
  {      
              // The description property is registered under the name "description", with a
              // DsString default of "no description". This static block has to stay after the
              // nodeInfo declaration, because static initializers run in textual order and
              // nodeInfo must already be built when add is called.
              nodeInfo.add(DESCRIPTION,"description",9,    0,132, new DsString("no description"));
  }
  
  /** Return the static NodeInfo constant for this class. */
  public NodeInfo getStaticInfo() { return nodeInfo; } 
}
