package tridium.foundation;

/**
 * Connection details for a host, together with a way to report user cancellation.
 */
public interface HostAccessInfo
{
  public String getAddress();

  public String getUserName();

  public String getPassword();

  public String getArg();
    
  /**
   * True if the user cancelled, in which case the other values should not be used.
   */
  public boolean isCancelled();
  
/**
 * Toggles the visibility of the phone book button.
 */
  public void setPhoneBookButtonVisible(boolean visible);

/**
 * Sets the user name in the outputs to this object.
 */
  public void setUserName(String userName);

}
