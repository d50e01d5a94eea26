package tridium.foundation;

import tridium.datax.net.DxExchange;
import tridium.datax.net.DxMessageListener;
import tridium.foundation.dataspecies.DsUser;
import tridium.foundation.prism.EventServer;
import tridium.foundation.prism.RequestServer;
import tridium.foundation.prism.SessionPublications;
import tridium.nre.Nre;

/**
 * ServerSession is the server side Session of a remote
 * client connected to a master session.
 */
public class ServerSession
  extends Session
  implements DxMessageListener
{

////////////////////////////////////////////////////////////////
// Identity
////////////////////////////////////////////////////////////////

  public String getName(boolean full) { return "ServerSession"; }

  public DsUser getUser() { return user; }

  /** True if this session has no user, or its user has the name of the given one. */
  public boolean belongsTo(DsUser other)
  {
    return user == null || (other != null && other.getUserName().equals(user.getUserName()));
  }

////////////////////////////////////////////////////////////////
// Exchanges
////////////////////////////////////////////////////////////////

  /** Access the channel */
  public DxExchange getDatax()        { return dxExchange;  }
  public void setDatax(DxExchange ex)
  {
    // Resetting both tick stamps gives a new exchange a fresh idle baseline.
    lastSentTicks = lastReceivedTicks = Nre.ticks();
    // The old exchange is detached first so it stops updating this session's timestamps.
    if (dxExchange!=null) dxExchange.setMessageListener(null);
    dxExchange = ex;
    if (dxExchange!=null) dxExchange.setMessageListener(this);
  }

////////////////////////////////////////////////////////////////
// Destroy
////////////////////////////////////////////////////////////////

  public void doDestroy(Throwable cause)
  {
    // Notifies the station of the user change before resources are released.
    master.getStation().userChange();
    if (requestServer  != null) requestServer.close();
    if (eventServer    != null) eventServer.close();
    // The cause is passed to the exchange close.
    if (dxExchange     != null) dxExchange.close(cause);
    // Publications are removed from the master's prism; master must expose prism().
    publications.removeAllPublications(master.prism());
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /** Access to the master session */
  public final Session getMasterSession() { return master; }

  /** Access to the remote client host */
  public final String getRemoteHostName() { return remoteHostName; }

  /** Access to the logon time of the Session */
  public final long getLogonTime() { return logonTime; }

  /** Access to the Vm type: see VM_XXX */
  public final int getRemoteVmType() { return remoteVmType; }
  public void setRemoteVmType(int vmType)
  {
    remoteVmType = vmType;
  }

  /** Access to the station name if remote is a Station */
  public final String getRemoteStationName() { return remoteStationName; }
  public void setRemoteStationName(String name)
  {
    remoteStationName = name;
  }

////////////////////////////////////////////////////////////////
// DxMessageListener
////////////////////////////////////////////////////////////////

  public void messageSending(DxExchange ex)
  {
    // Events from an exchange other than the current one are ignored, e.g. one replaced via
    // setDatax.
    if (ex != dxExchange) return;
    // Wall-clock times are kept for display, tick stamps for elapsed-time checks.
    lastSendingTime = System.currentTimeMillis();
  }

  public void messageSent(DxExchange ex)
  {
    if (ex != dxExchange) return;
    lastSentTime = System.currentTimeMillis();
    lastSentTicks = Nre.ticks();
  }

  public void messageReceiving(DxExchange ex)
  {
    if (ex != dxExchange) return;
    lastReceivingTime = System.currentTimeMillis();
  }

  public void messageReceived(DxExchange ex)
  {
    if (ex != dxExchange) return;
    lastReceivedTime = System.currentTimeMillis();
    lastReceivedTicks = Nre.ticks();
  }

////////////////////////////////////////////////////////////////
// Debug
////////////////////////////////////////////////////////////////

  public String toString()
  {
    return "ServerSession [" + id + ":" + getRemoteDescription() + ":" + getUserDescription() + "]";
  }

  public String getRemoteDescription()
  {
    String rem = Sys.getVmTypeString(remoteVmType);
    if (remoteStationName != null)
      return rem + ":" + remoteStationName;
    else
      return rem;
  }

  public String getUserDescription()
  {
    String userName = user == null ? "?" : user.getUserName();
    return userName + " on " + remoteHostName;
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  ServerSession(int id, Session master, DsUser user, String remoteHostName)
  {
    super(id, 2);
    this.master = master;
    this.user = user;
    this.remoteHostName = remoteHostName;
    this.logonTime = System.currentTimeMillis();
  }

  ServerSession(int id, Session master, DsUser user, String remoteHostName, int remoteVmType, String remoteStationName)
  {
    // Logon time is taken in the base constructor.
    this(id, master, user, remoteHostName);
    this.remoteVmType = remoteVmType;
    this.remoteStationName = remoteStationName;
  }
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /** Request server and its backing exchange */
  public RequestServer requestServer;
  public EventServer   eventServer;
  public DxExchange    dxExchange;
  
  public SessionPublications publications = new SessionPublications();

  private Session master;                  // Master session on station

  private DsUser user;                      // Server user
  /**
   * -1 until set.
   */
  private int remoteVmType = -1;           // Vm of the client
  private String remoteHostName;           // Remote client host
  private String remoteDescription = "unknown";
  private String remoteStationName;        // name of the remote client station or null if not a station
  private long logonTime;                  // Millitime of logon

  long lastSendingTime = 0;
  long lastSentTime = 0;
  long lastSentTicks = 0;

  long lastReceivingTime = 0;
  long lastReceivedTime = 0;
  long lastReceivedTicks = 0;

}
