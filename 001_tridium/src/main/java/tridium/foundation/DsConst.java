/*
 * Defines the shared int constants that DsElement and DsSpec read to describe data species
 * elements: a set of single-bit flags, a numbering of type codes and a separate numbering of enum
 * codes. The flags run from 0x0001 to 0x1000, one bit each, and are combined with bitwise OR into
 * an element's flags field. DsElement.validateFlags then normalizes them, for example making
 * DS_DATA the inverse of DS_NOT_DATA and adding DS_RADIX_10 when no radix bit is set. The PROGRAM
 * and USER access flags are stored in negative form, so a clear bit means readable or writable.
 * Type codes below zero are markers rather than types: UNDEFINED marks an absent enum code, and
 * DATA_SPECIES makes introspection use the DataSpecies class. Enum codes live in DsElement's
 * separate enum field, so their values may equal type codes without clashing.
 */
package tridium.foundation;

/**
 * DsConst defines data species constants.
 *
 */
public interface DsConst
{

//////////////////////////////////////////////////////////////////////////
// Flags
//////////////////////////////////////////////////////////////////////////

  /**
   * Data elements are the type element.  The type element indicates
   * if the value is primitive, a reference, or a list.
   */
  public static final int DS_DATA                     = 0x0001;

  /**
   * Meta elements are non-data elements.  These elements are defined
   * as part of the DataSpecies definition.
   */
  public static final int DS_NOT_DATA                 = 0x0002;

  /**
   * The element is represented as a binary number and should
   * be output in the binary format.
   */
  public static final int DS_RADIX_2                  = 0x0004;

  /**
   * The element is represented as an octal number and should
   * be output in the octal format.
   */
  public static final int DS_RADIX_8                  = 0x0008;

  /**
   * The element is represented as a decimal number and should
   * be output in the decimal format.
   */
  public static final int DS_RADIX_10                 = 0x0010;

  /**
   * The element is represented as a hexadecimal number and should
   * be output in a hexadecimal format.
   */
  public static final int DS_RADIX_16                 = 0x0020;

  /**
   * If set, the type is an array of the type.
   */
  public static final int DS_ARRAY_OF                 = 0x0040;

  /**
   * If set, this element is not readable by the program.
   */
  public static final int DS_PROGRAM_UNREADABLE       = 0x0080;

  /**
   * If set, this element if not writable by the program.
   */
  public static final int DS_PROGRAM_UNWRITABLE       = 0x0100;

  /**
   * If set, this element is accessed by bit index through
   * getBit/setBit.
   */
  public static final int DS_BIT_STRING_INDEXED       = 0x0200;

  /**
   * If set, the element is encrypted.
   */
  public static final int DS_ENCRYPTED                = 0x0400;

  /**
   * If set, the value is not readable for security reasons.
   */
  public static final int DS_USER_UNREADABLE          = 0x0800;

  /**
   * If set, the element can not be written for security reasons.
   */
  public static final int DS_USER_UNWRITABLE          = 0x1000;

//////////////////////////////////////////////////////////////////////////
// Primitive Type Codes
//////////////////////////////////////////////////////////////////////////

  /**
   * Undefined type code.
   */
  public static final int UNDEFINED                   = -1;

  /**
   * AUTO is used to represent that the type should be detected
   * using metadata.
   */
  public static final int AUTO                        = -2;

  /**
   * Dataspecies is used instead of the actual classname to
   * support describing structural sub references without
   * requiring the actual definitions.
   */
  public static final int DATA_SPECIES                = -3;

  /**
   * <p>This represents no information at all.</p>
   */
  public static final int VOID                        = 0;

  /**
   * Scalar primitive codes run from BOOLEAN at 1 to STRING at 9. BOOLEAN is the only type code for
   * which DsElement looks for an is-prefixed getter: a BOOLEAN element named enabled expects
   * isEnabled and setEnabled, while every other type uses get and set.
   */
  public static final int BOOLEAN                     = 1;

  public static final int CHAR                        = 2;

  public static final int BYTE                        = 3;

  public static final int SHORT                       = 4;

  public static final int INTEGER                     = 5;

  public static final int LONG                        = 6;

  public static final int FLOAT                       = 7;

  public static final int DOUBLE                      = 8;

  /**
   * STRING closes the scalar block, and its array counterpart sits exactly 9 higher, at 18.
   */
  public static final int STRING                      = 9;

  /**
   * Each array code equals its scalar code plus 9: BOOLEAN 1 gives BOOLEAN_ARRAY 10, INTEGER 5
   * gives INTEGER_ARRAY 14, and STRING 9 gives STRING_ARRAY 18. These codes are separate from the
   * DS_ARRAY_OF flag, which DsElement handles by converting the resolved element class to its
   * array class.
   */
  public static final int BOOLEAN_ARRAY               = 10;

  public static final int CHAR_ARRAY                  = 11;

  public static final int BYTE_ARRAY                  = 12;

  public static final int SHORT_ARRAY                 = 13;

  public static final int INTEGER_ARRAY               = 14;

  public static final int LONG_ARRAY                  = 15;

  public static final int FLOAT_ARRAY                 = 16;

  public static final int DOUBLE_ARRAY                = 17;

  public static final int STRING_ARRAY                = 18;

  /**
   * An element whose type is ENUM must also carry an enum code from the enum list below.
   * DsElement.setEnumTypeCode throws IllegalStateException when an ENUM element is given
   * UNDEFINED, and getCanonicalTypeName and introspection look up the concrete enum spec by that
   * code.
   */
  public static final int ENUM                        = 19;

  /**
   * ENUM_ARRAY follows ENUM at an offset of 1 rather than 9. Because setEnumTypeCode accepts an
   * enum code only when the type is exactly ENUM, an ENUM_ARRAY element must be built with
   * UNDEFINED as its enum code, or construction throws.
   */
  public static final int ENUM_ARRAY                  = 20;

//////////////////////////////////////////////////////////////////////////
// Foundation DsSpec Type Codes
//////////////////////////////////////////////////////////////////////////

  public static final int ADDRESS                     = 21;

  /**
   * Foundation spec codes start at 21, directly after ENUM_ARRAY. Primitive and foundation types
   * therefore share one non-overlapping range, and a single int type field can hold either kind.
   */
  public static final int ADDRESS_BOOK                = 22;

  public static final int ADDRESSES                   = 23;

  public static final int BOOLEAN_PRIORITY            = 24;

  public static final int BOOLEAN_PRIORITY_ARRAY      = 25;

  public static final int BOOLEAN_STATUS              = 26;

  /**
   * Whether a spec behaves as a trigger is decided by DsSpec.isTrigger from its loaded class, not
   * from codes such as this one or TRIGGER.
   */
  public static final int BOOLEAN_TRIGGER             = 27;

  public static final int CALENDAR_ENTRY              = 28;

  public static final int COLOR                       = 29;

  public static final int DATE                        = 30;

  public static final int DATE_RANGE                  = 31;

  public static final int DATE_TIME                   = 32;

  public static final int DECIMAL_FORMAT              = 33;

  public static final int DIMENSION                   = 34;

  public static final int DURATION                    = 35;

  public static final int EVENT_TIMESTAMPS            = 36;

  public static final int EVENT_TRANSITION_BITS       = 37;

  public static final int EXECUTION_FREQUENCIES       = 38;

  public static final int EXECUTION_PARAMETERS        = 39;

  public static final int FLEX_BINDING                = 40;

  public static final int FLEX_BINDING_UNBOUND        = 41;

  public static final int FLOAT_PRIORITY              = 42;

  public static final int FLOAT_PRIORITY_ARRAY        = 43;

  public static final int FLOAT_STATUS                = 44;

  public static final int FLOAT_TRIGGER               = 45;

  public static final int FONT                        = 46;

  public static final int HOT_LINK                    = 47;

  public static final int INTEGER_PRIORITY            = 48;

  public static final int INTEGER_PRIORITY_ARRAY      = 49;

  public static final int INTEGER_STATUS              = 50;

  public static final int INTEGER_TRIGGER             = 51;

  /**
   * The numbering skips 52, and no constant in this interface takes that value. As a result,
   * FOUNDATION_DS_COUNT exceeds the number of defined non-negative type codes by one.
   */
  public static final int LIMIT_ENABLE_BITS           = 53;

  public static final int MULTISTATE_BITS             = 54;

  public static final int PASSWORD                    = 55;

  public static final int POINT                       = 56;

  public static final int SECURITY_GROUP_BITS         = 57;

  public static final int SLAVE_SYNC_TYPE             = 58;

  public static final int STATUS_FLAGS                = 59;

  public static final int TIME                        = 60;

  public static final int TIME_RANGE                  = 61;

  public static final int TIMESTAMP                   = 62;

  public static final int TRIGGER                     = 63;

  public static final int URL                         = 64;

  public static final int USER                        = 65;

  public static final int USER_LIST                   = 66;

  public static final int USER_SECURITY_MASK          = 67;

  public static final int WEEK_N_DAY                  = 68;

  public static final int WEEKLY_TIME_RANGE           = 69;

  public static final int BOOLEAN_ENUM_TAGS           = 70;

  public static final int INTEGER_ENUM_TAGS           = 71;

  public static final int BOOLEAN_COMMAND_TAGS        = 72;

  public static final int FLOAT_COMMAND_TAGS          = 73;

  public static final int INTEGER_COMMAND_TAGS        = 74;

  public static final int MAIL_RECIPIENTS             = 75;

  public static final int TIME_SYNC_SERVER            = 76;

  public static final int DAILY_REF                   = 77;

  public static final int DAILY_SCHEDULE              = 78;

  public static final int SCHEDULE_CHAIN              = 79;

  public static final int SPECIAL_EVENT               = 80;

  public static final int SPECIAL_EVENT_LIST          = 81;

  public static final int BOOLEAN_TIME_VALUE          = 82;

  public static final int CALENDAR_ENTRY_LIST         = 83;

  public static final int BOOLEAN_LOG_RECORD          = 84;

  public static final int DAYS_OF_WEEK_BITS           = 85;

  public static final int FLOAT_LOG_RECORD            = 86;

  public static final int INTEGER_LOG_RECORD          = 87;

  public static final int AUDIT_LOG_RECORD            = 88;

  public static final int ERROR_LOG_RECORD            = 89;

  public static final int STRING_LOG_RECORD           = 90;

  public static final int LOG_RECORD_BUFFER           = 91;

  public static final int LOG_ARCHIVE_SETUP           = 92;

  public static final int EVENT_PRIORITIES            = 93;

  public static final int NOTIFICATION_TRIGGER        = 94;

  public static final int GX_PROXY_COMMANDS           = 95;

  public static final int GX_FACET_VALUES             = 96;

  public static final int GX_SPECTRUM_SAMPLE          = 97;

  /**
   * TEST_DS ends the foundation spec block at 98. The sections that follow keep counting upward
   * from 99 instead of starting new ranges, so the headings do not reserve blocks of values.
   */
  public static final int TEST_DS                     = 98;

//////////////////////////////////////////////////////////////////////////
// Flex Binding Types
//////////////////////////////////////////////////////////////////////////

  public static final int BOOLEAN_FLEX_BINDING        = 99;

  /**
   * Flex binding codes occupy 99 to 101 in the order boolean, float, integer. The priority, status
   * and trigger codes above use the same order.
   */
  public static final int FLOAT_FLEX_BINDING          = 100;

  public static final int INTEGER_FLEX_BINDING        = 101;

//////////////////////////////////////////////////////////////////////////
// History Types
//////////////////////////////////////////////////////////////////////////

  public static final int COV_HISTORY                 = 102;

  public static final int INTERVAL_HISTORY            = 103;

  public static final int DATE_HISTORY                = 104;

//////////////////////////////////////////////////////////////////////////
// Graphics Types
//////////////////////////////////////////////////////////////////////////

  public static final int GX_RANGE                    = 105;

  public static final int GX_RANGE_SET                = 106;

  public static final int GX_INTEGER                  = 107;

  public static final int GX_INTEGER_SET              = 108;

  public static final int PRINTER_NAME                = 109;

//////////////////////////////////////////////////////////////////////////
// DX Types
//////////////////////////////////////////////////////////////////////////

  public static final int DX_SET                      = 110;

  /**
   * The DX codes run from 110 to 114, which makes SCALE_OFFSET the highest type code.
   */
  public static final int EVENT_FIELD_BITS            = 111;

  public static final int ACK_FIELD_BITS              = 112;

  public static final int ALERT_FIELD_BITS            = 113;

  public static final int SCALE_OFFSET                = 114;

  /**
   * Derived as SCALE_OFFSET + 1 = 115, one past the highest type code, so it bounds the codes 0 to
   * 114. With 52 unassigned, only 114 of those values name a constant, and the negative markers
   * lie outside the range. A type code appended after SCALE_OFFSET requires this expression to be
   * based on the new code instead.
   */
  public static final int FOUNDATION_DS_COUNT         = (SCALE_OFFSET + 1);

//////////////////////////////////////////////////////////////////////////
// Foundation Enum Type Codes
//////////////////////////////////////////////////////////////////////////

  public static final int ACTION_ENUM                        = 0;

  /**
   * Enum codes restart at 0 with ACTION_ENUM and form their own numbering, which is read from
   * DsElement's enum field through DsTable.codeToEnumSpec. ALERT_TYPE_ENUM being 1 therefore has
   * no relation to BOOLEAN.
   */
  public static final int ALERT_TYPE_ENUM                    = 1;

  public static final int ARCHIVE_MODE_ENUM                  = 2;

  public static final int BOOLEAN_CMD_ENUM                   = 3;

  public static final int CONTROL_PRIORITY_ENUM              = 4;

  public static final int ENG_UNITS_ENUM                     = 5;

  public static final int EVENT_STATE_ENUM                   = 6;

  public static final int EVENT_TYPE_ENUM                    = 7;

  public static final int EXECUTION_FREQUENCY_ENUM           = 8;

  public static final int EXECUTION_ORDER_ENUM               = 9;

  public static final int MONTH_ENUM                         = 10;

  public static final int NOTIFY_TYPE_ENUM                   = 11;

  public static final int POLARITY_ENUM                      = 12;

  public static final int RELIABILITY_ENUM                   = 13;

  public static final int STATION_ALARM_ENUM                 = 14;

  public static final int WEEKDAY_ENUM                       = 15;

  public static final int STATION_AUTHENTICATION_ENUM        = 16;

  public static final int MATH_NODE_FUNCTION_ENUM            = 17;

  public static final int COMPARISON_NODE_FUNCTION_ENUM      = 18;

  public static final int FUNCTION_GENERATOR_NODE_MODE_ENUM  = 19;

  public static final int LOGIC_NODE_FUNCTION_ENUM           = 20;

  public static final int TOTALIZER_NODE_INTERVAL_ENUM       = 21;

  public static final int LOG_NODE_COLLECTION_MODE_ENUM      = 22;

  public static final int LOG_NODE_CHART_TYPE_ENUM           = 23;

  public static final int ANALOG_LOG_NODE_OUTPUT_FUNCTION_ENUM = 24;

  public static final int GX_DIRECTION_ENUM                  = 25;

  public static final int GX_DISPLAY_UNITS_ENUM              = 26;

  public static final int GX_LAYER_ENUM                      = 27;

  public static final int GX_ORIENTATION_ENUM                = 28;

  public static final int GX_JUSTIFICATION_ENUM              = 29;

  public static final int GX_SHAPE_ENUM                      = 30;

  public static final int GX_BOOLEAN_KEY_ENUM                = 31;

  public static final int GX_HYPERLINK_ENUM                  = 32;

  public static final int GX_ENDPOINT_ENUM                   = 33;

  public static final int COMM_DATA_BITS_ENUM                = 34;

  public static final int COMM_STOP_BITS_ENUM                = 35;

  public static final int COMM_PARITY_ENUM                   = 36;

  public static final int COMM_FLOW_CONTROL_ENUM             = 37;

  public static final int POLL_ARCHIVE_ENUM                  = 38;

  public static final int NOTIFICATION_ARCHIVE_ENUM          = 39;

  public static final int DATABASE_TYPE_ENUM                 = 40;

  /**
   * Derived as DATABASE_TYPE_ENUM + 1 = 41. Enum codes 0 to 40 have no gaps, so this value is both
   * one past the highest enum code and the exact number of enum codes. An enum appended after
   * DATABASE_TYPE_ENUM must become the base of this expression.
   */
  public static final int FOUNDATION_ENUM_COUNT              = (DATABASE_TYPE_ENUM + 1);

}
