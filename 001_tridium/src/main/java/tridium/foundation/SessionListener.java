package tridium.foundation;

// SessionListener - interface for the session event listener.
public interface SessionListener
{
	/**
	 * Each method receives the event of the matching state transition.
	 */
	public void sessionCreated(SessionEvent ev);
	public void sessionConnected(SessionEvent ev);
	public void sessionDisconnected(SessionEvent ev);
	public void sessionDestroyed(SessionEvent ev);
}
