package tridium.foundation.util;

import java.io.CharArrayWriter;
import java.io.PrintWriter;

/**
 * ThrowableUtil is used to put a general stack trace reader for
 * Throwables in the foundation package.
 *
 */
public class ThrowableUtil
{

  /**
   * @return the stack trace of the throwable as a String.
   */
  public static String stackTraceToString(Throwable t)
    {
    try
    {
      CharArrayWriter caw = new CharArrayWriter();
      PrintWriter pw = new PrintWriter(caw);

      t.printStackTrace(pw);
      
      // Closing the CharArrayWriter does not discard its contents, so toString() still returns the
      // trace. The PrintWriter is not flushed, but it only buffers into caw through its own
      // writer.
      caw.close();
    
      return(caw.toString());
    
    }
    catch(Exception e)
    {
      // A null throwable ends up here through a NullPointerException.
      return("Null stack trace: " + e.toString());
    }
    }
}
