/*
 * Registers this subsystem's core catalog with the Subsystem base class: event factories keyed by
 * numeric id, built-in services, data species, enum types, vids and program library names. It also
 * supplies the rules for which paths go into built JAR files. Each init method hands fixed numeric
 * codes and class names to an inherited add method, and each matching get...Count method reports a
 * size for that code table. createEvent splits ids at 256, sending lower ids to createNodeEvent
 * and higher ones to a fixed switch that falls back to the base class. includeInJaceJar filters
 * paths through a fixed chain of checks, then decides by top-level directory through
 * includeDirInJaceJar.
 */
package tridium.foundation;

import java.io.File;
import java.util.Vector;

import tridium.apps.program.ProgramDebugEvent;
import tridium.apps.program.ProgramDebugRequest;
import tridium.foundation.event.MulticastRequest;
import tridium.foundation.event.NodeAddChildEvent;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.event.NodeEvent;
import tridium.foundation.event.NodeLinkEvent;
import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.event.NodeRemoveEvent;
import tridium.foundation.event.NodeRenameEvent;
import tridium.foundation.event.NodeReorderEvent;
import tridium.foundation.event.NodeSchemaEvent;
import tridium.foundation.event.Request;
import tridium.foundation.event.StatusLineEvent;
import tridium.foundation.event.TEvent;
import tridium.foundation.event.TextMessage;
import tridium.foundation.prism.NodeLifeCycleEvent;
import tridium.foundation.prism.NodeTransaction;
import tridium.nre.Nre;
import tridium.xml.upgrade.Upgrader;

/**
 * FoundationSubsystem is the foundation subsystem
 * of the platform.  It defines the core vids and types
 * and also handles the bootstrapping of the
 * core services.
 *
 */
public class FoundationSubsystem
  extends Subsystem
{

  public FoundationSubsystem()
  {
    // Passes a fixed name, a version string and a path root; the root matches the /tridium prefix
    // that the JAR path rules below test for.
    super("coreRuntime", "2.301.535.v1", "/tridium");
  }

//////////////////////////////////////////////////////////////////
// Subsystem
//////////////////////////////////////////////////////////////////

  public int getSubsystemId()
  {
    return 0;
  }

  /**
   * Maps a numeric event id to a fresh, empty event object of the right class, passing the permit
   * code to each constructor.
   */
  public TEvent createEvent(int id, int permitCode)
  {
    // Every id below 256, negatives included, goes to createNodeEvent, which throws for codes it
    // does not list. Id 256 itself is not below 256, so it lands in the switch and reaches the
    // default.
    if (id < 256) {
      return (TEvent)createNodeEvent(id, permitCode);
    }
    else
      switch(id) {
        // The named constants run from 0x101 = 257 to 0x12D = 301, all above 255, so none of them
        // can be caught by the node event branch.
        case TEST_REQUEST_ID:
          // Request is the only class here that is handed the id; the other constructors take only
          // the permit code.
          return new Request(id, permitCode);
        case TEXT_MESSAGE_ID:
          return new TextMessage(permitCode);
        case MULTICAST_REQUEST_ID:
          return new MulticastRequest(permitCode);
        case STATUS_LINE_EVENT_ID:
          return new StatusLineEvent(permitCode);
        case PROGRAM_DEBUG_REQUEST_ID:
          return new ProgramDebugRequest(permitCode);
        case PROGRAM_DEBUG_EVENT_ID:
          return new ProgramDebugEvent(permitCode);
          
        // Ids this subsystem does not know, for example 0x105 = 261, are left to the base class.
        default:
          return super.createEvent(id, permitCode);
      }
  }

  /**
   * Static, so node events can be built without a subsystem instance. Each code maps to one class;
   * for example, code 6 gives a NodeAddChildEvent.
   */
  public static NodeEvent createNodeEvent(int id, int permitCode)
  {
    switch(id) {
      case 1:
        return new NodePropertyChangeEvent(permitCode);
      case 2:
        return new NodeRenameEvent(permitCode);
      case 3:
        return new NodeReorderEvent(permitCode);
      case 4:
      // Codes 4 and 5 share one class, and the id is passed on so the two kinds stay distinct in
      // the created event.
      case 5:
        return new NodeLinkEvent(id, permitCode);
      case 6:
        return new NodeAddChildEvent(permitCode);
      case 7:
        return new NodeRemoveEvent(permitCode);
      case 8:
        return new NodeCommandEvent(permitCode);
      // Code 9 has no case, so it falls to the default and throws like any other unlisted code.
      case 10:
        return new NodeSchemaEvent(permitCode);
      case 11:
        return new NodeTransaction(permitCode);
      case 12:
      case 13:
        // Codes 12 and 13 share NodeLifeCycleEvent in the same way that 4 and 5 share
        // NodeLinkEvent.
        return new NodeLifeCycleEvent(id, permitCode);
      default:
        // Unlisted codes raise an unchecked IllegalStateException instead of returning null, so
        // callers never receive a null event from this method.
        throw new IllegalStateException("Missing node event code!"+id);
    }
  }

  /**
   * Each call gives a numeric id, two display strings, a class name and a final int that takes the
   * values 0, 1 or 2 across these calls. The calls are not in id order.
   */
  public void initServices()
  {
    // addService returns an object, so the notification entry chains setNewStationStepClassName
    // onto it; no other service here is given such a step class.
    addService(2,   "Notification", "Notification", "tridium.notification.NotificationService", 1)
      .setNewStationStepClassName("tridium.ui.core.project.NewStationNotificationServiceStep");
    addService(0, "Control Engine", "Control Engine", "tridium.services.ControlEngineService", 1);
    addService(1, "User Interface Engine", "User Interface Engine", "tridium.services.UiEngineService", 1);
    addService(3, "Log", "Log", "tridium.services.LogService", 1);
    addService(5, "Audit Log", "Audit Log", "tridium.services.AuditLogService", 1);
    addService(6, "Error Log", "Error Log", "tridium.services.ErrorLogService", 1);
    addService(7, "Web User Interface", "Web User Interface", "tridium.services.WebUiService", 1);
    addService(4, "Database", "Database", "tridium.services.DatabaseService", 2);
    addService(8, "Time Sync", "Time Sync", "tridium.services.TimeSyncService", 0);
    addService(10, "Mail", "Mail", "tridium.services.MailService", 0);
    // Ids used here are 0 to 8, 10 and 72; 9 does not appear among these calls.
    addService(72, "Backup", "Backup", "tridium.services.BackupService", 2);
  }

///////////////////////////////////////////////////////////////
// Data Species
///////////////////////////////////////////////////////////////

  public int getDsTypeCodeCount()
  {
    // The highest code passed to addDs below is 114, so 115 is one past the largest code.
    return 115;
  }

  /**
   * Two forms of addDs appear. The four-argument form, used for Java built-in types, gives the
   * code, a display name, the Class object and a Ds class name or null. The two-argument form
   * gives only the code and a fully qualified class name.
   */
  public void initDs()
  {
    String base = "tridium.foundation.dataspecies.";

        // Code 0 pairs with void.class and no Ds class.
        addDs(0,     "void", void.class, null);

    //
    // Primitive scalars
    //
        addDs(1,  "boolean", boolean.class, base+"DsBoolean");
        addDs(2,     "char", char.class, null);
        addDs(3,     "byte", byte.class, null);
        addDs(4,    "short", short.class, null);
        // Among the primitives, only boolean, int, long and float name a Ds class; char, byte,
        // short and double pass null.
        addDs(5,      "int", int.class, base+"DsInteger");
        addDs(6,     "long", long.class, base+"DsLong");
        addDs(7,    "float", float.class, base+"DsFloat");
        addDs(8,   "double", double.class, null);

    //
    // Object scalars
    //
        addDs(9,   "String", stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), base+"DsString");

    //
    // Primitive arrays
    //
        addDs(10, "boolean[]", booleanArrayClass != null ? booleanArrayClass : (booleanArrayClass = loadClass("[Z")), null);
        addDs(11,    "char[]", charArrayClass != null ? charArrayClass : (charArrayClass = loadClass("[C")), null);
        addDs(12,    "byte[]", byteArrayClass != null ? byteArrayClass : (byteArrayClass = loadClass("[B")), base+"DsByteArray");
        addDs(13,   "short[]", shortArrayClass != null ? shortArrayClass : (shortArrayClass = loadClass("[S")), null);
        addDs(14,     "int[]", intArrayClass != null ? intArrayClass : (intArrayClass = loadClass("[I")), base+"DsIntegerArray");
        addDs(15,    "long[]", longArrayClass != null ? longArrayClass : (longArrayClass = loadClass("[J")), null);
        addDs(16,   "float[]", floatArrayClass != null ? floatArrayClass : (floatArrayClass = loadClass("[F")), null);
        addDs(17,  "double[]", doubleArrayClass != null ? doubleArrayClass : (doubleArrayClass = loadClass("[D")), null);

    //
    // Object arrays
    //
        addDs(18,  "String[]", stringArrayClass != null ? stringArrayClass : (stringArrayClass = loadClass("[Ljava.lang.String;")), base+"DsStringArray");

    //
    // Enums
    //
        addDs(19,            "enum", enumClass != null ? enumClass : (enumClass = loadClass("tridium.foundation.Enum")), base+"DsEnum");
        // From code 20 on, only class names are given, so no Class object is loaded here for them.
        addDs(20,      base+"DsEnumArray");

    //
    // Structs
    //
        addDs(21,         base+"DsAddress");
        addDs(22,    base+"DsAddressBook");
        addDs(23,       base+"DsAddresses");
        addDs(24,     base+"DsBooleanPriority");
        addDs(25,  base+"DsBooleanPriorityArray");
        addDs(26,  base+"DsBooleanStatus");
        addDs(27,    base+"DsBooleanTrigger");
        addDs(28, base+"DsConcreteCalendarEntry");
        addDs(29,           base+"DsColor");
        addDs(30,            base+"DsDate");
        addDs(31,      base+"DsDateRange");
        addDs(32,        base+"DsDateTime");
        // Code 85 sits between 32 and 33 in this listing. Each call carries its own code, so
        // listing order and code order differ here, and again for 110 near the end.
        addDs(85,    base+"DsDaysOfWeekBits");
        addDs(33,  base+"DsDecimalFormat");
        addDs(34,       base+"DsDimension");
        addDs(35,        base+"DsDuration");
        addDs(36,    base+"DsEventTimestamps");
        addDs(37,   base+"DsEventTransitionBits");
        addDs(38,      base+"DsExecutionFrequencies");
        addDs(39,     base+"DsExecutionParameters");
        addDs(40,       base+"DsFlexBinding");
        addDs(41,    base+"DsFlexBinding$DsUnbound");
        addDs(42,       base+"DsFloatPriority");
        addDs(43,    base+"DsFloatPriorityArray");
        addDs(44,    base+"DsFloatStatus");
        addDs(45,      base+"DsFloatTrigger");
        addDs(46,            base+"DsFont");
        addDs(47,         base+"DsHotLink");
        addDs(48,     base+"DsIntegerPriority");
        addDs(49,  base+"DsIntegerPriorityArray");
        addDs(50,  base+"DsIntegerStatus");
        addDs(51,    base+"DsIntegerTrigger");
        addDs(53,   base+"DsLimitEnableBits");
        addDs(54,     base+"DsMultistateBits");
        addDs(55,        base+"DsPassword");
        addDs(56,           base+"DsPoint");
        addDs(57, base+"DsSecurityGroupBits");
        addDs(58,      base+"DsSlaveSync");
        addDs(59,    base+"DsStatusFlags");
        addDs(60,            base+"DsTime");
        addDs(61,      base+"DsTimeRange");
        addDs(62,       base+"DsTimestamp");
        addDs(63,         base+"DsTrigger");
        addDs(64,             base+"DsUrl");
        addDs(65,            base+"DsUser");
        addDs(66,       base+"DsUserList");
        addDs(67,  base+"DsUserSecurityMask");
        addDs(68,      base+"DsWeekNDay");
        addDs(69,   base+"DsWeeklyTimeRange");

    // tags
        String tagBase = "tridium.foundation.tags.";
        // Codes 70 to 74 come from the tags package through tagBase instead of base.
        addDs(70,   tagBase+"DsBooleanEnumTags");
        addDs(71,   tagBase+"DsIntegerEnumTags");
        addDs(72,    tagBase+"DsBooleanCommandTags");
        addDs(73,  tagBase+"DsFloatCommandTags");
        addDs(74,    tagBase+"DsIntegerCommandTags");

    //
    // Non-core structs
    //
        addDs(75,
              "tridium.services.mail.DsMailRecipients");
        // Codes 75 to 98 are spelled out as full class names from several packages; 98 uses the
        // same package as base but is written in full.
        addDs(76,
              "tridium.services.timesync.DsTimeSyncServer");
        addDs(77,
              "tridium.apps.schedule.dataspecies.DsDailyRef");
        addDs(78,
              "tridium.apps.schedule.dataspecies.DsDailySchedule");
        addDs(79,
              "tridium.apps.schedule.dataspecies.DsScheduleChain");
        addDs(80,
              "tridium.apps.schedule.dataspecies.DsSpecialEvent");
        addDs(81,
              "tridium.apps.schedule.dataspecies.DsSpecialEventList");
        addDs(82,
              "tridium.apps.schedule.dataspecies.DsBooleanTimeValue");
        addDs(83,
              "tridium.apps.calendar.dataspecies.DsCalendarEntryList");
        addDs(84,
              "tridium.log.dataspecies.DsBooleanLogRecord");
        addDs(86,
              "tridium.log.dataspecies.DsFloatLogRecord");
        addDs(87,
              "tridium.log.dataspecies.DsIntegerLogRecord");
        addDs(88,
              "tridium.log.dataspecies.DsAuditLogRecord");
        addDs(89,
              "tridium.log.dataspecies.DsErrorLogRecord");
        addDs(90,
              "tridium.log.dataspecies.DsStringLogRecord");
        addDs(91,
              "tridium.log.dataspecies.DsLogRecordBuffer");
        addDs(92,
              "tridium.log.dataspecies.DsLogArchiveSetup");
        addDs(93,
              "tridium.notification.dataspecies.DsEventPriorities");
        addDs(94,
              "tridium.notification.dataspecies.DsNotificationTrigger");
        addDs(95,
              "tridium.gx.dataspecies.DsGxProxyCommands");
        addDs(96,
              "tridium.gx.dataspecies.DsGxFacetValues");
        addDs(97,
              "tridium.gx.dataspecies.DsGxSpectrumSample");
        addDs(98,
              "tridium.foundation.dataspecies.DsTest");

        // Codes 99 to 101 return to the base package for the typed flex bindings.
        addDs(99, base+"DsBooleanFlexBinding");
        addDs(100, base+"DsFloatFlexBinding");
        addDs(101, base+"DsIntegerFlexBinding");
        addDs(105,
              "tridium.gx.dataspecies.DsGxRange");
        addDs(106,
              "tridium.gx.dataspecies.DsGxRangeSet");
        addDs(107,
              "tridium.gx.dataspecies.DsGxInteger");
        addDs(108,
              "tridium.gx.dataspecies.DsGxIntegerSet");

        addDs(109, base+"DsPrinterName");
        addDs(111,
              "tridium.notification.dataspecies.DsEventFieldBits");
        addDs(112,
              "tridium.notification.dataspecies.DsAckFieldBits");
        addDs(113,
              "tridium.notification.dataspecies.DsAlertFieldBits");
        // 110 is registered after 113; the explicit code, not its place in the list, carries the
        // number.
        addDs(110, base+"DsDxSet");
        // 114 is the largest data species code, matching the count of 115.
        addDs(114, base+"DsScaleOffset");
    }

/////////////////////////////////////////////////////////////////
// Enums
////////////////////////////////////////////////////////////////

  public int getEnumTypeCodeCount()
  {
    // Enum codes below run 0 to 40 with none skipped, so 41 equals both the number of entries and
    // one past the highest code.
    return 41;
  }

  /**
   * Each call pairs a code with a class name. Names containing $ are binary names of nested
   * classes; for example, Station$AuthenticationEnum is AuthenticationEnum nested in Station.
   */
  public void initEnum()
  {
    addEnum(0,    "tridium.foundation.enum_.ActionEnum");
    addEnum(1,    "tridium.foundation.enum_.AlertTypeEnum");
    addEnum(2,  "tridium.foundation.enum_.ArchiveModeEnum");
    addEnum(3,   "tridium.foundation.enum_.BooleanCmdEnum");
    addEnum(4,  "tridium.foundation.enum_.ControlPriorityEnum");
    addEnum(5,     "tridium.foundation.enum_.EngUnitsEnum");
    addEnum(6,   "tridium.foundation.enum_.EventStateEnum");
    addEnum(7,    "tridium.foundation.enum_.EventTypeEnum");
    addEnum(8,     "tridium.foundation.enum_.ExecutionFrequencyEnum");
    addEnum(9,    "tridium.foundation.enum_.ExecutionOrderEnum");
    addEnum(10,         "tridium.foundation.enum_.MonthEnum");
    addEnum(11,   "tridium.foundation.enum_.NotifyTypeEnum");
    addEnum(12,      "tridium.foundation.enum_.PolarityEnum");
    addEnum(13,   "tridium.foundation.enum_.ReliabilityEnum");
    addEnum(14, "tridium.foundation.enum_.StationAlarmEnum");
    addEnum(15,       "tridium.foundation.enum_.WeekdayEnum");
    addEnum(16,
            "tridium.foundation.Station$AuthenticationEnum");
    addEnum(17, 
            "tridium.control.MathNode$FunctionEnum");
    addEnum(18,
            "tridium.control.ComparisonNode$FunctionEnum");
    addEnum(19, 
            "tridium.control.FunctionGeneratorNode$ModeEnum");
    addEnum(20, 
            "tridium.control.LogicNode$FunctionEnum");
    addEnum(21, 
            "tridium.control.TotalizerNode$IntervalEnum");
    addEnum(22,
            "tridium.log.LogControlNode$CollectionModeEnum");
    addEnum(23,
            "tridium.log.LogControlNode$ChartTypeEnum");
    addEnum(24,
            "tridium.apps.AnalogLogNode$OutputFunctionEnum");
    addEnum(25,
            "tridium.gx.enum_.GxDirectionEnum");
    addEnum(26,
            "tridium.gx.enum_.GxDisplayUnitsEnum");
    addEnum(27,
            "tridium.gx.enum_.GxLayerEnum");
    addEnum(28,
            "tridium.gx.enum_.GxOrientationEnum");
    addEnum(29,
            "tridium.gx.enum_.GxJustificationEnum");
    addEnum(30,
            "tridium.gx.enum_.GxShapeEnum");
    addEnum(31,
            "tridium.gx.enum_.GxBooleanKeyEnum");
    addEnum(32,
            "tridium.gx.enum_.GxHyperlinkEnum");
    addEnum(33,
            "tridium.gx.enum_.GxEndpointEnum");
    addEnum(34,
            "tridium.foundation.enum_.CommDataBitsEnum");
    addEnum(35,
            "tridium.foundation.enum_.CommStopBitsEnum");
    addEnum(36,
            "tridium.foundation.enum_.CommParityEnum");
    addEnum(37,
            "tridium.foundation.enum_.CommFlowControlEnum");
    addEnum(38,
            "tridium.foundation.enum_.PollArchiveEnum");
    addEnum(39,
            "tridium.foundation.enum_.NotificationArchiveEnum");
    addEnum(40,
            "tridium.foundation.enum_.DatabaseTypeEnum");    
  }

////////////////////////////////////////////////////////////////
// Vids
////////////////////////////////////////////////////////////////

  public int getVidTypeCodeCount()
  {
    // The highest vid code below is 26, so 27 is one past it; code 10 is not used.
    return 27;
  }

  /**
   * Each call gives a code, a display name, a short key, a class name and a boolean flag; the flag
   * is true for WorkspaceEditor, ProgramEditor, ProgramDebugger and several others.
   */
  public void initVids()
  {
    addVid(0,      "Workspace", "ws", "tridium.ui.ws.Workspace", false);
    addVid(1,      "WorkspaceEditor", "wse", "tridium.ui.wseditor.WorkspaceEditor", true);
    addVid(2,    "Properties", "prop", "tridium.ui.propsheet.PropertySheet", false);
    addVid(3,    "Links", "links", "tridium.ui.views.LinkSheet", false);
    addVid(4,   "ScheduleEditor", "sched", "tridium.ui.schedule.ScheduleEditor", false);
    addVid(5,     "ProgramEditor", "ped", "tridium.ui.program.ProgramEditor", true);
    addVid(6,    "ProgramDebugger", "pdbg", "tridium.ui.program.ProgramDebugger", true);
    addVid(7,     "Calendar", "cal", "tridium.ui.calendar.CalendarCustomizer", false);
    addVid(8,     "LogTable", "log", "tridium.ui.log.LogTable", false);
    addVid(9,   "LogChart", "chart", "tridium.ui.log.LogChartView", false);
    addVid(11,     "ProjectMap", "map", "tridium.ui.projectmap.ProjectMap", true);
    addVid(12,     "ServiceManager", "smgr", "tridium.ui.servicemgr.ServiceManager", false);
    addVid(13,    "EntryList", "list", "tridium.ui.calendar.EntryListView", false);
    addVid(14,  "CalendarSummary", "summary", "tridium.ui.calendar.CalendarSummary", false);
    addVid(15,   "ActiveUsers", "users", "tridium.ui.views.ActiveUserView", false);
    addVid(16,     "Directory", "dir", "tridium.ui.views.DirectoryView", false);
    addVid(17, "UserAdmin", "usradm", "tridium.ui.core.user.UserAdminView", false);
    addVid(18,   "AddressBook", "addrs", "tridium.ui.views.AddressBookView", true);
    // The Wizard class comes from the tridiumx package, outside the prefix used by every other vid
    // class here.
    addVid(19,     "Wizard", "wizard", "tridiumx.wizard.WizardView", true);
    addVid(20,      "DatabaseBrowser", "db", "tridium.ui.db.DatabaseBrowserView", true);
    addVid(21,   "Alarms", "alarms", "tridium.ui.alarm.StationAlarmView", false);
    addVid(22,  "EventCalendar", "evtcal", "tridium.ui.schedule.SchedCalSummary", false);
    addVid(23,     "History", "his", "tridium.ui.history.HistoryView", false);
    addVid(24,  "HistoryConfig", "hiscfg", "tridium.ui.historycfg.HistoryConfigView", true);
    addVid(25,  "Report", "report", "tridium.ui.views.ReportView", false);
    addVid(26,  	"CertificateManager", "certmgr", "tridium.ui.views.CertManagerView", true);
  }

////////////////////////////////////////////////////////////////
// Program Libraries
////////////////////////////////////////////////////////////////

  /**
   * Return the list of currently installed control program
   * library classes.
   */
  public String[] getProgramLibraryClassNames()
  {
    // A new array is built on each call, so a caller that changes the returned array does not
    // affect later results. The seven names are returned as strings and are not loaded here.
    return new String[]
    {
      "tridium.apps.program.runtime.LibBitwise",
      "tridium.apps.program.runtime.LibByteArray",
      "tridium.apps.program.runtime.LibNode",
      "tridium.apps.program.runtime.LibMail",
      "tridium.apps.program.runtime.LibMath",
      "tridium.apps.program.runtime.LibString",
      "tridium.apps.program.runtime.LibUtil"
    };
  }

////////////////////////////////////////////////////////////////
// Error logging
////////////////////////////////////////////////////////////////

  /**
   * Return the name of the ErrorCodes class.
   */
  public String getErrorCodesClassName()
  {
    // Returns a class name only; nothing in this method loads or checks that class.
    return "tridium.foundation.ErrorCodes";
  }

////////////////////////////////////////////////////////////////
// JAR utilities
////////////////////////////////////////////////////////////////

  /**
   * Return true if a temporary development license
   * should be generated.
   */
  public boolean generateTempLicense() { return true; }

  /**
   * Determine the set of fixed pathnames to
   * include when building a jar file.
   */
  public String[] getJarTargets()
  {
    // Each entry of the home directory, except ui, images, props and nre, becomes /tridium/<name>,
    // followed by four fixed jar paths. Example: entries apps, ui and docs yield /tridium/apps,
    // /tridium/docs and then the four /adm/lib jars.
    Vector paths = new Vector();
    // The string "tridium" is appended directly to whatever home() returns, with no separator
    // added here.
    File home = new File(Nre.platform().home() + "tridium");
    // File.list returns plain file names as well as directory names and promises no order, so the
    // order of the directory paths can vary.
    String[] children = home.list();
    for(int i=0; i<children.length; ++i)
    {
      String dir = children[i];
      // Only exact name matches are skipped; any other entry, file or directory, is added.
      if (dir.equals("ui") || dir.equals("images") || dir.equals("props") || dir.equals("nre")) continue;
      paths.addElement("/tridium/" + dir);
    }
    // These four jars are added whatever the home directory contains.
    paths.addElement("/adm/lib/jsdk.jar");
    paths.addElement("/adm/lib/jaf.jar");
    paths.addElement("/adm/lib/lark.jar");
    paths.addElement("/adm/lib/mail.jar");

    // copyInto moves the raw Vector's entries into a String array sized to match.
    String[] ret = new String[paths.size()];
    paths.copyInto(ret);
    return ret;
  }

  /**
   * Determine if a directory should always be left visible.
   */
  public boolean isDirectoryVisible(String baseRelPath)
  {
    // Only exact string matches count. A trailing slash, as in /tridium/apps/, or a subdirectory
    // such as /tridium/apps/x, returns false.
    if (baseRelPath.equals("/tridium/apps")) return true;
    if (baseRelPath.equals("/tridium/control")) return true;
    if (baseRelPath.equals("/tridium/containers")) return true;
    if (baseRelPath.equals("/tridium/gx")) return true;
    if (baseRelPath.equals("/tridium/services")) return true;
    if (baseRelPath.equals("/tridium/notification")) return true;
    if (baseRelPath.equals("/tridium/docs")) return true;
    return false;
  }

  /**
   * Given a potential path name return true if
   * we should include the path when building
   * the JACE JAR file.
   */
  public boolean includeInJaceJar(String path)
  {
    // nothing from textuality
    if (path.startsWith("/textuality/")) return false;

    // everything outside our namespace is included
    if (!path.startsWith(getNamespace())) return true;

    // Checks run top to bottom and the first match decides. These explicit inclusions therefore
    // win over the later directory rule, so StationMain.class is kept although includeDirInJaceJar
    // rejects tools.
    if (path.equals("/tridium/tools/StationMain.class")) return true;
    // Prefix matches cover any name beginning with NodeXmlGenerator or DxXmlGenerator, such as
    // nested classes. They keep these files even though the xml directory is otherwise excluded.
    if (path.startsWith("/tridium/xml/node/NodeXmlGenerator")) return true;
    if (path.startsWith("/tridium/xml/datax/DxXmlGenerator")) return true;

    // database
    if (path.equals("/tridium/services/DatabaseService.class")) return false;
    // The services and pstore directories are otherwise accepted by the directory rule, so these
    // two classes must be dropped by exact name before that rule is reached.
    if (path.equals("/tridium/pstore/PStoreUtil.class")) return false;

    // anything we explicitly disable
    if (path.startsWith("/tridium/apps/program/frontend/")) return false;
    // These prefixes sit under directories the directory rule accepts (apps, datax, gx), so they
    // are cut here first.
    if (path.startsWith("/tridium/apps/program/backend/")) return false;
    if (path.startsWith("/tridium/datax/sql/")) return false;
    if (path.startsWith("/tridium/gx/glyphs/")) return false;

    // help: only properties files
    if (path.startsWith("/tridium/web/help"))
      if (path.endsWith(".properties")) return true;
      else return false;
    // This image is kept although docs is rejected by the directory rule that follows.
    if (path.equals("/tridium/docs/images/framework.gif")) return true;
    
    // get first component of path
    String relPath = path.substring(getNamespace().length()+1);
    // relPath drops the namespace plus the slash after it. With a namespace of /tridium,
    // /tridium/apps/x.class gives apps/x.class; the slash at index 4 makes topDir apps, which is
    // accepted.
    String topDir = relPath;
    int slash = relPath.indexOf('/');
    // When relPath has no slash, as for a file directly under the namespace, topDir stays the
    // whole file name and is judged as if it were a directory.
    if (slash > 0) 
      topDir = relPath.substring(0, slash);

    // Every path that survives the checks above is decided solely by its first directory
    // component.
    return includeDirInJaceJar(topDir);
  }

  /**
   * Given a potential directory name return true if
   * we should include the directory when building
   * the JACE JAR file.
   */
  protected boolean includeDirInJaceJar(String dir)
  {
    // Rejects exactly ui, docs, props, tools and xml; any other name is included. Being protected,
    // it can be overridden to change the directory rule without touching the path checks in
    // includeInJaceJar.
    if (dir.equals("ui"))     return false;
    if (dir.equals("docs"))   return false;
    if (dir.equals("props"))  return false;
    if (dir.equals("tools"))  return false;
    if (dir.equals("xml"))    return false;
    return true;
  }

///////////////////////////////////////////////////////////////
// Upgrade
///////////////////////////////////////////////////////////////

  public void registerUpgradeHandlers(Upgrader up)
  {
  }

///////////////////////////////////////////////////////////////
// Utilities
///////////////////////////////////////////////////////////////

  static Class loadClass(String cname)
  {
    try
    {
      return Class.forName(cname);
    }
    catch(ClassNotFoundException e)
    {
      // The checked ClassNotFoundException becomes a NoClassDefFoundError carrying the same
      // message. Callers such as the initDs expressions need no try block, and a missing class
      // aborts them as an Error.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

///////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////

  /** Event id for Test Request */ public static final int TEST_REQUEST_ID = 0x101;

  /** Event id for Text Message */ public static final int TEXT_MESSAGE_ID = 0x102;

  /** Event id for Multicast Request */ public static final int MULTICAST_REQUEST_ID = 0x103;

  /** Event id for Status Line Event */ public static final int STATUS_LINE_EVENT_ID = 0x104;

  /** Event id for Program Debug Request Event */ public static final int PROGRAM_DEBUG_REQUEST_ID = 0x12C;

  /** Event id for Program Debug Publish Event */ public static final int PROGRAM_DEBUG_EVENT_ID = 0x12D;

  /**
   * Static caches filled lazily by initDs; each stays null until its first lookup and is then
   * shared by every instance of this class.
   */
  private static Class stringClass;

  /**
   * Hold the primitive array classes looked up by binary name in initDs, one field per array type.
   */
  private static Class booleanArrayClass; 
  private static Class charArrayClass;
  private static Class byteArrayClass;
  private static Class shortArrayClass;
  private static Class intArrayClass;
  private static Class longArrayClass;
  private static Class floatArrayClass;
  private static Class doubleArrayClass;
  private static Class stringArrayClass;

  /**
   * Caches the Class for tridium.foundation.Enum, used for data species code 19.
   */
  private static Class enumClass;

}
