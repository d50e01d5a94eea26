package tridium.foundation.net;

/**
 * Validates a user name and password.
 */
public interface UserValidator
{
  /**
   * Returns true if the name and password are accepted.
   */
  public boolean validateUser(String username, String password);
}
