/*
 * Describes how to reach another station: its name, host address, credentials, optional dial-up
 * phone number with its own credentials, relationship, failure time, SSL flag and poll-archive
 * setting. Instances come from a DsUrl, from the full constructor, or by copy and clone. They are
 * written and read in a fixed field order, with only the station password passed through Encrypt.
 * Host and port are parsed from the host address on demand and cached until the address is
 * replaced. The static info block registers the same fields as DataSpecies metadata.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.HostAccessInfo;
import tridium.foundation.ResourceConst;
import tridium.foundation.enum_.PollArchiveEnum;
import tridium.foundation.node.Swid;
import tridium.foundation.util.IOUtil;
import tridium.nre.util.AuthorizationData;
import tridium.nre.util.AuthorizationDataSource;
import tridium.util.Encrypt;

public class DsAddress
    extends DataSpecies
    implements ResourceConst, AuthorizationDataSource
{

    ////////////////////////////////////////////////////////////////
    // Creation
    ////////////////////////////////////////////////////////////////

    public DsAddress()
    {
    }

    /**
     * Creates a DsAddress from a DsUrl.
     *
     * @param url  DsUrl to use
     * @return DsAddress with the parameters set from the url; null if the url is null or if
     * station is null and the url isn't a noderef url.
     */
    public static DsAddress createFromUrl(DsUrl url) {
        // Passes no station, so only a node reference URL can produce an address here.
        return createFromUrl(null, url);
    }

    /**
     * Creates a DsAddress from a supplied station name and a DsUrl.
     *
     * @param station station name
     * @param url     DsUrl to use
     * @return DsAddress with the parameters set from the url; returns null if station is null
     * AND url is not a noderef url. If station is null, and url is a noderef url, DsAddress
     * will use the station name from the noderef url.
     */
    public static DsAddress createFromUrl(String station, DsUrl url) {
        // return null if url is null
        if (url == null) {
            return null;
        }

        // return null if the station is unknown.
        if (station == null && !url.isNodeRef()) {
            return null;
        }

        // resolve station name
        if (station == null) {
            // With no station supplied, the name is taken from the Swid parsed out of the node
            // reference URL.
            Swid swid = new Swid(url.getSwid());
            if (swid != null) {
                station = swid.getStationName();
            }
        }

        // The Swid may still give no station name, and then no address is built. Otherwise the
        // address gets the URL's host-and-port text and credentials, and no phone number or host
        // credentials. It also gets a PEER relationship, a failure time of 0 so shouldMonitor is
        // false, SSL only when the protocol is https in any case, and the DEFAULT poll archive.
        if (station == null) {
            return null;
        }

        // create and return the DsAddress.
        return new DsAddress(station,
                url.getHostAndPortString(),
                url.getUserName(),
                url.getPassword(),
                null,
                null,
                null,
                PEER,
                (short) 0,
                url.getProtocol().equalsIgnoreCase("https"),
                PollArchiveEnum.DEFAULT);
    }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

    public int getTypeCode() {
        return 21;
    }

    public String getStationName() {
        return stationName;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
        // Clears the cached host and port so getHost and getPort re-parse the new address; -1 is
        // the unresolved marker for port.
        this.host = null;
        this.port = -1;
    }
    
    public String getHost() {
        // Parses the host from hostAddress once and caches it; a null result is parsed again on
        // the next call.
        if(host==null) {
            host = DsUrl.getHost(hostAddress);
        }
        return host;
    }
    
    public int getPort() {
        // Resolves once, with "https" or "http" chosen from requiresSSL at that moment, and caches
        // the result until setHostAddress or copyFrom resets it.
        String protocol = requiresSSL ? "https" : "http";
        if(port==-1) {
            port = DsUrl.getPort(hostAddress, protocol);
        }
        return port;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getHostUserName() {
        return hostUserName;
    }

    public void setHostUserName(String s) {
        this.hostUserName = s;
    }

    public String getHostPassword() {
        return hostPassword;
    }

    public void setHostPassword(String s) {
        this.hostPassword = s;
    }

    public boolean isDialUpStation() {
        // A station counts as dial-up only when a non-empty phone number is set; getDialUpData and
        // getStationAccessInfo return null otherwise.
        return phoneNumber != null && phoneNumber.length() > 0;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public AuthorizationData getAuthorizationData(String realm, int port, String protocol, String scheme) {
        // Ignores realm, port, protocol and scheme and always answers with the station user name
        // and password.
        return new AuthorizationData(userName, password);
    }

    public int getRelationship() {
        return relationship;
    }

    public void setRelationship(int r) {
        this.relationship = r;
    }

    public boolean isSupervisor() {
        // Tests against the constants at the end of the class; PEER, or any other value, makes
        // both this and isSubordinate false.
        return relationship == SUPERVISOR;
    }

    public boolean isSubordinate() {
        return relationship == SUBORDINATE;
    }

    public int getFailureTime() {
        return failureTime;
    }

    public void setFailureTime(int failureTime) {
        this.failureTime = failureTime;
    }

    public boolean isRequiresSSL() {
        return requiresSSL;
    }

    public void setRequiresSSL(boolean requiresSSL) {
        this.requiresSSL = requiresSSL;
    }

    public PollArchiveEnum getPollArchive() {
        return pollArchive;
    }

    public void setPollArchive(PollArchiveEnum pollArchive) {
        this.pollArchive = pollArchive;
    }

    public boolean shouldMonitor() {
        // Any nonzero failure time, negative included, turns monitoring on.
        return failureTime != 0;
    }

    public DsUrl getUrl() {
        // Builds a fresh URL on each call, parsing host and port directly rather than using the
        // cached values, with no further parts set.
        String protocol = requiresSSL ? "https" : "http";

        return new DsUrl(protocol,
                getUserName(),
                getPassword(),
                DsUrl.getHost(getHostAddress()),
                DsUrl.getPort(getHostAddress(), protocol),
                null,
                null);
    }

////////////////////////////////////////////////////////////////
// Clone
////////////////////////////////////////////////////////////////

    public void copyFrom(Object other) {
        // Throws ClassCastException for anything other than a DsAddress. Strings are copied, the
        // parse cache is reset rather than copied, and pollArchive is shared by reference.
        DsAddress that = (DsAddress) other;
        this.stationName = that.stationName == null ? null : new String(that.stationName);
        this.hostAddress = that.hostAddress == null ? null : new String(that.hostAddress);
        this.host = null;
        this.port = -1;
        this.userName = that.userName == null ? null : new String(that.userName);
        this.password = that.password == null ? null : new String(that.password);
        this.phoneNumber = that.phoneNumber == null ? null : new String(that.phoneNumber);
        this.hostUserName = that.hostUserName == null ? null : new String(that.hostUserName);
        this.hostPassword = that.hostPassword == null ? null : new String(that.hostPassword);
        this.relationship = that.relationship;
        this.failureTime = that.failureTime;
        this.requiresSSL = that.requiresSSL;
        this.pollArchive = that.pollArchive;
    }

    public Object clone() {
        // Goes through the full constructor, so failureTime is narrowed to short: values outside
        // -32768..32767 wrap, for example 40000 becomes -25536. The cached host and port start
        // unresolved.
        return new DsAddress(
                stationName == null ? null : new String(stationName),
                hostAddress == null ? null : new String(hostAddress),
                userName == null ? null : new String(userName),
                password == null ? null : new String(password),
                phoneNumber == null ? null : new String(phoneNumber),
                hostUserName == null ? null : new String(hostUserName),
                hostPassword == null ? null : new String(hostPassword),
                relationship,
                (short) failureTime,
                requiresSSL,
                pollArchive);
    }

    public boolean equals(Object other) {
        // The primitive fields are compared before the strings. Station name and host address are
        // compared with the flag true, the credentials and phone number with false, and the cached
        // host and port take no part.
        if (!(other instanceof DsAddress)) {
            return false;
        }

        DsAddress that = (DsAddress) other;
        if (this.relationship != that.relationship) {
            return false;
        }
        if (this.failureTime != that.failureTime) {
            return false;
        }
        if (this.requiresSSL != that.requiresSSL) {
            return false;
        }
        if (!DsString.equals(that.stationName, this.stationName, true)) {
            return false;
        }
        if (!DsString.equals(that.hostAddress, this.hostAddress, true)) {
            return false;
        }
        if (!DsString.equals(that.userName, this.userName, false)) {
            return false;
        }
        if (!DsString.equals(that.password, this.password, false)) {
            return false;
        }
        if (!DsString.equals(that.phoneNumber, this.phoneNumber, false)) {
            return false;
        }
        if (!DsString.equals(that.hostUserName, this.hostUserName, false)) {
            return false;
        }
        if (!DsString.equals(that.hostPassword, this.hostPassword, false)) {
            return false;
        }
        // pollArchive is compared by identity.
        if (pollArchive != that.pollArchive) {
            return false;
        }
        return true;
    }

    public String toString(FacetValues opts) {
        // Produces "name @ address", with "(ph=number)" appended for dial-up stations, e.g.
        // "stationA @ hostA(ph=123)". Null fields print as "null", and opts is not used.
        StringBuffer s = new StringBuffer(100);
        s.append(stationName).append(" @ ");
        s.append(hostAddress);

        if (phoneNumber != null && phoneNumber.length() > 0) {
            s.append("(ph=").append(phoneNumber).append(')');
        }

        return s.toString();
    }

////////////////////////////////////////////////////////////////
// Externalizable
////////////////////////////////////////////////////////////////

    public void writeExternal(ObjectOutput os)
            throws IOException {
        // Field order here must match readExternal exactly. Only the station password is passed
        // through Encrypt; failureTime is written as a short and pollArchive as its ordinal.
        IOUtil.writeString(os, stationName);
        IOUtil.writeString(os, hostAddress);
        IOUtil.writeString(os, userName);
        IOUtil.writeString(os, Encrypt.encrypt(password));
        IOUtil.writeString(os, phoneNumber);
        IOUtil.writeString(os, hostUserName);
        IOUtil.writeString(os, hostPassword);
        os.writeInt(relationship);
        os.writeShort(failureTime);
        os.writeBoolean(requiresSSL);
        os.writeInt(pollArchive.ordinal);
    }

    public void readExternal(ObjectInput is)
            throws IOException {
        stationName = IOUtil.readString(is);
        hostAddress = IOUtil.readString(is);
        userName = IOUtil.readString(is);
        // Reverses the Encrypt step that writeExternal applies to the station password.
        password = Encrypt.decrypt(IOUtil.readString(is));
        phoneNumber = IOUtil.readString(is);
        hostUserName = IOUtil.readString(is);
        hostPassword = IOUtil.readString(is);
        relationship = is.readInt();
        // The short read back is widened to int, so only values within the short range survive a
        // round trip unchanged.
        failureTime = is.readShort();
        requiresSSL = is.readBoolean();
        // valueOfOrdinal is called through the current pollArchive field, which starts as DEFAULT,
        // to turn the stored ordinal back into an enum value.
        pollArchive = (PollArchiveEnum) pollArchive.valueOfOrdinal(is.readInt());
    }

////////////////////////////////////////////////////////////////
// Accessors
////////////////////////////////////////////////////////////////

    public HostAccessInfo getDialUpData() {
        if (!isDialUpStation()) {
            return null;
        }
        // Pairs the phone number with the host user name and password.
        return new FixedHostAccessInfo(phoneNumber, hostUserName, hostPassword);
    }

    public HostAccessInfo getStationAccessInfo() {
        if (!isDialUpStation()) {
            return null;
        }
        // Pairs the host address with the station user name and password; like getDialUpData, it
        // answers null for a station without a phone number.
        return new FixedHostAccessInfo(hostAddress, userName, password);
    }

////////////////////////////////////////////////////////////////
// Class FixedHostAccessInfo
////////////////////////////////////////////////////////////////

    public static class FixedHostAccessInfo
            implements HostAccessInfo
    {
        /**
         * Returns the values given at construction unchanged; it has no argument, is never
         * cancelled, and ignores both setters.
         */
        public FixedHostAccessInfo(String address, String userName, String password) {
            this.address = address;
            this.userName = userName;
            this.password = password;
        }

        public String getAddress() {
            return address;
        }

        public String getUserName() {
            return userName;
        }

        public String getPassword() {
            return password;
        }

        public String getArg() {
            return null;
        }

        public boolean isCancelled() {
            return false;
        }

        public void setPhoneBookButtonVisible(boolean enable) {
        }

        public void setUserName(String userName) {
        }

        private String address;
        private String userName;
        private String password;
    }

////////////////////////////////////////////////////////////////
// Info
////////////////////////////////////////////////////////////////

    public DataSpeciesInfo getInfo() {
        return info;
    }

    /**
     * The class object is obtained through classForName and cached in dsAddressClass. Because
     * dsAddressClass has no initializer, its later declaration does not reset the value stored
     * here during static initialization. The static block then registers one entry per persisted
     * field, in the order writeExternal uses, and marks the type not program accessible.
     */
    protected final static DataSpeciesInfo info = new DataSpeciesInfo(DsAddress.dsAddressClass != null ? DsAddress.dsAddressClass : (DsAddress.dsAddressClass = classForName("tridium.foundation.dataspecies.DsAddress")));
    static {
        info.setProgramAccessible(false);
        info.add("stationName", 9, 0);
        info.add("hostAddress", 9, 0);
        info.add("userName", 9, 0);
        info.add("password", 9, 1024);
        info.add("phoneNumber", 9, 0);
        info.add("hostUserName", 9, 0);
        info.add("hostPassword", 9, 1024);
        info.add("relationship", 5, 0);
        info.add("failureTime", 5, 0);
        info.add("requiresSSL", 1, 0);
        info.add("pollArchive", 19, 0, 38);
    }
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

    static private Class dsAddressClass;

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, so a missing class surfaces during
     * static initialization.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException x) {
            throw new NoClassDefFoundError(x.getMessage());
        }
    }

    /**
     * Persisted state, in which every string may be null; the station password is the one
     * encrypted when written.
     */
    private String stationName;
    private String hostAddress;
    private String userName;
    private String password;
    private String phoneNumber;
    private String hostUserName;
    private String hostPassword;
    private int relationship;
    private int failureTime;
    private boolean requiresSSL;
    private PollArchiveEnum pollArchive = PollArchiveEnum.DEFAULT;
    
    /**
     * Parse cache derived from hostAddress; neither field is persisted, compared or cloned.
     */
    private String host;
    private int port = -1; // -1 = not resolved 

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

    public DsAddress(String param_stationName, String param_hostAddress, String param_userName, String param_password, String param_phoneNumber, String param_hostUserName, String param_hostPassword, int param_relationship, short param_failureTime, boolean param_requiresSSL, PollArchiveEnum param_pollArchive) {
        // Strings may be null, but pollArchive must not be: a null there throws
        // NullPointerException after the other fields are set. The short failure time widens to
        // int.
        stationName = param_stationName;
        hostAddress = param_hostAddress;
        userName = param_userName;
        password = param_password;
        phoneNumber = param_phoneNumber;
        hostUserName = param_hostUserName;
        hostPassword = param_hostPassword;
        relationship = param_relationship;
        failureTime = param_failureTime;
        requiresSSL = param_requiresSSL;
        pollArchive = param_pollArchive;
        if (pollArchive == null)
            throw new NullPointerException("pollArchive");
    }
////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

    public static final int PEER        = 0;
    /**
     * Relationship values; setRelationship accepts any int, and createFromUrl always uses PEER.
     */
    public static final int SUBORDINATE = 1;
    public static final int SUPERVISOR  = 2;
}
