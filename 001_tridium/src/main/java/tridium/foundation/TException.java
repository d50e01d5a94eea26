/*
 * Checked exception carrying a numeric code, an optional argument array and a separately stored
 * root exception; its text comes from Err.exceptionToString. Every constructor chains to the
 * code-only one. A single argument is wrapped in a one-element array, and an int argument is boxed
 * as Integer.
 */
package tridium.foundation;

import tridium.foundation.util.Err;

public class TException
  extends Exception
{
  private int code;
  private Object[] args;
  private Throwable rootException;

  //////////////////////////////////////////////////////////////////////////
  // Access
  //////////////////////////////////////////////////////////////////////////

  public int getCode()          { return code; }
  public Object[] getArgs()     { return args; }
  public Throwable getRootException() { return rootException; }
  public String toString() { return Err.exceptionToString(this); }
  public boolean hideStackTrace() { return false; }

  //////////////////////////////////////////////////////////////////////////
  // Construction
  //////////////////////////////////////////////////////////////////////////

  public TException(int code)
  {
    // No message or cause reaches Throwable, so the root exception is kept only in rootException.
    super();
    this.code = code;
  }

  public TException(int code, Object[] args)
  {
    this(code);
    this.args = args;
  }

  public TException(int code, Object args)
  {
    this(code);
    this.args = new Object[] { args };
  }

  public TException(int code, Object args, Throwable rootException)
  {
    this(code);
    this.args = new Object[] { args };
    this.rootException = rootException;
  }

  public TException(int code, Throwable rootException)
  {
    // The cast selects the array overload, so args stays null instead of becoming a one-element
    // array holding null.
    this(code, (Object[])null, rootException);
  }

  public TException(int code, int args)
  {
    this(code, new Integer(args));
  }

  public TException(int code, Object[] args, Throwable rootException)
  {
    this(code, args);
    this.rootException = rootException;
  }
}
