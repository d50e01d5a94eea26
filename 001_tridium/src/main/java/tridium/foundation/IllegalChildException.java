/*
 * Exception that uses code E_ILLEGAL_CHILD by default, optionally with the child name, or carries
 * any code it is given. The int-argument form boxes the number so it can be passed as the
 * argument.
 */
package tridium.foundation;

public class IllegalChildException
  extends TException
{

  public IllegalChildException()
  {
    super(ErrorCodes.E_ILLEGAL_CHILD);
  }

  public IllegalChildException(String childName)
  {
    super(ErrorCodes.E_ILLEGAL_CHILD, childName);
  }

  public IllegalChildException(int code)
  {
    super(code);
  }

  public IllegalChildException(int code, Object[] args)
  {
    super(code, args);
  }

  public IllegalChildException(int code, Object arg)
  {
    super(code, arg);
  }

  public IllegalChildException(int code, int i)
  {
    super(code, new Integer(i));
  }
}
