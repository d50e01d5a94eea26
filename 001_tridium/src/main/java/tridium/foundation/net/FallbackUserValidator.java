/*
 * Accepts a user if the subclass check passes, otherwise falls back to Sys.net()'s validateUser.
 * validateUser is final, so subclasses cannot change this order.
 */
package tridium.foundation.net;

import tridium.foundation.Sys;

public abstract class FallbackUserValidator
  implements UserValidator
{
  public final boolean validateUser(String username, String password)
  {
    return (doValidateUser(username,password) ? true : defValidateUser(username,password));
  }
  
  private final boolean defValidateUser(String username, String password)
  {
    return Sys.net().validateUser(username, password);
  }
  
  public abstract boolean doValidateUser(java.lang.String username, java.lang.String password);  

}
