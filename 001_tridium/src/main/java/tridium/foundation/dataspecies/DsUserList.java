/*
 * Keeps users in a fixed-size array indexed by user id, where null marks a free slot. addUser,
 * setUser and readExternal place each user at the index equal to its userId. Lookups go by name,
 * by id, or by a handle that Handle converts to an id. Serialization writes only the occupied
 * slots, each DsUser record carrying its own id, and readExternal puts every record back at the
 * slot that id names.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.Handle;

/**
 * DsUserList is used to maintain an array of users.
 */
public class DsUserList extends DataSpecies
{

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  protected static final DataSpeciesInfo info = new DataSpeciesInfo(DsUserList.class);

  static
  {
    info.setProgramAccessible(false);
    info.add("userList", 65, 64);
  }

  /**
   * Normally has 255 slots, but readExternal enlarges the array when more records arrive than
   * that.
   */
  private DsUser[] userList;

  ////////////////////////////////////////////////////////////////
  // Static constructors
  ////////////////////////////////////////////////////////////////

  public static DsUserList adminList()
  {
    // The default admin already has userId 0, so it sits at the slot its id names.
    DsUserList dul = new DsUserList();
    dul.userList = new DsUser[255];
    dul.userList[0] = DsUser.defaultAdmin();
    return dul;
  }

  ////////////////////////////////////////////////////////////////
  // Operators
  ////////////////////////////////////////////////////////////////

  public int getTypeCode() { return 66; }

  /**
   * Keeps the array length and clones each occupied slot through DsUser.clone. A list with a null
   * array clones to a list with a null array.
   */
  public Object clone()
  {
    DsUserList dul = new DsUserList();
    if (userList == null) return dul;
    dul.userList = new DsUser[userList.length];
    for (int i = 0; i< userList.length; ++i)
      if (userList[i] != null) 
        dul.userList[i] = (DsUser)userList[i].clone();
    return dul;
  }

  /**
   * Reuses the existing array when the lengths match and copies into existing DsUser objects slot
   * by slot, so references to those users held elsewhere see the new values. Only slots that were
   * empty receive clones.
   */
  public void copyFrom(Object obj)
  {
    DsUserList ul = (DsUserList)obj;
    if (ul.userList == null)
    {
      userList = null;
      return;
    }
    if (userList == null || userList.length != ul.userList.length)
      userList = new DsUser[ul.userList.length];
    for (int i = 0; i< userList.length; ++i)
    {
      if (ul.userList[i] == null) userList[i] = null;
      else if (userList[i] == null) 
        userList[i] = (DsUser)ul.userList[i].clone();
      else userList[i].copyFrom(ul.userList[i]);
    }
  }

  /**
   * Compares slot by slot, so the same users stored at different indexes make the lists unequal.
   */
  public boolean equals(Object obj)
  {
    if (!(obj instanceof DsUserList))
      return false;

    DsUserList ul = (DsUserList)obj;

    if (userList == null && ul.userList != null) return false;
    if (userList != null && ul.userList == null) return false;
    if (userList == null && ul.userList == null) return true;

    if (userList.length != ul.userList.length) return false;

    for (int i = 0; i< userList.length; ++i)
    {
      if (userList[i] == null && ul.userList[i] != null) return false;
      if (userList[i] != null && ul.userList[i] == null) return false;
      // This point is reached with both slots null or both non-null, and only the non-null pair is
      // compared.
      if (userList[i] != null || ul.userList[i] != null)
        if (!userList[i].equals(ul.userList[i])) return false;
    }

    return true;
  }

  /**
   * Joins the names of occupied slots with ", ". For adminList the result is "admin". A non-empty
   * array whose slots are all null yields "" rather than "None".
   */
  public String toString(FacetValues fv)
  {
    if (userList == null || userList.length == 0)
      return "None";

    StringBuffer sb = new StringBuffer(userList.length * 10);
    boolean first = true;
    for (int i = 0; i< userList.length; ++i)
    {
      if (userList[i] != null)
      {
        if (!first) sb.append(", ");
        sb.append(userList[i].getUserName());
        first = false;
      }
    }
    return sb.toString();
  }

  ////////////////////////////////////////////////////////////////////////
  // Property Accessors
  ////////////////////////////////////////////////////////////////////////

  public DsUser[] getUserList() { return userList; }

  public void setUserList(DsUser[] ul) { userList = ul; }

  ////////////////////////////////////////////////////////////////
  // Methods
  ////////////////////////////////////////////////////////////////

  public int addUser(DsUser user)
  {
    // Allocates the array lazily and takes the lowest free slot, setting the user's id to that
    // index. For example, after adminList the first addUser returns 1. When every slot is full it
    // returns -1 and leaves the user's id unchanged.
    if (userList == null) userList = new DsUser[255];
    for (int i = 0; i< userList.length; ++i)
    {
      if (userList[i] == null)
      {
        userList[i] = user;
        user.setUserId(i);
        return i;
      }
    }
    return -1;
  }

  /**
   * An out-of-range id returns -1 and leaves the user untouched. The id is set before copying so
   * that the copy carries it. If the slot is occupied, the existing object keeps its identity and
   * receives the new data, and the argument itself is not stored.
   */
  public int setUser(DsUser user, int id)
  {
    if (userList == null) userList = new DsUser[255];
    if (id < 0 || id >= userList.length)
      return -1;
    user.setUserId(id);
    if (userList[id] != null)
      userList[id].copyFrom(user);
    else
      userList[id] = user;
    return id;
  }

  /**
   * getUser by userName
   */
  public DsUser getUser(String userName)
  {
    // Scans in index order and returns the first user whose name matches. A null or empty name
    // returns null.
    if (userList == null || userList.length == 0) return null;
    if (userName == null || userName.length()==0) return null;
    for (int i = 0; i< userList.length; ++i)
      if (userList[i] != null && userList[i].getUserName().equals(userName))
        return userList[i];
    return null;
  }

  /**
   * getUser by user Id
   */
  public DsUser getUser(int id)
  {
    // The range check turns negative or too-large ids into null instead of an array index
    // exception.
    if (userList == null || userList.length == 0) return null;
    if (id < 0 || id >= userList.length) return null;
    return userList[id];
  }

  public DsUser getUserByHandle(int handle)
  {
    // Any handle whose converted id falls outside the array yields null through getUser(int).
    return getUser(Handle.handleToUserId(handle));
  }
  
  /**
   * validate user's name and password.
   */
  public DsUser validate(String userName, String password)
  {
    // Returns null when the password is null, when no user has that name, or when the stored
    // password is not equal under case-sensitive String.equals.
    if (password == null) return null;

    DsUser u = getUser(userName);
    if (u == null) return null;
    
    if (u.getPassword().equals(password))
      return u;
    
    return null;
  }

  /**
   * Uses the id stored in the given user rather than object identity, so it clears whatever user
   * occupies that slot. The removed user keeps its id.
   */
  public boolean deleteUser(DsUser user)
  {
    if (userList == null) return false;
    int userId = user.getUserId();
    if (userId < 0 || userId >= userList.length) return false;
    if (userList[userId] == null) return false;
    userList[userId] = null;
    return true;
  }

  public int getUserCount()
  {
    if (userList == null) return 0;
    int cnt = 0;
    for (int i = 0; i< userList.length; ++i)
      if (userList[i] != null) cnt += 1;
    return cnt;
  }

  /**
   * Packs the occupied slots, in index order, into a new array whose length equals getUserCount.
   */
  public DsUser[] getUsers()
  {
    int cnt = getUserCount();
    
    DsUser[] ul = new DsUser[cnt];
    // Returning here also avoids reading a null userList, because getUserCount returns 0 in that
    // case.
    if (cnt == 0) return ul;
    int ct=0;
    for (int i = 0; i< userList.length; ++i)
      if (userList[i] != null) ul[ct++] = userList[i];
    return ul;
  }
  
  public String getUserName(int handle)
  {
    DsUser user = getUserByHandle(handle);
    return ((user != null) ? user.getUserName() : null);
  }

  ////////////////////////////////////////////////////////////////
  // Serialization
  ////////////////////////////////////////////////////////////////

  public void readExternal( ObjectInput in )
    throws IOException, ClassNotFoundException
  {
    // Reads all records into a temporary Vector first, then places each at the slot given by its
    // own userId. A record whose id falls outside the array is dropped, and a later record with
    // the same id overwrites an earlier one. For example, 10 records where one has id 300 keep 255
    // slots and drop that record.
    userList = new DsUser[255];
    int userCnt = in.readInt();
    
    Vector users = new Vector();
    for (int i = 0; i< userCnt; ++i)
    {
      DsUser user = new DsUser();
      user.readExternal(in);
      users.addElement(user);
    }

    // Grows the array to the record count, which makes room only for ids from 0 to count minus 1.
    if (userCnt > userList.length)
      userList = new DsUser[userCnt];

    for (int i = 0; i< users.size(); ++i)
    {
      DsUser user = (DsUser)users.elementAt(i);
      int userId = user.getUserId();
      if (userId >= 0 && userId < userList.length)
        userList[userId] = user;
    }
  }

  public void writeExternal( ObjectOutput out )
    throws IOException
  {
    // The count comes first, so a null array writes 0 and nothing more. readExternal turns that
    // into an empty 255-slot list. Gaps between ids survive the round trip because each record
    // carries its own id.
    out.writeInt(getUserCount());
    if (userList == null) return;
    for (int i = 0; i< userList.length; ++i)
      if (userList[i] != null)
        userList[i].writeExternal(out);
  }

  public DataSpeciesInfo getInfo() { return info; }

  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////

  public DsUserList(){}
}
