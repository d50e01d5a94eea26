/*
 * Defines the root node of a station's node tree and drives its lifecycle. A static NodeInfo table
 * registers the station's properties after the inherited Node ones, and the property change hooks
 * forward some of those values to the network, the subscription manager and the platform clock.
 * startStation brings up the web server, prism, services and nodes in a fixed order and then marks
 * IS_RUNNING; stopStation undoes those steps in roughly reverse order. Timers refresh the
 * current-time and last-alive stamps and schedule SNS backups. Power and system-monitor driver
 * callbacks, boot and station alarms all become change-of-state events through the
 * EventSourceHelper that doInit creates.
 */
package tridium.foundation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Vector;

import tridium.datax.DxConst;
import tridium.datax.DxSet;
import tridium.datax.net.DxExchange;
import tridium.datax.net.DxHandler;
import tridium.foundation.dataspecies.DsAddressBook;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsDateTime;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.dataspecies.DsTimestamp;
import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.dataspecies.DsUser;
import tridium.foundation.dataspecies.DsUserList;
import tridium.foundation.enum_.EngUnitsEnum;
import tridium.foundation.enum_.EventStateEnum;
import tridium.foundation.enum_.EventTypeEnum;
import tridium.foundation.enum_.StationAlarmEnum;
import tridium.foundation.event.AddressChangeListener;
import tridium.foundation.event.MessageListener;
import tridium.foundation.event.MulticastRequest;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.event.Request;
import tridium.foundation.event.TEvent;
import tridium.foundation.node.ImportExportHandler;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeCommand;
import tridium.foundation.node.NodeInfo;
import tridium.foundation.util.ClassUtil;
import tridium.notification.datax.DxAlarmAckSetRow;
import tridium.notification.util.EventSource;
import tridium.notification.util.EventSourceHelper;
import tridium.notification.util.FixedEventBuffer;
import tridium.nre.DriverException;
import tridium.nre.LicenseException;
import tridium.nre.Nre;
import tridium.nre.drivers.PowerListener;
import tridium.nre.drivers.SysMonListener;
import tridium.nre.drivers.TimerListener;
import tridium.nre.util.NreTextUtil;
import tridium.tools.StationMain;

/**
 * Station node.
 */


public class Station extends Node
    implements TimerListener, EventSource, DxConst, DxHandler, PowerListener, SysMonListener
{

////////////////////////////////////////////////////////////////
//Enumeration
///////////////////////////////////////////////////////////////
    public static final class AuthenticationEnum extends Enum
    {

        /**
         * Every AuthenticationEnum instance reports this same fixed type code.
         */
        public final int getTypeCode()
        {
            return 16;
        }

        /**
         * Every instance shares the one static authOrdVector.
         */
        protected final Vector getOrdinalVector()
        {
            return authOrdVector;
        }

        /**
         * AUTH_BASIC matches the default value registered for the authenticationType property in
         * the static block.
         */
        public final Enum getDefault()
        {
            return Station.AUTH_BASIC;
        }

        /**
         * The constructor is package-private, so the only values are the constants this class
         * declares.
         */
        AuthenticationEnum(int ord, String tag)
        {
            super(ord, tag);
        }

    }

////////////////////////////////////////////////////////////////
// Public static attributes
////////////////////////////////////////////////////////////////
    public static final String DX_GET_STATION_EVENTS = "getStationEvents";
    /**
     * Operation names under which doInit installs this node as a DX handler; handleAction returns
     * the same data for both.
     */
    public static final String DX_GET_ALL_EVENTS = "getAllEvents";

////////////////////////////////////////////////////////////////
// Private static attributes
////////////////////////////////////////////////////////////////
    private static DsUrl icon = Node.genIconUrl("stationDefault.gif");
    /**
     * Static fields initialize in textual order, so this vector already exists when AUTH_NONE and
     * AUTH_BASIC are constructed on the next lines; keep it above them.
     */
    private static Vector authOrdVector = new Vector(4);
    public static final AuthenticationEnum AUTH_NONE = new AuthenticationEnum(0, "none");
    public static final AuthenticationEnum AUTH_BASIC = new AuthenticationEnum(1, "basic");
    /**
     * Holds the station-specific view ids. getViews fills it once per JVM on first use and shares
     * it across all Station instances, so a license change after that first call is not reflected.
     */
    private static int[] vids = null;

////////////////////////////////////////////////////////////////
// Property ids
////////////////////////////////////////////////////////////////
    public static final int FIRST_INDEX = 4;

    /**
     * Property ids run contiguously from FIRST_INDEX. A new property needs the next id, an update
     * to LAST_INDEX and a matching nodeInfo.add in the static block.
     */
    public static final int DESCRIPTION = FIRST_INDEX + 0;
    public static final int CURRENT_TIME = FIRST_INDEX + 1;
    public static final int BOOT_TIME = FIRST_INDEX + 2;
    public static final int LAST_DOWN_TIME = FIRST_INDEX + 3;
    public static final int LAST_ALIVE_TIME = FIRST_INDEX + 4;
    public static final int ADDRESS_BOOK = FIRST_INDEX + 5;
    public static final int HTTP_PORT = FIRST_INDEX + 6;
    public static final int HTTPS_PORT = FIRST_INDEX + 7;
    public static final int ENABLE_SSL = FIRST_INDEX + 8;
    public static final int AUTHENTICATION = FIRST_INDEX + 9;
    public static final int DEFAULT_PAGE = FIRST_INDEX + 10;
    public static final int USER_LIST = FIRST_INDEX + 11;
    public static final int PSTORE_FLUSH_TIME = FIRST_INDEX + 12;
    public static final int SNS_BACKUP_TIME = FIRST_INDEX + 13;
    public static final int ACTIVE_USER_CHANGE = FIRST_INDEX + 14;
    public static final int IS_RUNNING = FIRST_INDEX + 15;
    public static final int ALARM_PAGE_URL = FIRST_INDEX + 16;
    public static final int ALARM_TEXT = FIRST_INDEX + 17;
    public static final int ALERT_TEXT = FIRST_INDEX + 18;
    public static final int NEXT_HANDLE = FIRST_INDEX + 19;
    public static final int OS_ARCH = FIRST_INDEX + 20;
    public static final int OS_NAME = FIRST_INDEX + 21;
    public static final int OS_VERSION = FIRST_INDEX + 22;
    public static final int JAVA_VENDOR = FIRST_INDEX + 23;
    public static final int JAVA_VERSION = FIRST_INDEX + 24;
    public static final int RELEASE = FIRST_INDEX + 25;
    public static final int INTERSTATION_SEND_TIME = FIRST_INDEX + 26;
    public static final int NOTIFICATION_CLASS = FIRST_INDEX + 27;
    public static final int STRONG_PASSWORDING = FIRST_INDEX + 28;
    public static final int MEMBERSHIP_GROUPS = FIRST_INDEX + 29;
    public static final int ANNOUNCEMENT_TTL = FIRST_INDEX + 30;
    public static final int ENABLE_ANNOUNCEMENT = FIRST_INDEX + 31;
    public static final int MIN_ANNOUNCEMENT_FREQ = FIRST_INDEX + 32;
    public static final int MAX_ANNOUNCEMENT_FREQ = FIRST_INDEX + 33;

    /**
     * LAST_INDEX is passed to the NodeInfo constructor, so it must stay equal to the highest
     * property id.
     */
    public static final int LAST_INDEX = MAX_ANNOUNCEMENT_FREQ;

////////////////////////////////////////////////////////////////
// Static info
////////////////////////////////////////////////////////////////
    protected static final NodeInfo nodeInfo = new NodeInfo(Node.nodeInfo, LAST_INDEX);

    /**
     * Registers each property with its id, name, a type code, two flag values and a default value.
     * Some entries then attach facets such as a minimum, a maximum length or fixed engineering
     * units.
     */
    static
    {
        nodeInfo.add(DESCRIPTION, "description", 9,
                     0, 132,
                     new DsString("Niagara station."));
        nodeInfo.add(CURRENT_TIME, "currentTime", 32,
                     0, 65544,
                     new DsDateTime());
        nodeInfo.add(BOOT_TIME, "bootTime", 62,
                     0, 10,
                     new DsTimestamp());
        nodeInfo.add(LAST_DOWN_TIME, "lastDownTime", 62,
                     0, 10,
                     new DsTimestamp());
        nodeInfo.add(LAST_ALIVE_TIME, "lastAliveTime", 62,
                     0, 6,
                     new DsTimestamp());
        nodeInfo.add(ADDRESS_BOOK, "addressBook", 22,
                     4, 66053,
                     new DsAddressBook());
        // HTTP_PORT defaults to 80 and HTTPS_PORT to 443. startStation reports both in its success
        // alert, and writes the HTTP port into the QNX running file.
        nodeInfo.add(HTTP_PORT, "httpPort", 5,
                     4, 4,
                     new DsInteger(80));
        nodeInfo.add(HTTPS_PORT, "httpsPort", 5,
                     4, 4,
                     new DsInteger(443));
        nodeInfo.add(ENABLE_SSL, "enableSSL", 1,
                     4, 4,
                     new DsBoolean(false));
        nodeInfo.add(AUTHENTICATION, "authenticationType", 19,
                     4, 65543,
                     new DsEnum(AUTH_BASIC));
        // The facet on defaultPage sets its allowed resources to 0.
        nodeInfo.add(DEFAULT_PAGE, "defaultPage", 64,
                     4, 4,
                     new DsUrl()).addFacets().setResourcesAllowed(0);
        // The user list starts as DsUserList.adminList(). The user methods below treat index 0 as
        // the admin slot.
        nodeInfo.add(USER_LIST, "userList", 66,
                     8, 66053,
                     DsUserList.adminList());
        // The flush time has a facet minimum of 1000 ms, so the default of 5000 means five
        // seconds.
        nodeInfo.add(PSTORE_FLUSH_TIME, "pstoreFlushTime", 5,
                     4, 4,
                     new DsInteger(5000)).addFacets()
                      .setMin(1000)
                      .setFixedEngUnits(EngUnitsEnum.MILLISECONDS);
        // Stored in minutes, unlike the millisecond properties around it. getSnsBackupMillis
        // converts it, and a value of zero or less turns automatic backups off.
        nodeInfo.add(SNS_BACKUP_TIME, "snsBackupTime", 5,
                     4, 65540,
                     new DsInteger(180)).addFacets() // minutes
                      .setFixedEngUnits(EngUnitsEnum.MINUTES);
        nodeInfo.add(ACTIVE_USER_CHANGE, "activeUserChange", 1,
                     0, 515,
                     new DsBoolean(false));
        nodeInfo.add(IS_RUNNING, "isRunning", 1,
                     0, 2,
                     new DsBoolean(false));
        nodeInfo.add(ALARM_PAGE_URL, "alarmPageUrl", 64,
                     7, 4,
                     new DsUrl());
        nodeInfo.add(ALARM_TEXT, "alarmText", 9,
                     5, 4,
                     new DsString()).addFacets().setMax(255);
        nodeInfo.add(ALERT_TEXT, "alertText", 9,
                     5, 4,
                     new DsString()).addFacets().setMax(255);
        // Import and export of this counter go through NextIdHandler, whose import does nothing
        // and whose export returns null. allocateHandles is the code that advances it.
        nodeInfo.add(NEXT_HANDLE, "nextHandle", 5,
                     8, 131078,
                     new DsInteger(1)).addFacets().setImportExportHandler(new NextIdHandler());
        // The OS, Java and release strings hold "???" until initProperties overwrites them during
        // startStation.
        nodeInfo.add(OS_ARCH, "osArch", 9,
                     0, 130,
                     new DsString("???"));
        nodeInfo.add(OS_NAME, "osName", 9,
                     0, 130,
                     new DsString("???"));
        nodeInfo.add(OS_VERSION, "osVersion", 9,
                     0, 130,
                     new DsString("???"));
        nodeInfo.add(JAVA_VENDOR, "javaVendor", 9,
                     0, 130,
                     new DsString("???"));
        nodeInfo.add(JAVA_VERSION, "javaVersion", 9,
                     0, 130,
                     new DsString("???"));
        nodeInfo.add(RELEASE, "release", 9,
                     0, 130,
                     new DsString("???"));
        // Interstation send time defaults to 5000, in fixed millisecond units.
        nodeInfo.add(INTERSTATION_SEND_TIME, "interstationSendTime", 5,
                     4, 4,
                     new DsInteger(5000)).addFacets()
                      .setFixedEngUnits(EngUnitsEnum.MILLISECONDS);
        nodeInfo.add(NOTIFICATION_CLASS, "notificationClass", 5,
                     5, 4,
                     new DsInteger());
        nodeInfo.add(STRONG_PASSWORDING, "strongPasswords", 1,
                     10, 4,
                     new DsBoolean(false));
        nodeInfo.add(MEMBERSHIP_GROUPS, "membershipGroups", 9,
                     4, 4,
                     new DsString("niagaraR2"));
        // The announcement TTL defaults to 3. The two announcement frequencies below default to
        // 55000 and 65000 ms, and announcement starts disabled.
        nodeInfo.add(ANNOUNCEMENT_TTL, "announcementTTL", 5,
                     4, 4,
                     new DsInteger(3));
        nodeInfo.add(ENABLE_ANNOUNCEMENT, "enableAnnouncement", 1,
                     4, 4,
                     new DsBoolean(false));
        nodeInfo.add(MIN_ANNOUNCEMENT_FREQ, "minAnnouncementFreq", 5,
                     4, 4,
                     new DsInteger(55000)).addFacets()
                      .setFixedEngUnits(EngUnitsEnum.MILLISECONDS);
        nodeInfo.add(MAX_ANNOUNCEMENT_FREQ, "maxAnnouncementFreq", 5,
                     4, 4,
                     new DsInteger(65000)).addFacets()
                      .setFixedEngUnits(EngUnitsEnum.MILLISECONDS);
    }

////////////////////////////////////////////////////////////////
//Node Abstract Method Implementation
///////////////////////////////////////////////////////////////
    public String getType()
    {
        // Derived from the runtime class, so a subclass reports its own name and not "Station".
        return ClassUtil.getClassName(this.getClass());
    }

    @Override
    public String getDisplayType()
    {
        return getType();
    }

    public String getSummaryString()
    {
        // Reads IS_RUNNING, which startStation only sets after every startup step has finished.
        // The summary therefore shows "Station Stopped" while startup is still in progress.
        return isRunning() ? "Station Running" : "Station Stopped";
    }

    public DsUrl getIcon()
    {
        return icon;
    }

    public int getDefaultView()
    {
        // Fixed view id used as this node's default view.
        return 2;
    }

    public int[] getViews()
    {
        // Takes the inherited view ids and appends the station-specific ones.
        int[] viewIds = super.getViews();

        // Fills the cache lazily. When checkFeature("ssl") succeeds the list gets a fifth id, 26;
        // when it throws LicenseException the list keeps only the first four.
        if (vids == null)
        {
            try
            {
                Nre.license().checkFeature("ssl");
                vids = new int[] { 18, 17,
                                   15, 21, 26};
            }
            catch (LicenseException e)
            {
                vids = new int[] { 18, 17,
                                   15, 21 };
            }
        }
        // The inherited views come first and the cached station views are appended after them.
        return append(viewIds, vids);
    }

    public boolean supportsStatusLine() { return true; }
    public boolean isHistorySupported() { return true; }

    public int getAlarmPageUrlProperty()
    {
        return ALARM_PAGE_URL;
    }
    public int getAlarmTextProperty()
    {
        return ALARM_TEXT;
    }
    public int getAlertTextProperty()
    {
        return ALERT_TEXT;
    }

////////////////////////////////////////////////////////////////
//Node - Init / Cleanup
/////////////////////////////////////////////////////////////

    protected void doInit()
    {
        // Installs DX handlers under both op names, which handleAction answers. doCleanup
        // uninstalls them by the same names.
        Sys.sm().dxServer().installHandler(DX_GET_STATION_EVENTS, this);
        Sys.sm().dxServer().installHandler(DX_GET_ALL_EVENTS, this);

        // helper stays null until this line runs. The alarm methods and the power and sysmon
        // callbacks all use it, so doInit must run before any of them. The listeners are added
        // below, after the helper exists, so driver callbacks always find it set.
        helper = new EventSourceHelper(this, NOTIFICATION_CLASS, new FixedEventBuffer(20),
                                       EventTypeEnum.CHANGE_OF_STATE);
        EventSourceHelper.notification().registerEventSource(this);

        // When the power driver is missing, a DriverException only prints setup guidance.
        // Initialization continues and the station runs without power events.
        try
        {
            Nre.platform().power().addListener(this);
            Nre.platform().power().startPolling();
        }
        catch (DriverException e)
        {
            System.out.println("ERROR: power driver not loaded, make sure drivers.properties has ");
            System.out.println("       an entry for driver.power= .  For example, default entry is ");
            System.out.println("       driver.power=tridium.nre.drivers.PowerDriver");
        }

        // The sysmon driver is handled the same way: on failure it prints guidance and continues
        // without CPU, voltage or fan events.
        try
        {
            Nre.platform().sysmon().addListener(this);
            Nre.platform().sysmon().startPolling();
        }
        catch (DriverException e)
        {
            System.out.println("ERROR: sysmon driver not loaded, make sure drivers.properties has ");
            System.out.println("       an entry for driver.sysmon= .  For example, default entry is ");
            System.out.println("       driver.sysmon=tridium.nre.drivers.SysMonDriver");
        }
    }

    /**
     * Reverses doInit: it uninstalls the DX handlers, unregisters the event source and removes
     * both driver listeners.
     */
    protected void doCleanup()
    {
        Sys.sm().dxServer().uninstallHandler(DX_GET_STATION_EVENTS);
        Sys.sm().dxServer().uninstallHandler(DX_GET_ALL_EVENTS);
        EventSourceHelper.notification().unregisterEventSource(this);

        // A DriverException here means the driver was never available, so the exception is
        // ignored.
        try
        {
            Nre.platform().power().removeListener(this);
        }
        catch (DriverException e) { }

        try
        {
            Nre.platform().sysmon().removeListener(this);
        }
        catch (DriverException e) { }
    }

////////////////////////////////////////////////////////////////
//Property accessors
/////////////////////////////////////////////////////////////

    public int getPStoreFlushTime()
    {
        return getInt(PSTORE_FLUSH_TIME);
    }

    public final DsAddressBook getAddressBook()
    {
        return (DsAddressBook)get(ADDRESS_BOOK);
    }

    /**
     * Return the SNS backup period in milliseconds, or 0 if
     * automatic backups are disabled.
     */
    public long getSnsBackupMillis()
    {
        // Converts the stored minutes into milliseconds. With the default of 180 minutes: 180 *
        // 60L * 1000L = 10,800,000 ms. The long literals force long arithmetic, so a large minute
        // count does not overflow int.
        int minutes = getInt(SNS_BACKUP_TIME);
        // Zero or a negative value means disabled. Callers treat a returned 0 as "schedule no
        // backup timer".
        if (minutes <= 0) return 0;
        return minutes * 60L * 1000L;
    }

////////////////////////////////////////////////////////////////
//Node - Parent Checks
/////////////////////////////////////////////////////////////

    /**
     * Always throws, a station cannot be parented.
     */
    public void isParentLegal(Node parent) throws IllegalChildException
    {
        // Throws unconditionally, so a station can only ever be the root of its tree.
        throw new IllegalChildException();
    }

////////////////////////////////////////////////////////////////
//Node - Children Checks
/////////////////////////////////////////////////////////////
    /**
     * Any child is legal.
     */
    public void isChildLegal(Node child)
    {
    }

/////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
    private DsInteger changeVal = new DsInteger(0);
    /**
     * Created lazily by addAddressChangeListener. Until then it is null, which the remove and fire
     * methods check for.
     */
    private Vector addressChangeListeners;

    /** periodic updates of currentTime property */
    private DsDateTime currentTime;
    /**
     * Timer ids returned by Nre.timers().addTimer. timerExpired compares the incoming id against
     * these fields to tell its three timers apart.
     */
    private int currentTimerId;
    private int aliveTimerId;

    /**
     * Created in doInit; every event this node issues goes through it.
     */
    private EventSourceHelper helper;

    /**
     * Set in startStation from the node tree and the license. A limit of 0 means no limit is in
     * force, as isLimitingResources shows.
     */
    private int resourceCount = 0;
    private int resourceLimit = 0;

////////////////////////////////////////////////////////////////
// Handle allocation
////////////////////////////////////////////////////////////////
    public synchronized int allocateHandles(int count)
    {
        // Reserves a block of count consecutive handles and returns the first one. Example:
        // nextHandle is 100 and count is 5, so the method returns 100, stores 105, and the caller
        // owns 100 to 104. The method is synchronized so that two callers cannot read the same
        // start value and get overlapping blocks.
        int result = getInt(NEXT_HANDLE);
        setInt(NEXT_HANDLE, result + count, getHandle());
        return result;
    }

    /**
     * Import/export handler for nextHandle. Its import step does nothing and its export step
     * returns null.
     */
    static class NextIdHandler implements ImportExportHandler
    {
        public void setForImport(Node node, int propIndex, DataSpecies value, int context)
        { }
        public DataSpecies getForExport(Node node, int propIndex)
        { return null; }
    }

    /**
     * Return true if station has been started
     */
    public boolean isRunning()
    {
        return getBoolean(IS_RUNNING);
    }

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

    /**
     * Start the station running.
     */
    public void startStation()
    {
        // A second start call only raises an alert and changes nothing.
        if (isRunning())
        {
            Sys.alert(new Alert(2, this, "Station already started"));
            return;
        }

        // Startup order: the web server is initialized and prism started, then services are
        // registered, initialized and started, with node initialization in between. After the
        // optional steady-state delay the web server starts serving and the subscription manager
        // starts. So requests are served only once services and nodes are up.
        Sys.net().initWebServer(this);
        session().prism().start();

        session().prism().registerServices();
        Sys.initServices();
        session().prism().initNodes();
        Sys.startServices();

        this.waitForSteadyState();

        Sys.net().startWebServer();
        Sys.sm().start(this);

        // Sets bootTime and copies the old lastAliveTime into lastDownTime.
        // generateStationBootAlarm at the end of this method reads both values, so this call must
        // come first.
        initTimeFunctions();

        Sys.stationReady();

        // Create QNX steady state file
        if (System.getProperty("os.name").toLowerCase().startsWith("qnx"))
        {
            // On QNX, writes a file named after the project under /tmp that contains the HTTP
            // port. Any failure is only printed and startup continues.
            PrintWriter out = null;
            try
            {
                File f = new File("/tmp/station_"+StationMain.getProject()+"_running");
                out = new PrintWriter(new FileOutputStream(f));
                out.print(getInt(HTTP_PORT));
                out.flush();
                out.close();
            }
            catch (Exception e)
            {
                System.out.println("Failed to create QNX steady state file! "+e);
            }
        }

        // IS_RUNNING turns true only here, after the web server, services, subscription manager
        // and timers are all running.
        setBoolean(IS_RUNNING, true, getHandle());

        // Fills the OS, Java and release properties; the Reboot command's confirm text later
        // depends on OS_NAME.
        initProperties();

        // The success message shows the HTTPS port only when ENABLE_SSL is true, for example
        // "(HTTP port=80, HTTPS port=443)".
        String msg = "Station started successfully. (HTTP port="+getInt(HTTP_PORT);
        if (getBoolean(ENABLE_SSL))
        {
            msg += ", HTTPS port=" + getInt(HTTPS_PORT);
        }

        msg += ")";

        Sys.alert(new Alert(1, this, msg));

        // Lets the platform know startup has finished.
        Nre.platform().stationStarted();

// License resource count
       try
        {
            // Counts resources over the whole tree and parses the license limit. A null property
            // makes Integer.parseInt throw NumberFormatException, which is handled like any
            // unparsable value. Any other exception is swallowed by the outer catch and leaves
            // resourceLimit at 0, which isLimitingResources reads as no limit.
            String limit = Nre.license().getProperty("maxResourceCount");
            resourceCount = countResources(this);

            try
            {
                resourceLimit = Integer.parseInt(limit);
            }
            catch(NumberFormatException err)
            {
                Sys.alert(new Alert(4, this,
                    "License property 'maxResourceCount' is unparsable: " + limit));
                // Using the count as the limit means the exceeded check below cannot fire when the
                // limit is unparsable.
                resourceLimit = resourceCount; //Just in case.
            }

           // Exceeding the limit only raises an alert; the station keeps running.
           if(resourceCount > resourceLimit)
            {
                Sys.alert(new Alert(4, this,
                    "License feature 'maxResourceCount' has been exceeded: "+
                    "limit is " + resourceLimit + " and the count is " + resourceCount));
            }

        }
        catch (Exception e) { }

        // Reports that the config database had to be recovered from SNS during this startup.
        if (Sys.snsRecovery)
        {
             Sys.alert(new Alert(4, this,
                "Config database was corrupt, recovered from sns"));
        }

        // Prism is told the station is ready only after IS_RUNNING, the properties and the license
        // check are done.
        session().prism().stationReady();

        // Issued last, so the boot event carries the lastDownTime and bootTime values set by
        // initTimeFunctions.
        generateStationBootAlarm();

    }

    /////////////////////////////////////////////////////////////////////
    // steady state
    /////////////////////////////////////////////////////////////////////

    private final void waitForSteadyState()
    {
        try
        {
            // The delay comes from the steadyState.delay system property in milliseconds and
            // defaults to 0. A positive value blocks the starting thread with Thread.sleep before
            // the web server starts.
            int delay = Sys.getSystemPropertyInt("steadyState.delay", 0);

            if (delay > 0)
            {
                Sys.alert(new Alert(1, this,
                    "Steady state delay "+delay+"ms..."));
                Thread.sleep((long)delay);
            }
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Stop the station.
     */
    private final void stopStation()
    {
        // Stopping a station that is not running only raises an alert.
        if (!isRunning())
        {
            Sys.alert(new Alert(2, this, "Station already stopped"));
            return;
        }

        // Shutdown roughly reverses startup: timers and the subscription manager stop first, then
        // services are stopped, nodes cleaned up, services cleaned up and unregistered, and
        // finally prism stops.
        cleanupTimeFunctions();
        Sys.sm().stop(this);

        Sys.stopServices();
        session().prism().cleanupNodes();
        Sys.cleanupServices();

        Sys.unregisterAllServices();
        session().prism().stop();

        // IS_RUNNING is cleared only after every stop step has finished.
        setBoolean(IS_RUNNING, false, getHandle());
        Sys.alert(new Alert(1, this, "Station stopped successfully."));
    }

    /**
     * Both preconditions throw IllegalStateException before any thread starts, so a refused
     * restart changes nothing.
     */
    public void restartStation()
    {

        if (!Sys.adminLaunch)
        {
            throw new IllegalStateException("Cannot restart a station which was not launched via admin");
        }

        if (!Nre.platform().isRestartable())
        {
            throw new IllegalStateException("Cannot restart a station on this platform, use reboot");
        }

        // The stop and platform restart run on a new thread after a one-second pause, so
        // restartStation returns to its caller at once. Any exception on that thread is only
        // printed.
        new Thread()
        {
            public final void run()
            {
                try
                {
                    Thread.sleep(1000);
                    Sys.alert(new Alert(1, this, "*** Restarting station... ***"));
                    stopStation();
                    Nre.platform().restart();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    /**
     * Restarts inside the same JVM: it stops the station and ignores any failure, waits three
     * seconds, then calls startStation again. restartStation instead hands control to
     * Nre.platform().restart().
     */
    static public class StationRestarter extends Thread
    {
        public StationRestarter(Station s)
        {
            super((ThreadGroup)null, "StationRestarter");
            station = s;
        }

        public void run()
        {
            try
            {
                station.stopStation();
            }
            catch (Exception e)
            {
            }
            try { sleep(3000); } catch (Exception ex) { }
            station.startStation();
        }

        private final Station station;
    }

    /**
     * Unlike restartStation, this has no preconditions. It stops the station on the calling thread
     * and then asks the platform to reboot.
     */
    public void rebootStation()
    {
        Sys.alert(new Alert(1, this, "*** Rebooting station... ***"));
        stopStation();
        Nre.platform().reboot();
    }

    /**
     * Put various system properties into the tree.
     */
    public void initProperties()
    {
        // These values come from the standard JVM system properties; the release comes from
        // Nre.getCoreRelease().
        String arch = System.getProperty("os.arch");
        String os = System.getProperty("os.name");
        String osver = System.getProperty("os.version");
        String jvendor = System.getProperty("java.vendor");
        String jver = System.getProperty("java.version");
        String jrelease = Nre.getCoreRelease().toString();

        // All six writes use the same fixed context value; setAdminUser passes the same value to
        // set when cur is false.
        int context = -2147483646;
        setString(OS_ARCH, arch, context);
        setString(OS_NAME, os, context);
        setString(OS_VERSION, osver, context);
        setString(JAVA_VENDOR, jvendor, context);
        setString(JAVA_VERSION, jver, context);
        setString(RELEASE, jrelease, context);
    }

////////////////////////////////////////////////////////////////
// Time functions
////////////////////////////////////////////////////////////////

    public void initTimeFunctions()
    {
        // initialize bootTime
        set(BOOT_TIME, new DsTimestamp(System.currentTimeMillis()), getHandle());

        // the last alive time stamp becomes the last down time
        set(LAST_DOWN_TIME, getClone(LAST_ALIVE_TIME), getHandle());

        // start current time stamp
        currentTime = new DsDateTime();
        // Both timers first fire after 1000 ms. The value timerExpired returns sets the next
        // interval: 15 s for the current-time stamp and 60 s for the alive stamp.
        currentTimerId = Nre.timers().addTimer(this, 1000);

        // tick the last alive version every minute
        aliveTimerId = Nre.timers().addTimer(this, 1000);

        // start SNS backups
        long period = getSnsBackupMillis();
        // The SNS backup timer is scheduled only when the period is nonzero; a first backup with
        // the default 180 minutes comes after 10,800,000 ms.
        if (period != 0)
            snsBackupTimerId = Nre.timers().addTimer(this, period);
    }

    public void cleanupTimeFunctions()
    {
        // Cancels the current-time and SNS backup timers by the ids saved in initTimeFunctions.
        Nre.timers().cancelTimer(currentTimerId);
        Nre.timers().cancelTimer(snsBackupTimerId);
    }

    // Timer callback
    public long timerExpired(int id, Object info)
    {
        // Dispatches on the timer id. An id that matches none of the three returns 0.
        if (id == currentTimerId)
        {
            //Tell the whole world exactly what time it is
            currentTime.setToCurrentDateTime();
            set(CURRENT_TIME, currentTime, getHandle());
            // The same currentTime object is updated in place and rewritten every 15 s. The write
            // passes getHandle(), which notifyPropertyChange uses to tell these ticks apart from a
            // user setting the clock.
            return 15000;
        }
        else if (id == aliveTimerId)
        {
            // update the "alive" time stamp
            set(LAST_ALIVE_TIME, new DsTimestamp(System.currentTimeMillis()), getHandle());
            return 60000;
        }
        else if ( id == snsBackupTimerId )
        {
            // The backup runs on its own thread so the timer callback returns at once. Success
            // prints '#'; failure raises an alert with the exception.
            Runnable backup = new Runnable()
                {
                    public final void run()
                    {
                        try
                        {
                            session().prism().backup(0, null);
                            System.out.print('#');
                            System.out.flush();
                            return;
                        }
                        catch (Exception e)
                        {
                           Sys.alert(new Alert(20, this, "Cannot auto backup to SNS", e));
                        }
                    }
                };

            (new Thread(backup, "snsBackup")).start();

            // Reads the period again on every firing, so the next interval follows the current
            // snsBackupTime value.
            long nextUp = getSnsBackupMillis();
            return (nextUp != 0) ? nextUp : 0;
        }
        return 0;
    }

    /**
     * Id of the SNS backup timer, set by initTimeFunctions and by notifyPropertyChange when
     * snsBackupTime changes.
     */
    private int snsBackupTimerId;

    public DsTimestamp getBootTime()
    {
        return (DsTimestamp)get(BOOT_TIME);
    }

    public DsTimestamp getLastDownTime()
    {
        return (DsTimestamp)get(LAST_DOWN_TIME);
    }

    public long getDownTimeMillis()
    {
        // The last-down stamp is the last alive tick before the previous stop, so the gap is
        // accurate to about one alive interval. Example: last alive 10:00:00, boot 10:05:30,
        // giving 330,000 ms.
        return getBootTime().getMillis() - getLastDownTime().getMillis();
    }

    public String getDownTimeString()
    {
        return NreTextUtil.getDurationString(getDownTimeMillis());
    }

    public long getUpTimeMillis()
    {
        long startTime = getBootTime().getMillis();
        // Time since bootTime, measured against the current wall clock.
        return System.currentTimeMillis() - startTime;
    }

    public String getUpTimeString()
    {
        return NreTextUtil.getDurationString(getUpTimeMillis());
    }

    /**
     * Dispatch the wrapped TEvent.
     */
    @Override
    public Object doRequest(Request request) throws Exception
    {
        // Only request id 259 is handled, as a MulticastRequest whose wrapped event is dispatched
        // through prism. A null event and every other request id are ignored, and the method
        // always returns null.
        if (request.getId() == 259)
        {
            TEvent te = ((MulticastRequest)request).getEvent();
            if (te == null) return null;
            session().prism().dispatch(this, te);
        }

        return null;
    }

    /**
     * Deliver message events to MessageListeners.
     */
    public void doRouteEventToListener(Object listener, TEvent event)
    {
        // Only event class 32 is delivered, and the listener is cast to MessageListener; events of
        // any other class are dropped.
        switch(event.getEventClass())
        {
            case 32:
                ((MessageListener)listener).receiveMessage(event);
                break;
        }
    }

////////////////////////////////////////////////////////////////
// Command
////////////////////////////////////////////////////////////////

    protected void getCommands(Vector commands)
    {
        // These ids must match the cases in doCommand: 21 to 24 are the backups, 7 restart, 8
        // reboot and 26 the stack dump.
        addCmd(commands, 21, "Backup XML", 1);
        addCmd(commands, 22, "Backup SNS", 1);
        addCmd(commands, 23, "Backup Subordinates XML", 1);
        addCmd(commands, 24, "Backup Subordinates SNS", 1);

        // Restart is offered only on restartable platforms, matching the check restartStation
        // enforces.
        if (Nre.platform().isRestartable())
        {
            addCmd(commands, 7, "Restart", 9)
                .setConfirmTextUrl("/tridium/props/strings.properties#cmdConfirm.station.restart");
        }

        NodeCommand cmd = addCmd(commands, 8, "Reboot", 9);
        // OS_NAME holds "???" until initProperties runs, so before startup the station reboot
        // confirm text is used.
        if (!getString(OS_NAME).equals("VxWorks"))
        {
            cmd.setConfirmTextUrl("/tridium/props/strings.properties#cmdConfirm.station.reboot");
        }
        else
        {
            cmd.setConfirmTextUrl("/tridium/props/strings.properties#cmdConfirm.jace.reboot");
        }

        addCmd(commands, 26, "Stack Dump", 1);

        // The inherited Node commands are appended after the station's own.
        super.getCommands(commands);
    }

    /**
     * Do a command.
     */
    protected boolean doCommand(NodeCommandEvent event)
    {
        // The ids match getCommands. By the labels there, the first backup argument 2 gives XML
        // and 0 gives SNS, for both the station and its subordinates.
        try
        {
            switch (event.getCommandId())
            {
                case 21:
                    session().prism().backup(2, null);
                    return true;

                case 22:
                    session().prism().backup(0, null);
                    return true;

                case 23:
                    session().prism().backupSubordinates(2, null);
                    return true;

                case 24:
                    session().prism().backupSubordinates(0, null);
                    return true;

                case 7:
                    restartStation();
                    return true;

                case 8:
                    rebootStation();
                    return true;

                case 26:
                    Nre.platform().dumpThreads();
                    Nre.platform().dumpMonitors();
                    return true;

                default:
                    return super.doCommand(event);
            }
        }
        catch (Exception ex)
        {
            // Any failure raises an alert and is then rethrown. A runtime exception is rethrown as
            // is; a checked one is wrapped in a new RuntimeException that carries only its
            // toString text.
            Sys.alert(new Alert(4, this, "Could not execute command", ex));
            if (ex instanceof RuntimeException) throw (RuntimeException)ex;
            throw new RuntimeException(ex.toString());
        }
    }

////////////////////////////////////////////////////////////////
// Users
////////////////////////////////////////////////////////////////

    /**
     * Convinience method for setting the admin user.  Pass cur=true
     * to store the list with setRaw, otherwise it uses set.  If
     * the user list currently doesn't have an admin, then it is
     * added, otherwise it is replaced by the passed in user.
     */
    public void setAdminUser(DsUser user, boolean cur)
    {
        // Slot 0 holds the admin user. With cur true, the live list is edited in place and stored
        // through setRaw; with cur false, a clone is edited and stored through set with a fixed
        // context.
        DsUserList old = (DsUserList)get(USER_LIST);
        DsUserList l = cur ? old : (DsUserList)old.clone();

        int index = l.setUser(user, 0);
        // A -1 from setUser stops the method before anything is stored, although with cur true the
        // live list has already been passed to setUser.
        if (index == -1) return;

        if (cur)
            setRaw(USER_LIST, l);
        else
            set(USER_LIST, l, -2147483646);
    }

    /**
     * Convinience method for setting the admin user.
     */
    public void setAdminUser(DsUser user, int context)
    {
        // Always edits a clone and stores it through set with the caller's context, and only when
        // setUser does not return -1.
        DsUserList old = ((DsUserList)((DsUserList)get(USER_LIST)).clone());
        int index = old.setUser(user, 0);
        if (index != -1) set(USER_LIST, old, context);
    }

    /**
     * Set the specified user in the list.
     */
    public boolean setUser(DsUser user, int index, int context)
    {
        // Copy-on-write: the current list is cloned and edited, then stored with set only on
        // success. The method returns false when DsUserList.setUser returns -1.
        DsUserList old = ((DsUserList)((DsUserList)get(USER_LIST)).clone());
        if (old.setUser(user, index) != -1)
        {
            set(USER_LIST, old, context);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Add the user to the list.
     */
    public boolean addUser(DsUser user, int context)
    {
        // Same copy-on-write pattern: the clone is stored only when addUser does not return -1.
        DsUserList old = ((DsUserList)((DsUserList)get(USER_LIST)).clone());
        if (old.addUser(user) != -1)
        {
            set(USER_LIST, old, context);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Delete user from the list.
     */
    public boolean deleteUser(DsUser user, int context)
    {
        // The clone is stored only when deleteUser reports success; otherwise the property is not
        // touched.
        DsUserList old = ((DsUserList)((DsUserList)get(USER_LIST)).clone());
        if (old.deleteUser(user))
        {
            set(USER_LIST, old, context);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Get user by name.
     */
    public DsUser getUser(String name)
    {
        return ((DsUserList)get(USER_LIST)).getUser(name);
    }

    /**
     * Get user by index.
     */
    public DsUser getUser(int index)
    {
        return ((DsUserList)get(USER_LIST)).getUser(index);
    }

    /**
     * Toggle the current state of activeUserChange.
     */
    public void userChange()
    {
        // Each call flips the flag, so every call produces a property change that observers can
        // react to, whatever the previous value was.
        boolean newVal = !getBoolean(ACTIVE_USER_CHANGE);
        set(ACTIVE_USER_CHANGE, new DsBoolean(newVal), getHandle());
    }

////////////////////////////////////////////////////////////////
// Addressable
////////////////////////////////////////////////////////////////

    /**
     * Add a listener for address changes.
     */
    public void addAddressChangeListener(AddressChangeListener l)
    {
        // The listener Vector is created on first use. Adding the same listener twice registers it
        // twice.
        if (addressChangeListeners == null)
            addressChangeListeners = new Vector(2);
        addressChangeListeners.addElement(l);
    }

     /**
     * Remove listener for Address changes in the tree.
     */
    public void removeAddressChangeListener(AddressChangeListener l)
    {
        if (addressChangeListeners == null)
            return;
        // Vector.removeElement removes only the first matching entry.
        addressChangeListeners.removeElement(l);
    }

    /**
     * If any address change listeners are installed, then
     * pass them the old and the new address.
     */
    public void fireAddressChange(String oldAddr, String newAddr)
    {
        // Listeners are called in the order they were added, on the calling thread.
        if (addressChangeListeners == null ||
            addressChangeListeners.size() == 0) return;

        for (int i=0; i < addressChangeListeners.size(); ++i)
            ((AddressChangeListener)addressChangeListeners.elementAt(i)).
                addressChanged(oldAddr, newAddr);
    }

////////////////////////////////////////////////////////////////
// Property change
////////////////////////////////////////////////////////////////
    protected void notifyPropertyChange(NodePropertyChangeEvent event)
    {
        // A proxy copy skips all side effects below, so only the real station acts on changes.
        if (isProxy()) return;

        int prop = event.getProperty();

        // A change of authentication type is pushed to the network layer at once.
        if( prop == AUTHENTICATION )
        {
            Enum auth = getEnum(AUTHENTICATION);
            Sys.net().setAuthenticationType(auth);
        }

        // Hands the new address book to the subscription manager.
        if ( prop == ADDRESS_BOOK )
        {
            Sys.sm().doAddressBookChange((DsAddressBook) get(ADDRESS_BOOK) );
        }

        // A CURRENT_TIME write that does not come from this node's own handle, unlike the 15 s
        // timer ticks, is treated as a request to set the system clock. The change is alerted
        // under the requesting user's name and then passed to the platform.
        if (prop == CURRENT_TIME && event.getWho() != getHandle())
        {
            DsDateTime dt = (DsDateTime)event.getNewValue();

           String who = session().asMaster().getUserNameByHandle(event.getWho());
           Sys.alert(new Alert(2, who, "Changing system time "+'"'+(new Date())+'"'+" -> "+'"'+dt.date()+'"'));
           Nre.platform().setSystemTime(dt.getTimeMillis());
        }

        // Cancels the old backup timer and starts a new one with the new period. A value of 0 or
        // less leaves no backup timer running.
        if ( prop == SNS_BACKUP_TIME )
        {
            Nre.timers().cancelTimer(snsBackupTimerId);
            long nextUp = getSnsBackupMillis();
            if (nextUp != 0) snsBackupTimerId = Nre.timers().addTimer(this, nextUp);
        }
    } // notifyPropertyChange

////////////////////////////////////////////////////////////////
// Station Events
////////////////////////////////////////////////////////////////

    /**
     * Create the station boot alarm.
     */
    public void generateStationBootAlarm()
    {
        // Builds text of the form "<tag> Down @ <lastDownTime> Up @ <bootTime>" and issues it as a
        // FAULT to NORMAL change of state.
        StringBuffer sb = new StringBuffer(128);
        sb.append(StationAlarmEnum.STATION_BOOT.getTag());
        sb.append(" Down @ ");
        sb.append(getLastDownTime().toString());
        sb.append(" Up @ ");
        sb.append(getBootTime().toString());
        helper.issueEvent(
            EventTypeEnum.CHANGE_OF_STATE,
            EventStateEnum.FAULT,
            EventStateEnum.NORMAL,
            sb.toString(),
            getStatusFlags(),
            null,
            null);
    }

    /**
     * Create the state change alarm.
     */
    public void stationAlarm(StationAlarmEnum id, String name, String address, int port)
    {
        // The text has the form "<tag> <name> (<address>:<port>)". Only STATION_DOWN is issued as
        // NORMAL to FAULT; every other id is issued as FAULT to NORMAL.
        StringBuffer sb = new StringBuffer(128);
        sb.append(id.getTag());
        sb.append(" ");
        sb.append(name);
        sb.append(" (");
        sb.append(address);
        sb.append(":" + port);
        sb.append(")");
        if(id == StationAlarmEnum.STATION_DOWN)
        {
            helper.issueEvent(
                EventTypeEnum.CHANGE_OF_STATE,
                EventStateEnum.NORMAL,
                EventStateEnum.FAULT,
                sb.toString(),
                getStatusFlags(),
                null,
                null);
        }
        else
        {
            helper.issueEvent(
                EventTypeEnum.CHANGE_OF_STATE,
                EventStateEnum.FAULT,
                EventStateEnum.NORMAL,
                sb.toString(),
                getStatusFlags(),
                null,
                null);
        }
    }

////////////////////////////////////////////////////////////////
// Power Events
////////////////////////////////////////////////////////////////

    public void powerLost()
    {
        // Power lost, battery failed and UPS communication loss are issued as NORMAL to FAULT;
        // shutdown, restored, battery passed and communication restore are issued as FAULT to
        // NORMAL.
        helper.issueEvent(
            EventTypeEnum.CHANGE_OF_STATE,
            EventStateEnum.NORMAL,
            EventStateEnum.FAULT,
            StationAlarmEnum.POWER_LOST.getTag(),
            getStatusFlags(),
            null,
            null);
    }

    public void powerLostShutdown()
    {
        helper.issueEvent(
            EventTypeEnum.CHANGE_OF_STATE,
            EventStateEnum.FAULT,
            EventStateEnum.NORMAL,
            StationAlarmEnum.POWER_LOST_SHUTDOWN.getTag(),
            getStatusFlags(),
            null,
            null);
    }

    public void powerRestored()
    {
        helper.issueEvent(
            EventTypeEnum.CHANGE_OF_STATE,
            EventStateEnum.FAULT,
            EventStateEnum.NORMAL,
            StationAlarmEnum.POWER_RESTORED.getTag(),
            getStatusFlags(),
            null,
            null);
    }

    public void batteryFailed()
    {
        helper.issueEvent(
            EventTypeEnum.CHANGE_OF_STATE,
            EventStateEnum.NORMAL,
            EventStateEnum.FAULT,
            StationAlarmEnum.BATTERY_FAILED.getTag(),
            getStatusFlags(),
            null,
            null);
    }

    public void batteryPassed()
    {
        helper.issueEvent(
            EventTypeEnum.CHANGE_OF_STATE,
            EventStateEnum.FAULT,
            EventStateEnum.NORMAL,
            StationAlarmEnum.BATTERY_PASSED.getTag(),
            getStatusFlags(),
            null,
            null);
    }

    /**
     * The driver's message is used as the event text as is, with no alarm tag.
     */
    public void upsCommLoss(String msg)
    {
        helper.issueEvent(
            EventTypeEnum.CHANGE_OF_STATE,
            EventStateEnum.NORMAL,
            EventStateEnum.FAULT,
            msg,
            getStatusFlags(),
            null,
            null);
    }

    public void upsCommRestore(String msg)
    {
        helper.issueEvent(
            EventTypeEnum.CHANGE_OF_STATE,
            EventStateEnum.FAULT,
            EventStateEnum.NORMAL,
            msg,
            getStatusFlags(),
            null,
            null);
    }

////////////////////////////////////////////////////////////////
// SysMon Events
////////////////////////////////////////////////////////////////

    public void cpuTooHot(String status)
    {
        // CPU too hot, critical voltage and low fan speed are issued as NORMAL to FAULT, and the
        // matching OK callbacks as FAULT to NORMAL. The CPU and fan texts append the status in
        // parentheses after the tag.
        helper.issueEvent(
            EventTypeEnum.CHANGE_OF_STATE,
            EventStateEnum.NORMAL,
            EventStateEnum.FAULT,
            StationAlarmEnum.CPU_TEMP_CRITICAL.getTag() + "(" + status + ")",
            getStatusFlags(),
            null,
            null);
    }

    public void cpuTempOk(String status)
    {
        helper.issueEvent(
            EventTypeEnum.CHANGE_OF_STATE,
            EventStateEnum.FAULT,
            EventStateEnum.NORMAL,
            StationAlarmEnum.CPU_TEMP_OK.getTag() + "(" + status + ")",
            getStatusFlags(),
            null,
            null);
    }

    /**
     * The voltage events use the status string alone as their text.
     */
    public void voltOk(String status)
    {
        helper.issueEvent(
            EventTypeEnum.CHANGE_OF_STATE,
            EventStateEnum.FAULT,
            EventStateEnum.NORMAL,
            status,
            getStatusFlags(),
            null,
            null);
    }

    public void voltCrit(String status)
    {
        helper.issueEvent(
            EventTypeEnum.CHANGE_OF_STATE,
            EventStateEnum.NORMAL,
            EventStateEnum.FAULT,
            status,
            getStatusFlags(),
            null,
            null);
    }

    public void fanSpdLo(String status)
    {
        helper.issueEvent(
            EventTypeEnum.CHANGE_OF_STATE,
            EventStateEnum.NORMAL,
            EventStateEnum.FAULT,
            StationAlarmEnum.FAN_SPD_CRITICAL.getTag() + "(" + status + ")",
            getStatusFlags(),
            null,
            null);
    }

    public void fanSpdOk(String status)
    {
        helper.issueEvent(
            EventTypeEnum.CHANGE_OF_STATE,
            EventStateEnum.FAULT,
            EventStateEnum.NORMAL,
            StationAlarmEnum.FAN_SPD_OK.getTag() + "(" + status + ")",
            getStatusFlags(),
            null,
            null);
    }

////////////////////////////////////////////////////////////////
// EventSource methods
////////////////////////////////////////////////////////////////
    public boolean acknowledgeAlarm(DxAlarmAckSetRow row, boolean shelved)
    {
        // Delegates the acknowledgement to the helper.
        return helper.acknowledgeAlarm(row, false);
    }

    public void sendUndeliveredEvents()
    {
        // Delegates to the helper, which holds the events this node has issued.
        helper.sendUndeliveredEvents();
    }

    // Returns the station events for a getStationEvents or getAllEvents request
    public DxSet handleAction(DxExchange exchange, String op, DxSet in) throws Exception
    {
        // Only getStationEvents and getAllEvents are answered here, and any other op throws.
        if (op.equals(DX_GET_STATION_EVENTS) || op.equals(DX_GET_ALL_EVENTS))
        {
            // Both operations return the helper's whole event buffer, which doInit created as a
            // FixedEventBuffer with capacity argument 20; the incoming set is not read.
            return helper.getAllEvents();
        }
        throw new IllegalStateException("Unexpected action: " + op);
    }

////////////////////////////////////////////////////////////////
//     Station License Resource Management
////////////////////////////////////////////////////////////////

    public void addResources(int value)  { resourceCount += value; }

    /**
     * Count the resources of the node and all its descendants.
     */
    public int countResources(Node node)
    {
        // A null node counts as 0. Otherwise the node's own rrGetObjectCount(true) is added to the
        // totals of its children, found by recursion. Example: a root with 2 objects and two
        // children with 3 and 1 gives 6. The local variable shadows the field, so this method does
        // not change the stored count.
        if(node == null)
            return 0;

        int resourceCount = node.rrGetObjectCount(true);
        Node kids[] = node.getChildrenNodes();
        for(int i = 0; i < kids.length; i++)
        {
            resourceCount += countResources(kids[i]);
        }
        return resourceCount;
    }

    public int getResourceCount() { return resourceCount; }
    public int getResourceLimit() { return resourceLimit; }
    /**
     * A limit of 0, whether never set or left so by a failed license read, means no limit is in
     * force.
     */
    public boolean isLimitingResources() { return resourceLimit > 0; }
    /**
     * addResources and removeResources adjust the running count without any bounds check; callers
     * must keep them paired.
     */
    public void removeResources(int value) { resourceCount -= value; }

///////////////////////////////////////////////////////////////
// Abstract
///////////////////////////////////////////////////////////////

    public NodeInfo getStaticInfo()
    {
        // Returns the static property table built above, which is shared by every Station
        // instance.
        return nodeInfo;
    }
}
