/*
 * Snapshots one server session as its id, user, user name, full name, remote host and logon time,
 * and streams all of it but the user object through Java's Externalizable mechanism. The session
 * constructor copies every value once, while the public no-argument constructor that
 * Externalizable requires leaves the fields empty until readExternal fills them in the same order
 * writeExternal emits them.
 */
package tridium.foundation.prism;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

import tridium.foundation.ServerSession;
import tridium.foundation.dataspecies.DsUser;

/**
 * ActiveUserRecord represents the identifiers of an active
 * Prism client session.  Only the identifiers are externalized;
 * the user object is not.
 */
public class ActiveUserRecord
  implements Externalizable
{

  public int getServerSessionId() { return serverSessionId; }

  /**
   * Returns null on a record filled by readExternal, since only the constructor taking a session
   * sets the user.
   */
  public DsUser getUser() { return user; }

  public String getUserName() { return userName; }

  public String getFullName() { return fullName; }

  public String getHostName() { return hostName; }

  public long getLogonTime() { return logonTime; }

////////////////////////////////////////////////////////////////
// Externalizable
////////////////////////////////////////////////////////////////

  /**
   * Read externalizable object.
   */
  public void readExternal(ObjectInput in)
    throws IOException
  {
    // Reads the fields in exactly the order writeExternal writes them; changing one order without
    // the other, or adding a field to only one side, misreads the stream.
    serverSessionId = in.readInt();
    userName        = in.readUTF();
    fullName        = in.readUTF();
    hostName        = in.readUTF();
    logonTime       = in.readLong();
  }

  /**
   * Write externalizable object.
   */
  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    out.writeInt(serverSessionId);
    out.writeUTF(userName);
    out.writeUTF(fullName);
    out.writeUTF(hostName);
    out.writeLong(logonTime);
  }

  /**
   * Print a character representation of the object.
   */
  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append(serverSessionId).append(": ");
    buf.append(userName).append(" logged on from ");
    buf.append(hostName).append(" at ");
    // logonTime is read as milliseconds since the epoch, as the Date constructor interprets it.
    buf.append(new Date(logonTime));
    return buf.toString();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private int serverSessionId;
  private DsUser user;
  
  private String userName;
  private String fullName;
  private String hostName;
  private long logonTime;

////////////////////////////////////////////////////////////////
// Constructor Support
////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public ActiveUserRecord()
  {
  }

  /**
   * Constructor.
   */
  public ActiveUserRecord(ServerSession session)
  {
    this.serverSessionId = session.id;
    this.user      = session.getUser();
    this.hostName  = session.getRemoteHostName();
    this.logonTime = session.getLogonTime();

    // The names come from the user fetched above, so session.getUser() must not return null or
    // this throws NullPointerException.
    this.userName  = user.getUserName();
    this.fullName  = user.getFullName();
  }
  
}
