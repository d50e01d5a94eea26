package tridium.foundation.node;

import tridium.foundation.dataspecies.DsColor;
import tridium.foundation.dataspecies.DsDimension;
import tridium.foundation.enum_.ExecutionFrequencyEnum;
import tridium.foundation.enum_.ExecutionOrderEnum;

/**
 * NodeConst describes enumerations which are shared
 * by Node, NodeCollection, Slot, NodePage, and other
 * node related classes.
 */
public interface NodeConst
{

////////////////////////////////////////////////////////////////
// Node.getCategory()
////////////////////////////////////////////////////////////////

  // Default categories. Subclasses of Node may add
  // categories, however, they may not change the
  // order of the default categories.
  public static final int STATUS          = 0;
  /**
   * Each value is an index into CATEGORIES, so the two must stay in the same order and length.
   */
  public static final int TOTALIZATION    = 1;
  public static final int PRIORITIES      = 2;
  public static final int ALARM_STATUS    = 3;
  public static final int CONFIGURATION   = 4;
  public static final int ALARM_SETUP     = 5;
  public static final int OTHER           = 6;
  public static final int VISUAL          = 7;
  public static final int ENGINEERING     = 8;
  public static final int LON_PROPS       = 9;
  public static final int SECURITY        = 10;

  /**
   * Indexed by the category constants above, from 0 (STATUS) to 10 (SECURITY).
   */
  public final static String[] CATEGORIES =
  {
      "Status", "Totalization", "Priorities", "Alarm Status",
      "Config", "Alarm Setup", "Other", "Visual",
      "Engineering", "Lon Props", "Security"
   };

  /**
   * Extended categories (SUPER_CATEGORIES).
   * Each value is the extended category index
   * shifted left by SUPER_CATEGORY_SHIFT bits;
   * GENERAL denotes the standard properties.
   */
  public final static int SUPER_CATEGORY_SHIFT = 16;

  /**
   * GENERAL is zero, so it matches no super-category bits. Each value is its index shifted by
   * SUPER_CATEGORY_SHIFT, for example 5 << 16 = 0x00050000.
   */
  public final static int GENERAL                         = 0x00000000;  // General Properties
  public final static int SUPER_CATEGORY_1                = 0x00010000;
  public final static int SUPER_CATEGORY_2                = 0x00020000;
  public final static int SUPER_CATEGORY_3                = 0x00030000;
  public final static int SUPER_CATEGORY_4                = 0x00040000;
  public final static int SUPER_CATEGORY_5                = 0x00050000;
  public final static int SUPER_CATEGORY_6                = 0x00060000;
  public final static int SUPER_CATEGORY_7                = 0x00070000;
  public final static int SUPER_CATEGORY_8                = 0x00080000;
  public final static int SUPER_CATEGORY_9                = 0x00090000;
  public final static int SUPER_CATEGORY_10               = 0x000A0000;
  public final static int SUPER_CATEGORY_11               = 0x000B0000;
  public final static int SUPER_CATEGORY_12               = 0x000C0000;
  public final static int SUPER_CATEGORY_13               = 0x000D0000;
  public final static int SUPER_CATEGORY_14               = 0x000E0000;
  public final static int SUPER_CATEGORY_15               = 0x000F0000;
  public final static int SUPER_CATEGORY_16               = 0x00100000;
  public final static int SUPER_CATEGORY_17               = 0x00110000;
  public final static int SUPER_CATEGORY_18               = 0x00120000;
  public final static int SUPER_CATEGORY_19               = 0x00130000;
  public final static int SUPER_CATEGORY_20               = 0x00140000;

  /**
   * All bits set, so it masks in every category and super-category.
   */
  public final static int EVERYTHING                      = -1;


////////////////////////////////////////////////////////////////
// NodeProperty attributes
////////////////////////////////////////////////////////////////

  /**
   * Set this flag to prevent the user from
   * reading the value of this property.
   */
  public final static int USER_UNREADABLE       = 0x00000001;

  /**
   * Set this flag to prevent the user
   * from writing values to this property.
   */
  public final static int USER_UNWRITABLE     = 0x00000002;

  /**
   * Persistent properties are saved out with the object.
   */
  public final static int PERSISTENT          = 0x00000004;

  /**
   * Transient properties are not saved out with the object.
   */
  public final static int TRANSIENT           = 0x00000008;

  /**
   * Transient properties whose values exist only on demand.
   */
  public final static int ON_DEMAND_TRANSIENT = 0x00000010;

  /**
   * Input properties are values which are valid to
   * accept as input for this Node point.
   */
  public final static int INPUT               = 0x00000020;

  /**
   * OUTPUT properties are values Node points send
   * to other Nodes.
   */
  public final static int OUTPUT              = 0x00000040;

  /**
   * The property is accessible at the operator level.
   */
  public final static int OPERATOR_LEVEL      = 0x00000080;

  /**
   * The property is accessible at the admin level.
   */
  public final static int ADMIN_LEVEL         = 0x00000100;

  /**
   * The property is required by clients.
   */
  public final static int CLIENT_REQUIRED     = 0x00000200;

  /**
   * The property is always displayed.
   */
  public final static int ALWAYS_DISPLAY      = 0x00000400;

  /**
   * The value of this property is preformatted.
   */
  public final static int PREFORMAT           = 0x00000800;

  /**
   * This property is a priority array.
   */
  public final static int PRIORITY_ARRAY      = 0x00001000;

  /**
   * This property is a facet.
   */
  public final static int FACET               = 0x00002000;

  /**
   * This property is a ui property.
   */
  public final static int UI                  = 0x00004000;

  /**
   * Changes to this property are trapped.
   */
  public final static int TRAP_CHANGE         = 0x00008000;

  /**
   * Changes to this property produce change notifications.
   */
  public final static int NOTIFY_CHANGE       = 0x00010000;

  /**
   * This property needs special handling on import/export.
   */
  public final static int IMPORT_EXPORT_SPECIAL   = 0x00020000;

  /**
   * This property is a LonLink.
   */
  public final static int LONLINK             = 0x00040000;

  /**
   * The property is a command facet.
   */
  public final static int COMMAND_FACET       = 0x00080000;

  /**
   * The property is reset to its default when the node is cloned.
   */
  public final static int DEFAULT_ON_CLONE    = 0x00100000;

  /**
   * The property is persisted by a foreign store.
   */
  public final static int FOREIGN_PERSISTENT  = 0x00200000;

  /**
   * Used in slave synchronization.
   */
  public final static int SLAVE_SYNC          = 0x00400000;

  /**
   * The property is a flexible input.
   */
  public final static int FLEX_INPUT          = 0x00800000;

  /**
   * A Poll on Demand flagged prop is an output which when linked,
   * may be polled/refreshed on demand.
   */
  public final static int POLL_ON_DEMAND      = 0x01000000;

////////////////////////////////////////////////////////////////
// NodeCommand Attributes
////////////////////////////////////////////////////////////////

  // Access

  /**
   * This command is usable only at the admin level.
   */
  public final static int CMD_ADMIN_LEVEL               = 0x01;
  /**
   * This command is usable at the emergency level.
   */
  public final static int CMD_EMERGENCY_LEVEL           = 0x02;
  /**
   * This command is usable at the alarm level.
   */
  public final static int CMD_ALARM_LEVEL               = 0x04;

  // Gui Ui

  /**
   * In the gui, this action causes a confirmation dialog
   * to popup to make sure the operator wants to perform
   * the action.
   */
  public final static int CMD_CONFIRMATION              = 0x08;

  /**
   * This action exists for debugging.
   */
  public final static int CMD_DEBUG                     = 0x10;

  /**
   * This command appears only in the main menu.
   */
  public final static int CMD_MAIN_MENU_ONLY            = 0x20;

  /**
   * Command takes a pass through argument from the user.
   */
  public final static int CMD_PASS_THRU_ARG             = 0x40;

  /**
   * This command is hidden.
   */
  public final static int CMD_HIDDEN                    =   0x80;

////////////////////////////////////////////////////////////////
// NodeCommand Well Known Id's
////////////////////////////////////////////////////////////////

  public final static int CMD_ID_DUMP                    = 0x01;
  /**
   * Well-known command ids run in order, skipping 0x09. Ids up to CMD_ID_LAST (50) are reserved
   * here.
   */
  public final static int CMD_ID_FETCH                   = 0x02;
  public final static int CMD_ID_LOCK                    = 0x03;
  public final static int CMD_ID_UNLOCK                  = 0x04;
  public final static int CMD_ID_START                   = 0x05;
  public final static int CMD_ID_STOP                    = 0x06;
  public final static int CMD_ID_RESTART                 = 0x07;
  public final static int CMD_ID_REBOOT                  = 0x08;
  public final static int CMD_ID_ACKNOWLEDGE_ALARM       = 0x0a;
  public final static int CMD_ID_BOOLEAN_PRIORITY_ARRAY  = 0x0b;
  public final static int CMD_ID_FLOAT_PRIORITY_ARRAY    = 0x0c;
  public final static int CMD_ID_INTEGER_PRIORITY_ARRAY  = 0x0d;
  public final static int CMD_ID_CLEAR                   = 0x0e;
  public final static int CMD_ID_RESET_CHANGE_OF_STATE_COUNT = 0x0f;
  public final static int CMD_ID_RESET_ACTIVE_TIME       = 0x10;
  public final static int CMD_ID_RESET_TOTAL             = 0x11;
  public final static int CMD_ID_UPLOAD_FOREIGN          = 0x12;
  public final static int CMD_ID_DOWNLOAD_FOREIGN        = 0x13;
  public final static int CMD_ID_ARCHIVE                 = 0x14;
  public final static int CMD_ID_BACKUP_XML              = 0x15;
  public final static int CMD_ID_BACKUP_SNS              = 0x16;
  public final static int CMD_ID_BACKUP_SUBORDINATES_XML = 0x17;
  public final static int CMD_ID_BACKUP_SUBORDINATES_SNS = 0x18;
  public final static int CMD_ID_CLEAR_LAST_ARCHIVE      = 0x19;
  public final static int CMD_ID_STACK_DUMP              = 0x1a;
  public final static int CMD_ID_POLL_RENEW              = 0x1b;
  /**
   * Custom command ids start at CMD_ID_FIRST (1000), which leaves 51 to 999 unassigned.
   */
  public final static int CMD_ID_LAST                    = 0x32; // 50
  public final static int CMD_ID_FIRST                   = 0x3E8; //1000, declare your own from here.


////////////////////////////////////////////////////////////////
// Well known-subId
////////////////////////////////////////////////////////////////

  public final static int CMD_SUBID_MANUAL_ACTIVE          = 1;
  /**
   * Sub-ids 1 to 4 are the manual actions and 5 to 8 the emergency actions, in the same active,
   * inactive, set, auto order.
   */
  public final static int CMD_SUBID_MANUAL_INACTIVE        = 2;
  public final static int CMD_SUBID_MANUAL_SET             = 3;
  public final static int CMD_SUBID_MANUAL_AUTO            = 4;
  public final static int CMD_SUBID_EMERGENCY_ACTIVE       = 5;
  public final static int CMD_SUBID_EMERGENCY_INACTIVE     = 6;
  public final static int CMD_SUBID_EMERGENCY_SET          = 7;
  public final static int CMD_SUBID_EMERGENCY_AUTO         = 8;

////////////////////////////////////////////////////////////////
// Reference Special
////////////////////////////////////////////////////////////////

  /**
   * NO_SPECIAL indicates that no special processes
   * are to be used when resolving references.
   */
  public final static int NO_SPECIAL             = 0;

  /**
   * Indicates that override info should be used
   * when resolving the reference.
   */
  public final static int OVERRIDE_SPECIAL       = 1;

  /**
   * Indicates that the Reference is actually a Link.
   */
  public final static int LINK_SPECIAL           = 2;


////////////////////////////////////////////////////////////////
// NodeSpace Flags
////////////////////////////////////////////////////////////////

  public final static int NODESPEC_HIDDEN            = 1;
  /**
   * Powers of two so the flags can be combined with bitwise or.
   */
  public final static int NODESPEC_NO_LIFECYCLE      = 2;
  public final static int NODESPEC_CONFIRM_CUT       = 4;

////////////////////////////////////////////////////////////////
// NodeLink constants
////////////////////////////////////////////////////////////////

  public final static int LINK_NORMAL                = 1;  // standard link (i.e. value link)
  /**
   * Each value is an index into LINK_TYPES. Index 0 there is "error", since no link type uses 0.
   */
  public final static int LINK_UI                    = 2;  // ui link between two ui slots
  public final static int LINK_COMPOSITE             = 3;
  public final static int LINK_TRIGGER               = 4;
  public final static int LINK_LON_LOCAL_BIND        = 5;
  public final static int LINK_LON_NET_BIND          = 6;
  public final static int LINK_LON_COMPOSITE         = 7;
  public final static int LINK_TRIGGER_COMPOSITE     = 8;
  public final static int LINK_EXTERNAL_PUBLICATION  = 9;
  public final static int LINK_EXTERNAL_SUBSCRIPTION = 10;
  public final static int LINK_LON_TRIGGER           = 11;
  public final static int LINK_LON_TRIGGER_COMPOSITE = 12;

  /**
   * These are used for displaying the type
   */
  public final static String[] LINK_TYPES =
  {
    "error"
    , "normal"
    , "ui"
    , "composite"
    , "trigger"
    , "lonLocalBind"
    , "lonNetBind"
    , "lonComposite"
    , "triggerComposite"
    , "externalPublication"
    , "externalSubscription"
    , "lonTrigger"
    , "lonTriggerComposite"
  };

  /**
   * Each value is an index into LINK_SERVICE_LEVELS, where LINK_NA (0) shows as "-".
   */
  public final static int LINK_NA                         = 0;
  public final static int LINK_CRITICAL                   = 1;
  public final static int LINK_RELIABLE                   = 2;
  public final static int LINK_STANDARD                   = 3;
  public final static int LINK_AUTHENTICATE               = 4;

  public final static String[] LINK_SERVICE_LEVELS =
  {
    "-"
    , "critical"
    , "reliable"
    , "standard"
    , "authenticate"
  };

  /**
   * LINK_VALID is -1 so that it can never index LINK_INVALID_MSG. Every other code here is an
   * index into that array.
   */
  public final static int LINK_VALID                      = -1;
  public final static int LINK_INVALID_UNKNOWN            = 0;
  public final static int LINK_INVALID_BOTH_INPUTS        = 1;
  public final static int LINK_INVALID_BOTH_OUTPUTS       = 2;
  public final static int LINK_INVALID_INPUT_ALREADY_LINKED  = 3;
  public final static int LINK_INVALID_UNMATCHED_TYPES    = 4;
  public final static int LINK_INVALID_DUPLICATE          = 5;
  public final static int LINK_INVALID_BOTH_UI            = 6;
  public final static int LINK_INVALID_NOT_INPUT_OR_OUTPUT   = 7;
  public final static int LINK_INVALID_COMPOSITE_UNMATCHED_IO   = 8;
  public final static int LINK_INVALID_UNMATCHED_SERVICE_LEVELS   = 9;
  public final static int LINK_INVALID_UNMATCHED_NV_TYPES   = 10;
  public final static int LINK_INVALID_LOCAL_LON_DEVICE        = 11;
  public final static int LINK_INVALID_ILLEGAL_CONFIG     = 12;
  public final static int LINK_INVALID_FANOUT_NOT_ALLOWED = 13;
  public final static int LINK_INVALID_FANIN_NOT_ALLOWED  = 14;
  public final static int LINK_INVALID_MULTI_OUTPUT       = 15;
  public final static int LINK_INVALID_MULTI_LINKS_SAME_DEV      = 16;
  public final static int LINK_INVALID_LENGTH_MISMATCH    = 17;
  public final static int LINK_INVALID_UI_TO_TRIGGER      = 18;
  public final static int LINK_INVALID_POLLED_NV_MISMATCH = 19;
  public final static int LINK_INVALID_UNMATCHED_EXTERNAL_TYPES  = 20;
  public final static int LINK_INVALID_NOT_CHANNEL        = 21;
  public final static int LINK_INVALID_NO_CHAN_ONE_FAR_SIDE      = 22;
  public final static int LINK_INVALID_NOT_LON_DEVICE     = 23;
  public final static int LINK_INVALID_NOT_CONFIG_PROPERTY = 24;
  public final static int LINK_INVALID_LINKS_TO_NODE   = 25;
  public final static int LINK_INVALID_NO_MORE_ALIAS_NVS   = 26;
  /**
   * The highest code, 27, needs LINK_INVALID_MSG to hold 28 entries. A new code needs a message
   * added at the matching position.
   */
  public final static int LINK_INVALID_TURN_AROUND_MIX = 27;

  /**
   * These are used for displaying info in a popup,
   * given a LINK_INVALID constant
   */
  public final static String[] LINK_INVALID_MSG =
  {    
    "Link invalid for unknown reason.",
    "Link invalid because both properties are inputs.",
    "Link invalid because both properties are outputs.",
    "Link invalid because input is already linked.",
    "Link invalid because properties are unmatched types.",
    "Link invalid because a duplicate link already exists.",
    "Link invalid because both are UI.",
    "Link invalid because property is not an input or output.",
    "Link invalid because in composite both must be inputs or outputs.",
    "Link invalid because of unmatched service levels.",
    "Link invalid because unmatched network variable types.",
    "Link invalid because not allowed to link to local lon device.",
    "Link invalid because would create illegal connection configuration.",
    "Link invalid because fanIn flag set - fanOut not allowed.",
    "Link invalid because fanOut flag set - fanIn not allowed.",
    "Link invalid because multiple local outputs not allowed in lonlink.",
    "Link invalid because nv already linked to device.",
    "Link invalid because data lengths are not the equal.",
    "Link invalid because UI may not link to trigger.",
    "Link invalid because mustPoll nv flags don't match.",
    "Link invalid because external types don't match.",
    "Link invalid because lonRouter can only link to lonChannel.",
    "Link invalid because channel one has no far side.",
    "Link invalid because not a lonDevice.",
    "Link invalid because not a config property.",
    "Link invalid because cannot link unless no links to device.",
    "Link invalid because no more available alias nvs.",
    "Link invalid because cannot mix turnaround link with other type."
  };

/////////////////////////////////////////////////////////////////
// Execution frequency and order
////////////////////////////////////////////////////////////////

  public final static ExecutionFrequencyEnum EXECUTE_NEVER         = ExecutionFrequencyEnum.NEVER;
  /**
   * Aliases of the enum values, so that classes implementing NodeConst can use them unqualified.
   */
  public final static ExecutionFrequencyEnum EXECUTE_SLOWER        = ExecutionFrequencyEnum.SLOWER;
  public final static ExecutionFrequencyEnum EXECUTE_NORMAL        = ExecutionFrequencyEnum.NORMAL;
  public final static ExecutionFrequencyEnum EXECUTE_FASTER        = ExecutionFrequencyEnum.FASTER;
  public final static ExecutionFrequencyEnum EXECUTE_FASTEST       = ExecutionFrequencyEnum.FASTEST;
  public final static ExecutionFrequencyEnum EXECUTE_MINUTELY      = ExecutionFrequencyEnum.MINUTELY;
  public final static ExecutionFrequencyEnum EXECUTE_ON_TRIGGER    = ExecutionFrequencyEnum.ON_TRIGGER;
  public final static ExecutionFrequencyEnum EXECUTE_FIXED_MINUTELY = ExecutionFrequencyEnum.FIXED_MINUTELY;
  public final static ExecutionOrderEnum EXECUTE_INPUT=ExecutionOrderEnum.INPUT;
  public final static ExecutionOrderEnum EXECUTE_PROCESSOR=ExecutionOrderEnum.PROCESSOR;
  public final static ExecutionOrderEnum EXECUTE_OUTPUT=ExecutionOrderEnum.OUTPUT;

////////////////////////////////////////////////////////////////
// NodePage Mounting Codes
////////////////////////////////////////////////////////////////

  public final static int WS_ENG_GLYPH           = 0;
  /**
   * NodePage mounting codes, kept distinct in the range 0 to 2.
   */
  public final static int WS_CATEGORY_ENG_GLYPH  = 1;
  public final static int WS_GX_GLYPH            = 2;

////////////////////////////////////////////////////////////////
// NodeSlot
////////////////////////////////////////////////////////////////

  /**
   * The initial capacity of the children table.
   */
  public final static int CHILD_HASHTABLE_CAPACITY = 27;

////////////////////////////////////////////////////////////////
// ContainerSlot
////////////////////////////////////////////////////////////////

  /**
   * Name of the size property of a container.
   */
  public final static String SIZE_PROPERTY_NAME     = "size";

  /**
   * Name of the background color property of a container.
   */
  public final static String BACKGROUND_PROPERTY_NAME = "backgroundColor";

  /**
   * The default size of a container.
   */
  public final static DsDimension DEFAULT_CONTAINER_SIZE = new DsDimension(800, 550);

  /**
   * This is the default backgroundColor white
   */
  public final static DsColor DEFAULT_CONTAINER_BACKGROUND = new DsColor(0xFFFFFF);


////////////////////////////////////////////////////////////////
// NodeAlmAbs
////////////////////////////////////////////////////////////////

  /**
   * Name of the property holding the alarm page url.
   */
  public final static String ALARM_PAGE_URL_NAME     = "alarmPageUrl";

  /**
   * Name of the property holding the alarm text.
   */
  public final static String ALARM_TEXT_NAME      = "alarmText";

  /**
   * Name of the property holding the alert text.
   */
  public final static String ALERT_TEXT_NAME   = "alertText";

  /**
   * Maximum number of characters of the alarm text.
   */
  public final static int MAX_ALARM_TEXT_LENGTH = 0xFF;

  /**
   * Maximum number of characters of the alert text.
   */
  public final static int MAX_ALERT_TEXT_LENGTH = 0xFF;

  /**
   * Workspace position and dimension limits.
   */
  public final static int MIN_WS_POSITION = 0;
  /**
   * Positions run from 0 to 1500 and dimensions from 10 to 1500, inclusive bounds.
   */
  public final static int MAX_WS_POSITION = 1500;
  public final static int MIN_WS_DIM = 10;
  public final static int MAX_WS_DIM = 1500;

////////////////////////////////////////////////////////////////
// NodeSerializer
////////////////////////////////////////////////////////////////

  public final static String NAME_SPECIAL_CHARS = "_";

////////////////////////////////////////////////////////////////
// Poll on Demand constants
////////////////////////////////////////////////////////////////

  /**
   * Poll on demand duration in milliseconds (1 minute).
   */
  public static final long POLL_ON_DEMAND_DURATION = 60000;

  /**
   * Poll on demand renewal interval in milliseconds.
   */
  public static final long POLL_ON_DEMAND_RENEWAL = 45000;

}
