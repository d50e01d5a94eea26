/*
 * Describes a command a node offers: numeric id and subId, internal and display names, a flag
 * word, a confirmation text URL and an optional argument. Single bits of the flag word are tested
 * by the is... predicates, and the three level bits decide getSecurityPrivilege. It serializes
 * itself field by field, leaving out the transient argument, which a receiver must set again
 * through setArg or setArgDefaultValue.
 */
package tridium.foundation.node;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;

public class NodeCommand
  implements NodeConst, Externalizable
{
  private int    id;
  private int    subId;
  private int    flags;
  private String name;
  private String displayName;
  private String confirmTextUrl;

  private transient NodeCommandArg arg;

// properties
public int getId()
{
  return id;
}

public int getSubId()
{
  return subId;
}

public void setSubId(int subId)
{
  this.subId = subId;
}

public String getName()
{
  return name;
}

/**
 * SubIds 4 and 8 never expose an argument even when one is set; every other subId returns the
 * stored one, which may be null.
 */
public NodeCommandArg getArg()
{
  NodeCommandArg result;

  switch(subId)
  {
    case 4:
    case 8:
      result = null;
      break;

    default:
      result = arg;
      break;
  }
  return result;
}

public void setArg(NodeCommandArg arg)
{
  this.arg = arg;
}

/**
 * Creates the argument on first use, otherwise only updates its default value.
 */
public void setArgDefaultValue(DataSpecies value)
{
  if (arg == null)
    arg = new NodeCommandArg(value);
  else
    arg.setDefaultValue(value);
}

/**
 * The highest set level wins in the order admin, emergency, alarm. Example: flags 6 (emergency and
 * alarm) gives 64; no level bits gives 16.
 */
public int getSecurityPrivilege()
{
  if (isAdminLevel())
    return 128;

  if (isEmergencyLevel())
    return 64;

  if (isAlarmLevel())
    return 32;

  return 16;
}

public String getDisplayName()
{
  if (displayName != null)
    return displayName;
  else
    // Non localized name
    return name;
}

public int getFlags()
{
  return flags;
}

public String getConfirmTextUrl()
{
  return(confirmTextUrl);
}

public void setConfirmTextUrl(String confirmTextUrl)
{
  this.confirmTextUrl = confirmTextUrl;
}

public final boolean isAdminLevel()
{
  return (flags & 1) != 0;
}

public final boolean isEmergencyLevel()
{
  return (flags & 2) != 0;
}

public final boolean isAlarmLevel()
{
  return (flags & 4) != 0;
}

public final boolean isConfirmation()
{
  return (flags & 8) != 0;
}

public final boolean isDebug()
{
  return (flags & 0x10) != 0;
}

/**
 * Should this be shown in main menu only(or main menu and popup)
 */
public final boolean isMainMenuOnly()
{
  return (flags & 0x20) != 0;
}
public final boolean isPassThruArg()
{
  return (flags & 0x40) != 0;
}

public final boolean isHidden()
{
  return (flags & 0x80) != 0;
}

// externalization
public final void writeExternal(ObjectOutput out)
  throws IOException
{
  // Field order must match readExternal. Each optional string is preceded by a presence flag so
  // null survives the round trip; name has no such flag, and writeUTF rejects null.
  out.writeInt(id);
  out.writeInt(subId);
  out.writeUTF(name);
  out.writeInt(flags);
  out.writeBoolean(displayName != null);
  if (displayName != null)
    out.writeUTF(displayName);

  out.writeBoolean(confirmTextUrl != null);
  if (confirmTextUrl != null)
    out.writeUTF(confirmTextUrl);
}

public final void readExternal(ObjectInput in)
  throws IOException, ClassNotFoundException
{
  // arg is transient and not read here, so it stays null after deserialization.
  id       = in.readInt();
  subId    = in.readInt();
  name     = in.readUTF();
  flags    = in.readInt();
  if (in.readBoolean())
    displayName = in.readUTF();
  if (in.readBoolean())
    confirmTextUrl = in.readUTF();
}

// construction
public NodeCommand(int id, String name)
{
  // The short constructors use subId -1 and no argument; the four-argument form also uses name as
  // the display name.
  this(id, -1, name, null, 0, null);
}

public NodeCommand(int id, String name, int flags)
{
  this(id, -1, name, null, flags, null);
}

public NodeCommand(int id, int subId, String name, int flags)
{
  this(id, subId, name, name, flags, null);
}

public NodeCommand(int id, int subId, String name, String displayName, int flags, NodeCommandArg arg)
{
  this.id          = id;
  this.subId       = subId;
  this.name        = name;
  this.flags       = flags;
  this.arg         = arg;
  this.displayName = displayName;
}

/**
 * Externalizable creates the object through this constructor and then fills it with readExternal.
 */
public NodeCommand()
{
}
}
