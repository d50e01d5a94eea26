/*
 * A prism module whose station-ready and shutdown hooks are both empty, so it adds no behavior of
 * its own.
 */
package tridium.foundation.prism;

public class LoggerModule extends PrismModule
{

  public LoggerModule(Prism prism)
  {
    super(prism);
  }

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////
  
  public void stationReady()
  {
  }

  public void shutdown()
  {
  }

}
