package tridium.foundation;

/**
 * This exception is thrown if the name at the end of a URL does not match the name of the resource fetched from the URL.
 *
 */
public class NameMismatchException
  extends Exception
{

////////////////////////////////////////////////////////////////
// Exception
////////////////////////////////////////////////////////////////

  /**
   * Return a pair of names involved in the name mismatch.
   */
  public String getMessage()
  {
    // Either name may be null, in which case it prints as "null".
    return "expected: "+expected+", actual: "+actual;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public String getExpected()
  {
    return expected;
  }

  public String getActual()
  {
    return actual;
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Construct with the expected and actual names.
   */
  public NameMismatchException(String ex, String ac)
  {
    // Stored as given; neither name is checked for null.
    this.expected = ex;
    this.actual = ac;
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private String expected;
  private String actual;

}
