/*
 * Shared integer and path constants for the prism. They cover operating modes, request and
 * response codes, two stream marker values, and the servlet name with the URI paths served under
 * it. Classes get them by implementing this interface, as PrismModule does, and use them
 * unqualified, such as OFFLINE in PStoreModule.
 */
package tridium.foundation.prism;

public interface PrismConst
{
    /**
     * Operating modes. When running as a client, PStoreModule compares the prism's mode against
     * OFFLINE.
     */
    public static final int MASTER = 1;
    public static final int SERVER = 2;
    public static final int CLIENT = 3;
    public static final int OFFLINE = 4;
    public static final int LIBRARY = 5;

    //request 
    public static final int REQ_HANDLE_TO_SWID = 1;
    /**
     * Request codes run from 1 to 16, each with a distinct value.
     */
    public static final int REQ_SWID_TO_HANDLE = 2;
    public static final int REQ_NODE_SPEC_BY_HANDLE = 3;
    public static final int REQ_NODE_SPEC_BY_SWID = 4;
    public static final int REQ_CHILD_NODE_SPECS = 5;
    public static final int REQ_PROPERTY_NAME = 6;
    public static final int REQ_CLASS_NAME = 7;
    public static final int REQ_SERVICE_HANDLE = 8;
    public static final int REQ_REQUEST = 9;
    public static final int REQ_GET_NODE_SNAPSHOT = 10;
    public static final int REQ_REGISTER = 11;
    public static final int REQ_UNREGISTER = 12;
    public static final int REQ_ROUTE_TO_MASTER = 13;
    public static final int REQ_COMMIT_TRANSACTION = 14;
    public static final int REQ_COPY = 15;
    public static final int REQ_ACTIVE_USERS = 16;

    // response
    public static final int RESP_OK = 0;
    /**
     * Response status codes are numbered separately from requests and start at 0.
     */
    public static final int RESP_OK_NULL = 1;
    public static final int RESP_EXCEPTION = 2;

    /**
     * Fixed values for request and event streams; changing either breaks agreement with peers that
     * use the old value.
     */
    public static final int REQUEST_MAGIC_NUMBER = 101128562;
    public static final int EVENT_MAGIC_NUMBER = 663842912;
    
    public static final String SERVLET_NAME = "prism";
    /**
     * Every path begins with /prism, matching the servlet name; only SESSION_URI ends with a
     * slash.
     */
    public static final String PING_URI = "/prism/ping";
    public static final String REQUEST_URI = "/prism/request";
    public static final String EVENT_URI = "/prism/event";   
    public static final String BACKUP_URI = "/prism/backup";
    public static final String BACKUP_LOCAL_URI = "/prism/backupLocal";
    public static final String SNS_URI = "/prism/sns";
    public static final String XML_URI = "/prism/xml";
    public static final String STATUS_SUMMARY_URI = "/prism/statusSummary";
    public static final String EXTERNAL_LINKS_URI = "/prism/externalLinks";
    public static final String RESOURCES = "/prism/resources";
    public static final String RESOURCES_REQUEST = "/prism/resourcesRequest";
    public static final String FORCE_GC = "/prism/forcegc";
    public static final String SESSIONS_URI = "/prism/sessions";
    public static final String SESSION_URI = "/prism/session/";
    public static final String SYSTEM_PROPERTIES = "/prism/systemProperties";
    public static final String WEB_SERVER = "/prism/webserver";
}
