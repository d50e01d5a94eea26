/*
 * Illegal-argument exception built on TRuntimeException; every constructor passes its code,
 * arguments and root exception straight up, and the no-argument form uses code 101.
 */
package tridium.foundation;

/**
 * Foundation specific illegal argument exception
 * with standard Nre language support.
 */
public class TIllegalArgumentException
  extends TRuntimeException
{
  //////////////////////////////////////////////////////////////////////////
  // Construction
  //////////////////////////////////////////////////////////////////////////

  public TIllegalArgumentException()
  {
    super(101);
  }

  public TIllegalArgumentException(int code)
  {
    super(code);
  }

  public TIllegalArgumentException(int code, Object[] args)
  {
    super(code, args);
  }
  
  public TIllegalArgumentException(int code, Object[] args, Throwable rootException)
  {
    super(code, args, rootException);
  }

  public TIllegalArgumentException(int code, Object arg)
  {
    super(code, arg);
  }
  
  public TIllegalArgumentException(int code, int arg)
  {
    // Boxed so it reaches the single-Object constructor; code 305 with id 300 gives args {300}.
    this(code, new Integer(arg));
  }
}
