/*
 * Public facade over a foundation Node: identity, tree navigation, typed property reads and
 * writes, status flags, privilege checks and invoking commands by name. Every property accessor
 * first passes the name to checkUserAccess, then reads through getNested or writes a newly built
 * data-species value through setNested together with the caller's user handle. Privilege checks
 * combine the node's security-group byte with the user's security mask. invokeCommand resolves a
 * command by name, requires the privilege matching the command's code, converts the text argument
 * to the type of the command's default value and hands the ids to the node.
 */
package tridium.api;

import tridium.foundation.DataSpecies;
import tridium.foundation.FacetValues;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsBooleanSource;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsFloatSource;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsIntegerSource;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.dataspecies.DsUser;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeCommand;
import tridium.foundation.node.NodeCommandArg;
import tridium.foundation.node.NodeProperty;
import tridium.foundation.util.TextUtil;

public class NodeApi {

//////////////////////////////////////////////////////////////////////////
// Node Management API
//////////////////////////////////////////////////////////////////////////

  public final int getHandle() { return node.getHandle(); }

  public final String getSwid() { return node.getSwidString(); }

  public final String getName() { return node.getName(); }

  public final NodeApi getParent()
  {
    Node n = node.getParent();
    // A node without a parent gives null rather than an API object.
    return (n == null) ? null : n.getApi();
  }

  public final NodeApi[] getChildren()
  {
    Node[] children = node.getChildrenNodes();
    // Callers always get an array, empty when the node reports no children.
    if (children == null) return new NodeApi[0];
    NodeApi[] a = new NodeApi[children.length];
    for (int i=0; i<children.length; ++i) a[i] = children[i].getApi();
    return a;
  }

  public String getTypeName()
  {
    return node.getType();
  }

  public String toString()
  {
    return "NodeAPI [" + getClass().getName() + "] " + getName();
  }

  public final String getSummaryString() { return node.getSummaryString(); }

//////////////////////////////////////////////////////////////////////////
// Property Management API
//////////////////////////////////////////////////////////////////////////

  public final boolean getBoolean(String name)
  {
    checkUserAccess(name, READ);
    // The cast throws ClassCastException when the property's value is not a boolean source; the
    // same holds for the int and float getters.
    return ((DsBooleanSource)node.getNested(name, null)).getBoolean();
  }

  public final int getInt(String name)
  {
    checkUserAccess(name, READ);
    return ((DsIntegerSource)node.getNested(name, null)).getInt();
  }

  public final float getFloat(String name)
  {
    checkUserAccess(name, READ);
    return ((DsFloatSource)node.getNested(name, null)).getFloat();
  }

  public final EnumApi getEnum(String name)
  {
    checkUserAccess(name, READ);
    DataSpecies ds = node.getNested(name, null);
    EnumApi ret = new EnumApi();
    ret.enum_ = ((DsEnum)ds).getEnum();
    return ret;
  }

  public final String getString(String name)
  {
    checkUserAccess(name, READ);
    // The facets filled in by getNested format the value, and their engineering-units abbreviation
    // is appended to the text.
    FacetValues facets = new FacetValues();
    String s = node.getNested(name, facets).toString(facets);
    if (facets != null) s = facets.appendEngUnitsAbbrString(s);
    return s;
  }

  public final void setBoolean(String name, boolean value, User user)
  {
    checkUserAccess(name, WRITE);
    DsBoolean val = new DsBoolean(value);
    // The write is passed the user's handle along with the value; the other setters do the same.
    int userHandle = DsUser.toHandle(user);
    node.setNested(name, val, userHandle);
  }

  public final void setInt(String name, int value, User user)
  {
    checkUserAccess(name, WRITE);
    DsInteger val = new DsInteger(value);
    int userHandle = DsUser.toHandle(user);
    node.setNested(name, val, userHandle);
  }

  public final void setFloat(String name, float value, User user)
  {
    checkUserAccess(name, WRITE);
    DsFloat val = new DsFloat(value);
    int userHandle = DsUser.toHandle(user);
    node.setNested(name, val, userHandle);
  }

  public final void setEnumOrdinal(String name, int ordinal, User user)
  {
    checkUserAccess(name, WRITE);
    // The current value supplies the enum type, so the property must already hold a DsEnum; the
    // new value is the entry with the given ordinal in that same enum.
    tridium.foundation.Enum e = ((DsEnum)node.getNested(name, null)).getEnum().valueOfOrdinal(ordinal);
    DsEnum val = new DsEnum(e);
    int userHandle = DsUser.toHandle(user);
    node.setNested(name, val, userHandle);
  }

  public final void setEnumTag(String name, String tag, User user)
  {
    checkUserAccess(name, WRITE);
    // Same as setEnumOrdinal, but the entry is chosen by tag.
    tridium.foundation.Enum e = ((DsEnum)node.getNested(name, null)).getEnum().valueOfTag(tag);
    DsEnum val = new DsEnum(e);
    int userHandle = DsUser.toHandle(user);
    node.setNested(name, val, userHandle);
  }

  public final void setString(String name, String value, User user)
  {
    checkUserAccess(name, WRITE);
    DsString val = new DsString(value);
    int userHandle = DsUser.toHandle(user);
    node.setNested(name, val, userHandle);
  }

//////////////////////////////////////////////////////////////////////////
// Status Management API
//////////////////////////////////////////////////////////////////////////

  public final boolean isInAlarm() { return node.getStatusFlags().isInAlarm(); }
  public final boolean isFault() { return node.getStatusFlags().isFault(); }
  public final boolean isOverridden() { return node.getStatusFlags().isOverridden(); }
  public final boolean isOutOfService() { return node.getStatusFlags().isOutOfService(); }

//////////////////////////////////////////////////////////////////////////
// Security/Authorization API
//////////////////////////////////////////////////////////////////////////

  public boolean hasOperatorReadPrivilege(User user)
  {
    return hasPrivilege(user, 8);
  }

  public boolean hasOperatorWritePrivilege(User user)
  {
    return hasPrivilege(user, 4);
  }

  public boolean hasAdminReadPrivilege(User user)
  {
    // Admin read and admin write pass the same code, so the two checks always give the same
    // answer.
    return hasPrivilege(user, 1);
  }

  public boolean hasAdminWritePrivilege(User user)
  {
    return hasPrivilege(user, 1);
  }

  public boolean hasCommandPrivilege(User user)
  {
    return hasPrivilege(user, 16);
  }

  public boolean hasEmergencyCommandPrivilege(User user)
  {
    return hasPrivilege(user, 64);
  }

  public boolean hasAdminCommandPrivilege(User user)
  {
    return hasPrivilege(user, 128);
  }

  public boolean hasAlarmCommandPrivilege(User user)
  {
    return hasPrivilege(user, 32);
  }

  private final boolean hasPrivilege(User user, int priv)
  {
    // The user argument is dereferenced, so a null user throws NullPointerException.
    byte securityGroups = node.getSecurityGroups();
    return user.user.getSecurityMask().checkPermission(securityGroups, priv);
  }


//////////////////////////////////////////////////////////////////////////
// Command API
//////////////////////////////////////////////////////////////////////////

  public final void invokeCommand(String name, String arg, User user)
  {
    // resolve the command by name
    NodeCommand[] cmds = node.getCommands();
    NodeCommand c = null;
    // Matching ignores case and the first matching command wins.
    for (int i=0; i<cmds.length; ++i)
      if (cmds[i].getName().equalsIgnoreCase(name))
      {
        c = cmds[i];
        break;
      }
    if (c == null) throw new IllegalArgumentException("Unknown command name: " + name);

    // check user access rights to this command
    boolean hasPermission = false;
    // Only the four command codes are accepted; any other code throws before the argument is
    // looked at.
    switch (c.getSecurityPrivilege())
    {
      case 16:
        hasPermission = hasCommandPrivilege(user); break;
      case 64:
        hasPermission = hasEmergencyCommandPrivilege(user); break;
      case 128:
        hasPermission = hasAdminCommandPrivilege(user); break;
      case 32:
        hasPermission = hasAlarmCommandPrivilege(user); break;
      default:
        throw new IllegalStateException("Unknown command privilege!");
    }
    // A denied user gets a SecurityException and the node is never called.
    if (!hasPermission)
      throw new SecurityException("User does not have command privilege: " + user);

    // When the command declares no argument, the text argument is ignored and null is passed on.
    DataSpecies arg2 = null;
    NodeCommandArg c2 = c.getArg();
    if (c2 != null)
    {
      if (arg == null) throw new IllegalStateException("Must provide an argument");
      // The target type follows the default value's type code: 1 gives DsBoolean, 5 DsInteger, 7
      // DsFloat and 9 DsString; parse failures come from TextUtil.
      DataSpecies defVal = c2.getDefaultValue();
      // convert the text argument to the type of the command's default value
      switch (defVal.getTypeCode())
      {
        case 1:
          arg2 = new DsBoolean(TextUtil.parseBoolean(arg)); break;
        case 5:
          arg2 = new DsInteger(TextUtil.parseInt(arg)); break;
        case 7:
          arg2 = new DsFloat(TextUtil.parseFloat(arg)); break;
        case 9:
          arg2 = new DsString(arg); break;
        default:
          throw new IllegalArgumentException("Unsupported arg type: " + defVal.getTypeName());
      }
    }

    node.invokeCommand(c.getId(), c.getSubId(), arg2, DsUser.toHandle(user));
  }

//////////////////////////////////////////////////////////////////////////
// Local methods
//////////////////////////////////////////////////////////////////////////

  protected final Node getNode() { return node; }

//////////////////////////////////////////////////////////////////////////
// Validation
//////////////////////////////////////////////////////////////////////////

  private final void checkUserAccess(String name, int access)
  {
    // Only the part before the first dot is checked, so "out.value" is authorized against property
    // "out".
    int dot = name.indexOf('.');
    if (dot >= 0) name = name.substring(0, dot);

    NodeProperty p = node.property(name);
    // Unknown properties and denied access both throw IllegalArgumentException, so no read or
    // write happens.
    if (p == null) throw new IllegalArgumentException("Invalid property: " + name);

    if (access == READ && !p.isUserReadable())
      throw new IllegalArgumentException("Property is not user readable: " + name);
    if (access == WRITE && !p.isUserWritable())
      throw new IllegalArgumentException("Property is not user writable: " + name);
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  private static final int READ = 0;
  private static final int WRITE = 1;

  /**
   * Fixed at construction; every call works on this node.
   */
  private Node node;

//////////////////////////////////////////////////////////////////////////
// Constructors
//////////////////////////////////////////////////////////////////////////

  public NodeApi(Node node)
  {
    this.node = node;
  }

}
