package tridium.foundation.dataspecies;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.MalformedURLException;
import java.net.URL;

import tridium.foundation.Alert;
import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.ResourceConst;
import tridium.foundation.Session;
import tridium.foundation.Station;
import tridium.foundation.Sys;
import tridium.foundation.node.Node;
import tridium.foundation.node.Swid;
import tridium.foundation.util.IOUtil;

/**
 *  A URL data species, which works for local node references
 *  as well as remote URLs.
 */
public class DsUrl extends DataSpecies implements ResourceConst {
   protected static final DataSpeciesInfo info = new DataSpeciesInfo(DsUrl.class);

   static {
      info.setProgramAccessible(false);
      info.add("url", 9, 0);
   }


   /**
    * Create an url from a url string.  Returns null if the url string
    * is malformed.  A url string is of the form:
    * <pre>
    *   &lt;protocol>://&lt;username:password>@&lt;host>:&lt;port>[&lt;file>][#&lt;ref>]
    * </pre>
    *
    * Example: "http://station.example:7660/mobile/tools/stationView.htm#home"
    */
   public static DsUrl newUrl(String urlStr) {
      try {
         return new DsUrl(urlStr);
      } catch (Exception ex) {
         Sys.alert(new Alert(4, "DsUrl.newUrl",
                   "Invalid URL", ex));
      }
      return null;
   }


   /**
    * Return a new url which is absolute.  If baseUrl has a file name,
    * that is chopped off and urlToFix attached in its place.  If there
    * is no file reference in base, simply adds the urlToFix to the path.
    */
   public static DsUrl getAbsoluteUrl(DsUrl baseUrl, DsUrl urlToFix) {
      // A null baseUrl is not checked; when urlToFix is null the base is returned as is, not
      // copied.
      if(urlToFix.isNull())
         return baseUrl;
      if(!urlToFix.isRelative())   // already absolute
         return urlToFix;
      // An absolute path on urlToFix keeps the base's protocol, user, host and port but replaces
      // the base's whole file.
      if(urlToFix.uri.charAt(0) == '/') {
         DsUrl abs = new DsUrl(baseUrl.getProtocol(),
                          baseUrl.getUserName(), baseUrl.getPassword(),
                          baseUrl.getHost(), baseUrl.getPort(),
                          urlToFix.getFile(), urlToFix.getRef());
         // A node url's view was parsed off its file, so it is carried over too.
         abs.vid = urlToFix.vid;
         abs.subvid = urlToFix.subvid;
         return abs;
      } else {
         // relative reference
         String path = baseUrl.getFile();
         // Example: base file "/a/b.htm" with uri "c.htm" gives "/a/c.htm"; base "/a/" gives
         // "/a/c.htm"; base "a" gives "a/c.htm".
         int lastSlash = path.lastIndexOf('/');
         if(lastSlash == -1)
            path += "/" + urlToFix.uri;
         else if(lastSlash == path.length()-1)
            path += urlToFix.uri;
         else
            path = path.substring(0, lastSlash+1) + urlToFix.uri;

         return new DsUrl(baseUrl.getProtocol(),
                          baseUrl.getUserName(), baseUrl.getPassword(),
                          baseUrl.getHost(), baseUrl.getPort(),
                          path, urlToFix.getRef());
      }
   }


   /**
    * Return a new url which is absolute.  The uri of urlToFix is
    * appended to baseUrlStr with a single slash between them, then
    * its view and ref.
    */
   public static DsUrl getAbsoluteUrl(String baseUrlStr, DsUrl urlToFix) throws MalformedURLException {
      if(urlToFix.isNull())
         return new DsUrl(baseUrlStr);
      if(!urlToFix.isRelative())   // already absolute
         return urlToFix;

      String str = baseUrlStr;

      if(baseUrlStr.charAt(baseUrlStr.length() - 1) == '/') {
         if(urlToFix.uri.charAt(0) == '/')
            str += urlToFix.uri.substring(1);
         else
            str += urlToFix.uri;
      }
      else {
         if(urlToFix.uri.charAt(0) == '/')
            str += urlToFix.uri;
         else
            str += "/" + urlToFix.uri;
      }

      // add the view and the ref
      if(urlToFix.vid != null)
         str += "$" + urlToFix.vid;
      if(urlToFix.subvid != null)
         str += "." + urlToFix.subvid;
      if(urlToFix.ref != null)
         str += "#" + urlToFix.ref;

      return new DsUrl(str);
   }


   public DsUrl() {
      clear();
   }


   /**
    * Internal Baja style constructor which just takes a uri and ref.
    */
   public DsUrl(String uri, String ref) {
      clear();
      this.uri = uri;
      this.ref = ref;
      // Always relative, with no protocol, host or port; a null uri gives a null url.
      this.relative = true;
   }


   /**
    * Constructor that takes fields of the URL.
    */
   public DsUrl(String protocol, String host, int port, String uri, String ref) {
      this(protocol, null, null, host, port, uri, ref);
   }


   /**
    * Constructor that takes fields of the URL.
    */
   public DsUrl(String protocol, String userName, String password, String host, int port, String uri, String ref) {
      this.protocol = protocol;
      if (protocol != null)
         this.protocol = protocol.toLowerCase();
      this.userName = userName;
      this.password = password;
      this.host = host;
      this.port = port;
      this.uri = uri;
      this.ref = ref;
      // Relative exactly when no protocol is given; the given protocol is stored in lower case.
      relative = (protocol == null);
   }


   /**
    *  Constructor which creates a URL whose file is a node view string
    *  of the format "/db&lt;swid>$&lt;vid>.&lt;subvid>".
    *
    * @param swid is a session relative object id
    * @param vid the language id(Sys, Nav, etc)
    * @param subvid the subview reference
    */
   public DsUrl(String protocol, String userName, String password, String host, int port, String swid, String vid, String subvid) {
      this(protocol, userName, password, host, port, getViewString(swid, vid, subvid), null);
   }


   /**
    *  Constructor which creates a relative node view url.
    *
    * @param swid the swid for the node
    * @param vid the vid
    * @param subvid the subvid
     */
   public DsUrl(String swid, String vid, String subvid) {
      this(null, null, null, null, -1, swid, vid, subvid);
   }


   /**
    * Standard constructor for local refs only.
    *
    * @param node a node specifying the swid for the node
    */
   public DsUrl(Node node) {
      this(node.getSwidString(), null, null);
   }
   

   public DsUrl(Node node, String subvid) {
   	this(node.getSwid(), subvid);
   }


   /**
    * Standard constructor used when translating relative references
    * to local/url references.
    */
   public DsUrl(Swid swid, String subvid) {
      // The subvid is appended as "." + subvid without a '$' view, so this path has the shape
      // "/db<swid>.<subvid>"; a null subvid gives the text ".null".
      this(null, null, null, null, -1, "/db" + swid.toString() + "." + subvid, null);
   }


   /**
    * Construct a new url.  Throws a MalformedUrlException if the url has a bad format.
    */
   public DsUrl(String urlString) throws MalformedURLException {
      parseUrlString(urlString);
   }


   /**
    * Create a url with the same protocol,host,port as base but with a different path
    */
   public DsUrl(DsUrl base, String file) {
      this(base.getProtocol(), base.getUserName(), base.getPassword(),
         base.getHost(), base.getPort(), file, null);
   }


   // Convert from a Java URL

   public static DsUrl fromJavaUrl(URL u) {
      int port = u.getPort();
      if (port == -1)
         port = getDefaultProtocolPort(u.getProtocol());
      return new DsUrl(u.getProtocol(), u.getHost(), port, u.getFile(), u.getRef());
   }

   // Convert to a Java URL

   public URL toJavaUrl() throws MalformedURLException {
      // The fields are passed unchanged to java.net.URL, so a relative url with a null protocol
      // throws MalformedURLException.
      if (ref != null)
         return new URL(protocol, host, port, uri + "#" + ref);
      return new URL(protocol, host, port, uri);
   }

   /**
    * Return the http url equivalent to this url without the http authentication
    */
   public DsUrl getHttpUrl() throws MalformedURLException
   {
      if(!relative) return this;

      StringBuffer buf = new StringBuffer(40);
        buf.append("http");
         buf.append("://");

         String file = fixSlashes(uri);
         // An empty uri throws StringIndexOutOfBoundsException here.
         if (file.charAt(0) == '/')
            buf.append(file.substring(1));
         else
            buf.append(file);
      if (ref != null) {
         buf.append("#");
         buf.append(ref);
      }

      return new DsUrl(buf.toString());
   }

   public static String fixSlashes(String str) {
      if (str.indexOf('\\') == -1)
         return str;
      return str.replace('\\', '/');
   }

   // DataSpecies

   public int hashCode() {
      // The cached string is built once and reset by each change of the uri or ref. Host and
      // protocol are not part of it, so urls equal by equals always share a hash.
      if (hashString == null)
         hashString = uri + ref;  // cache it for later
      return hashString.hashCode();
   }

   public String getUrl()           { return isNull() ? null : toString(null); }
   public void   setUrl(String au)  {
      try {
         parseUrlString(au);
      } catch (MalformedURLException ex) {
         Sys.alert(new Alert(4, "DsUrl.setUrl",
                   "Invalid URL", ex));
      }
   }

   public boolean isNull()          { return uri == null; }

   public String  getName() {
      // The name is cached on first use; each change of the uri resets it.
      if (name == null) {
         if (uri == null)
            name = "no name";
         else {
            String s = uri;
            if (s.endsWith("/"))
               s = s.substring(0, s.length()-1);
            int pos = s.lastIndexOf('/');
            if (pos < 0)
               name = s;
            else
               name = s.substring(pos+1);
         }
      }
      return name;
   }

   /**
    * Return the extenstion, which is the text after the last '.' in the filename.
    */
   public String getExtension() {
      if (ext == null) {
         String fn = getName();
         int pos = fn.lastIndexOf('.');
         // A name without '.' gives an empty extension, never null.
         ext = (pos < 0) ? "" : fn.substring(pos+1);
      }
      return ext;
   }

   public String getProtocol()      { return protocol; }

   public String  getUserName()           { return userName; }
   public void    setUserName(String str) { userName = str; }

   public String  getPassword()           { return password; }
   public void    setPassword(String str) { password = str; }

   public String  getHost()         { return host; }
   public int     getPort()         { return port; }

   /**
    * Return the "host:port" string.  If the port
    * the default port, then just return the host string.
    */
   public String getHostAndPortString() {

      // A null protocol makes getDefaultProtocolPort throw NullPointerException, so this needs an
      // absolute url.
      int def = getDefaultProtocolPort(this.protocol);
      if (this.port == def)
         return this.host;
      return this.host + ":" + this.port;
   }

   public String  getFile()         { return uri; }
   public void    setFile(String s) { uri = s; hashString = name = ext = null; }

   /**
    * Get the absolute file name from a url referencing a local file.
    * If this is not a file based url null is returned.
    */
   public String getAbsoluteFileName() {
      if (protocol == null || !protocol.equals("file")) return null;
      String ret = getFile();
      if (ret != null) ret = ret.replace('/', File.separatorChar);
      return ret;
   }

   /**
    * Return the local session relative swid, or null
    * if this is a remote URL, or does not refer to a node.
    */
   public String getSwid() {
      if (!isNodeRef()) return null;
      // isNodeRef compares "/db" case-insensitively, so "/DB..." gets here too. The part after
      // "/db" must be longer than one character, and it is cut at its first '.' after the start.
      String tmp = uri.substring("/db".length());
      if (tmp == null || tmp.length() <= 1)
         return null;
      int pos = tmp.indexOf('.');
      if (pos > 0)
         tmp = tmp.substring(0, pos);
      return tmp;
   }

   /**
    * Convert a node reference based URL to a generic URL.
    * The reference remains "/db&lt;swid>" if it refers to the
    * current station, but if it points to a node on a different
    * station, the url of that station is put in front of it.
    * The station is looked up in the station's address book.
    * @return null if the remote station is not in the address book.
    */
   public String getUrlToNode(Session session) {
      String swidStr = getSwid();
      if (swidStr == null)
         return null;
      String station = new Swid(swidStr).getStationName();
      Station localStation = session.prism().getStation();
      // The swid's station is compared with the local station's node name; only a match keeps the
      // short "/db" form.
      if (station.equals(((Node) localStation).getName()))
         return "/db" + swidStr;
      DsAddress addr = localStation.getAddressBook().getAddress(station);
      if (addr == null) return null;
      // The station url is written without the user and password.
      return addr.getUrl().toString(null, false) +
         "/db" + swidStr;
   }

   /**
    * Return the property, which is the text after the first '.' of a node reference.
    * @return null if none
    */
   public String getProperty() {
      if (!isNodeRef()) return null;

      int pos = uri.indexOf('.');
      // A '.' at position 0 cannot happen for a node ref, so pos < 1 only means no '.' was found.
      if (pos < 1) return null;
      String prop = uri.substring(pos+1);
      return prop;
   }

   /**
    * Get the language id (ie "Sys", "Nav", etc) to use for
    * for the view, null if absent.
    */
   public String getVid() { return vid; }

   /**
    * Return the subvid (the part after the period)
    */
   public String getSubvid() { return subvid; }

   /**
    * Return a view string like "/db&lt;swid>$&lt;vid>.&lt;subvid>" for this url.
    */
   public String getViewString() {
      return getViewString(getSwid(), vid, subvid);
   }

   /**
    * Get the session handle for this url relative to the session.
    * If there is no swid in the url, the session is invalid or
    * the lookup fails, -2147483647 is returned.
    */
   public int getHandle(int sessionId) {
      String swid = getSwid();
      if (swid == null)
         return -2147483647;
      // The sentinel -2147483647 is Integer.MIN_VALUE + 1 and is returned for every failure;
      // lookup exceptions raise an alert instead of being thrown.
      if (!Sys.sm().isValidSession(sessionId))
         return -2147483647;
      int retval = -2147483647;
      try {
         retval = Sys.sm().session(sessionId).prism().swidToHandle(new Swid(swid));
      } catch (Exception ex) {
         Sys.alert(new Alert(4, this, "Cannot lookup node: " + swid, ex));
      }
      return retval;
   }

   /**
    * Get the relative url reference.
    */
   public String getRef() {
      return ref;
   }

   /**
    * Is this a relative url, or an absolute.
    */
   public boolean isRelative() { return relative; }

   /**
    * Does this url reference a node by swid.
    */
   public boolean isNodeRef() {
      int len = "/db".length();
      // The length check keeps substring from throwing on a uri shorter than "/db".
      return (uri != null) && (uri.length() >= len) && uri.substring(0, len).equalsIgnoreCase("/db");
   }


  /**
    * Reset the url.
    */
   public void clear() {
      protocol        = null;
      userName        = null;
      password        = null;
      host            = null;
      port            = -1;
      uri             = null;
      vid             = null;
      subvid          = null;
      ref             = null;
      // A cleared url is relative with port -1, the same state the default constructor gives.
      relative        = true;
      hashString      = null;
      name            = null;
      ext             = null;
   }

   public int getTypeCode()  { return 64; }
   public Object clone()     {
      // The clone skips the cached hashString, name and ext, so they are built again when needed.
      DsUrl url = new DsUrl();
      if (protocol != null) url.protocol  = new String(protocol);
      if (userName != null) url.userName = new String(userName);
      if (password != null) url.password = new String(password);
      if (host != null) url.host = new String(host);
      url.port = port;
      if (uri != null) url.uri = new String(uri);
      if (vid != null) url.vid = new String(vid);
      if (subvid != null) url.subvid = new String(subvid);
      if (ref != null) url.ref = new String(ref);
      url.relative = relative;
      return url;
   }

   public void copyFrom(Object obj) {
      DsUrl from = (DsUrl)obj;
      // Copying a null url clears this one, so the two stay equal and both report isNull.
      if (from.isNull()) { clear(); return; }
      if (from.protocol == null) this.protocol = null;
      else this.protocol  = new String(from.protocol);
      if (from.userName == null) this.userName = null;
      else this.userName = new String(from.userName);
      if (from.password == null) this.password = null;
      else this.password = new String(from.password);
      if (from.host == null) this.host = null;
      else this.host = new String(from.host);
      this.port = from.port;
      if (from.uri == null) this.uri = null;
      else this.uri = new String(from.uri);
      if (from.vid == null) this.vid = null;
      else this.vid = new String(from.vid);
      if (from.subvid == null) this.subvid = null;
      else this.subvid = new String(from.subvid);
      if (from.ref == null) this.ref = null;
      else this.ref = new String(from.ref);
      this.relative = from.relative;
      hashString = name = ext = null;
   }

   public boolean equals(Object obj) {
      if (!(obj instanceof DsUrl)) return false;
      DsUrl x = (DsUrl)obj;
      // Any two null urls are equal whatever their other fields hold.
      if (x.isNull() && this.isNull()) return true;
      if (this.relative != x.relative) return false;
      if (this.port != x.port) return false;
      // Protocol and host are compared ignoring case; the other text fields are compared exactly.
      if (!DsString.equals(this.protocol, x.protocol, true)) return false;
      if (!DsString.equals(this.userName, x.userName, false)) return false;
      if (!DsString.equals(this.password, x.password, false)) return false;
      if (!DsString.equals(this.host, x.host, true)) return false;
      if (!DsString.equals(this.ref, x.ref, false)) return false;
      if (!DsString.equals(this.uri, x.uri, false)) return false;
      if (!DsString.equals(this.vid, x.vid, false)) return false;
      if (!DsString.equals(this.subvid, x.subvid, false)) return false;
      return true;
   }

   public String getEditorClassName() {
      return "tridium.ui.editors.DsUrlEditor";
   }

   public String toString(FacetValues f) { return toString(f, true); }
   public String toString(FacetValues f, boolean includeUser) {
      StringBuffer url = new StringBuffer(80);
      if (!relative) {
         url.append(protocol);
         // A file url is written as "file:/path" with no host, port or user, matching what
         // parseUrlString reads.
         if (!protocol.equals("file")) {
            url.append("://");
            if (userName != null && includeUser) {
               url.append(userName).append(':');
               if (password != null) url.append(password);
               url.append('@');
            }
            url.append(host);
            if (port != getDefaultProtocolPort(protocol))
               url.append(":").append(port);
         }
         else {
            url.append(':');
         }
      }

      if (uri != null)
         url.append(uri);
       if (vid != null)
         url.append('$').append(vid);
       if (subvid != null)
         url.append('.').append(subvid);
      if (ref != null)
         url.append("#").append(ref);

      return url.toString();
   }


  /**
    * Read this object's data (with an ObjectInput class) from disk.
    */
   public void readExternal(ObjectInput in) throws IOException {
      // The fields are read in the same order writeExternal writes them; changing either order
      // breaks stored data.
      ref = IOUtil.readString(in);
      protocol = IOUtil.readString(in);
      userName = IOUtil.readString(in);
      password = IOUtil.readString(in);
      host = IOUtil.readString(in);
      port = in.readInt();
      uri = IOUtil.readString(in);
      vid = IOUtil.readString(in);
      subvid = IOUtil.readString(in);
      relative = in.readBoolean();
      hashString = name = ext = null;
   }


   /**
    * Write this object's data (with an ObjectOutput class) to disk.
    * Empty user names and passwords are written as null.
    */
   public void writeExternal(ObjectOutput out) throws IOException {
      IOUtil.writeString(out, ref);
      IOUtil.writeString(out, protocol);
      // Blank user names and passwords are set to null on this object as well, not only in the
      // stream.
      if (userName != null && userName.length() == 0) userName = null;
         IOUtil.writeString(out, userName);
      if (password != null && password.length() == 0) password = null;
         IOUtil.writeString(out, password);
      IOUtil.writeString(out, host);
      out.writeInt(port);
      IOUtil.writeString(out, uri);
      IOUtil.writeString(out, vid);
      IOUtil.writeString(out, subvid);
      out.writeBoolean(relative);
   }


  /**
    * Does this URL's absolute part include the other Url.
    */
   public boolean includes(DsUrl u) {
      if (u == null) return false;
      // This url's protocol must not be null; a null u.uri throws when this uri is set.
      if (!protocol.equals(u.protocol)) return false;
      if (host != null && u.host != null)
      {
         if(!host.equals(u.host)) return false;
      }
      else if(host != null || u.host != null) return false;
      if (port != u.port) return false;
      if (uri == null) return true;
      // A plain string prefix test, so "/a" includes "/ab" as well as "/a/b".
      return u.uri.startsWith(uri);
   }


   /**
    * Get the base represented by this URL which is "protocol://host:port/"
    */
   public String getBase() {
      if (relative) return null;
      StringBuffer buf = new StringBuffer(25);
      buf.append(protocol);
      if (!protocol.equals("file")) {
         buf.append("://");
         buf.append(host);
         if (port != getDefaultProtocolPort(protocol))
            buf.append(":").append(port);
         buf.append('/');
      }
      else {
         buf.append(":/");
      }
      return buf.toString();
   }


  /**
    * Parse this String into a URL.  A string without
    * a protocol is parsed as a relative URL.
    */
   public void parseUrlString(String urlString) throws MalformedURLException  {
      // A null string throws NullPointerException here, before any field is changed.
      checkForSpaces(urlString);
      // Nothing of an earlier url (user, view, cached name and hash) is kept.
      clear();

      // The protocol marker is ":/" rather than "://" so that "file:/path" is recognised; a string
      // with no ":/" anywhere is taken as relative and keeps no host or port.
      int protocolPos = urlString.indexOf(":/");
      int pos;

      // get the protocol
      if (protocolPos < 0) {
         relative = true;
         protocol = null;
         host = null;
         port = -1;
      }
      else {
         relative = false;
         protocol = urlString.substring(0, protocolPos).trim().toLowerCase(); // file
         // A file url keeps the slash after "file:", so "file:/a/b" leaves "/a/b" as the path;
         // other protocols drop "://" and leave "host:port/path".
         if (protocol.equals("file"))
            urlString = urlString.substring(protocolPos + ":".length());
         else
            urlString = urlString.substring(protocolPos + "://".length());
      }

      // get the user
      if (!relative && !protocol.equals("file"))
      {
         // The user part is cut at the first '@' before the host is looked for, so an '@' later in
         // the path would be taken as the user separator.
         pos = urlString.indexOf('@');
         if (pos >= 0) {
            parseUser(urlString.substring(0, pos));
            urlString = urlString.substring(pos + 1);
         }

         // try to get the host
         pos = urlString.indexOf('/');
         if (pos < 0) {
            parseAddress(urlString);
            urlString = "/";
         }
         else {
            parseAddress(urlString.substring(0, pos));
            urlString = urlString.substring(pos);
         }

         // if the port is not set, use the default port
         if (port == -1)
            port = getDefaultProtocolPort(protocol);
      }
      else
      {
         // check if its file and fix slashes
         if("file".equals(protocol))
            urlString = fixSlashes(urlString);
      }

        // order is uri#ref
      parseRelativeUrl(urlString);
   }


  /**
    * Get the user name, password from the string
    */
   protected void parseUser(String userString) {
      // get username and password
      int colonIndex = userString.indexOf(':');
      // Without a ':' neither userName nor password is set, so a bare "user@" leaves both null.
      if (colonIndex == -1) return;
      userName = userString.substring(0, colonIndex);
      password = userString.substring(colonIndex + 1);
   }


  /**
    * Get the host name and port from the string
    */
   protected void parseAddress(String addrString) {
      int colonIndex = addrString.indexOf(':');
      if (colonIndex < 0) {
         this.host = addrString;
         this.port = -1; // will need to get default port
      }
      else {
        host = addrString.substring(0, colonIndex);
         // A non-numeric port throws NumberFormatException, which is not a MalformedURLException;
         // newUrl catches it, but setUrl does not.
         port = Integer.parseInt(addrString.substring(colonIndex + 1));
      }
   }


  /**
    * Parse the <uri>#<ref>
    */
   protected void parseRelativeUrl(String urlString) {
      // check for the ref first
      int refDelimIndex = urlString.indexOf('#');
      if (refDelimIndex < 0) {
         uri = urlString;
         ref = null;
      }
      else {
         uri = urlString.substring(0, refDelimIndex);
         ref = urlString.substring(refDelimIndex + 1);
      }
      // The ref is split off before the view, so in "/dbX$Sys.a#top" the '#' part never reaches
      // parseUri.
      uri = parseUri(uri);
   }


   /**
    * Separate the view and subview string, which comes
    * after a $, and parse them out with parseVid.
    */
   protected String parseUri(String uri) {
      if (uri == null)
         return null;
      if (!uri.startsWith("/db")) // this is not a node ref
         return uri;
      // check if there is a view for the node
      int vpos = uri.lastIndexOf('$');
      if (vpos == -1) // no view, so this should be just a node ref
         return uri;
      String viewStr = uri.substring(vpos + 1);
      String nodeFile = uri.substring(0, vpos);
      // An empty view after '$' leaves vid and subvid unset.
      if (viewStr.length() > 0)
         parseVid(viewStr);
      return nodeFile;
   }

   protected void parseVid(String viewString) {
      if (viewString == null)
         return;
      // The last '.' splits the view: "Sys.a.b" gives vid "Sys.a" and subvid "b".
      int vpos = viewString.lastIndexOf('.');
      // check if there is a subview
      if (vpos == -1) {
         vid = viewString;
         subvid = null;
      }
      else {
         vid = viewString.substring(0, vpos);
         subvid = viewString.substring(vpos + 1);
      }
   }


   /**
    * Check for any spaces "Spaces are not allowed in a URL."
    */
   public void checkForSpaces(String urlString)  throws MalformedURLException {
      if (urlString.indexOf(' ') >= 0)
         throw new java.net.MalformedURLException("Spaces are not allowed in a URL.");
   }


   /**
    * Get's the default http port according to the specified protocol.
    * If that protocol doesn't have default port the value of -1 will be returned.
    *
    * @param proto protocol
    */
   public static int getDefaultProtocolPort(String proto) {
      // A null protocol throws NullPointerException.
      if (proto.equals("http"))
         return 80;
      else if (proto.equals("https"))
         return 443;
      else
         return -1;
   }


   /**
    * Get the host from a string in the form host:port.
    * If there is no port, the entire string is returned as
    * the host name.
    */
   public static String getHost(String hostPort) {
      // The last ':' is used, so "a:b:81" gives host "a:b".
      int colonLoc = hostPort.lastIndexOf(':');
      if (colonLoc == -1) return hostPort;
      return hostPort.substring(0, colonLoc);
   }


   /**
    * Get the port of the address.  If not specified then
    * it's 80 for http and -1 otherwise.
    */
   public static int getPort(String hostPort, String protocol) {
      int ret = getPort(hostPort, -1);
      if (ret == -1) {
         // Only http gets a default here; https stays -1, unlike getDefaultProtocolPort.
         if (protocol.equals("http")) return 80; else return -1;
      }
      return ret;
   }

   /**
    * Get the port of the address.  If not specified or not
    * a number then defaultPort is returned.
    */
   public static int getPort(String hostPort, int defaultPort) {
      if (hostPort == null) return defaultPort;
      int colonLoc = hostPort.lastIndexOf(':');
      // A string ending in ':', such as "h:", has no port digits and returns the default.
      if ((colonLoc == -1)
              || hostPort.length() < (colonLoc + 1) + 1)
         return defaultPort;
      int port = defaultPort;
      try {
         port = (Integer.parseInt(hostPort.substring(colonLoc + 1)));
      } catch (NumberFormatException ex) {
         port = defaultPort;
      }
      return port;
   }


   /**
    * Create a node file string like /db/C8ca61650$Vl0.Sys.
    */
   public static String getViewString(String swid, String vid, String subvid) {
      // A null swid gives null, so a url built from it counts as null.
      if (swid == null) return null;
      StringBuffer buf = new StringBuffer(75);
      buf.append("/db");
      buf.append(swid);
      if (vid != null)
         buf.append('$').append(vid);
      if (subvid != null)
         buf.append('.').append(subvid);
      return buf.toString();
   }


   public void printAttributes() {
      System.out.println("Protocol  : " + protocol);
      System.out.println("User name : " + userName);
      System.out.println("Password  : " + password);
      System.out.println("Host      : " + host);
      System.out.println("Port      : " + port);
      System.out.println("File      : " + uri);
      System.out.println("Ref       : " + ref);
      System.out.println("isRelative: " + relative);
      System.out.println("+isNodeRef: " + isNodeRef());
      System.out.println("+swid     : " + getSwid());
      System.out.println("+property : " + getProperty());
   }


   /**
    * ReportReader: get the count of objects reachable from this object.
    */
   public int rrGetObjectCount() {
      // Counts this object plus each non-null string it holds, including the cached ones.
      int ret = 1; // for myself
      if (protocol != null) ret++;
      if (host != null) ret++;
      if (uri != null) ret++;
      if (vid != null) ret++;
      if (subvid != null) ret++;
      if (ref != null) ret++;
      if (userName != null) ret++;
      if (password != null) ret++;
      if (hashString != null) ret++;
      if (name != null) ret++;
      if (ext != null) ret++;
      return ret;
   }


   public DataSpeciesInfo getInfo() {
      return info;
   }

   private String protocol;       // null, http, https, file, ...
   private String host;
   private int    port = -1;
   private String uri;           // everything after protocol://host:port
   private String vid;           // the view id, parsed from after the '$'
   private String subvid;        // the subview id, parsed from after the '.'
   private String ref;           // the reference after the '#'
   private boolean relative = false;

   private String userName;      // the username if using http authentication
   private String password;      // the password if using http authentication

   // never serialized fields
   private String hashString;
   private String name;
   private String ext;

   public static void main(String arg[]) throws Exception {
      DsUrl url = new DsUrl(arg[0]);
      System.out.println("toString = " + url.toString());
      url.printAttributes();
   }
}
