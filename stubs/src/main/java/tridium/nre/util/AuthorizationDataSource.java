// Stand-in for the platform layer (tridium.nre.util), written from its implementors
// (DsAddress, ClientSession.FixedAuthDataSource).
package tridium.nre.util;

/**
 * An AuthorizationDataSource supplies credentials for a host, port, realm and scheme.
 */
public interface AuthorizationDataSource
{
  public AuthorizationData getAuthorizationData(String host, int port, String realm, String scheme);
}
