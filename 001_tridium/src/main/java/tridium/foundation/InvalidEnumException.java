/*
 * Exception for a bad enum ordinal, id or tag, built from a code and the offending value.
 * getUserMessage quotes the first argument, or "?" when there is none. It puts a fixed text before
 * the quote for codes 109 to 111, and the text from Err.codeToString for any other code.
 */
package tridium.foundation;

import tridium.foundation.util.Err;

/**
 *Thrown when an invalid enum is received as an argument value.
 */
public class InvalidEnumException
  extends TRuntimeException
  implements ErrorCodes
{
  public String getUserMessage()
  {
    String arg = "?";
    Object[] args = getArgs();
    if (args != null && args.length > 0) arg = String.valueOf(args[0]);
    switch(getCode())
    {
      case E_INVALID_ENUM_ORDINAL:
        return "Invalid enum ordinal \"" + arg + "\".";
      case E_INVALID_ENUM_ID:
        return "Invalid enum id \"" + arg + "\".";
      case E_INVALID_ENUM_TAG:
        return "Invalid enum tag \"" + arg + "\".";
      default:
        return Err.codeToString(getCode()) + " \"" + arg + "\".";
    }
  }

  public InvalidEnumException(int code, int arg)
  {
    super(code, new Integer(arg));
  }

  public InvalidEnumException(int code, String arg)
  {
    super(code, arg);
  }
}
