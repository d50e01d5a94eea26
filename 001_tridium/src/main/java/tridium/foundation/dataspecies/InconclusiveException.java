/*
 * Exception that always passes the fixed code 102 to TRuntimeException.
 */
package tridium.foundation.dataspecies;

import tridium.foundation.TRuntimeException;

public class InconclusiveException extends TRuntimeException
{
  public InconclusiveException()
  {
    super(102);
  }
}
