// Stand-in for the platform layer (tridium.nre), written from its caller (StatusModule, which
// prints the reports as "Module Warnings"): a problem met while loading a module.
package tridium.nre;

/**
 * ModuleReport names a module class and what went wrong loading it.
 */
public class ModuleReport
{
  ModuleReport(String module, Throwable problem)
  {
    this.module = module;
    this.problem = problem;
  }

  public String toString()
  {
    return "  " + module + ": " + problem;
  }

  private final String module;
  private final Throwable problem;
}
