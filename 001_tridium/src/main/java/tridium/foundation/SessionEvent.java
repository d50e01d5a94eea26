package tridium.foundation;

// SessionEvent - Class that represents a session event.
public class SessionEvent
{
	//////////////////////////////////////////////////////////////
	// Definitions
	//////////////////////////////////////////////////////////////

	// Id types.
	public static final int STATE_CHANGED	= 1;

	//////////////////////////////////////////////////////////////
	// Attributes
	//////////////////////////////////////////////////////////////

	// The event id.
	private int id;

	// Events session.
	private Session session;

	// The states this event changed from and to.
	private int oldState;
	/**
	 * Holds the raw state codes; stateToString turns them into text.
	 */
	private int newState;

	// That error that is associated with this event.
	private Throwable ex;

	//////////////////////////////////////////////////////////////
	// Public Query API
	//////////////////////////////////////////////////////////////

	// Get the event id.
	public final int getId() { return id; }

	// Get the Session's id.
	public final int getSessionId() { return session.id; }

	// Get the session of this event.
	public final Session getSession() { return session; }

	// Get the old state info.
	public final int getOldState() { return oldState; }

	// Get the new state info.
	public final int getNewState() { return newState; }

	// Is this event in error?
	public final boolean isInError() { return ex != null; }

	// Get the error associated with the event.
	public final Throwable getError() { return ex; }

	// Translate.
	public String toString()
	{
		// Only STATE_CHANGED is ever assigned by the constructors, so the default branch is
		// unreachable from them.
		switch (id)
		{
			case STATE_CHANGED:
				// Appends the session's own toString, which reads its state at print time and may
				// differ from newState.
				return "SessionEvent: " + Session.stateToString(oldState) +
					   " -> " + Session.stateToString(newState) + ": " + session;
			default:
				return "SessionEvent?";
		}
	}

	//////////////////////////////////////////////////////////////
	// Constructor
	//////////////////////////////////////////////////////////////

	public SessionEvent(Session session, int oldState, int newState)
	{
		this(session, oldState, newState, null);
	}

	public SessionEvent(Session session, int oldState, int newState, Throwable ex)
	{
		this.session = session;
		this.oldState = oldState;
		this.newState = newState;
		this.ex = ex;
		// Every event built here is a state change regardless of which constructor is used.
		id = STATE_CHANGED;
	}
}
