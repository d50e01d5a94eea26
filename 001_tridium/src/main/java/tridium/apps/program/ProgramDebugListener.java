package tridium.apps.program;

/**
 * ProgramDebugListener receives program debug events.
 */
public interface ProgramDebugListener
{
  /**
   * Respond to a debug event at a breakpoint.
   */
  public void atBreakPoint(ProgramDebugEvent e);
}
