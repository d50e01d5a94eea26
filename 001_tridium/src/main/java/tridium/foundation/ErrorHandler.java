package tridium.foundation;

/**
 * ErrorHandler is used to execute site specific error routines.
 */
public class ErrorHandler
{

  /**
   * This separator is printed before any alert that carries an exception, so stack traces stand
   * out in the console.
   */
  private final static String BREAK = "***************************************************************";


//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////

  public ErrorHandler()
  {
  }


//////////////////////////////////////////////////////////////////////////
// Public
//////////////////////////////////////////////////////////////////////////

/**
 * Use to report a fatal error like 'file not found'
 */
  public void fatal(String message, Throwable e)
  {
    // Severity 8 marks the alert as fatal, so report() ends the VM after printing it.
    report(new Alert(8, null, message, e));
  }

  public void fatal(String message)
  {
    fatal(message, null);
  }

/**
 * Use to report an unrecoverable error in control system execution
 */
  public void error(String message, Throwable e)
  {
    // Severity 4 is an error. It is printed, and the VM keeps running.
    report(new Alert(4, null, message, e));
  }

  public void error(String message)
  {
    error(message, null);
  }

/**
 * Use to report a warning
 */
  public void warning(String message, Throwable e)
  {
    // Severity 2 is a warning.
    report(new Alert(2, null, message, e));
  }

  public void warning(String message)
  {
    warning(message, null);
  }

/**
 * Use to report something that you want a human to see
 */
  public void message(String message, Throwable e)
  {
    // Severity 1 is a message meant for a human to read.
    report(new Alert(1, null, message, e));
  }

  public void message(String message)
  {
    message(message, null);
  }

/**
 * Raw method for reporting an alert; a fatal alert exits the VM.
 */
  public void report(Alert alert)
  {
    // The separator goes only before alerts with an exception. Plain messages stay compact.
    if (alert.getException() != null)
    {
      System.out.println(BREAK);
    }
    System.out.println(alert.toString());
    // The alert decides whether it is fatal. Exit code -1 signals abnormal termination to the host
    // process.
    if (alert.isFatal()) System.exit(-1);
  }

}
