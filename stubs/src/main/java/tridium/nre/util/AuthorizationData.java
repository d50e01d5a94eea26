// Stand-in for the platform layer (tridium.nre.util), written from its callers: the credentials
// an AuthorizationDataSource hands to a repository that asks for them.
package tridium.nre.util;

/**
 * AuthorizationData holds a user name and password.
 */
public class AuthorizationData
{
  public AuthorizationData(String userName, String password)
  {
    this.userName = userName;
    this.password = password;
  }

  public String getUserName() { return userName; }

  public String getPassword() { return password; }

  private final String userName;
  private final String password;
}
