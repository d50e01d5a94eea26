/*
 * Shared constants for DataX serialization and transport. They cover the integer type codes for
 * each kind of serialized object along with their names, the protocol revision numbers, the
 * subscriber action codes, and the codes that mark what a sent message carries.
 */
package tridium.datax;

/**
 * Serialized object type code constants and other
 * serialization-related constants. The DxObject 'type'
 * is one of these int type codes.
 */


public interface DxConst
{
    // Type Code Constants
    public static final int TC_NULL = 0;
    public static final int TC_VARIABLE = 1;
    public static final int TC_HOMOGENEOUS_ARRAY = 2;
    public static final int TC_HETEROGENEOUS_ARRAY = 3;
    public static final int TC_BOOLEAN = 4;
    public static final int TC_INTEGER = 5;
    public static final int TC_LONG = 6;
    public static final int TC_FLOAT = 7;
    public static final int TC_DOUBLE = 8;
    public static final int TC_STRING = 9;
    public static final int TC_TIMESTAMP = 10;
    public static final int TC_STATUS_FLAGS = 11;
    public static final int TC_BOOLEAN_STATUS = 12;
    public static final int TC_INTEGER_STATUS = 13;
    public static final int TC_FLOAT_STATUS = 14;
    public static final int TC_BOOLEAN_TAGS = 15;
    public static final int TC_INTEGER_TAGS = 16;
    public static final int TC_BYTE_ARRAY = 17;
    /**
     * Indexed by type code, so each name must sit at the position equal to its TC_ constant.
     * DxObject.getTypeName reads TC_TYPES[type], so a new code needs its name added in the
     * matching slot.
     */
    public static final String[] TC_TYPES = new String[] {
        "null",
        "variable",
        "homogeneousArray",
        "heterogeneousArray",
        "boolean",
        "integer",
        "long",
        "float",
        "double",
        "string",
        "timestamp",
        "statusFlags",
        "booleanStatus",
        "integerStatus",
        "floatStatus",
        "booleanTags",
        "integerTags",
        "byteArray"
    };

    // Transport Constants
    public static final int MAJOR_REVISION = 1;  // major protocol revision number
    public static final int MINOR_REVISION = 0;  // minor protocol revision number

    public static final String SUBSCRIBE_ACTION = "subscribe";

    // Subscriber action codes
    public static final int UNCHANGED = 0;
    public static final int TO_CREATE = 1;
    public static final int TO_UPDATE = 2;
    public static final int TO_DELETE = 3;

    public static final int MAGIC_NUMBER = 195948557;
    public static final String STATION_URI = "/dx";
    /**
     * Values 0 to 4 mark what a sent message is: a request, an OK response, a null response, an
     * error response or a keep-alive.
     */
    public static final int SENDING_REQUEST = 0;
    public static final int SENDING_RESP_OK = 1;
    public static final int SENDING_RESP_NULL = 2;
    public static final int SENDING_RESP_ERROR = 3;
    public static final int SENDING_KEEP_ALIVE = 4;
    /**
     * Connection action codes start at 1, unlike the message kinds above, which start at 0.
     */
    public static final int CONNECTED_ACTION = 1;
    public static final int DISCONNECTED_ACTION = 2;
}
