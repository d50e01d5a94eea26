package tridium.foundation.net;

/**
 * Validator that accepts every user.
 */
public class TestValidator implements UserValidator
{
  public boolean validateUser(String username, String password)
  {
    // Returns true for every name and password, including null.
    return true;
  }
}
