package tridium.foundation;

import java.lang.reflect.InvocationTargetException;

import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.node.Node;
import tridium.foundation.util.Err;
import tridium.foundation.util.ThrowableUtil;

/**
 * Alert describes a message, warning, error or fatal condition
 * together with its source and causing exception.
 */
public class Alert
{

  /** Convenience method to create an integer array. */
  public static Object[] args(int i0) { return new Object[] { new Integer(i0) }; }
  
  /** Convenience method to create an object array. */
  public static Object[] args(Object o0) { return new Object[] { o0 }; }
  
  /** Convenience method to create an object array. */
  public static Object[] args(Object o0, Object o1) { return new Object[] { o0, o1 }; }

////////////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////////////

  /** Flag constant indicating alert is just a normal message. */
  public static final int MESSAGE = 1;

  /** Flag constant indicating alert is a warning. */
  public static final int WARNING = 2;
  
  /** Flag constant indicating alert is an error. */
  public static final int ERROR = 4;
  
  /** Flag constant indicating alert is a fatal error. */
  public static final int FATAL = 8;

  /** Flag constant designating the alert should NOT be logged. */
  public static final int NO_LOG = 16;

  /** Return flags for the alert. */
  public final int getFlags() { return flags; }

  /** Return severity for the alert. */
  public final int getSeverity() { return flags & 0x0f; }

  /** Return true if alert has MESSAGE severity flag set. */
  public final boolean isMessage() { return getSeverity() == MESSAGE; }

  /** Return true if alert has WARNING severity flag set. */
  public final boolean isWarning() { return getSeverity() == WARNING; }

  /** Return true if alert has ERROR severity flag set. */
  public final boolean isError() { return getSeverity() == ERROR; }

  /** Return true if alert has FATAL severity flag set. */
  public final boolean isFatal() { return getSeverity() == FATAL; }

  /** Return the severity as a readable string. */
  public final String getSeverityString()
  {
    // getSeverity drops NO_LOG and any higher bits first, so ERROR|NO_LOG (4+16=20) still reads as
    // ERROR.
    return severityToString(getSeverity());
  }

  /** Return the severity as a readable string. */
  public static String severityToString(int flags)
  {
    // Only a single exact severity value matches; combined bits such as MESSAGE|WARNING (3) give
    // UNKNOWN.
    switch (flags)
    {
      case MESSAGE:  return "MESSAGE";
      case WARNING:  return "WARNING";
      case ERROR:    return "ERROR";
      case FATAL:    return "FATAL";
      default:       return "UNKNOWN";
    }
  }

  /** Return the source for this alert or null. */
  public final Object getSource() { return source; }
  
  /** Return a suitable String for the source, using the
   *  swid string if the source is a Node. */
  public String getSourceString()
  {
    // A null source yields an empty string rather than "null".
    if (source == null)
    {
      return "";
    }
    // Node sources are identified by their swid string instead of toString.
    if (source instanceof Node)
    {
      return ((Node)source).getSwidString();
    }
    return source.toString();
  }

  /** Return message text explaining the issue. */
  public final String getMessage() { return message; }

  /** Return the url for the message resource or null. */
  public final DsUrl getMessageResource() { return messageResource; }

  /** Return the args for the message resource or null. */
  public final Object[] getMessageResourceArgs() { return messageResourceArgs; }

  /** Get the exception causing the alert (if an exception was used
   *  to really cause the alert).  Defaults to null. */
  public final Throwable getException() { return exception; }

  /** Return the stack trace of the exception.  Returns "" if no
   *  exception or the exception should not be shown. */
  public String getExceptionString()
  {
    if (exception != null && isStackTraceRequired())
    {
      return ThrowableUtil.stackTraceToString(exception);
    }

    return "";
  }

  /** Returns true if a full stack trace is required with this alert. */
  public boolean isStackTraceRequired()
  {
    // A TRuntimeException with code 105 and the child and name exceptions below are reported by
    // message only; every other exception gets a stack trace.
    if (exception instanceof TRuntimeException)
    {
      switch (((TRuntimeException)exception).getCode())
      {
        case 105:
          return false;
        default:
          return true;
      }
    }
    if (exception instanceof IllegalChildException)
    {
      return false;
    }
    if (exception instanceof IllegalNameException)
    {
      return false;
    }
    return true;
  }
  
  /** Return true if alert is should NOT be logged. */
  public boolean isNoLog() { return ((flags & NO_LOG) != 0); }

  /** Summary is the severity, source and message. */
  public String summary()
  {
    try
    {
      String extra = "";
      // The bracketed source is added only when a source exists, so sourceless alerts end at the
      // message.
      if (source != null)
      {
        extra = " ["+getSourceString()+"]";
      }
      return getSeverityString()+": "+message+extra;      
    }
    catch (Exception e)
    {
      // If building the source string throws, the summary is retried without the source.
      e.printStackTrace();
      return getSeverityString()+": "+message;
    }
  }

  public String toString()
  {
    return toString(true);
  }

  public String toString(boolean verbose)
  {
    try
    {
      // Exception detail is added only when verbose and the NO_LOG flag is clear.
      StringBuffer buf = new StringBuffer(summary());
      
      // append exception
      if (verbose && exception != null && !isNoLog())
      {
        // we'll use the "root" exception and unroll the causal chain...
        if (isStackTraceRequired())
        {
          Throwable prior = null;
          // Walks the causal chain, writing one entry per link, starting from the alert's own
          // exception.
          Throwable curEx = exception;
          while (curEx != null)
          {
            prior = curEx;

            // Err.hideStackTrace decides per link whether the full trace or only the class name
            // and message are written.
            if (!Err.hideStackTrace(curEx))
            {
              buf.append("\n").append(ThrowableUtil.stackTraceToString(curEx));
            }
            else
            {
              String msg = curEx.getMessage();
              // A null message leaves just the class name, with no trailing colon.
              if (msg == null) msg = "";
              else msg = ": " + msg;
              buf.append("\n").append(curEx.getClass().getName()).append(msg);
            }
            
            // Only these three types are followed to a cause; for any other type curEx stays
            // unchanged and the check below ends the loop.
            if (curEx instanceof TException )
            {
              curEx = ((TException)curEx).getRootException();
            }
            else if (curEx instanceof TRuntimeException)
            {
              curEx = ((TRuntimeException)curEx).getRootException();
            }
            else if (curEx instanceof InvocationTargetException )
            {
              curEx = ((InvocationTargetException)curEx).getTargetException();
            }

            // Stops when a link reports itself as its own root, or its type has no cause accessor;
            // a null cause ends the loop through the while test.
            if (prior == curEx)
            {
              curEx = null;
            }
          }
        }
      }

      return buf.toString();
    }
    catch (Exception e)
    {
      // Any failure while formatting falls back to the plain summary.
      e.printStackTrace();
      return summary();
    }
  }


////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /** Application defined set of flags.  The lower 4 bits correspond to
   *  one of MESSAGE, WARNING, ERROR, or FATAL define the severity.  Mask
   *  those bits to get severity. */
  private int flags;

  /** Source of the alert.  This may be null if no source information
   *  is available. */
  private Object source;

  /** Message explaining the alert to the user. */
  private String message;

  /** Resource url for the message. */
  private DsUrl messageResource;

  /** Resource arguments for messageResource. */
  private Object[] messageResourceArgs;

  /** Exception causing the alert.  This is not always available
   *  if the alert was not caused by an exception. */
  private Throwable exception;
  
  /** Alert constructor. */
  public Alert(int flags, Object source, String message)
  {
    this(flags, source, message, null, null, null);
  }

  /** Alert constructor. */
  public Alert(int flags, Object source, String message, Throwable exception)
  {
    this(flags, source, message, null, null, exception);
  }
  
  /** Alert constructor. */
  public Alert(int flags, Object source, String message, DsUrl messageResource)
  {
    this(flags, source, message, messageResource, null, null);
  }

  /** Alert constructor. */
  public Alert(int flags, Object source, String message, DsUrl messageResource, Throwable exception)
  {
    this(flags, source, message, messageResource, null, exception);
  }

  /** Alert constructor. */
  public Alert(int flags, Object source, String message, DsUrl messageResource, Object[] messageResourceArgs)
  {
    this(flags, source, message, messageResource, messageResourceArgs, null);
  }
  
  /** Alert constructor. */
  public Alert(int flags,
               Object source,
               String message,
               DsUrl messageResource,
               Object[] messageResourceArgs,
               Throwable exception)
  {
    // Flags are stored as given without checks; severity and NO_LOG are both read from these bits.
    this.flags = flags;
    this.source = source;
    this.message = message;
    this.messageResource = messageResource;
    this.messageResourceArgs = messageResourceArgs;
    this.exception = exception;
  }

}
