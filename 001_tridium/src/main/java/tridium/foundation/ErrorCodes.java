/*
 * Defines the integer error codes that exceptions and checks in the Foundation API pass around.
 * For example, FacetValues.checkMinAndMax throws E_INVALID_RANGE, and InvalidEnumException
 * switches on the enum codes. Values are grouped by hundreds, with gaps between blocks and
 * sometimes inside them. Classes that implement the interface, such as FacetValues and
 * InvalidEnumException, use the names unqualified. Each value is a compile-time constant, so Java
 * copies the number into every class that references it; after changing a value, those classes
 * must be recompiled before they see the new number.
 */
package tridium.foundation;

/**
 * This interface defines the various error codes used throughout the Foundation API.
 */
public interface ErrorCodes
{

/**
 * The first block runs without gaps from 100 to 120.
 */
public static final int E_NOT_IMPLEMENTED                   = 100;
public static final int E_ILLEGAL_ARGUMENT                  = 101;
public static final int E_INCONCLUSIVE                      = 102;
public static final int E_PROP_NOT_FOUND                    = 103;
public static final int E_DRIVER_NOT_AVAILABLE              = 104;
public static final int E_SERVICE_NOT_AVAILABLE             = 105;
public static final int E_CLASS_NOT_FOUND                   = 106;
public static final int E_NEW_INSTANCE                      = 107;
public static final int E_REFLECTION                        = 108;
/**
 * E_INVALID_ENUM_ORDINAL, E_INVALID_ENUM_ID and E_INVALID_ENUM_TAG are the three codes that
 * InvalidEnumException.getUserMessage uses as case labels, giving the texts "Invalid enum
 * ordinal", "Invalid enum id" and "Invalid enum tag". Java rejects duplicate case values, so these
 * three must keep distinct numbers.
 */
public static final int E_INVALID_ENUM_ORDINAL              = 109;
public static final int E_INVALID_ENUM_ID                   = 110;
public static final int E_INVALID_ENUM_TAG                  = 111;
public static final int E_UNEXPECTED_ERROR                  = 112;
public static final int E_XML                               = 113;
/**
 * IllegalNameException(String) uses this code and passes the name as its single argument.
 */
public static final int E_ILLEGAL_NAME                      = 114;
/**
 * The no-argument and childName constructors of IllegalChildException use this code.
 */
public static final int E_ILLEGAL_CHILD                     = 115;
public static final int E_LICENSE                           = 116;
/**
 * FacetValues.checkMinAndMax throws this code with two arguments: the source name and a range
 * text. For a value of 12 against a max of 10 (min 0), the text is "12.0 > (0.0 - 10.0)".
 */
public static final int E_INVALID_RANGE                     = 117;
public static final int E_REQUEST                           = 118;
public static final int E_ILLEGAL_LENGTH                    = 119;
public static final int E_ILLEGAL_CHILD_ARG                 = 120;
/**
 * The 200 block runs without gaps to 216. If 200 is given to InvalidEnumException, it matches none
 * of that class's case labels, so the message comes from Err.codeToString(200) followed by the
 * quoted argument.
 */
public static final int E_INVALID_ENUM                      = 200;
public static final int E_INVALID_TAG                       = 201;
public static final int E_INVALID_INDEX                     = 202;
public static final int E_INVALID_WEEKDAY                   = 203;
public static final int E_INVALID_MONTH                     = 204;
public static final int E_INVALID_BIT_LENGTH                = 205;
public static final int E_INVALID_DATE_RANGE                = 206;
public static final int E_INVALID_DSTABLE_CLS               = 207;
public static final int E_INVALID_DSTABLE_CODE              = 208;
public static final int E_INVALID_DSTABLE_NAME              = 209;
public static final int E_DS_GET                            = 210;
public static final int E_DS_SET                            = 211;
public static final int E_DS_SPEC_INFO                      = 212;
public static final int E_DS_STORE_TO_STRING                = 213;
public static final int E_DS_LOAD_FROM_STRING               = 214;
public static final int E_NO_DX_MAPPING                     = 215;
public static final int E_INVALID_TIME_RANGE                = 216;
/**
 * The 300 block starts at 301 and has no 302, so codes are not always one apart even within a
 * block.
 */
public static final int E_SYS_ALREADY_INITIALIZED           = 301;
public static final int E_SYS_INVALID_VM_TYPE               = 303;
public static final int E_SYS_INVALID_SESSION               = 304;
public static final int E_SYS_INVALID_SUBSYSTEM_ID          = 305;
/**
 * The 400 block runs without gaps from 400 to 425.
 */
public static final int E_ILLEGAL_CHILD_DUP_NAME            = 400;
public static final int E_ILLEGAL_NODE_CLASS                = 401;
public static final int E_UNEXPECTED_NODE_MASK              = 402;
public static final int E_INVALID_VID_CODE                  = 403;
public static final int E_INVALID_VID_NAME                  = 404;
public static final int E_NOT_AVAILABLE_IN_OVERRIDE         = 405;
public static final int E_NO_GET_OVERRIDE                   = 406;
public static final int E_INVALID_SPECIAL                   = 407;
public static final int E_CANNOT_RESOLVE_LINK               = 408;
public static final int E_ILLEGAL_NAME_DUP                  = 409;
public static final int E_ILLEGAL_NAME_LENGTH               = 410;
public static final int E_ILLEGAL_NAME_SPACE                = 411;
public static final int E_ILLEGAL_NAME_CHAR                 = 412;
public static final int E_ILLEGAL_NAME_FIRST_CHAR           = 413;
public static final int E_INVALID_NUM_DYNAMIC_PROPS         = 414;
public static final int E_NODESET_NEW                       = 415;
public static final int E_NODE_CANNOT_CLONE                 = 416;
public static final int E_INVALID_HANDLE                    = 417;
public static final int E_CANNOT_CHANGE_SCHEMA              = 418;
public static final int E_DELETE_WHILE_IN_COMPOSITE         = 419;
public static final int E_DUPLICATE_HANDLE                  = 420;
public static final int E_LINK_MAP_DISABLED                 = 421;
public static final int E_INVALID_LISTENER_TYPE             = 422;
public static final int E_DUPLICATE_LISTENER                = 423;
public static final int E_REMOTE_CMD_FAILED                 = 424;
public static final int E_DUP_NOTIFICATION_CLASS_ID         = 425;
/**
 * The 500 block runs from 500 to 504.
 */
public static final int E_PRISM_DISPATCH                    = 500;
public static final int E_PRISM_NET                         = 501;
public static final int E_PRISM_READING                     = 502;
public static final int E_PRISM_INVALID_HANDLE              = 503;
public static final int E_BACKUP_IN_PROGRESS                = 504;
/**
 * The 600 block runs from 600 to 605.
 */
public static final int E_PSTORE                            = 600;
public static final int E_PSTORE_IO                         = 601;
public static final int E_PSTORE_CLASS_NOT_FOUND            = 602;
public static final int E_PSTORE_INSTANTIATION              = 603;
public static final int E_PSTORE_ILLEGAL_ACCESS             = 604;
public static final int E_PSTORE_NODE_SERIALIZATION         = 605;
/**
 * The 700 block starts at 701; no name is given the value 700.
 */
public static final int E_MUST_USE_EXTERNALIZABLE          = 701;
public static final int E_QUEUE_FULL                        = 702;
public static final int E_ENQUEUE_INTERRUPTED               = 703;
/**
 * The 800 block runs without gaps from 800 to 817.
 */
public static final int E_TEXT_INVALID_FORMAT               = 800;
public static final int E_TEXT_INVALID_BOOLEAN              = 801;
public static final int E_TEXT_INVALID_CHAR                 = 802;
public static final int E_TEXT_INVALID_BYTE                 = 803;
public static final int E_TEXT_INVALID_SHORT                = 804;
public static final int E_TEXT_INVALID_INT                  = 805;
public static final int E_TEXT_INVALID_LONG                 = 806;
public static final int E_TEXT_INVALID_FLOAT                = 807;
public static final int E_TEXT_INVALID_DOUBLE               = 808;
public static final int E_TEXT_INVALID_DATE                 = 809;
public static final int E_TEXT_INVALID_DATE_TIME            = 810;
public static final int E_TEXT_INVALID_TIME                 = 811;
public static final int E_TEXT_INVALID_BYTE_ARRAY           = 812;
public static final int E_TEXT_INVALID_INT_ARRAY            = 813;
public static final int E_TEXT_INVALID_LINK_TYPE            = 814;
public static final int E_TEXT_INVALID_LINK_SERVICE_LEVEL   = 815;
public static final int E_TEXT_INVALID_PROP_CAT             = 816;
public static final int E_TEXT_INVALID_PROP_FLAGS           = 817;
/**
 * Four-digit codes begin here: 1000 to 1003, then 1100 on its own.
 */
public static final int E_DUPLICATE_EVENT                   = 1000;
public static final int E_DAILY_SCHEDULE_FULL               = 1001;
public static final int E_SPECIAL_EVENT_LIST_FULL           = 1002;
public static final int E_DUPLICATE_DESCRIPTION             = 1003;
public static final int E_CALENDAR_FULL                     = 1100;
/**
 * The 1200 block runs from 1200 to 1208 and is followed by 1300 on its own.
 */
public static final int E_PROG_RUNTIME                      = 1200;
public static final int E_PROG_UNKNOWN_NODE                 = 1201;
public static final int E_PROG_NOT_IN_DEBUG_SESSION         = 1202;
public static final int E_PROG_ALREADY_IN_DEBUG_SESSION     = 1203;
public static final int E_PROG_GET_DEBUG_INFO               = 1204;
public static final int E_PROG_BUILD_FIELDS                 = 1205;
public static final int E_PROG_BUILD_IN_DEBUG_SESSION       = 1206;
public static final int E_PROG_SCHEMA_LINKED                = 1207;
public static final int E_PROG_SCHEMA_DUP_NAME              = 1208;
public static final int E_PROG_FRONTEND                     = 1300;
/**
 * This block starts at 1401 rather than 1400 and runs without gaps to 1415.
 */
public static final int E_PROG_UNKNOWN_VAR_TYPE             = 1401;
public static final int E_PROG_UNKNOWN_LINE_TYPE            = 1402;
public static final int E_PROG_UNKNOWN_EXPR_TYPE            = 1403;
public static final int E_PROG_UNKNOWN_OP_TYPE              = 1404;
public static final int E_PROG_CONST_FLOAT                  = 1405;
public static final int E_PROG_CONST_BOOLEAN                = 1406;
public static final int E_PROG_CONST_INT                    = 1407;
public static final int E_PROG_CONST_STRING                 = 1408;
public static final int E_PROG_CONST_OBJECT                 = 1409;
public static final int E_PROG_BAD_OP_TYPES                 = 1410;
public static final int E_PROG_BAD_CAST                     = 1411;
public static final int E_PROG_BAD_CALL                     = 1412;
public static final int E_PROG_BAD_CALL_VAR                 = 1413;
public static final int E_PROG_NONCONST_STEP                = 1414;
public static final int E_PROG_NO_METHOD                    = 1415;
/**
 * 1501 is the only code in its block.
 */
public static final int E_GX_RANGE_OVERLAP                  = 1501;
/**
 * The last block runs from 1600 to 1615. E_DIALUP_OK is declared exactly like the codes around it,
 * and no code in this document handles it differently from any other value.
 */
public static final int E_DIALUP_OK                         = 1600;
public static final int E_DIALUP_ERROR                      = 1601;
public static final int E_DIALUP_ALREADY_CONNECTED          = 1602;
public static final int E_DIALUP_NO_SERVER_ADDRESS          = 1603;
public static final int E_DIALUP_ACCESS_DENIED              = 1604;
public static final int E_DIALUP_NO_ANSWER                  = 1605;
public static final int E_DIALUP_NO_DIALTONE                = 1606;
public static final int E_DIALUP_NO_CARRIER                 = 1607;
public static final int E_DIALUP_LINE_BUSY                  = 1608;
public static final int E_DIALUP_MODEM_ERROR                = 1609;
public static final int E_DIALUP_SERVER_NOT_RESPONDING      = 1610;
public static final int E_DIALUP_CONNECTION_LOST            = 1611;
public static final int E_DIALUP_VOICE_ANSWER               = 1612;
public static final int E_DIALUP_NO_AVAILABLE_ADDRESSES     = 1613;
public static final int E_DIALUP_INVALID_PHONE_NUMBER       = 1614;
/**
 * 1615 is the highest code defined here.
 */
public static final int E_DIALUP_REMOTE_DISCONNECT          = 1615;

}
