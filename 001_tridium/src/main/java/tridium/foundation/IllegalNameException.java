/*
 * Exception whose name-only constructor reports E_ILLEGAL_NAME with the name; the other
 * constructors take any code.
 */
package tridium.foundation;

public class IllegalNameException
  extends TException
{

  public IllegalNameException(String name)
  {
    super(ErrorCodes.E_ILLEGAL_NAME, name);
  }
  
  public IllegalNameException(int code)
  {
    super(code);
  }
  
  public IllegalNameException(int code, Object arg)
  {
    super(code, arg);
  }
}
