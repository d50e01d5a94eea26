package tridium.foundation;

import java.util.TimeZone;

import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.dataspecies.DsUser;
import tridium.foundation.prism.Prism;
import tridium.foundation.util.ClassUtil;
import tridium.nre.Nre;
import tridium.nre.Repository;

// abstract Session - Niagara session interface.
public abstract class Session implements ResourceConst {
	// Session modes
	public static final int MASTER = 1;
	/**
	 * Mode values are plain ints; the asMaster/asServer style casts below only succeed when the
	 * runtime subclass matches.
	 */
	public static final int SERVER = 2;
	public static final int CLIENT = 3;
	public static final int OFFLINE = 4;
	public static final int LIBRARY = 5;
	public static final int TOOL = 6;

	// Kind definitions
	public static final int FUI_TO_STATION = 0;
	public static final int STATION_TO_STATION = 1;
	public static final int ALARM_TO_STATION = 2;

	// Session states
	public static final int STATE_UNDEFINED = 0;
	public static final int STATE_CREATED = 1;
	public static final int STATE_CONNECTED = 2;
	public static final int STATE_CONNECTING = 3;
	public static final int STATE_SIGNALLING = 4;
	public static final int STATE_DISCONNECTING = 5;
	public static final int STATE_DISCONNECTED = 6;
	public static final int STATE_DESTROYED = 7;

	// Client session reconnect states.
	public static final int RECONNECT_UNDEFINED = -3;
	public static final int RECONNECT_NEVER = -2;
	public static final int RECONNECT_MANUAL = -1;
	public static final int RECONNECT_AUTO = 0;

	// NO_SESSION - Value used when there is no session.
	public static final int NO_SESSION = -1;

	// Signal interval.
	public static final long SIGNAL_INTERVAL = (long)(30 * 1000);

	// Session id.
	public final int id;

	// Session mode.
	public final int mode;

	// Internal state variables.
	private int state;
	/**
	 * Guards state so getState and setState see a consistent value across threads; created in the
	 * constructor, so it is never null once built.
	 */
	private Object stateLock;

	//////////////////////////////////////////////////////////////
	// Public query API
	//////////////////////////////////////////////////////////////

	// Get the name of the session.
	public String getName() { throw unsupported(); }
	/**
	 * Defaults to getName, so a subclass that does not override getName throws from here too.
	 */
	public String getDetailedName() { return getName(); }

	// Get the prism object for the session.
	public Prism prism() { throw unsupported(); }
	/**
	 * Defaults to the boot repository, which destroy deliberately never closes.
	 */
	public Repository repository() { return Nre.getBootRepository(); }

	// Get the session security class.
	public SessionSecurity security() { throw unsupported(); }

	// Get the station from the session's prism.
	public Station getStation() { return prism().getStation(); }

	// Get the user on whose behalf the session is operating.
	public DsUser getUser() { throw unsupported(); }

	// Set the user for the session.
	public void setUser(DsUser user) { throw unsupported(); }

	// Get the session's remote Url.
	public DsUrl getRemoteUrl() { throw unsupported(); }

	// Get the time zone for the session; defaults to the system time zone.
	public TimeZone getTimeZone() { return Sys.getTimeZone(); }

	public String toString()
	{
		// Reads state without stateLock, so the text may lag a concurrent transition.
		return "Session " + id + "(" + stateToString(state) + ")";
	}

	//////////////////////////////////////////////////////////////
	// Protocol support API
	//////////////////////////////////////////////////////////////

	// Signal an incompatible remote release; by default this throws.
	public void signalIncompatibility(String expected, String gotten) throws Exception
	{
		// Subclasses may override to tolerate a mismatched release instead of failing.
		throw new IncompatibleReleaseException(expected, gotten);
	}

	//////////////////////////////////////////////////////////////
	// Utility methods
	//////////////////////////////////////////////////////////////

	// Down cast this Session to one of the sub classes
	// (which makes life a bit easier).
	public final MasterSession asMaster() { return (MasterSession)this; }
	/**
	 * Each cast throws ClassCastException if this session is not of that subclass.
	 */
	public final ServerSession asServer() { return (ServerSession)this; }
	public final ClientSession asClient() { return (ClientSession)this; }
	public final OfflineSession asOffline() { return (OfflineSession)this; }
	public final LibrarySession asLibrary() { return (LibrarySession)this; }

	public final void destroy() { destroy(null); }
	/**
	 * Idempotent: a second call returns at once because the state is already destroyed.
	 */
	public final void destroy(Throwable ex)
	{
		if (getState() == STATE_DESTROYED) return;
		try
		{
			Repository repository = repository();
			// Closes only a repository owned by this session; the shared boot repository must stay
			// open.
			if ((repository != null) &&
				(repository != Nre.getBootRepository()))
			{
				Nre.closeRepository(repository);
			}
			// Runs after the repository is closed, so subclass cleanup cannot rely on it.
			doDestroy(ex);
		}
		catch (Throwable err)
		{
			// Any failure is only reported, so the session is still marked destroyed below.
			Sys.alert(new Alert(4,
								"Session.destroy",
								"Error while destroying session.", err));
		}
		// Always reached after the check above, and carries the original cause into the event.
		setState(STATE_DESTROYED, ex);
	}

	// Hook for subclasses to release their resources on destroy.
	protected void doDestroy(Throwable ex) throws Exception { }

	/**
	 * Throws only when the current state equals the given one, i.e. the argument names the
	 * forbidden state.
	 */
	protected void invalidState(int state)
	{
		if (this.state == state)
		{
			if (state == STATE_DESTROYED)
				throw new IllegalStateException("Session has already been destroyed.");
			throw new IllegalStateException("Current state is invalid for the requested operation.");
		}
	}

	public int getState()
	{
		synchronized (stateLock)
		{
			return state;
		}
	}

	void setState(int state) { setState(state, null); }
	/**
	 * Destroyed is terminal: no later transition is accepted, and repeating the current state
	 * fires nothing.
	 */
	void setState(int state, Throwable ex)
	{
		SessionEvent ev = null;
		synchronized (stateLock)
		{
			if (this.state == STATE_DESTROYED) return;
			if (this.state == state) return;
			int oldState = this.state;
			this.state = state;
			ev = new SessionEvent(this, oldState, state, ex);
		}
		// Fired outside the lock so listeners can call back into the session without deadlocking.
		Sys.sm().fireSessionEvent(ev);
	}

	public static String stateToString(int state)
	{
		switch (state)
		{
			case STATE_CREATED:				return "Created";
			case STATE_CONNECTED:			return "Connected";
			case STATE_CONNECTING:			return "Connecting";
			case STATE_SIGNALLING: 			return "Signalling";
			case STATE_DISCONNECTING:		return "Disconnecting";
			case STATE_DISCONNECTED:		return "Disconnected";
			case STATE_DESTROYED:			return "Destroyed";
			// Also covers STATE_UNDEFINED, the value held before the first setState.
			default:						return "Unknown";
		}
	}

	//////////////////////////////////////////////////////////////
	// Internal utility methods
	//////////////////////////////////////////////////////////////

	protected RuntimeException unsupported()
	{
		String className = ClassUtil.getClassName(getClass());
		// IllegalStateException is unchecked, so callers write "throw unsupported()" to satisfy
		// the compiler.
		return (RuntimeException)(new IllegalStateException("Unsupported in " + className));
	}

	//////////////////////////////////////////////////////////////
	// Constructor
	//////////////////////////////////////////////////////////////

	protected Session(int id, int mode)
	{
		this.id = id;
		this.mode = mode;
		stateLock = new Object();
	}
}
