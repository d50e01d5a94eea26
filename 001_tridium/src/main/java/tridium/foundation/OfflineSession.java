package tridium.foundation;

import java.io.FileNotFoundException;
import java.io.IOException;

import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.dataspecies.DsUser;
import tridium.foundation.node.Node;
import tridium.foundation.prism.Prism;
import tridium.nre.Nre;
import tridium.pstore.FilePStore;

/**
 * OfflineSession represents a MasterSession with a
 * prism which persists to an offline file.
 *
 */
public class OfflineSession extends Session
{

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /** Access to the Prism */
  public final Prism prism() { return prism; }

////////////////////////////////////////////////////////////////
// Identity
////////////////////////////////////////////////////////////////

  /** This will be the station name when the session
      is opened the first time. */
  public String getStationName() { return stationName; }

  /** Name changes when the session becomes dirty */
  public final String getName() { return prism.isDirty() ? this.name + "*" : this.name; }

  /** Detailed name changes when the session becomes dirty */
  public final String getDetailedName() { return prism.isDirty() ? this.detailedName + "*" : this.detailedName; }

  public final DsUser getUser() { return user; }

  public void setUser(DsUser user) { this.user = user; }

  public DsUrl getRemoteUrl()
  {
    // Built lazily on first call from the local host name and station name, then cached.
    if (url == null)
      url = new DsUrl("offline", Sys.net().getLocalHostName(), -1, "/stations/" + stationName, null);
    return url;
  }

////////////////////////////////////////////////////////////////
// Destroy
////////////////////////////////////////////////////////////////

  /**
   * Close database on destroy
   */
  protected void doDestroy(Throwable cause)
    throws Exception
  {
    // Shutting down the prism closes the offline database.
    prism.shutdown();
  }

////////////////////////////////////////////////////////////////
// Debug
////////////////////////////////////////////////////////////////

  public String toString()
  {
    return "OfflineSession [" + id + ":" + stationName + ":" + Session.stateToString(getState()) + "]";
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  OfflineSession(int id, String stationName)
        throws Exception
  {
    // Session kind 4 for offline sessions; the prism is created with the same mode.
    super(id, 4);
    this.stationName = stationName;

    // create prism
    prism = new Prism(Sys.getVmType(), 4, this);

    //create pstore
    FilePStore store = null;
    String storePath = Nre.platform().projectConfigDb(stationName);
    try
    {
      // An IOException leaves store null and is reported below as a missing file.
      store = new FilePStore(storePath);
    }
    catch(IOException e)
    {
      //fall through with null
    }

    //verify pstore and offline station exist
    if(store == null || !store.exists())
      throw new FileNotFoundException(storePath);

    //read station from pstore and set prism
    store.openPStore();
    prism.setPStore(store);
    Node station = null;
    try
    {
      // Record 0 is read as the station; on failure the prism is shut down before rethrowing so
      // the opened store is released.
      station = (Station)prism.read(0);
    }
    catch(Exception e)
    {
      prism.shutdown();
      throw e;
    }

    //create name and detailed name
    name = detailedName = station.getName() + " (offline)";
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private Prism prism;
  private DsUser user;
  private String stationName ;
  private DsUrl url;
  private String name;
  private String detailedName;
}
