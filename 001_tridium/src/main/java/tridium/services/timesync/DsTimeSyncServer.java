/*
 * Holds which time server to sync with: either a supervisor flag or a host name, where a false
 * flag and an empty name together count as null. The static info object is built first, and each
 * field is then registered with it in its own static block, so the registrations run in source
 * order after it exists. copyFrom backs clone, equals compares both fields, and writeExternal and
 * readExternal must keep the same boolean-then-UTF order.
 */
package tridium.services.timesync;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;

public class
DsTimeSyncServer
  extends DataSpecies
{
  /**
   * Caches the Class for the info initializer below, which fills it through classForName on first
   * use.
   */
  private static Class dsTimeSyncServerClass;

  // Information
  ////////////////////////////////////////////////////////////////

  protected static final DataSpeciesInfo info = new DataSpeciesInfo(dsTimeSyncServerClass != null ? dsTimeSyncServerClass : (dsTimeSyncServerClass = classForName("tridium.services.timesync.DsTimeSyncServer")));

  public final int          getTypeCode()                      { return 76; }
  public DataSpeciesInfo    getInfo()                          { return info; }
  public String             getEditorClassName()               { return "tridium.ui.editors.DsTimeSyncServerEditor"; }

  // Null
  ////////////////////////////////////////////////////////////////

  public boolean
  isNull()
  {
    // Null only when the flag is false and the name is empty; hostName must not be null here.
    return !useSupervisor && hostName.length() < 1;
  }

  // Field: useSupervisor
  ////////////////////////////////////////////////////////////////

  private boolean useSupervisor = false;

  public boolean
  isUseSupervisor()
  {
    return useSupervisor;
  }

  public void
  setUseSupervisor(boolean b)
  {
    useSupervisor = b;
  }

  static
  {
    info.add("useSupervisor", 1, 0);
  }

  // Field: hostName
  ////////////////////////////////////////////////////////////////

  private String hostName = "";

  public String
  getHostName()
  {
    return hostName;
  }

  public void
  setHostName(String v)
  {
    hostName = v;
  }

  static
  {
    info.add("hostName", 9, 0);
  }

  // Constructor
  ////////////////////////////////////////////////////////////////

  public
  DsTimeSyncServer()
  {
  }

  public
  DsTimeSyncServer(boolean useSupervisor, String hostName)
  {
    this.useSupervisor = useSupervisor;
    this.hostName      = hostName;
  }

  // Object methods
  ////////////////////////////////////////////////////////////////

  public boolean
  equals(Object o)
  {
    if(!(o instanceof DsTimeSyncServer))
      return false;

    DsTimeSyncServer other = (DsTimeSyncServer)o;

    // The name is compared by content, so it must be non-null on this side.
    return useSupervisor == other.useSupervisor &&
	   hostName.equals(other.hostName);
  }

  public Object
  clone()
  {
    DsTimeSyncServer res = new DsTimeSyncServer();
    res.copyFrom(this);
    return res;
  }

  public void
  copyFrom(Object source)
  {
    DsTimeSyncServer s = (DsTimeSyncServer)source;

    useSupervisor = s.useSupervisor;
    hostName      = s.hostName;
  }

  public String
  toString(FacetValues fv)
  {
    // The flag wins: with useSupervisor true, any host name set is not shown.
    if(useSupervisor)
      return "useSupervisor";
    else
      return hostName;
  }

  // IO
  ////////////////////////////////////////////////////////////////

  public void
  writeExternal(ObjectOutput oo)
    throws IOException
  {
    // This field order is the wire format and must match readExternal.
    oo.writeBoolean(useSupervisor);
    oo.writeUTF(hostName);
  }

  public void
  readExternal(ObjectInput oi)
    throws IOException
  {
    useSupervisor = oi.readBoolean();
    hostName = oi.readUTF();
  }

  // Basic support
  ////////////////////////////////////////////////////////////////

  static Class
  classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException c)
    {
      // Rethrows as an Error so the static initializer can call this without handling a checked
      // exception.
      throw new NoClassDefFoundError(c.getMessage());
    }
  }
}
