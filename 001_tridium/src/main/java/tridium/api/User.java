/*
 * Wraps a foundation DsUser for the public API; NodeApi reads the wrapped field directly to get
 * its security mask.
 */
package tridium.api;

import tridium.foundation.dataspecies.DsUser;

public class User {
  DsUser user;
  public final int getUserId() { return user.getUserId(); }
  public final String getUserName() { return user.getUserName(); }
  public final String getFullName() { return user.getFullName(); }
  public String toString() { return getUserName(); }

  public User(DsUser user)
  {
    this.user = user;
  }
}
