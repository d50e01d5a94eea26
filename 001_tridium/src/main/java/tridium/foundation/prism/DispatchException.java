package tridium.foundation.prism;

import tridium.foundation.TRuntimeException;

/**
 * DispatchException is used to wrap an unexpected cause
 * exception.
 **/
public class DispatchException extends TRuntimeException
{
  public boolean hideStackTrace()
  {
    return true;
  }
   
  public DispatchException(Throwable cause)
  {
    // Code 500 with no message; the cause carries the detail.
    super(500, null, cause);
  }
}
