/*
 * Unchecked counterpart of TException, with the same code, argument and root-exception fields and
 * the same toString through Err.exceptionToString. Each constructor chains to the code-only one,
 * then fills in args and rootException.
 */
package tridium.foundation;

import tridium.foundation.util.Err;

/**
 * Foundation specific subclass of RuntimeException
 * with standard Nre language support.
 */
public class TRuntimeException
  extends RuntimeException
{
  private int code;
  private Object[] args;
  private Throwable rootException;

//////////////////////////////////////////////////////////////////////////
// Access
//////////////////////////////////////////////////////////////////////////

  public int getCode()        { return code; }
  public Object[] getArgs()   { return args; }
  public Throwable getRootException() { return rootException; }
  public boolean hideStackTrace() { return false; }
  public String toString() { return Err.exceptionToString(this); }

//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////

  public TRuntimeException(int code)
  {
    // Throwable receives no message or cause, so getCause returns null unless one is set later;
    // the root exception lives only in rootException.
    super();
    this.code = code;
  }

  public TRuntimeException(int code, Object[] args)
  {
    this(code);
    this.args = args;
  }

  public TRuntimeException(int code, Object arg)
  {
    this(code);
    this.args = new Object[] {  arg  };
  }

  public TRuntimeException(int code, int arg)
  {
    // Boxed, so code 303 with argument 5 gives args {5}.
    this(code, new Integer(arg));
  }

  public TRuntimeException(int code, Throwable rootException)
  {
    // Casting null to Object[] picks the array overload, which leaves args null rather than
    // {null}.
    this(code, (Object[])null, rootException);
  }

  public TRuntimeException(int code, Object arg, Throwable rootException)
  {
    this(code);
    this.args = new Object[] { arg };
    this.rootException = rootException;
  }
  
  public TRuntimeException(int code, Object[] args, Throwable rootException)
  {
    this(code, args);
    this.rootException = rootException;
  }

}
