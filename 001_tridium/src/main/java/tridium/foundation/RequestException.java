package tridium.foundation;

/**
 * RequestException is a TException with the ID of ERR_REQUEST.
 *
 */
public class RequestException
  extends TException
{
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  /** 
   * Return true to hide the stack trace.
   */
  public boolean hideStackTrace() { return true; }
  
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /** Construct */
  public RequestException(Throwable cause)
  {
    // 118 is the error ID this exception is created with.
    super(118, cause);
  }

}
