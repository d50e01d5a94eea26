package tridium.foundation;

import tridium.foundation.dataspecies.DsUser;
import tridium.foundation.dataspecies.DsUserSecurityMask;
import tridium.foundation.node.Node;

/**
 * DefaultSessionSecurity is the session security capable of using
 * the station foundation to provide authentication and authorization
 * of users attempting to access to the station.
 */
public class DefaultSessionSecurity
  extends SessionSecurity
{
//////////////////////////////////////////////////////////////////////////
// Session Security
//////////////////////////////////////////////////////////////////////////

  /**
   * Look up the user handle for the user name in the station.
   * If the user is not found the null handle is returned.
   */
  public int getUserHandle( String name )
  {
    Station station = this.getSession().prism().getStation();
        
    DsUser user = station.getUser( name );        

    // Unknown names fall through to the fixed null handle below instead of throwing.
    if( user != null )
    {
      return user.getUserHandle();
    }

    // return the null user handle.
    return -2147483647;
  }

  /**
   * Get the user information object for the speicified user 
   * name.
   */  
  public DsUser getUser( String name )
  {
    // Returns whatever the station returns for the name, including null for an unknown user.
    return this.getSession().prism().getStation().getUser( name );
  }
  
  /**
   * Get the security information for a user.  If the user is not
   * found and the station requires authentication, null is returned.
   */
  public DsUserSecurityMask getSecurityMask( String name )
  {
    Station station = this.getSession().prism().getStation();
    
    DsUser user = station.getUser( name );        

    if( user != null )
    {
      return user.getSecurityMask();
    }

    // Station element 13 is compared by reference with Station.AUTH_NONE; any other value means
    // authentication is required.
    if( ((Node)station).getEnum( 13 ) != Station.AUTH_NONE )
    {
      // unknown user on a station that requires authentication
      return null;
    }
    
    // otherwise this is a station in anonymous mode and the person
    // sending the request will be treated as anonymous so the default
    // security will be used.
    DsUserSecurityMask mask = new DsUserSecurityMask( 0L );
    // Every anonymous caller gets a freshly built mask, so a change made to one caller's mask does
    // not carry over to another.
    mask.setGroupBits( 0, 8 );
    return mask;
  }

//////////////////////////////////////////////////////////////////////////
// DefaultSessionSecurity
//////////////////////////////////////////////////////////////////////////

  /**
   * Construct from the session.
   */
  public DefaultSessionSecurity( Session session )
  {
    super( session );
  }
}
