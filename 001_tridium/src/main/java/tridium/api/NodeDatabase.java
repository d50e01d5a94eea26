/*
 * Looks up nodes and users in the foundation session of the node passed to the constructor. Only
 * the session id is stored, and each call fetches the session again from Sys.sm(). Node lookups
 * accept a handle or a Swid string, lookupStation looks up handle 0, and missing entries give
 * null.
 */
package tridium.api;

import javax.servlet.http.HttpServletRequest;

import tridium.foundation.Session;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsUser;
import tridium.foundation.node.Node;
import tridium.foundation.node.Swid;

public class NodeDatabase {

  public final NodeApi lookup(int handle)
  {
    Node n = session().prism().lookup(handle);
    return (n == null) ? null : n.getApi();
  }

  public final NodeApi lookup(String swid)
  {
    Node n = session().prism().lookup(new Swid(swid));
    return (n == null) ? null : n.getApi();
  }

  public final NodeApi lookupStation()
  {
    return lookup(0);
  }

  public final User lookupUser(String name)
  {
    DsUser user = session().getStation().getUser(name);
    return (user == null) ? null : new User(user);
  }

  public final User lookupUser(HttpServletRequest req)
  {
    // The container's authenticated remote user name selects the station user.
    return lookupUser(req.getRemoteUser());
  }

  private final Session session()
  {
    return Sys.sm().session(sessionId);
  }

  NodeDatabase(Node node)
  {
    this.sessionId = node.session().id;
  }

  private int sessionId;

}
