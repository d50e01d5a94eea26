package tridium.foundation;

import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.dataspecies.DsUser;
import tridium.nre.Nre;
import tridium.nre.Repository;

/**
 * LibrarySession represents a Session to a Library on
 * a potentially remote system.
 *
 */
public class LibrarySession extends Session
{

////////////////////////////////////////////////////////////////
// Identity
////////////////////////////////////////////////////////////////

  /** This will be the platform library name */
  public String getName() { return url.getFile(); }

  /**
   * Always null, even after setUser is called; the stored user is never returned from here.
   */
  public DsUser getUser() { return null; }

  public void setUser(DsUser user)  { this.user = user; }

  public DsUrl getRemoteUrl() { return url; }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /** Access to the Repository for the library */
  public Repository repository() { return repository; }

////////////////////////////////////////////////////////////////
// Match
////////////////////////////////////////////////////////////////

  /** Does the supplied resource and this Session match? */
  public boolean isMatch(DsUrl url)
  {
    // True when this session's URL includes the supplied one, so one library session can serve
    // many resource URLs beneath it.
    return this.url.includes(url);
  }

////////////////////////////////////////////////////////////////
// Debug
////////////////////////////////////////////////////////////////

  public String toString()
  {
    // Uses the URL file, the same value getName returns, plus the current state.
    return "LibrarySession [" + id + ":" + url.getFile() + ":" + Session.stateToString(getState()) + "]";
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  LibrarySession(int id, DsUrl url)
  {
    // The second argument is the session kind passed to Session; this class uses 5.
    super(id, 5);
    this.url = url;

    try {
      // If opening fails the alert is raised and construction still completes, leaving repository
      // null, so callers of repository() must check for null.
      this.repository = Nre.openRepository(url.toJavaUrl());
    } catch(Exception e) {
      Sys.alert(new Alert(20,
                      "LibrarySession.<init>", "Cannot create library session.",
                      e));
    }

  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private DsUrl url;
  private DsUser user;
  private Repository repository;
}
