/*
 * Keeps the table of live sessions for this VM, indexed by session id, and creates, finds, counts
 * and tears them down. Create methods that find no reusable session pick a free id and store the
 * new session under sessionLock, then set it to state 1. State changes come back through
 * fireSessionEvent, which calls the registered listeners and then this manager, whose
 * sessionDestroyed frees the slot for reuse. A background ConnectionManager thread wakes every
 * RECONNECT_INTERVAL to connect, time out or close client sessions (mode 3). Two data-exchange
 * listeners bind incoming connections to server sessions (mode 2) and disconnect client sessions
 * when their exchange drops.
 */
package tridium.foundation;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tridium.datax.DxObject;
import tridium.datax.net.DxClient;
import tridium.datax.net.DxConnectionEvent;
import tridium.datax.net.DxConnectionListener;
import tridium.datax.net.DxExchange;
import tridium.datax.net.DxServer;
import tridium.datax.types.DxInteger;
import tridium.foundation.dataspecies.DsAddress;
import tridium.foundation.dataspecies.DsAddressBook;
import tridium.foundation.dataspecies.DsDateTime;
import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.dataspecies.DsUser;
import tridium.foundation.event.AddressChangeListener;
import tridium.foundation.node.Node;
import tridium.foundation.node.Swid;
import tridium.foundation.prism.ActiveUserRecord;
import tridium.foundation.prism.PrismConst;
import tridium.foundation.util.ArrayUtil;
import tridium.nre.Nre;

public class SessionManager
  implements ErrorCodes, PrismConst, SessionListener,
  AddressChangeListener {
  
//////////////////////////////////////////////////////////////////
// Constants
//////////////////////////////////////////////////////////////////

  public final static long RECONNECT_INTERVAL = 1000 * 15;
  /**
   * Number of attempts connectToSupervisor makes when it is called with retries of 0;
   * RECONNECT_INTERVAL above is 15000 ms, the longest ConnectionManager waits between passes.
   */
  public final static int MAX_RETRIES = 30;
  
  /**
   * Values of smState, set by ConnectionManager as it moves through a pass and printed by
   * writeSessionSummary; SM_UNKNOWN holds until that thread first runs.
   */
  public final static int SM_UNKNOWN = -1;
  public final static int SM_RECONNECT_WAIT = 0;
  public final static int SM_PROCESSING = 1;
  public final static int SM_CONNECTING = 2;
  public final static int SM_DISCONNECTING = 3;

//////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////

  public int smState = SM_UNKNOWN;
  /**
   * Client session that ConnectionManager is working on, or null while it waits; like smState it
   * is written by that thread and only read here for the summary page.
   */
  public ClientSession currentSession = null;

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  private Session[] sessions;
  /**
   * Listeners that fireSessionEvent calls in registration order; addSessionListener keeps each
   * listener in it at most once.
   */
  private Vector sessionListeners;
  private ConnectionManager connMan;
  private StationMonitor stationMonitor;
  /**
   * Held while a create method picks a free id and stores its session, and while
   * getServerSessions, getActiveUsers and destroyExistingServerSession scan the table; most other
   * lookups read the table without it.
   */
  private Object sessionLock = new Object();
  
  private DxClient dxClient = new DxClient();
  private DxServer dxServer = new DxServer();

  long startTicks;

//////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////

  public SessionManager() {
    // Starts with ten slots; addSession grows it by one whenever newSessionId finds no free slot.
    sessions = new Session[10];
    sessionListeners = new Vector(4);

    // These listeners tie data-exchange connect and disconnect events back to sessions through the
    // exchange id; see the inner classes below.
    dxClient.addConnectionListener(new DxClientConnectionListener());
    dxServer.addConnectionListener(new DxServerConnectionListener());

    startTicks = Nre.ticks();
  }

//////////////////////////////////////////////////////////////////
// Control
//////////////////////////////////////////////////////////////////

  public void start(Station station) {
    // Register with station to receive address change callbacks
    if (station != null)
      station.addAddressChangeListener(this);

    // A fresh connection thread is made on each start; stop kills it and drops the reference, so
    // wakeConnectionManager does nothing until start runs again.
    connMan = new ConnectionManager(this);
    connMan.start();
    
    if (station != null) {
      // The monitor is only made when a station is given, and it is keyed by that station's
      // session id.
      stationMonitor = new StationMonitor(((Node)station).getSessionId());
      stationMonitor.start();
    }
  }

  /**
   * Undoes start in the same order: address listener, connection thread, station monitor, then
   * sessions.
   */
  public void stop(Station station) {
    if (station != null)
      station.removeAddressChangeListener(this);
  
    if (connMan != null) {
      connMan.kill();
      connMan = null;
    }
    
    if (stationMonitor != null) {
      stationMonitor.kill();
      stationMonitor = null;
    }

    // Destroy all sessions except those of mode 1
    for(int i=0; i<sessions.length; i++)
      if ((sessions[i] != null) && (sessions[i].mode != 1))
        sessions[i].destroy();
  }
  
  public void wakeConnectionManager() {
    // notifyAll on the thread's own monitor ends its wait of up to RECONNECT_INTERVAL early, so
    // the next pass over client sessions starts at once.
    if (connMan == null) return;
    synchronized(connMan) {
      connMan.notifyAll();
    }
  }

//////////////////////////////////////////////////////////////////
// Sessions
//////////////////////////////////////////////////////////////////

  public Session session(int id) {
    // Out-of-range ids and empty slots end the same way, with TIllegalArgumentException code 304;
    // for example id 12 in a ten-slot table, or id 3 after session 3 was destroyed.
    try {
      Session s = sessions[id];
      if (s != null) return s;
    }
    catch(ArrayIndexOutOfBoundsException e) {
    }
    throw new TIllegalArgumentException(304, id);
  }

  public boolean isValidSession(int id) {
    // The range check comes first so the array read cannot throw; isValidSession(-1) is false.
    if ((id < 0) || (id >= sessions.length)) return false;
    return(sessions[id] != null);
  }

  public int getSessionCount() {
    // Sessions still in the table but in state 7, the state whose event calls sessionDestroyed,
    // are left out of the count.
    int count = 0;
    for(int i=0; i<sessions.length; i++) {
      if (sessions[i] == null) continue;
      if (sessions[i].getState() == 7) continue;
      count++;
    }
    return count;
  }

  public int getClosableSessionCount() {
    // Client sessions with connection type 2 are not counted as closable.

    int count = 0;
    // State 7 entries are skipped as in getSessionCount; the connection-type test runs only for
    // mode 3, so asClient is only called on those entries.
    for(int i=0; i<sessions.length; i++) {
      if (sessions[i] == null) continue;
      if (sessions[i].mode == 3 &&
        sessions[i].asClient().getConnectionType() == 2)
        continue;
      if (sessions[i].getState() == 7) continue;
      count++;
    }
    return count;
  }

  public int getConnectedSessionCount() {
    // Counts only sessions in state 2, the state that ConnectionManager treats as connected when
    // it checks timeouts.
    int count = 0;
    for(int i=0; i<sessions.length; i++) {
      if (sessions[i] == null) continue;
      if (sessions[i].getState() == 2)
        count++;
    }
    return count;
  }

  public Session[] sessions() {
    // Returns the table field itself, not a copy, so callers see slot changes as they happen and
    // must allow for null entries.
    return sessions;
  }

  public ServerSession[] getServerSessions() {
    synchronized(sessionLock) {
      // The result has the table's length, with server sessions (mode 2) packed at the front and
      // nulls after them; with servers in slots 2 and 5 of ten, entries 0 and 1 are filled and 2
      // to 9 are null. This is why DxServerConnectionListener.disconnected stops at the first
      // null.
      ServerSession[] s = new ServerSession[sessions.length];
      int count = 0;
      for(int i=0; i<sessions.length; i++)
        if ((sessions[i] != null) && (sessions[i].mode == 2))
          s[count++] = (ServerSession) sessions[i];
      return s;
    }
  }

  /**
   * Looks up the supervisor in the address book of the station behind the given session and tries
   * to connect to it, returning true only once the client session reports that it is connected.
   * With retries 3 there are at most three connect calls, and each failure is alerted with the
   * remaining count 3, 2, then 1. A negative count makes no attempt, so the result depends only on
   * whether the session was already connected.
   */
  public boolean connectToSupervisor(int sessionId, int retries) {
    // Make sure given session ID is valid
    if (!isValidSession(sessionId)) return false;

    // If retries not specified, set to default
    if (retries == 0) retries = MAX_RETRIES;
    
    // Check if a supervisor
    Node station = (Node)session(sessionId).prism().getStation();
    // Attribute 9 of the station node is read as its address book, as createClientSession(String)
    // also does.
    DsAddressBook book = (DsAddressBook)station.get(9);
    DsAddress supervisor = book.getSupervisor();
    if (supervisor != null) {
      // Check if already connected
      ClientSession s = null;
      try {
        // With mode 1 and this address, an existing matching client session is returned, so a
        // supervisor session that is already connected skips the retry loop.
        s = createClientSession(1, supervisor);
      }
      catch(Exception e0) {
        Sys.alert(new Alert(4, "SessionManager.connectToSupervisor",
          "Cannot create client session to supervisor.", e0));
        return false;
      }
      
      // The loop ends on the first successful connect or when the count reaches zero; a failure is
      // only alerted, and the next attempt follows with no pause in this loop.
      for (int i = retries; ((!s.isConnected()) && (i > 0)); i--)
        try {
          s.connect(this, -1);
        }
        catch(Exception e) {
          Sys.alert(new Alert(2, "SessionManager.connectToSupervisor",
            "Connection to supervisor failed: retries = " + i, e));
        }
      if (!s.isConnected()) {
        Sys.alert(new Alert(4, "SessionManager.connectToSupervisor",
          "Cannot connect to supervisor."));
        return false;
      }
      return true;
    }
    else {
      Sys.alert(new Alert(2, "SessionManager.connectToSupervisor",
        "No supervisor configured."));
      return false;
    }
  }

  public void dumpSessions() {
    // Wraps System.out without closing it; the flush pushes the buffered dump out.
    PrintWriter out = new PrintWriter(System.out);
    dumpSessions(out);
    out.flush();
  }

  public void dumpSessions(PrintWriter out) {
    out.println("Client session count: " + ClientSession.count);
    out.println("Sessions:");
    for(int i = 0; i < sessions.length; i++)
      if (sessions[i] != null)
        out.println("   "+sessions[i]);
  }

//////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////

  public MasterSession createMasterSession() throws Exception {
    // Make sure the VM type allows this
    if (Sys.getVmType() != 0)
      throw new IllegalStateException("Master sessions not allowed");

    Session s = null;
    // The id has to be picked and the session stored within one hold of sessionLock, or two
    // creators could take the same free slot; setState(1) runs after the lock is released.
    synchronized(sessionLock) {
      // Generate new internal session ID
      int id = newSessionId();
      s = initSession(new MasterSession(id));
    }
    s.setState(1);
    return(MasterSession) s;
  }

  public ServerSession createServerSession(Session parent, DsUser user, String hostName)
    throws Exception {
    // Make sure the VM type allows this
    if (Sys.getVmType() != 0)
      throw new IllegalStateException("Server sessions not allowed");

    ServerSession s = null;
    synchronized(sessionLock) {
      // Generate new internal session ID
      int id = newSessionId();
      s = (ServerSession)initSession(new ServerSession(id, parent, user, hostName));
    }
    s.setState(1);
    
    // Fire a user change so the station learns about the new session.
    s.getMasterSession().getStation().userChange();
    
    return s;
  }

  /**
   * Same as the three-argument form, but it also passes the remote VM type and station name to the
   * new session; both forms need VM type 0.
   */
  public ServerSession createServerSession(Session parent, DsUser user, String hostName, int vmType, String stationName)
    throws Exception {
    // Make sure the VM type allows this
    if (Sys.getVmType() != 0)
      throw new IllegalStateException("Server sessions not allowed");

    ServerSession s = null;
    synchronized(sessionLock) {
      // Generate new internal session ID
      int id = newSessionId();
      s = (ServerSession)initSession(new ServerSession(id, parent, user, hostName, vmType, stationName));
    }
    s.setState(1);
    
    // Fire a user change so the station learns about the new session.
    s.getMasterSession().getStation().userChange();
    
    return s;
  }
   
  public ClientSession createClientSession(String stationName)
    throws Exception {
    // attempt to find existing session
    ClientSession session = getClientSessionByStationName(stationName);
    // Reuse is by station name, compared ignoring case against the remote address of each client
    // session.
    if (session != null) return session;    
    
    // not found, lookup address
    Node station = Sys.station();
    DsAddressBook book = (DsAddressBook)station.get(9);
    DsAddress address = book.getAddress(stationName);
    // A station name that is not in the address book gives null rather than an exception.
    if (address == null) return null;

    // create session    
    return createClientSession(1, address);
  }

  public ClientSession createClientSession(int sessionMode, DsAddress address)
    throws Exception {
    return createClientSession(sessionMode, address, null);
  }

  public ClientSession createClientSession(int sessionMode, DsUrl rawUrl)
    throws Exception {
    return createClientSession(sessionMode, null, rawUrl);
  }

  public ClientSession createClientSession(int sessionMode, DsAddress address, DsUrl rawUrl)
    throws Exception {
    // An existing mode 3 session that isMatch accepts for this mode, address and url is returned
    // unchanged; only a newly made session is set to state 1.
    ClientSession cs = getClientSession(sessionMode, address, rawUrl);
    if (cs == null) {
      synchronized(sessionLock) {
        // Generate new internal session ID
        int id = newSessionId();
        cs = (ClientSession)initSession(new ClientSession(id, sessionMode, address, rawUrl));
      }
      ((Session)cs).setState(1);
    }
    return cs;
  }

  public ClientSession createClientSession(int sessionMode,
    HostAccessInfo dialUpInfo,
    HostAccessInfo timBusInfo,
    DsUrl rawUrl) {
    // Always builds a new client session from the dial-up and bus access data; unlike the address
    // and url forms, it looks for no existing session.
    ClientSession cs = null;
    if (cs == null) {
      synchronized(sessionLock) {
        // Generate new internal session ID
        int id = newSessionId();
        cs = (ClientSession)initSession(new ClientSession(id, sessionMode, dialUpInfo, timBusInfo, rawUrl));
      }
      ((Session)cs).setState(1);
    }
    return cs;
  }

  public OfflineSession createOfflineSession(String stationName)
    throws Exception {
    // See if there is an existing offline session
    OfflineSession s = getOfflineSession(stationName);
    // Reuse needs an exact, case-sensitive station name match among mode 4 sessions.
    if (s == null) {
      synchronized(sessionLock) {
        // Generate new internal session ID
        int id = newSessionId();
        s = (OfflineSession)initSession(new OfflineSession(id, stationName));
      }
      s.setState(1);
    }
    return s;
  }

  public LibrarySession createLibrarySession(DsUrl url)
    throws Exception {
    // Always creates a new session; getLibrarySession is the lookup for an existing one by url.
    Session s = null;
    synchronized(sessionLock) {
      // Generate new internal session ID
      int id = newSessionId();
      s = initSession(new LibrarySession(id, url));
    }
    s.setState(1);
    return(LibrarySession)s;
  }

  public ToolSession createToolSession()
    throws Exception {
    // Make sure the VM type allows this
    if (Sys.getVmType() != 2)
      throw new IllegalStateException("Tool sessions not allowed");

    // Tool sessions need VM type 2 while master and server sessions need VM type 0, so one VM can
    // create only one of these groups.
    Session s = null;
    synchronized(sessionLock) {
      // Generate new internal session ID
      int id = newSessionId();
      s = initSession(new ToolSession(id));
    }
    s.setState(1);
    return(ToolSession)s;
  }

//////////////////////////////////////////////////////////////////
// Construction Utils
//////////////////////////////////////////////////////////////////
  private final int newSessionId() {
    // Returns the lowest empty slot, or the table length when every slot is full. With slots 0 to
    // 2 filled and slot 3 empty it gives 3; with all ten filled it gives 10, which addSession
    // handles by growing the table.
    int id = sessions.length;
    for(int i=0; i<sessions.length; i++)
      if (sessions[i] == null)
      {id = i; break;}
    return id;
  }

  private final synchronized Session addSession(Session s) {
    // An id inside the table fills its slot directly. An id equal to the length gets a table one
    // slot larger, built by ArrayUtil.add from the old table, a new empty array and the session,
    // and its result becomes the table. This method synchronizes on the manager, a different
    // monitor from sessionLock.
    if (s.id < sessions.length)
      sessions[s.id] = s;
    else {
      Session[] ss = new Session[sessions.length+1];
      sessions = (Session[])ArrayUtil.add(sessions, ss, s);
    }
    return s;
  }

  private final Session initSession(Session s) {
    Session r = addSession(s);
    return r;
  }

//////////////////////////////////////////////////////////////////
// Session Callbacks
//////////////////////////////////////////////////////////////////    
  public synchronized void sessionDisconnected(SessionEvent ev) {
    // Only logs; the slot stays filled until a state 7 event reaches sessionDestroyed.
    Session s = ev.getSession();
    System.out.println("-- [" + Sys.getTimeStampString() + "] Disconnected: " + s);
  }

  public void sessionDestroyed(SessionEvent ev) {
    // fireSessionEvent calls this last for each state 7 event, after every registered listener, so
    // those listeners still find the session in its slot; clearing the slot lets newSessionId hand
    // the id out again.
    Session s = ev.getSession();
    if (isValidSession(s.id))
      sessions[s.id] = null;
  }

  public void sessionCreated(SessionEvent ev) {
  }

  public void sessionConnected(SessionEvent ev) {
    System.out.println("-- [" + Sys.getTimeStampString() + "] Connected: " + ev.getSession());
  }

//////////////////////////////////////////////////////////////////
// Session Lookup
//////////////////////////////////////////////////////////////////

  public OfflineSession getOfflineSession(String stationName) {
    for(int i=0; i<sessions.length; i++)
      if ((sessions[i] != null) &&
        (sessions[i].mode == 4) &&
        (((OfflineSession)sessions[i]).getStationName().equals(stationName)))
        return(OfflineSession)sessions[i];
    return null;
  }


  public ClientSession getClientSession(int sessionMode, DsAddress address, DsUrl url) {
    // The cast is only reached for mode 3 entries, and the first match in slot order wins.
    for(int i=0; i<sessions.length; i++)
      if ((sessions[i] != null) &&
        (sessions[i].mode == 3) &&
        (((ClientSession)sessions[i]).isMatch(sessionMode, address, url)))
          return(ClientSession)sessions[i];
    return null;
  }

  public ClientSession getClientSessionByPhoneNumber(String number) {
    // Both numbers are reduced with fixNumber so that formatting differences do not block a match;
    // sessions without dial-up data are skipped.
    if (number == null) return null;
    String shortnumber = fixNumber(number);

    for(int i=0; i<sessions.length; i++) {
      if (sessions[i] == null) continue;
      if (sessions[i].mode != 3) continue;
      HostAccessInfo dialupInfo = sessions[i].asClient().getDialUpData();
      if (dialupInfo == null) continue;
      String knum = fixNumber(dialupInfo.getAddress());
      if (shortnumber.equals(knum)) return(ClientSession)sessions[i];
    }
    return null;
  }

  public String fixNumber(String s) {
    // Keeps only digits, '*' and '#': "(555) 123-4567" becomes "5551234567" and "+1 555*9#"
    // becomes "1555*9#". An empty string is returned as is.
    if (s.length() == 0) return s;
    StringBuffer accum = new StringBuffer(s.length());
    for(int i=0; i<s.length(); i++) {
      char ch = s.charAt(i);
      if ((Character.isDigit(ch)) || (ch == '*') || (ch == '#'))
        accum.append(ch);
    }
    return accum.toString();    
  }

  public ClientSession getClientSessionByHostSpec(String hostSpec) {
    // Without a colon, port 80 is used, so "host" matches host on port 80 and "host:8080" matches
    // port 8080; a non-numeric port throws NumberFormatException.
    int semi = hostSpec.indexOf(':');
    if (semi == -1)
      return getClientSession(hostSpec, 80);
    else
      return getClientSession(hostSpec.substring(0,semi),
        Integer.parseInt(hostSpec.substring(semi+1)));
  }

  public ClientSession getClientSessionBySwid(Swid swid) {
    return getClientSessionByStationName(swid.getStationName());
  }

  public ClientSession getClientSessionByStationName(String stationName) {
    for(int i=0; i<sessions.length; i++) {
      if (sessions[i] == null) continue;
      if (sessions[i].mode != 3) continue;
      // Sessions made from a raw url have no remote address and are skipped; the first name that
      // matches ignoring case wins.
      DsAddress sessionAddr = sessions[i].asClient().getRemoteAddress();
      if (sessionAddr == null) continue;
      String name = sessionAddr.getStationName();
      if (name.equalsIgnoreCase(stationName))
        return(ClientSession)sessions[i];
    }
    return null;
  }

  public ClientSession getClientSession(String hostName, int port) {
    for(int i=0; i<sessions.length; i++) {
      if (sessions[i] == null) continue;
      if (sessions[i].mode != 3) continue;
      // Matches on the remote url only, with the host compared ignoring case and the port exactly;
      // sessions that report no url are passed over.
      DsUrl sessionAddr = sessions[i].asClient().getRemoteUrl();
      if (sessionAddr == null) continue;
      if ((hostName.equalsIgnoreCase(sessionAddr.getHost())) &&
        (port == sessionAddr.getPort()))
          return(ClientSession)sessions[i];
    }
    return null;
  }

  public ServerSession getServerSessionByStationName(String stationName) {
    for(int i=0; i<sessions.length; i++) {
      if (sessions[i] == null) continue;
      if (sessions[i].mode != 2) continue;
      ServerSession s = sessions[i].asServer();
      // Unlike the client lookup by station name, this comparison is case-sensitive, and sessions
      // with no remote station name are skipped.
      String user = s.getRemoteStationName();
      if (user == null) continue;
      if (user.equals(stationName)) return s;
    }
    return null;
  }

  public LibrarySession getLibrarySession(DsUrl url) {
    for(int i=0; i<sessions.length; i++)
      if ((sessions[i] != null) &&
        (sessions[i].mode == 5) &&
        (((LibrarySession)sessions[i]).isMatch(url)))
          return(LibrarySession)sessions[i];
    return null;
  }

  public ActiveUserRecord[] getActiveUsers() {
    // Built under sessionLock so that no create can add a session mid-scan; the result holds one
    // record per server session, in slot order.
    synchronized(sessionLock) {
      Vector list = new Vector();
      for(int i=0; i<sessions.length; i++) {
        if (sessions[i] == null) continue;
        if (sessions[i].mode != 2) continue;
        ServerSession session = (ServerSession)sessions[i];
        list.addElement(new ActiveUserRecord(session));
      }
      ActiveUserRecord[] active = new ActiveUserRecord[list.size()];
      list.copyInto(active);
      return active;
    }
  }

  /**
  * Destroys the first server session whose remote
  * station name equals the given name, if any.
  */
  public void destroyExistingServerSession(String swid) {
    ServerSession found = null;
    // The search runs under sessionLock, but destroy runs only after the lock is released; a
    // session with no remote name never equals swid and is passed over.
    synchronized(sessionLock) {
      loop:
      for(int i=0; i<sessions.length; i++) {
        if (sessions[i] instanceof ServerSession) {
          ServerSession session = (ServerSession)sessions[i];
          String remoteSwid = session.getRemoteStationName();
          if (swid.equals(remoteSwid)) {
            found = session;
            break loop;
          }
        }
      }
    }
    
    // See if we found one and kill it
    if (found != null) {
      System.out.println("Duplicate server sessions; kill! [" + swid + "]");
      found.destroy();
    }
  }

//////////////////////////////////////////////////////////////////
// Firing Events
//////////////////////////////////////////////////////////////////

  public void addSessionListener(SessionListener l) {
    // Removing first keeps each listener in the vector once, so adding the same listener twice
    // still gives one call per event.
    removeSessionListener(l);
    sessionListeners.addElement(l);
  }

  public void removeSessionListener(SessionListener l) {
    sessionListeners.removeElement(l);
  }

  public void listSessionListeners() {
    System.out.println("SessionListeners:");
    for(int i=0; i<sessionListeners.size(); i++)
      System.out.println("   "+sessionListeners.elementAt(i));
  }
  
  public void fireSessionEvent(SessionEvent ev) {
    // A change from state 5 back to 2 is dropped, and no listener, this manager included, hears of
    // it.
    if ((ev.getOldState() == 5) && (ev.getNewState() == 2))
      return;
    
    // Listeners are called from a clone, so a listener that adds or removes listeners during its
    // call does not disturb this loop; listeners added meanwhile first hear the next event.
    Vector clone = (Vector) this.sessionListeners.clone();
    int size = clone.size();
    // The manager itself is notified after all registered listeners
    for (int i = 0; i < size + 1; i++) {
      SessionListener pl;
      if (i < size)
        pl = (SessionListener)clone.elementAt(i);
      else
        pl = this;
        
      // Each call has its own try, so a listener that throws is alerted and the rest still run.
      // Only event id 1 is handled: any other id throws inside the try and gives one alert per
      // listener. New states other than 1, 2, 6 and 7 call nothing.
      try { 
        switch (ev.getId()) {
          case 1:
            switch(ev.getNewState()) {
              case 1:
                pl.sessionCreated(ev);
                break;
              case 2:
                pl.sessionConnected(ev);
                break;
              case 6:
                pl.sessionDisconnected(ev);
                break;
              case 7:
                pl.sessionDestroyed(ev);
                break;
            }
            break;
          default:
            throw new IllegalStateException();
        }
      }
      catch(Throwable e) {
        Sys.alert(new Alert(4, "SessionManager.fireSessionEvent",
          "Error in state change callback.", e));
      }
    }
  }

//////////////////////////////////////////////////////////////////
// AddressChangeListener
//////////////////////////////////////////////////////////////////    

  public void addressChanged(String stationName, String newStationName) {
    // Only client sessions whose remote station name matches ignoring case and that are in state 4
    // move to state 3, which ConnectionManager connects on its next pass instead of waiting for
    // its 30-second signal check.
    for(int i=0; i<sessions.length; i++) {
      if (sessions[i] == null) continue;
      if (sessions[i].mode != 3) continue;
      ClientSession session = sessions[i].asClient();
      DsAddress addr = session.getRemoteAddress();
      if (addr == null) continue;
      if (!addr.getStationName().equalsIgnoreCase(stationName)) continue;
      if (sessions[i].getState() == 4)
        sessions[i].setState(3);
    }
  }

  public void doAddressBookChange(DsAddressBook book) {
    // Passes the book to every client session in the table; sessions of other modes are left
    // alone.
    for(int i=0; i<sessions.length; i++) {
      Session session = sessions[i];
      if ((session != null) && (session.mode == 3))
        session.asClient().doAddressBookChange(book);
    }
  }

//////////////////////////////////////////////////////////////////
// Datax
//////////////////////////////////////////////////////////////////

  class DxClientConnectionListener implements DxConnectionListener {
    public void connected(DxConnectionEvent event) {
    }
    
    /**
     * Finds the session whose id equals the exchange id and disconnects it with the event's error,
     * or with the session's last error when the event has none; only the first match is handled.
     */
    public void disconnected(DxConnectionEvent event) {
      DxExchange exchange = event.getExchange();
      for (int i=0; i<sessions.length; i++) {
        if (sessions[i] != null && sessions[i].id == exchange.id)
        {
          Throwable error =  event.getError();
          if (error == null) 
            error = sessions[i].asClient().getLastError();
  
          sessions[i].asClient().disconnect(error);
          break;
        } 
      }
    }
  }
  
  class DxServerConnectionListener implements DxConnectionListener {
    /**
     * Binds a new incoming exchange to a server session. Without a serverSessionId attribute, a
     * new session is created for the exchange's user; with one, the session of that id is reused
     * after checking that it belongs to the same user. Any failure, including the
     * SecurityException below or an unknown id, is alerted and leaves the exchange unbound.
     */
    public void connected(DxConnectionEvent event) {
      ServerSession serverSession = null;
      try {
        DxExchange exchange = event.getExchange();
      
        DxInteger id = (DxInteger)exchange.getRemoteAttribute("serverSessionId");
        DxObject vmType = exchange.getRemoteAttribute("vmType");
        DxObject stationName = exchange.getRemoteAttribute("stationName");
        
        if (id == null) {
          Node station = Sys.station();
          Session stationSession = station.session();
  
          DsUser user = stationSession.prism().getUser(exchange.getUser());
          String remoteHostName = exchange.getRemoteHostName();
  
          // The full constructor is used only when both attributes are present; for VM type 0, any
          // server session that this station already holds is destroyed first, so the new session
          // replaces it.
          if (vmType != null && stationName != null) {
            // A VM of type 0 replaces any existing session from the same station
            if (vmType.getInt() == 0)
              destroyExistingServerSession(stationName.getString());
  
            serverSession = 
              createServerSession(
                station.session(), user, remoteHostName, vmType.getInt(), stationName.getString());
            
          } else {
            // Not all attributes present, create a basic session
            serverSession = 
              createServerSession(station.session(), user, remoteHostName);
            if (vmType != null)   
              serverSession.setRemoteVmType(vmType.getInt());
              
            if (stationName != null)
              serverSession.setRemoteStationName(stationName.getString());
            
          }
        } 
        else {
          // session() throws for an unknown id, and that exception ends in the alert below.
          serverSession = session(id.getInt()).asServer();
          // Only the session's own user may bind this exchange to it
          if (!serverSession.belongsTo(Sys.station().session().prism().getUser(exchange.getUser())))
            throw new SecurityException("Session does not belong to user");
          if (vmType != null)
            serverSession.setRemoteVmType(vmType.getInt());
            
          if (stationName != null)
            serverSession.setRemoteStationName(stationName.getString());
        }
        
        // Setting the exchange id to the session id and storing the exchange on the session are
        // what later disconnect handling matches on.
        exchange.id = serverSession.id;
        serverSession.dxExchange = exchange;
        System.out.println("-- [" + Sys.getTimeStampString() + "] Opened " + serverSession);
      }
      catch (Exception x) {
        Sys.alert(new Alert(4, 
          "SessionManager", 
          "Cannot handle datax connect", x));
      }
    }
    
    public void disconnected(DxConnectionEvent event) {
      // Works on the packed snapshot from getServerSessions, so the first null marks its end; the
      // exchange is compared by identity with the one stored at connect time.
      ServerSession[] serverSessions = getServerSessions();
      for (int i=0; i<serverSessions.length; i++) {
        ServerSession serverSession = serverSessions[i];
        if (serverSession == null) break;
        if (serverSession.dxExchange == event.getExchange()) {
          System.out.println("-- [" + Sys.getTimeStampString() + "] Closed " + serverSession);
          serverSession.destroy();
          break;
        }
      }
    }
  }

//////////////////////////////////////////////////////////////////
// Accessors
//////////////////////////////////////////////////////////////////
    
  public final DxServer dxServer() { return dxServer; }
  public final DxClient dxClient() { return dxClient; }

//////////////////////////////////////////////////////////////////
// Diagnostics
//////////////////////////////////////////////////////////////////
  
  public void writeSessionSummary(HttpServletResponse res)
    throws IOException {
    FacetValues v = new FacetValues(4);
    try {
      res.setContentType("text/plain");
  
      PrintWriter out = res.getWriter();
      out.println("*** Session Summary: " + DsDateTime.currentDateTime() + " ***\n");

      out.println("stationName=" + ((Node)Sys.station()).getName());
      out.println("release=" + Nre.getCoreRelease());
      out.println("hostname=" + Sys.net().getLocalHostName());

      out.println("\n=================================================");
      out.println("Session Manager");
      out.println("=================================================");
      
      out.print("State  : ");
      // Any other smState value prints nothing after the label.
      switch(smState) {
        case SM_UNKNOWN: out.println("unknown"); break;
        case SM_RECONNECT_WAIT: out.println("normal wait"); break;
        case SM_PROCESSING: out.println("processing"); break;
        case SM_CONNECTING: out.println("connecting"); break;
        case SM_DISCONNECTING: out.println("disconnecting"); break;
      }

      out.print("Session: ");
      if (currentSession == null)
        out.println("none");
      else
        out.println(((Session)currentSession).id);
        
      out.println("\n=================================================");
      out.println("Timeouts");
      out.println("=================================================");

      // The timeouts are held in milliseconds: 30000 prints as 30 sec, and integer division drops
      // any remainder.
      out.println("connect: " + Sys.getConnectionTimeout()/1000 + " sec");
      out.println("read   : " + Sys.getReadTimeout()/1000 + " sec");
      
      boolean wroteOne = false;
      out.println("\n=================================================");
      out.println("Client Sessions");
      out.println("=================================================");
      // Mode 3 entries are dumped as client sessions and mode 2 entries below as server sessions;
      // when none is found, a blank line stands in for the list.
      for(int i=0; i<sessions.length; i++)
        if ((sessions[i] != null) && (sessions[i].mode == 3)) {
          wroteOne = true;
          ClientSession client = (ClientSession)sessions[i];
          dumpClientSession(out, client);
          out.println();
        }
      if (!wroteOne) out.println();
  
      wroteOne = false;
      out.println("=================================================");
      out.println("Server Sessions");
      out.println("=================================================");
      for(int i=0; i<sessions.length; i++)
        if ((sessions[i] != null) && (sessions[i].mode == 2)) {
          wroteOne = true;
          ServerSession server = sessions[i].asServer();
          dumpServerSession(out, server);
          out.println();
        }
      if (!wroteOne) out.println();
  
      wroteOne = false;
      out.println("=================================================");
      out.println("Connecting Threads");
      out.println("=================================================");
      Nre.socket().dumpThreadTable(out);
      out.println();
    }
    catch (Exception ex) {
    	// Any failure is printed to standard error only, so the response may stop partway through
    	// the summary.
    	ex.printStackTrace();
    }
  }
  
  public void writeSessionDetails(HttpServletRequest req, HttpServletResponse res)
    throws IOException {

    // The session id is the last path segment of the request URI, so a request ending in
    // /sessions/3 shows session 3. A non-numeric segment throws NumberFormatException, and an
    // unknown id throws from session() before any output is written.
    String path = req.getRequestURI();
    int index = path.lastIndexOf('/');
    String idStr = path.substring(index+1);
    int sessionId = Integer.parseInt(idStr);
    Session session = session(sessionId);

    res.setContentType("text/html; charset=UTF-8");
  
    PrintWriter writer = res.getWriter();
    writer.println("<h3>Session " + sessionId+"</h3>");
    writer.println("<pre>");

    // The dump is built in a buffer first so that all of it can be escaped in one pass before it
    // reaches the response.
    StringWriter buffer = new StringWriter();
    PrintWriter dump = new PrintWriter(buffer);
    if (session instanceof ServerSession) {
      ServerSession s = (ServerSession)session;
      dumpServerSession(dump, s);
    }
    else if (session instanceof ClientSession) {
      ClientSession s = (ClientSession)session;
      dumpClientSession(dump, s);
    }
    else
      dump.println("Unknown session: " + sessionId + " -> " + session);
    dump.flush();

    // Escape the dump so remote names cannot inject markup
    writer.print(escapeHtml(buffer.toString()));
    writer.println("</pre>");
  }

  private static String escapeHtml(String text) {
    // Replaces <, > and & with their entities, so "a<b & c" becomes "a&lt;b &amp; c"; quotes and
    // all other characters pass through unchanged.
    StringBuffer escaped = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      if (ch == '<') escaped.append("&lt;");
      else if (ch == '>') escaped.append("&gt;");
      else if (ch == '&') escaped.append("&amp;");
      else escaped.append(ch);
    }
    return escaped.toString();
  }


  public void dumpClientSession(PrintWriter out, ClientSession client) {
    FacetValues v = new FacetValues(4);

    DsAddress addr = client.getRemoteAddress();
    out.print(((Session)client).id + ": ");
    if (addr == null) {
      // A session made from a raw url has no address; show its url without the password
      DsUrl url = client.getRemoteUrl();
      out.println(url.toString(null, false));
      out.println("  User                  : " + url.getUserName());
    }
    else {
      out.println(addr.getStationName() + " @ " + addr.getHostAddress());
      out.println("  User                  : " + addr.getUserName());
    }
    out.println("  State                 : " + Session.stateToString(((Session)client).getState()));
    out.println("  Interest              : " + client.getInterestCount());
    out.println("  Connecting state      : " + client.getConnectingState());
    out.print("  Last connect attempt  : ");
    // Each timestamp field that is 0 prints as never; any other value is formatted through
    // DsDateTime with the same facet values.
    if (client.lastAttempt == 0)
      out.println("never");
    else {
      DsDateTime dt = new DsDateTime(client.lastAttempt);
      out.println(dt.toString(v));
    }
    out.print("  Last connect          : ");
    if (client.lastConnect == 0)
      out.println("never");
    else {
      DsDateTime dt = new DsDateTime(client.lastConnect);
      out.println(dt.toString(v));
    }
    out.print("  Connect error         : ");
    Throwable t = client.getLastError();
    if (t == null)
      out.println("none");
    else
      out.println(t.getMessage());
    
    out.print("  Last disconnect       : ");
    if (client.lastDisconnect == 0)
      out.println("never");
    else {
      DsDateTime dt = new DsDateTime(client.lastDisconnect);
      out.println(dt.toString(v));
    }
    out.print("  Last Message Sending  : ");
    if (client.lastSendingTime == 0)
      out.println("never");
    else {
      DsDateTime dt = new DsDateTime(client.lastSendingTime);
      out.println(dt.toString(v));
    }
    out.print("  Last Message Sent     : ");
    if (client.lastSentTime == 0)
      out.println("never");
    else {
      DsDateTime dt = new DsDateTime(client.lastSentTime);
      out.println(dt.toString(v));
    }
    out.print("  Last Message Receiving: ");
    if (client.lastReceivingTime == 0)
      out.println("never");
    else {
      DsDateTime dt = new DsDateTime(client.lastReceivingTime);
      out.println(dt.toString(v));
    }
    out.print("  Last Message Received : ");
    if (client.lastReceivedTime == 0)
      out.println("never");
    else {
      DsDateTime dt = new DsDateTime(client.lastReceivedTime);
      out.println(dt.toString(v));
    }
    out.print("  Send Queue Size       : ");
    if (client.datax == null )
      out.println("null");
    else out.println(client.datax.getSendQueueDebug());
    
    out.print("  Session Timeouts      : ");
    
    out.print("send=" +  client.sendTimeoutCount + ", ");
    out.println("recv=" + client.recvTimeoutCount);

    DxExchange dxExchange = client.datax;
    out.println("  DxExchange            : " + dxExchange );
    if (client.datax != null) {
      // A line is flagged when the exchange's message listener is not this client session; each
      // connection listener on the exchange is then listed.
      if (dxExchange.getMessageListener() != client)
        out.println(" INSANE DxMessageListener");
       
      DxConnectionListener[] list = dxExchange.getConnectionListeners();
      out.println("  DxExchange.connectionListeners length=" + list.length);
      for (int i=0; i<list.length; i++)
        out.println("    connectionListener[" + i + "] " + list[i]);
    }
  }

  public void dumpServerSession(PrintWriter out, ServerSession server) {
    out.print(server.id + ": ");
    out.println(server.getRemoteDescription());
    out.println("  Host      : " + server.getRemoteHostName());
    out.println("  User      : " + server.getUser().getUserName());
    out.println("  Logon time: " + new DsDateTime(server.getLogonTime())
      .toString(new FacetValues(4)));
  }

//////////////////////////////////////////////////////////////////
// Inner Classes
//////////////////////////////////////////////////////////////////

  protected static class ConnectionManager extends Thread {
    /**
     * Each pass waits on the thread's own monitor for up to RECONNECT_INTERVAL, or until
     * wakeConnectionManager or kill notifies it, and then walks every mode 3 session. smState and
     * currentSession are set along the way so writeSessionSummary can show what the thread is
     * doing.
     */
    public void run() {
      while(alive) {
      
        synchronized(this) {
          try {
            manager.currentSession = null;
            manager.smState = SM_RECONNECT_WAIT;
            this.wait(RECONNECT_INTERVAL);
            manager.smState = SM_PROCESSING;
          }
          catch (InterruptedException ex) {
          }
        }
        
        // kill clears alive before it notifies, so a wake from kill ends the thread here instead
        // of starting a pass; alive is checked again before each session.
        if (!alive) return;
        
        long now = Nre.ticks();
        // The timeout checks compare Nre tick counts, while the signal and disconnect-time checks
        // below use System.currentTimeMillis.
        long sessTimeout = Sys.getSessionTimeout();

        for(int i=0; i<manager.sessions.length; i++) {
          
          // Check if we're asked to die
          if (!alive) return;
          
          // Make sure it is a valid client session
          if (manager.sessions[i] == null) continue;
          if (manager.sessions[i].mode != 3) continue;
          // Any throwable from one session is swallowed, so the pass goes on to the next slot.
          try {
            ClientSession s = manager.sessions[i].asClient();
            manager.currentSession = s;

            // Check timeouts of connected sessions (state 2)
            int state = ((Session)s).getState();
            if (state == 2) {
              // The check is skipped while the tick count is still below the timeout value. The
              // send side is tested first: with a timeout of 60000 and now at 200000, a last send
              // at 130000 is 70000 old and disconnects for send even if a receive was recent, and
              // the session gets nothing more this pass.
              if (now >= sessTimeout) {
                if ((now - s.lastSentTicks) > sessTimeout) {
                  s.sendTimeoutCount++;
                  s.disconnect(new IOException("Session send time expired."));
                  continue;
                }
                else if ((now - s.lastReceivedTicks) > sessTimeout) {
                  s.recvTimeoutCount++;
                  s.disconnect(new IOException("Session receive time expired."));
                  continue;
                }
              }
            }

            // Skip sessions in states 2, 1 and 7
            if ((state == 2) ||
              (state == 1) ||
              (state == 7))
                continue;

            // State 4: retry once no signal for 30 seconds
            if (state == 4) {
              long msTime = System.currentTimeMillis();
              if (msTime - s.lastSignal > (1000 * 30)) {
                // A failed connect is ignored, and the session is checked again on a later pass.
                try { 
                  s.connect(); 
                } 
                catch(Exception e) {
                }
              }
            }
              
            // State 3: connect now
            else if (state == 3) {
              try {
                // If connect throws, the catch leaves smState at SM_CONNECTING until the next
                // assignment.
                manager.smState =  SM_CONNECTING;
                s.connect();
                manager.smState = SM_PROCESSING;
              }
              catch(Exception e) { }
            }
              
            // State 5: close once the disconnect time has passed
            else if (state == 5) {
              if (System.currentTimeMillis() > s.getDisconnectTime()) {
                manager.smState = SM_DISCONNECTING;
                s.disconnect(null, null, true);
                manager.smState = SM_PROCESSING;
              }
            }
                
            // State 6 with reconnect type 0: move to state 3 and revisit this session
            if (state == 6) {
              if (s.getReconnectType() == 0) {
                ((Session)s).setState(3);
                // Decrementing i makes the loop's i++ land on the same slot, so the session is
                // read again in state 3 and connected in this same pass rather than the next.
                i--; continue;
              }
            }
          }
          catch(Throwable x) { }
        }
      }
    }

    public void kill() {
      // kill returns at once after the notify and does not wait for the thread to finish its
      // current pass.
      alive = false;
      synchronized(this) { this.notifyAll(); }
    }
    
    ConnectionManager(SessionManager manager) {
      this.manager = manager;
      alive = true;
    }
    
    private boolean alive;
    private final SessionManager manager;
    
  }

}
