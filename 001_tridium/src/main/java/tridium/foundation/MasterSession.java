package tridium.foundation;

import tridium.foundation.dataspecies.DsUserList;
import tridium.foundation.node.Node;
import tridium.foundation.prism.Prism;

/**
 * MasterSession is an application Session.  There will be
 * many slave sessions which back a MasterSession.
 */
public class MasterSession extends Session
{

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /** Access to the Prism */
  public final Prism prism() { return prism; }

////////////////////////////////////////////////////////////////
// Security
////////////////////////////////////////////////////////////////

  /** Get the SessionSecurity instance. */
  public SessionSecurity security() { return security; }

////////////////////////////////////////////////////////////////
// Debug
////////////////////////////////////////////////////////////////

  /** Look up the user name for a user handle, or "unknown" */
  public String getUserNameByHandle(int userHandle)
  {
    // This handle is answered as "api" before any station lookup, so it resolves even when there
    // is no prism or station.
    if (userHandle == -0x7ffffff5)
      return "api";

    if( prism == null ) return "unknown";

    Node s = prism.getStation();
    if (s == null) return "unknown";

    // Slot 15 of the station node is cast to DsUserList; a handle with no entry there falls
    // through to "unknown".
    String u =  ((DsUserList)s.get(15)).getUserName(userHandle);
    if (u == null) return "unknown";

    return u;
  }

  public String toString()
  {
    return "MasterSession [" + id + "]";
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  MasterSession(int id)
  {
    // Session kind 1 for master sessions.
    super(id, 1);

    // create prism
    prism = new Prism(Sys.getVmType(), mode, this);
    // Security is created after the prism, so the prism already exists if the security object
    // reads it from this session.
    security = new DefaultSessionSecurity(this);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private Prism prism;
  private SessionSecurity security;

}
