/*
 * Runtime exception that carries a numeric code and the text that failed to convert. Its user
 * message names the kind of value that was expected and quotes the first argument, so a caller can
 * show which input was rejected.
 */
package tridium.foundation.util;

import tridium.foundation.ErrorCodes;
import tridium.foundation.TRuntimeException;

/**
 * TextException is thrown by the API when errors occur during Compound
 * string to datatype species encoding.
 *
 */
public class TextException extends TRuntimeException
        implements ErrorCodes
{

  // Create the user message for this exception.
  public String getUserMessage()
    {
    // Falls back to "?" when there are no arguments, so the message still has something between
    // the quotes.
    String arg = "?";
    Object[] args = getArgs();                        
    if (args != null && args.length > 0)                
      arg = String.valueOf(args[0]);                
    // Codes 801 to 817 map to fixed wording. 815 has no case, so it takes the default like any
    // unknown code, and the text comes from Err.codeToString instead. For example, code 805 with
    // the argument "12x" gives Invalid int "12x".
    switch(getCode())
      {
        case  801:
          return "Invalid boolean \"" + arg + "\".";                
        case  802:
          return "Invalid char \"" + arg + "\".";                
        case  803:
          return "Invalid byte \"" + arg + "\".";                
        case  804:
          return "Invalid short \"" + arg + "\".";                
        case  805:
          return "Invalid int \"" + arg + "\".";                
        case  806:
          return "Invalid long \"" + arg + "\".";                
        case  807:
          return "Invalid float \"" + arg + "\".";                
        case  808:
          return "Invalid double \"" + arg + "\".";                
        case  809:
          return "Invalid date \"" + arg + "\".";                
        case  810:
          return "Invalid dateTime \"" + arg + "\".";                
        case  811:
          return "Invalid time \"" + arg + "\".";                
        case  812:
          return "Invalid byte array \"" + arg + "\".";                
        case  813:
          return "Invalid int array \"" + arg + "\".";                
        case  814:
          return "Invalid link type \"" + arg + "\".";                
        case  816:
          return "Invalid prop category \"" + arg + "\".";                
        case  817:
          return "Invalid prop flags \"" + arg + "\".";                
        default:                
          return Err.codeToString(getCode()) + " \"" + arg + "\".";                
      }         
    }

  /**
   * Construct with a Err code and a text String.
    */
  public TextException(int code, Object src)
    {
    super(code, src);
    }

  /**
   * Construct with a Err code and a text String.
    */
  public TextException(int code, char[] src, int off, int len)
    {
    // Only the len characters starting at off become the argument. For example, off 2 and len 3
    // over "a=123;" give "123".
    super(code, new String(src, off, len));
    }
}
