// Stand-in for the platform layer (tridium.nre.drivers), written from its implementors (Station,
// ClientSession, OverrideNode, ...): the callback of a timer.
package tridium.nre.drivers;

/**
 * Called on a timer thread when a timer expires. A positive return value runs the same timer id
 * again after that many milliseconds; 0 ends it.
 */
public interface TimerListener
{
  public long timerExpired(int timerId, Object data);
}
