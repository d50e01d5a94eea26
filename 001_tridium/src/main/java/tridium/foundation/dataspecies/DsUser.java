/*
 * Holds one user account as a DataSpecies value: names, two home URLs, an optional hot-link list,
 * a password, a per-group permission mask, an enabled flag, a logoff period, a numeric id and a
 * security-admin flag. The static block registers the attribute names once with the class-level
 * info object that getInfo returns. The factory methods build preset accounts, and clone and
 * copyFrom produce copies. equals compares every stored attribute except lastActivity.
 * readExternal reads fields in exactly the order writeExternal writes them, so the two must change
 * together.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

import tridium.api.User;
import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.Handle;
import tridium.util.Encrypt;

/**
 * DsUser is used to define User attibutes.
 */
public class DsUser extends DataSpecies
{

  /**
   * Written in place of a null user name, full name or password so that readExternal can restore
   * the null. For the two names, readExternal also treats an empty string as null.
   */
  private static final String NULL_STRING = "%";
  
  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  protected static final DataSpeciesInfo info = new DataSpeciesInfo(DsUser.class);

  /**
   * Registers the eleven attribute names in the same order as the fields below. The numeric
   * arguments are passed to DataSpeciesInfo.add as given.
   */
  static
  {
    info.setProgramAccessible(false);
    info.add("userName", 9, 0);
    info.add("fullName", 9, 0);
    info.add("workplaceHome", 64, 0);
    info.add("browserHome", 64, 0);
    info.add("hotLinks", 47, 64);
    info.add("password", 9, 1024);
    info.add("securityMask", 67, 0);
    info.add("enabled", 1, 0);
    info.add("logoffPeriod", 6, 0);
    info.add("userId", 5, 0);
    info.add("securityAdmin", 1, 0);
  }

  private String userName;
  private String fullName;
  private DsUrl wpHome;
  private DsUrl browserHome;
  private Vector hotLinks;
  private String password;
  private DsUserSecurityMask mask;
  private boolean enabled;
  private long logoffPeriod;
  private int userId;
  private boolean securityAdmin;

  /**
   * use to keep track of how long user's been idle
   */
  public long lastActivity;

  ////////////////////////////////////////////////////////////////
  // Static constructors
  ////////////////////////////////////////////////////////////////

  public static DsUser defaultAdmin()
  {
    return admin("admin", "admin");
  }

  /**
   * Builds an enabled account with userId 0 and securityAdmin true. The name and password come
   * from the caller; defaultAdmin passes "admin" for both.
   */
  public static DsUser admin(String userName, String password)
  {
    DsUser d = new DsUser(userName, "Administrator",
                          new DsUrl(), new DsUrl(), null,
                          password, new DsUserSecurityMask(),
                          true, 0L, 0, true);
    // Replaces the whole 64-bit mask, so all eight group bytes become 0xFF and checkPermission
    // succeeds for any selected group whenever the permission has a bit in its low byte.
    d.mask.setMask(0xFFFFFFFFFFFFFFFFL);
    return d;
  }

  public static DsUser defaultUser(String userName, String password)
  {
    // Uses the user name as the full name and sets userId to -1, which matches no list slot until
    // DsUserList.addUser or setUser assigns a real id.
    DsUser d = new DsUser(userName, userName,
                          new DsUrl(), new DsUrl(), null,
                          password, new DsUserSecurityMask(),
                          true, 0L, -1, false);
    // ORs 8 into the lowest byte only, so group 0 gets that single bit and groups 1 to 7 stay
    // zero. For example, checkPermission((byte)1, 8) is then true and checkPermission((byte)2, 8)
    // is false.
    d.mask.setGroupBits(0, 8);
    return d;
  }

  ////////////////////////////////////////////////////////////////
  // Operators
  ////////////////////////////////////////////////////////////////

  public int getTypeCode() { return 65; }

  /**
   * Builds a new DsUser with fresh strings, URLs, mask and Vector. A null name, full name or
   * password becomes "undefined" rather than null. Vector.clone copies only the element
   * references, so the DsHotLink objects are shared with this user.
   */
  public Object clone()
  {
    return new DsUser(
      (userName == null) ? "undefined" : new String(userName),
      (fullName == null) ? "undefined" : new String(fullName),
      (wpHome == null) ? wpHome : (DsUrl)wpHome.clone(),
      (browserHome == null) ? browserHome : (DsUrl)browserHome.clone(),
      (hotLinks == null) ? null : (Vector)hotLinks.clone(),
      (password == null) ? "undefined" : new String(password),
      (mask == null) ? mask : (DsUserSecurityMask)mask.clone(),
      enabled, logoffPeriod, userId, securityAdmin);
  }

  /**
   * Overwrites this user in place; the cast throws ClassCastException for any other type. A null
   * URL in the source resets the field to a new empty DsUrl. A non-null URL is copied into this
   * user's existing DsUrl object, so references obtained through getWorkplaceHome see the change.
   */
  public void copyFrom(Object obj)
  {
    DsUser u = (DsUser)obj;
    if (u.userName == null) userName = null;
    else userName = new String(u.userName);
    if (u.fullName == null) fullName = null;
    else fullName = new String(u.fullName);
    if (u.wpHome == null) wpHome = new DsUrl();
    else wpHome.copyFrom(u.wpHome);
    if (u.browserHome == null) browserHome = new DsUrl();
    else browserHome.copyFrom(u.browserHome);
    if (u.hotLinks == null) hotLinks = null;
    else hotLinks = (Vector) u.hotLinks.clone();
    if (u.password == null) password = null;
    else password = new String(u.password);
    // Creates a target mask if this user has none, so the copyFrom call below has an object to
    // write into.
    if (mask == null) mask = new DsUserSecurityMask();
    mask.copyFrom(u.mask);
    enabled = u.enabled;
    logoffPeriod = u.logoffPeriod;
    userId = u.userId;
    securityAdmin = u.securityAdmin;
  }

  /**
   * Checks the cheap primitive fields first, then compares the strings with null-safe checks, then
   * the URL and mask objects, and finally the hot links element by element. Two lists holding the
   * same links in a different order are unequal.
   */
  public boolean equals(Object obj)
  {
    if (!(obj instanceof DsUser))
      return false;

    DsUser u = (DsUser)obj;

    if (userId != u.userId)
      return false;

    if (enabled != u.enabled)
      return false;

    if (logoffPeriod != u.logoffPeriod)
      return false;

    if (userName == null ? u.userName != null : !userName.equals(u.userName))
      return false;

    if (fullName == null ? u.fullName != null : !fullName.equals(u.fullName))
      return false;

    if (password == null ? u.password != null : !password.equals(u.password))
      return false;

    if (!wpHome.equals(u.wpHome))
      return false;

    if (!browserHome.equals(u.browserHome))
      return false;

    if (!mask.equals(u.mask))
      return false;

    if (securityAdmin != u.securityAdmin)
      return false;

    // Two users differ when only one of them has a hot-link list. Both lists null counts as equal.
    if ((u.hotLinks == null && hotLinks != null) ||
             (u.hotLinks != null && hotLinks == null))
      return false;

    if (u.hotLinks != null && hotLinks != null)
    {
      if (u.hotLinks.size() != hotLinks.size())
        return false;

      for (int i = 0; i < hotLinks.size(); ++i)
      {
        if (!u.hotLinks.elementAt(i).equals(hotLinks.elementAt(i)))
          return false;
      }
    }

    return true;
  }

  ////////////////////////////////////////////////////////////////
  // Methods
  ////////////////////////////////////////////////////////////////

  public String toString(FacetValues fv)
  {
    // For defaultAdmin this yields "admin (Administrator)". A null name prints as "null" through
    // string concatenation.
    return userName + " (" + fullName + ")";
  }

  ////////////////////////////////////////////////////////////////////////
  // Property Accessors
  ////////////////////////////////////////////////////////////////////////

  public String getUserName() { return userName; }

  public void setUserName(String s) { userName = s; }

  public String getFullName() { return fullName; }

  public void setFullName(String s) { fullName = s; }

  public DsUrl getWorkplaceHome() { return wpHome; }

  public void setWorkplaceHome(DsUrl u) { wpHome = u; }

  public DsUrl getBrowserHome() { return browserHome; }

  public void setBrowserHome(DsUrl u) { browserHome = u; }

  /**
   * Copies the Vector's elements into a new array, so replacing entries in the returned array
   * leaves the stored list unchanged. copyInto throws ArrayStoreException if an element is not a
   * DsHotLink.
   */
  public DsHotLink[] getHotLinks()
  {
    if (hotLinks == null) return null;
    DsHotLink[] hl = new DsHotLink[hotLinks.size()];
    hotLinks.copyInto(hl);
    return hl;
  }

  /**
   * Returns the live Vector, unlike getHotLinks, so adding or removing elements through it changes
   * this user.
   */
  public Vector getLinkList() { return hotLinks; }

  public void setLinkList(Vector v) { hotLinks = v; }

  /**
   * A null array sets the list to null. An empty array gives an empty, non-null Vector, which
   * still counts as different from null in equals.
   */
  public void setHotLinks(DsHotLink[] ar) 
  {
    if (ar != null)
    {
      hotLinks = new Vector(ar.length);
      for (int i = 0; i < ar.length; ++i) hotLinks.addElement(ar[i]);
    }
    else
      hotLinks = null;
  }

  public String getPassword() { return password; }

  public void setPassword(String s) { password = s; }

  public DsUserSecurityMask getSecurityMask() { return mask; }

  public void setSecurityMask(DsUserSecurityMask m) { mask = m; }

  public boolean isEnabled() { return enabled; }

  public void setEnabled(boolean b) { enabled = b; }

  public long getLogoffPeriod() { return logoffPeriod; }

  public void setLogoffPeriod(long l) { logoffPeriod = l; }

  public boolean isSecurityAdmin() { return securityAdmin; }

  public void setSecurityAdmin(boolean b) { securityAdmin = b; }

  public int getUserId() { return userId; }

  public void setUserId(int n) { userId = n; }

  /**
   * Handle.handleToUserId reverses this mapping in DsUserList.getUserByHandle.
   */
  public int getUserHandle() { return Handle.userIdToHandle(userId); }

  public static int toHandle(User u) 
  { 
    // A null user maps to this fixed handle instead of a converted id.
    if (u == null)
      return -2147483637;
    return Handle.userIdToHandle(u.getUserId()); 
  }
  

  ////////////////////////////////////////////////////////////////
  // Actions
  ////////////////////////////////////////////////////////////////

  /**
   * checkPermissions uses the specified security group bit mask to 
   * check whether the user has the indicated permission(s).
   */
  public boolean checkPermission(byte groups, int permission)
  {
    // Bit n of groups selects group n. The result is true as soon as any selected group's mask
    // byte shares a bit with permission.
    return mask.checkPermission(groups, permission);
  }

  ////////////////////////////////////////////////////////////////
  // Serialization
  ////////////////////////////////////////////////////////////////

  public void readExternal( ObjectInput in )
    throws IOException, ClassNotFoundException
  {
    userName = in.readUTF();
    // Check if our userName is actually null.
    if (userName.length() == 0 || NULL_STRING.equals(userName)) {
      userName = null;
    }
    fullName = in.readUTF();
    if (fullName.length() == 0 || NULL_STRING.equals(fullName)) {
      fullName = null;
    }
    // Fresh DsUrl objects receive the data, so URL objects previously handed out by the getters
    // are not modified.
    wpHome = new DsUrl();
    wpHome.readExternal(in);
    browserHome = new DsUrl();
    browserHome.readExternal(in);
    // An existing Vector is emptied and reused. With a count of zero, an existing list stays empty
    // and a missing list stays null.
    if (hotLinks!=null) hotLinks.removeAllElements();
    int size = in.readInt();
    if (size>0)
    {
      if (hotLinks==null)
        hotLinks = new Vector(size);
      for (int i = 0; i < size; ++i)
      {
        DsHotLink hl = new DsHotLink();
        hl.readExternal(in);
        hotLinks.addElement(hl);
      }
    }
    // The password is stored through Encrypt.encrypt and read back through Encrypt.decrypt. The
    // decrypted "%" marker is then turned back into null.
    password = Encrypt.decrypt(in.readUTF());

	// A null marker means there is no password.
	if(NULL_STRING.equals(password)){
		password = null;
	}
    
    // The old mask object is replaced, not overwritten, so a mask obtained earlier through
    // getSecurityMask keeps its previous value.
    mask = new DsUserSecurityMask();
    mask.readExternal(in);
    enabled = in.readBoolean();
    logoffPeriod = in.readLong();
    userId = in.readInt();
    securityAdmin = in.readBoolean();
    // Ensure that we always have security administration for site admin
    if (userId == 0)
    	securityAdmin = true;
  }

  /**
   * Writes the two names, the two URLs, a hot-link count followed by each link, the encrypted
   * password, the mask and then the primitive fields. Missing URLs are first replaced by empty
   * DsUrl objects on this instance, so writing can change the object.
   */
  public void writeExternal( ObjectOutput out )
    throws IOException
  {
	// writeUTF throws NullPointerException for a null string, so the marker is written in its
	// place.
	if (userName == null) {
		out.writeUTF(NULL_STRING);
	}
	else {
    	out.writeUTF(userName);
    }
    
    if (fullName == null) {
    	out.writeUTF(NULL_STRING);
    }
    else {
    	out.writeUTF(fullName);
    }
    
    if (wpHome == null)
      wpHome = new DsUrl();
    wpHome.writeExternal(out);
    
    if (browserHome == null)
      browserHome = new DsUrl();
    browserHome.writeExternal(out);
    
    if (hotLinks!=null)
    {
      out.writeInt(hotLinks.size());
      for (int i = 0; i<hotLinks.size(); ++i)
      {
        // Each element is cast to DsHotLink. The number of records written must equal the count
        // written above, because readExternal reads exactly that many.
        DsHotLink hl = (DsHotLink)hotLinks.elementAt(i);
        hl.writeExternal(out);
      }
    }
    else
      out.writeInt(0);
    
    if (password == null) {
      out.writeUTF(Encrypt.encrypt(NULL_STRING));
    }
    else {
      out.writeUTF(Encrypt.encrypt(password));
    }
    
    mask.writeExternal(out);
    out.writeBoolean(enabled);
    out.writeLong(logoffPeriod);
    out.writeInt(userId);
    out.writeBoolean(securityAdmin);
  }

  public DataSpeciesInfo getInfo() { return info; }

  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////

  public DsUser(){}

  /**
   * Stores every argument as given, without copying. Only null URLs are replaced by empty DsUrl
   * objects, so right after construction the URLs are non-null while the strings, hotLinks and
   * mask may still be null.
   */
  public DsUser(String userName, String fullName,
                DsUrl wpHome, DsUrl browserHome, Vector hotLinks,
                String password, DsUserSecurityMask mask,
                boolean enabled, long logoffPeriod, int userId,
                boolean securityAdmin)
  {
    this.userName = userName;
    this.fullName = fullName;
    this.wpHome = wpHome;
    this.browserHome = browserHome;
    this.hotLinks = hotLinks;
    this.password = password;
    this.mask = mask;
    this.enabled = enabled;
    this.logoffPeriod = logoffPeriod;
    this.userId = userId;
    this.securityAdmin = securityAdmin;
    
    if (this.wpHome == null)
      this.wpHome = new DsUrl();
    if (this.browserHome == null)
      this.browserHome = new DsUrl();
  }
}
