package tridium.foundation.util;

import tridium.foundation.Subsystem;
import tridium.foundation.Sys;
import tridium.foundation.TException;
import tridium.foundation.TRuntimeException;
import tridium.foundation.dataspecies.DsUrl;

/**
 * Err turns error codes (see ErrorCodes) and the exceptions that carry them into text.
 */
public class Err
{

////////////////////////////////////////////////////////////////
// Codes
////////////////////////////////////////////////////////////////

  /**
   * Return the text for an error code: the property named by the code's number in the error
   * file of the first loaded subsystem that has it (Subsystem.getErrorFile, read through
   * Sys.props()), or "Error <code>" if none has it.
   */
  public static String codeToString(int code)
  {
    // The property key is the code in decimal, e.g. 103 gives "103".
    String key = String.valueOf(code);
    Subsystem[] subs = Sys.subsystems();
    // Subsystems are searched in array order, so the first one whose error file has the key wins.
    // Null slots are skipped.
    for (int i=0; i<subs.length; ++i)
    {
      if (subs[i] == null) continue;
      // The null default marks a missing key, which moves the search on to the next subsystem.
      String text = Sys.props().get(new DsUrl(subs[i].getErrorFile(), key), null);
      if (text != null) return text;
    }
    // For example, code 999 with no text anywhere gives "Error 999".
    return "Error " + code;
  }

////////////////////////////////////////////////////////////////
// Exceptions
////////////////////////////////////////////////////////////////

  /**
   * The toString of TException and TRuntimeException: class name, code text, code, the
   * arguments that are not null and the root exception, e.g.
   * "tridium.foundation.TIllegalArgumentException: Property not found (103): x".
   */
  public static String exceptionToString(Throwable t)
  {
    int code;
    Object[] args;
    Throwable root;
    if (t instanceof TException)
    {
      TException e = (TException)t;
      code = e.getCode(); args = e.getArgs(); root = e.getRootException();
    }
    else if (t instanceof TRuntimeException)
    {
      TRuntimeException e = (TRuntimeException)t;
      code = e.getCode(); args = e.getArgs(); root = e.getRootException();
    }
    else return t.toString();

    StringBuffer s = new StringBuffer(t.getClass().getName());
    s.append(": ").append(codeToString(code)).append(" (").append(code).append(')');
    // The first argument follows ": " and later ones ", ". Null arguments are skipped without
    // leaving a stray separator, so args {"x", null, "y"} give ": x, y".
    String sep = ": ";
    for (int i=0; args != null && i<args.length; ++i)
    {
      if (args[i] == null) continue;
      s.append(sep).append(args[i]);
      sep = ", ";
    }
    // The root is appended through its own toString.
    if (root != null) s.append("; caused by ").append(root);
    return s.toString();
  }

  /**
   * Return true if an alert should show only the exception's name and message, not its stack
   * trace, as the exception itself says through hideStackTrace.
   */
  public static boolean hideStackTrace(Throwable t)
  {
    if (t instanceof TException) return ((TException)t).hideStackTrace();
    if (t instanceof TRuntimeException) return ((TRuntimeException)t).hideStackTrace();
    // Throwables of any other type always show their stack trace.
    return false;
  }

  /**
   * The alert text for a node whose init failed with e.
   */
  public static String couldNotInitMsg(Exception e)
  {
    return "Could not init: " + e;
  }

}
