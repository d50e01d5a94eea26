/*
 * A compiler error that carries a TException code plus a source line number, where -1 means the
 * line is unknown. It renders in three forms: toString and getUserMessage append " [line n]", and
 * toCmdLineMessage prefixes "name:n: ".
 */
package tridium.apps.program;

import tridium.foundation.TException;

public class CompilerException extends TException
{
  public CompilerException(int code, int lineno)
  {
    super(code);
    this.lineno = lineno;
  }

  public CompilerException(int code, Object[] args, int lineno)
  {
    super(code, args);
    this.lineno = lineno;
  }

  public CompilerException(int code, Object[] args, Throwable cause, int lineno)
  {
    super(code, args, cause);
    this.lineno = lineno;
  }

  public CompilerException(int code, Object arg, int lineno)
  {
    super(code, arg);
    this.lineno = lineno;
  }

  public CompilerException(int code, int arg, int lineno)
  {
    // The int argument is boxed as the single argument passed to TException.
    super(code, new Integer(arg));
    this.lineno = lineno;
  }

  public String toString()
  {
    String ret = super.toString();
    if (lineno != -1)
      ret += " [line " + lineno + "]";
    return ret;
  }

  public String toCmdLineMessage(String name)
  {
    String lineStr = (lineno == -1) ? ":Unknown Line: " : (":" + lineno + ": ");
    return name + lineStr + super.toString();
  }

  public String getUserMessage()
  {
    String ret = null;
    if (getCode() == 1300)
    {
      Object[] args = getArgs();
      if (args != null && args.length == 1)
        ret = "Compiler Error: " + String.valueOf(args[0]);
    }
    if (ret == null)
      ret = super.toString();

    return (lineno == -1) ? ret : (ret + " [line " + lineno + "]");
  }

  public int getLineno()
  {
    return lineno;
  }

  private int lineno;
}
