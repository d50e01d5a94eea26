package tridium.foundation;

// SessionException - Class that represents a general session exception.
public class SessionException extends Exception
{
	//////////////////////////////////////////////////////////////
	// Attributes
	//////////////////////////////////////////////////////////////

	// The session that this exception occurred at.
	private Session session;

	// The reported exception.
	private Throwable ex;

	// Textual message that may be be reported without the exception.
	private String gripe;

	//////////////////////////////////////////////////////////////
	// Public Query API
	//////////////////////////////////////////////////////////////

	// Get the session that this exception occurred at.
	public Session getSession() { return session; }

	// Get the exception that was thrown from the session.
	public Throwable getError() { return ex; }

	// Get the reason that was reported for this error.
	public String getMessage()
	{
		// An explicit gripe takes precedence over the wrapped exception's message.
		if (gripe != null) return gripe;
		if (ex != null) return ex.getMessage();
		// Null when built with a null gripe and a null exception.
		return null;
	}

	//////////////////////////////////////////////////////////////
	// Constructor
	//////////////////////////////////////////////////////////////

	public SessionException(Session session, Throwable ex)
	{
		this.session = session;
		this.ex = ex;
	}

	/**
	 * The wrapped error stays null on this path, so getError returns null.
	 */
	public SessionException(Session session, String gripe)
	{
		this.session = session;
		this.gripe = gripe;
	}

}
