/*
 * Manages one outgoing connection from this VM to a remote station, optionally over a dial-up
 * link, on behalf of any number of interested callers. connect() runs the attempt: it optionally
 * dials through the "dialup" driver, then doConnect opens the channels for the connection type,
 * and failures feed a retry countdown in connectWait. Type 0 opens a compatibility ping, a request
 * channel, an event channel and a datax exchange in that order, while types 1 and 2 open only the
 * datax exchange. The interest list sets the highest reconnect level, and disconnect(...) either
 * schedules a lingering disconnect or tears down through doDisconnect. For type 1 with dial-up
 * data, two timers cap how long a connection stays open and how soon the next one may start.
 */
package tridium.foundation;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import tridium.datax.net.DxExchange;
import tridium.datax.net.DxMessageListener;
import tridium.datax.types.DxInteger;
import tridium.datax.types.DxString;
import tridium.foundation.dataspecies.DsAddress;
import tridium.foundation.dataspecies.DsAddressBook;
import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.dataspecies.DsUser;
import tridium.foundation.dataspecies.DsUserList;
import tridium.foundation.net.THttpConnection;
import tridium.foundation.net.THttpException;
import tridium.foundation.node.Node;
import tridium.foundation.prism.EventClient;
import tridium.foundation.prism.Prism;
import tridium.foundation.prism.RequestClient;
import tridium.nre.LicenseException;
import tridium.nre.Nre;
import tridium.nre.Release;
import tridium.nre.Repository;
import tridium.nre.drivers.DialUpDriver;
import tridium.nre.drivers.TimerListener;
import tridium.nre.net.HttpConnection;
import tridium.nre.util.AuthorizationData;
import tridium.nre.util.AuthorizationDataSource;
import tridium.nre.util.TimeZoneDb;

public class ClientSession
         extends Session
         implements TimerListener, DxMessageListener
{
  /**
   * Step codes kept in connState and turned into text by getConnectingState; they are separate
   * from the session state passed to setState.
   */
  public static final int CS_NONE                = 0;
  public static final int CS_PROCESSING          = 1;
  public static final int CS_CONNECT_WAIT        = 2;
  public static final int CS_DIALING             = 3;
  public static final int CS_CHECK_COMP          = 4;
  public static final int CS_OPEN_REQ_CONN       = 5;
  public static final int CS_OPEN_EVT_CONN       = 6;
  public static final int CS_OPEN_DATAX_CONN     = 7;
  public static final int CS_CONNECTED           = 8;
  public static final int CS_DISCONNECTING       = 9;

  /**
   * Milliseconds added to the current time to get disconnectTime when the last interested caller
   * leaves.
   */
  public static final int DISCONNECT_LINGER = 15 * 1000;

  /**
   * Ten minutes (600000 ms) is the longest a type 1 dial-up connection stays open; 300000 ms (five
   * minutes) is how long new connects stay blocked after it is torn down.
   */
  public static final long MAX_DIAL_OUT = 600 * 1000L;
  public static final long MIN_DISCONNECT = 300 * 1000;

  /**
   * Setup shared by the constructors.
   */
  private final void common(int connectionType, DsAddress address, DsUrl url)
  {
    // One Random is created on first use and shared by every instance; connect uses it to spread
    // out retries after failures.
    if (rand == null)
      rand = new Random();

    // Incremented here and decremented in finalize, so count is the number of instances built and
    // not yet finalized.
    count++;

    // doDisconnect sets prism to null, and doConnect rebuilds it only for connection type 0.
    this.prism = new Prism(Sys.getVmType(), 3, this);
    this.connectionType = connectionType;
    this.address = address;
    this.url = url;
    this.isConnected = false;
    // Private monitor that serializes the disconnect(...) paths; they take it before the object
    // monitor.
    this.disconnectSync = new Object();
  }

  public void finalize()
  {
    count--;
  }

////////////////////////////////////////////////////////////////
// access
////////////////////////////////////////////////////////////////

  public synchronized boolean isConnected()
  {
    return isConnected;
  }

  public long getLastConnectAttempt()
  {
    return lastAttempt;
  }

  public long getLastConnectTime()
  {
    return lastConnect;
  }

  public Throwable getLastError()
  {
    return lastError;
  }

////////////////////////////////////////////////////////////////
// redirect
////////////////////////////////////////////////////////////////

  private final void redirect(URL url)
  {
    // keep username and password
    DsUrl url1 = this.url;

    // The new URL comes from the redirect, but the user name and password are copied over from the
    // previous URL.
    this.url = DsUrl.fromJavaUrl(url);
    this.url.setUserName(url1.getUserName());
    this.url.setPassword(url1.getPassword());

    // The old repository is closed before the new one is opened; if opening fails, only an alert
    // is raised and url still points at the redirect target.
    try
    {
      // unregister from the old url
      if (repository != null)
        Nre.closeRepository(repository);

      // open repository for the new url
      repository = Nre.openRepository(url);
      // A repository that already has an authorization source keeps it; otherwise it gets fixed
      // credentials from the updated url.
      if (!repository.hasAuthorizationDataSource())
        repository.setAuthorizationDataSource(
            new FixedAuthDataSource(this.url.getUserName(), this.url.getPassword())
        );
    }
    catch(Exception err)
    {
      Sys.alert(new Alert(20, "ClientSession.redirect", "Cannot redirect repository.", err));
    }
  }

  /**
   * Returns the same user name and password for every host, port, realm and scheme it is asked
   * about.
   */
  public class FixedAuthDataSource implements AuthorizationDataSource
  {
    String userName;
    String password;

    public AuthorizationData getAuthorizationData(String host, int port, String realm, String scheme)
    {
      return new AuthorizationData(
          userName,
          password
        );
    }

    public FixedAuthDataSource(String userName, String password)
    {
      this.userName = userName;
      this.password = password;
    }
  }

////////////////////////////////////////////////////////////////
// connect
////////////////////////////////////////////////////////////////

  public boolean connect(Object who, int reconnect) throws Exception
  {
    invalidState(7);

    // A null caller connects without adding an interest entry; otherwise addInterest may raise the
    // session's reconnect level.
    if (who != null)
      addInterest(who, reconnect);

    return connect();
  }

  /**
   * Asks for a connection without blocking. It returns true only when already connected; otherwise
   * it sets state 3, wakes the connection manager and returns false.
   */
  public boolean connectAsync(Object who, int reconnect)
  {
    invalidState(7);

    if (connectionType == 0)
      throw new IllegalStateException("connectAsync not allowed in FUI");

    if (who != null)
      addInterest(who, reconnect);

    // A lingering disconnect (state 5) is cancelled, putting the session back in state 2 before
    // the connected check.
    if (getState() == 5)
      abortDisconnect();

    if (isConnected())
      return true;

    // State 3 is what this method sets before waking the connection manager, so a repeat call
    // returns false without waking it again.
    if (getState() == 3)
      return false;

    setState(3);

    // notify connection manager to drive connection
    Sys.sm().wakeConnectionManager();

    return false;
  }

  /**
   * Returns true only when connected at the end of the call. It returns false when the attempt is
   * skipped (already running, blocked by the reconnect timer, counting down, early after startup,
   * cancelled by the user, or a license conflict without reconnect level -2), and it throws on
   * other failures.
   */
  boolean connect() throws Exception
  {
    // Both tick stamps are reset at the start of each attempt, so idle time is measured from here.
    lastSentTicks = lastReceivedTicks = Nre.ticks();

    // inConnect is a plain flag, not a lock; a second call while an attempt is in progress returns
    // false, and finally clears the flag on every exit.
    if (inConnect)
      return false;

    inConnect = true;
    try
    {
      // canConnect is false only while the reconnect timer started by doDisconnect is pending;
      // timerExpired sets it back to true.
      if (canConnect == false)
        return false;

      // connectWait counts calls, not time. With connectWait = 3, three calls return false in
      // CS_CONNECT_WAIT and the fourth goes on to connect.
      if (connectWait > 0)
      {
        connState = CS_CONNECT_WAIT;
        connectWait--;
        return false;
      }

      connState = CS_PROCESSING;

      if (getState() == 5)
        abortDisconnect();

      if (isConnected())
      {
        connState = CS_CONNECTED;
        return true;
      }

      lastAttempt = System.currentTimeMillis();

////////////////////////////////////////////////////////////////
// dialup setup
////////////////////////////////////////////////////////////////

      DialUpDriver dialup = null;

      // set up hostname/port from url
      if (this.address != null)
      {
        // When an address is present, dial-up and station access data are reloaded from it on each
        // attempt, replacing values given to the constructor.
        dialUpData = address.getDialUpData();
        stationAccess = address.getStationAccessInfo();
      }

      if (dialUpData != null)
      {
        // Dial-up attempts return false until 30000 ticks have passed since the session manager's
        // startTicks.
        if (Nre.ticks() - Sys.sm().startTicks < 30 * 1000)
        {
          return false;
        }

        // username and password are handled via a GUI for dialing out
        dialUpData.getAddress();
        // Each value is fetched in turn, and the attempt ends with false as soon as the data
        // reports cancellation; the values are then read again into locals.
        if (dialUpData.isCancelled()) return false;
        dialUpData.getUserName();
        if (dialUpData.isCancelled()) return false;
        dialUpData.getPassword();
        if (dialUpData.isCancelled()) return false;
        dialUpData.getArg();

        String modemAddr = dialUpData.getAddress();
        String modemUserName = dialUpData.getUserName();
        String modemPassword = dialUpData.getPassword();
        String stationUserName = dialUpData.getArg();

        dialup = (DialUpDriver)Nre.driver("dialup");

        connState = CS_DIALING;

        boolean ok = dialup.connect(modemAddr, modemUserName, modemPassword);
        if (ok == false)
        {
          // doDisconnect(false) runs the full teardown even though isConnected was never set, and
          // it hangs up the dial-up driver because dialUpData is non-null.
          doDisconnect(false);
          TException err = new TException(dialup.getLastError());
          if (this.reconnect == -2)
          {
            destroy();
          }
          // Jitter gives a wait of 2 to 6 calls: nextFloat 0.7 gives 5.0 × 0.7 = 3.5, which
          // truncates to 3, plus 2 makes 5.
          connectWait = (int)(5.0F * rand.nextFloat()) + 2;
          connState = CS_CONNECT_WAIT;
          this.lastError = err;
          throw err;
        }

        // A user name from the dial-up argument is written into stationAccess; without one, the
        // name stored in stationAccess is used.
        if (stationUserName == null)
          stationUserName = stationAccess.getUserName();
        else
          stationAccess.setUserName(stationUserName);

        // The port starts at 80 and is replaced only if stationAccess.getAddress() parses as an
        // integer; "8080" gives 8080, and any text that fails to parse leaves 80.
        int port = 80;
        String portStr = null;
        try
        {
          portStr = this.stationAccess.getAddress();
          port = Integer.parseInt(portStr);
        }
        catch(Exception err)
        {
        }

        if (stationAccess.isCancelled()) { dialup.disconnect(); return false; }
        if (stationAccess.isCancelled()) { dialup.disconnect(); return false; }
        String stationPassword = stationAccess.getPassword();
        if (stationAccess.isCancelled()) { dialup.disconnect(); return false; }

        // Replaces url with an http URL that holds the station credentials, the dial-up peer's IP
        // and the port, resolved against the current remote URL, so doConnect and getRemoteUrl use
        // the dialed address.
        url = DsUrl.getAbsoluteUrl(
                                   new DsUrl("http", stationUserName, stationPassword, dialup.getRemoteIpAddress(), port, null, null),
                                   this.getRemoteUrl()
                                  );
      }

      // dialup complete, continue as before.
      try
      {
        // On success the retry countdown is cleared, license alerts are armed again and lastError
        // is reset.
        doConnect();
        connectWait = 0;
        reportLicenseError = true;
        this.lastError = null;
      }
      catch(LicenseException err)
      {
        // we don't want to report this too often...only the first time
        if (Sys.getVmType() != 1 && reportLicenseError)
        {
          // The license alert fires once per run of failures (never on VM type 1) and is armed
          // again by the next successful connect.
          Sys.alert(new Alert(4, "ClientSession.connect", "License conflict with " + getRemoteAddress() + ".", err));
          reportLicenseError = false;
        }

        doDisconnect(false);

        this.lastError = err;
        // After a license conflict the next 60 connect calls return false before another attempt.
        this.connectWait = 60;

        // Only reconnect level -2 sees the license exception; other levels get a quiet false and
        // keep retrying after the wait.
        if (this.reconnect == -2)
          throw err;
        else
          return false;
      }

      catch(Exception err)
      {
        // Random jitter is added only after a dial-up failure; otherwise connectWait keeps its
        // value, which doConnect sets to 60 on a station name mismatch.
        if (dialup != null)
        {
          connectWait = (int)(5.0F * rand.nextFloat()) + 2;
        }

        // if cannot make initial connection
        // flush prism and throw error
        doDisconnect(false);
        // At reconnect level -2 the session is destroyed before the error is thrown back to the
        // caller.
        if (this.reconnect == -2)
          destroy();

        this.lastError = err;
        throw err;
      }

      // connected.
      connState = CS_CONNECTED;

      lastSentTicks = lastReceivedTicks = Nre.ticks();

      // we have successfully connected.
      setState(2);

      // if this is my first connection to a dialin server
      // we only maintain the connection for N minutes
      if (connectionType==1 && dialUpData!=null)
      {
        // A type 1 dial-up connection gets a disconnect timer for MAX_DIAL_OUT, and any pending
        // reconnect timer is cancelled so its expiry can't change canConnect later.
        disconnectId = Nre.timers().addTimer(this, MAX_DIAL_OUT);

        if (reconnectId!=-1)
        {
          Nre.timers().cancelTimer(reconnectId);
          reconnectId = -1;
        }
      }

      return true;
    }
    finally
    {
      inConnect = false;
    }
  }

////////////////////////////////////////////////////////////////
// connect
////////////////////////////////////////////////////////////////

  private final synchronized void doConnect()
    throws Exception
  {
    // perform steps in client connection process.
    if (this.connectionType == 0)
    {
      // The prism is rebuilt here because doDisconnect sets it to null. The request channel must
      // open before the event channel, because the event handshake uses the request's server
      // session id.
      if (this.prism == null)
        this.prism = new Prism(Sys.getVmType(), 3, this);
      checkCompatibility(getRemoteUrl());
      openRequestConnection(getRemoteUrl());
      openEventConnection(getRemoteUrl());
      openDataxConnection(getRemoteUrl());
      // The station node's property 15 is read as the user list, and the session user is the entry
      // matching the URL's user name.
      DsUserList users =
        (DsUserList)((Node)prism.getStation()).get(
            15
        );
      setUser(users.getUser(getRemoteUrl().getUserName()));
    }
    else
    if (this.connectionType == 1 ||
        this.connectionType == 2)
    {
      // Types 1 and 2 open only the datax exchange, so request and event stay null and no
      // serverSessionId is sent.
      openDataxConnection(getRemoteUrl());
    }
    else
      throw new IllegalStateException("Unknown connection type");

    // here we verify that the station name reported in the
    // datax context is the same as the one in the known address
    String stationName = null;
    if (getRemoteAddress() != null)
      stationName = getRemoteAddress().getStationName();

    // The check runs only when both names are known. A mismatch sets a 60-call wait and throws,
    // and connect then tears the connection down.
    if (stationName != null && remoteStationName != null &&
        !stationName.equalsIgnoreCase(remoteStationName))
    {
      connectWait = 60;
      throw new NameMismatchException(stationName, remoteStationName);
    }

    // The cached station name is returned by getStationName only when there is no address.
    if (this.prism != null && this.prism.getStation() != null)
      this.stationName = ((Node)prism.getStation()).getName();

    this.lastConnect = System.currentTimeMillis();
    // isConnected becomes true only after every step has succeeded; any exception before this
    // leaves it false.
    this.isConnected = true;
  }

////////////////////////////////////////////////////////////////
// disconnect
////////////////////////////////////////////////////////////////

  public void disconnect(Object who)
  {
    disconnect(who, null, false);
  }

  public void disconnect(Throwable lastError)
  {
    disconnect(null, lastError, false);
  }

  public void disconnect(Object who, Throwable lastError, boolean force)
  {
    // Lock order is disconnectSync first, then this. The interest check is done under the object
    // lock, and the teardown runs outside it.
    synchronized(disconnectSync)
    {
      boolean noInterest = false;
      synchronized(this)
      {
        if (who != null)
          removeInterest(who);

        noInterest = this.interestList == null || this.interestList.size() == 0;
      }

      // A plain disconnect without an error does not close anything. When no interest remains, it
      // sets state 5 and a disconnectTime DISCONNECT_LINGER from now, and abortDisconnect can
      // still cancel that.
      if (lastError == null && force == false)
      {
        this.lastError = null;
        if (noInterest)
        {
          disconnectTime = System.currentTimeMillis() + DISCONNECT_LINGER;
          connState = CS_DISCONNECTING;
          setState(5);
        }
      }
      else
      {
        // An error or a forced call tears down at once, but only when connected, then sets state 6
        // with the error.
        if (isConnected())
        {
          this.lastError = lastError;
          doDisconnect(true);
          this.setState(6, lastError);
        }
      }
    }
  }

  protected void doDisconnect()
  {
    doDisconnect(true);
  }

  /**
   * Tears the connection down; when the flag is set, only if currently connected.
   */
  protected void doDisconnect(boolean isConnected)
  {
    // connState is reset and the dial-up line is dropped before the connected check, so those two
    // steps run even when nothing else does.
    connState = CS_NONE;

    if (dialUpData != null)
    {
      DialUpDriver dialup = (DialUpDriver)Nre.driver("dialup");
      dialup.disconnect();
    }

    // A true flag skips the rest when already disconnected. connect passes false because
    // isConnected is not yet set during a failed attempt.
    if (isConnected && !this.isConnected)
      return;

    this.isConnected = false;

    // Each resource is closed in its own try, so a failure in one close does not stop the others;
    // only a datax close failure is printed.
    try
    {
      if (prism != null) prism.shutdown();
    }
    catch(Exception err)
    {
    }

    try
    {
      if (request != null) request.close();
    }
    catch(Exception err)
    {
    }

    try
    {
      if (event != null) event.close();
    }
    catch(Exception err)
    {
    }

    try
    {
      if (datax != null)
      {
        // last disconnect time immediately before close
        lastDisconnect = System.currentTimeMillis();
        // Detaching the listener first stops further message callbacks from this exchange.
        datax.setMessageListener(null);
        datax.close(null);
      }
    }
    catch(Exception err)
    {
      err.printStackTrace();
    }

    // set all references to null
    this.prism = null;
    this.request = null;
    this.event = null;
    this.datax = null;

    // dialup lifecycle, schedule future reconnect
    if (this.connectionType == 1 && dialUpData != null)
    {
      // Runs only when no reconnect timer is pending. It cancels the dial-out cap timer, blocks
      // connect and starts a reconnect timer that re-enables it after MIN_DISCONNECT.
      if (this.reconnectId == -1)
      {
        if (this.disconnectId != -1)
        {
          Nre.timers().cancelTimer(this.disconnectId);
          this.disconnectId = -1;
        }

        // block new connections until the reconnect timer expires
        this.canConnect = false;
        this.reconnectId = Nre.timers().addTimer(this, MIN_DISCONNECT);
      }
    }
  }

  public void abortDisconnect()
  {
    if (getState() == 5)
    {
      setState(2);
      // Long.MAX_VALUE is the "no disconnect scheduled" value that disconnectTime also starts
      // with.
      this.disconnectTime = Long.MAX_VALUE;
    }
  }

  public long getDisconnectTime()
  {
    return this.disconnectTime;
  }

////////////////////////////////////////////////////////////////
// end
////////////////////////////////////////////////////////////////

  /**
   * doDestroy - Called when session shutdown completely.
   */
  public void doDestroy(Throwable err)
    throws Exception
  {
    // Both timers are cancelled before the forced disconnect, so neither can fire on a destroyed
    // session or re-enable connect.
    if (this.disconnectId != -1)
    {
      Nre.timers().cancelTimer(this.disconnectId);
      this.disconnectId = -1;
    }

    if (this.reconnectId != -1)
    {
      Nre.timers().cancelTimer(this.reconnectId);
      this.reconnectId = -1;
    }

    disconnect(null, err, true);
  }

  /**
   * signal to shutdown the station session immediately.
   */
  public void error(Throwable err)
  {
    // Forces an immediate teardown and records err as lastError, whatever interest remains.
    disconnect(null, err, true);
  }

////////////////////////////////////////////////////////////////
// interest
////////////////////////////////////////////////////////////////

  public synchronized void addInterest(Object who, int reconnect)
  {
    // Callers are matched by identity (==). An existing caller gets its level replaced instead of
    // a second entry.
    if (this.interestList == null)
      this.interestList = new Vector(2);

    Interested i = null;
    for(int idx=0; idx<this.interestList.size(); idx++)
    {
      Interested i2 = (Interested)this.interestList.elementAt(idx);
      if (i2.who == who)
      {
        i = i2;
        break;
      }
    }

    if (i != null)
    {
      i.reconnect = reconnect;
    }
    else
    {
      this.interestList.addElement(new Interested(who, reconnect));
    }

    // increase the reconnection level
    if (this.reconnect < reconnect)
      updateReconnectStrategy();
  }

  public synchronized void removeInterest(Object who)
  {
    if (this.interestList != null)
      for(int idx=0; idx<this.interestList.size(); idx++)
      {
        Interested i = (Interested)this.interestList.elementAt(idx);
        if (i.who == who)
        {
          this.interestList.removeElementAt(idx);
        }
      }

    // The maximum is recomputed after every removal.
    updateReconnectStrategy();
  }

  /**
   * reconnect becomes the highest level in the list, or -3 when the list is null or empty; levels
   * -2 and 1 give 1.
   */
  private final synchronized void updateReconnectStrategy()
  {
    this.reconnect = -3;
    if (this.interestList == null) return;

    for(int idx=0; idx<this.interestList.size(); idx++)
    {
      Interested i = (Interested)this.interestList.elementAt(idx);
      if (i.reconnect > this.reconnect)
        this.reconnect = i.reconnect;
    }
  }

  public boolean hasInterest()
  {
    // Levels -3 and -2 both count as no interest, so a list holding only -2 entries reports false.
    return
      this.reconnect != -3 &&
      this.reconnect != -2;
  }

  public int getInterestCount()
  {
    if (interestList == null) return 0;
    return interestList.size();
  }

  public String getName()
  {
    // prism is null after doDisconnect, and the remote URL text is used instead.
    if (this.prism == null)
      return getRemoteUrl().toString();

    return ((Node)prism.getStation()).getName();
  }

  public String getDetailedName()
  {
    // Built once and cached; later changes to the name or URL are not reflected.
    if (detailedName == null)
    {
      StringBuffer sb = new StringBuffer();
      sb.append(getName());

      DsUrl url1 = getRemoteUrl();
      sb.append(" (").append(url1.getHostAndPortString()).append(')');
      detailedName = sb.toString();
    }
    return detailedName;
  }

  public final Prism prism()
  {
    return prism;
  }

  public final String getStationName()
  {
    if (address != null)
      return address.getStationName();
    else
      return stationName;
  }

  public DsUser getUser()
  {
    return this.user;
  }

  public void setUser(DsUser user)
  {
    this.user = user;
  }

  public DsUrl getRemoteUrl()
  {
    // url is filled in from the address when needed; doAddressBookChange clears it so the next
    // call derives it from the new address.
    if (this.url == null)
    {
      this.url = this.address.getUrl();
    }

    return this.url;
  }

  public DsUrl getAbsoluteUrl(DsUrl url)
  {
    return DsUrl.getAbsoluteUrl(getRemoteUrl(), url);
  }

  public DsAddress getRemoteAddress()
  {
    return this.address;
  }

  public final String getRemoteStationName()
  {
    return remoteStationName;
  }

  public HostAccessInfo getDialUpData()
  {
    return this.dialUpData;
  }

  public final TimeZone getTimeZone()
  {
    return timeZone;
  }

  public final int getLifecycleResourceMargin()
  {
    return lifecycleResourceMargin;
  }

  public void doAddressBookChange(DsAddressBook addressBook)
  {
    if (this.address == null)
      return;

    // The entry is looked up by the current station name. If the book has no such entry, an alert
    // is raised and the old address stays.
    DsAddress addr = addressBook.getAddress(this.address.getStationName());
    if (addr == null)
    {
      Sys.alert(new Alert(2,
                          "ClientAddress.doAddressBookChange",
                          "Address for client session deleted."));
      return;
    }
    else
    {
      this.address = addr;
      this.url = null;
    }
  }

  public Repository repository()
  {
    // Without a repository of its own, the Session repository is used.
    if (repository == null)
      return super.repository();
    else
      return repository;
  }

  /**
   * Checks in order: same connection type; both addresses compare station names ignoring case;
   * both URLs compare port and resolved IP. Otherwise each side's port and host come from its
   * address (http default port) or its URL, e.g. address "host:8080" against url port 8080 then
   * compares resolved IPs.
   */
  public boolean isMatch(int connectionType, DsAddress address, DsUrl url)
  {
    if (this.connectionType != connectionType)
      return false;

    try
    {
      if (address != null && this.address != null)
        return address.getStationName().equalsIgnoreCase(this.address.getStationName());

      if (url != null && this.url != null)
      {
        if (url.getPort() != this.url.getPort())
          return false;
        // InetAddress.getByName may do a DNS lookup, so a match check can block; an unknown host
        // gives an alert and false.
        return InetAddress.getByName(url.getHost()).equals(
               InetAddress.getByName(this.url.getHost()));
      }

      int port1 = -1;
      int port2 = -1;

      // resolve port1
      if (address != null)
        port1 = DsUrl.getPort(address.getHostAddress(), "http");
      else
      if (url != null)
        port1 = url.getPort();
      else
        return false;

      // resolve port2
      if (this.address != null)
        port2 = DsUrl.getPort(this.address.getHostAddress(), "http");
      else
      if (this.url != null)
        port2 = this.url.getPort();
      else
        return false;

      if (port1 != port2) return false;

      // resolve ip1
      InetAddress ip1 = null;
      if (address != null)
        ip1 = InetAddress.getByName(DsUrl.getHost(address.getHostAddress()));
      else
      if (url != null)
        ip1 = InetAddress.getByName(url.getHost());
      else return false;

      // resolve ip2
      InetAddress ip2 = null;
      if (this.address != null)
        ip2 = InetAddress.getByName(DsUrl.getHost(this.address.getHostAddress()));
      else
      if (this.url != null)
        ip2 = InetAddress.getByName(this.url.getHost());
      else return false;

      return ip1.equals(ip2);
    }
    catch(UnknownHostException err)
    {
      Sys.alert(new Alert(2, "ClientSession.isMatch", "Unknown host.", err));
      return false;
    }
  }

  public int getReconnectType()
  {
    return this.reconnect;
  }

  public int getConnectionType()
  {
    return this.connectionType;
  }

////////////////////////////////////////////////////////////////
// checkCompatibility
////////////////////////////////////////////////////////////////

  private final void checkCompatibility(DsUrl url)
    throws Exception
  {
    connState = CS_CHECK_COMP;

    // Redirects are followed only for type 0. A non-200 ping closes the connection without error.
    URL ping = new DsUrl(url, "/prism/ping").toJavaUrl();
    HttpConnection con = new THttpConnection(ping);
    con.setFollowRedirects(this.connectionType == 0);
    int response = con.open(url.getUserName(), url.getPassword());

    boolean ok = false;
    if (response == 200)
    {
      if (con.isRedirected())
      {
        redirect(con.getUrl());
      }

      Release serverRelease = null;
      Release clientRelease = Nre.getCoreRelease();

      String clientReleaseText = clientRelease.toString();
      // Compatible only if the release header is present, parses as a Release and isCompatible
      // accepts it; otherwise signalIncompatibility is called and the method returns normally.
      String serverReleaseText = con.getResponseHeader("Niagara-Release");
      try
      {
        if (serverReleaseText == null)
          throw new Exception();

        serverRelease = new Release(serverReleaseText);

        ok = clientRelease.isCompatible(serverRelease);
        if (!ok) throw new Exception();
      }
      catch(Exception err)
      {
        con.close();
        signalIncompatibility(clientReleaseText, serverReleaseText);
        return;
      }
    }

    con.close();
  }

////////////////////////////////////////////////////////////////
// openRequestConnection
////////////////////////////////////////////////////////////////

  public void openRequestConnection(DsUrl url)
    throws Exception
  {
    connState = CS_OPEN_REQ_CONN;

    URL u = new DsUrl(url, "/prism/request").toJavaUrl();
    HttpConnection con = new THttpConnection(u);
    con.setFollowRedirects(this.connectionType == 0);
    int response = con.open(url.getUserName(), url.getPassword());

    // A redirect switches url and the repository before the status check, so a failing response
    // still leaves the new URL in place.
    if (con.isRedirected())
    {
      redirect(con.getUrl());
    }

    if (response != 200)
    {
      con.close();
      // Any status other than 200 closes the connection and throws THttpException with that
      // status.
      throw new THttpException(response);
    }

    InputStream  in  = con.getInputStream();
    OutputStream out = con.getOutputStream();

    this.request = new RequestClient(this, in, out);
    // The request client takes the connection's input and output streams and handshakes before
    // openEventConnection can read its server session id.
    this.request.handshake();
  }

////////////////////////////////////////////////////////////////
// openEventConnection
////////////////////////////////////////////////////////////////

  public void openEventConnection(DsUrl url)
    throws Exception
  {
    connState = CS_OPEN_EVT_CONN;

    URL u = new DsUrl(url, "/prism/event").toJavaUrl();
    HttpConnection con = new THttpConnection(u);
    con.setFollowRedirects(this.connectionType == 0);
    int response = con.open(url.getUserName(), url.getPassword());

    if (con.isRedirected())
    {
      redirect(con.getUrl());
    }

    if (response != 200)
    {
      con.close();
      throw new THttpException(response);
    }

    InputStream  in  = con.getInputStream();
    OutputStream out = con.getOutputStream();

    // The event handshake uses the request channel's server session id, so this fails with a null
    // reference if request was not opened.
    int serverSessionId = request.getServerSessionId();
    this.event = new EventClient(this, in, out);
    this.event.handshake(serverSessionId);

    // The event client runs on its own thread named "EventClient".
    Thread et = new Thread(this.event, "EventClient");
    et.start();
  }

////////////////////////////////////////////////////////////////
// openDataxConnection
////////////////////////////////////////////////////////////////

  public void openDataxConnection(DsUrl url)
    throws Exception
  {
    connState = CS_OPEN_DATAX_CONN;

    URL u = new DsUrl(url, "/dx").toJavaUrl();

    // Attributes sent to the server: vmType always; the local station name and its property 10 as
    // port only on VM type 0; serverSessionId only when a request channel exists.
    Hashtable hashtable = new Hashtable(7);
    int vmType = Sys.getVmType();
    hashtable.put("vmType", new DxInteger(vmType));

    if (vmType == 0)
    {
      hashtable.put("stationName", new DxString(((Node)Sys.station()).getName()));
      hashtable.put("port", new DxInteger(((Node)Sys.station()).getInt(10)));
    }

    if (request != null)
    {
      int serverSessionId = request.getServerSessionId();
      hashtable.put("serverSessionId", new DxInteger(serverSessionId));
    }

    // open data exchange
    this.datax = Sys.sm().dxClient().open(u, url.getUserName(), url.getPassword(), hashtable);
    // The exchange takes the session id, and this session becomes its message listener for the
    // timestamp callbacks.
    this.datax.id = super.id;
    this.datax.setMessageListener(this);
    if (this.datax.isRedirected())
    {
      redirect(this.datax.getUrl());
    }

    // A missing stationName, orgId, projectId or timeZone throws and fails the connect, while a
    // missing lifecycleResourceMargin falls back to Integer.MAX_VALUE.
    this.remoteStationName = getRequiredDxAttribute("stationName");
    String orgId = getRequiredDxAttribute("orgId");
    String pid = getRequiredDxAttribute("projectId");
    String tz = getRequiredDxAttribute("timeZone");
    try
    {
      this.lifecycleResourceMargin = getRequiredDxAttributeInt("lifecycleResourceMargin");
    }
    catch(Exception err)
    {
      this.lifecycleResourceMargin = Integer.MAX_VALUE;
    }

    // integrated license check
    Nre.license().checkCompatibility(
      (Sys.getVmType() == 1),
      orgId,
      pid
    );

    // time zone
    this.timeZone = TimeZoneDb.get(tz).toTimeZone();
  }

  /**
   * Any failure, including a null attribute, becomes "Server is missing attribute: " plus the
   * name.
   */
  public int getRequiredDxAttributeInt(String name)
    throws Exception
  {
    try
    {
      return datax.getRemoteAttribute(name).getInt();
    }
    catch(Exception err)
    {
      throw new Exception("Server is missing attribute: " + name);
    }
  }

  /**
   * Same conversion as the int version, reading the attribute as a string.
   */
  public String getRequiredDxAttribute(String name)
    throws Exception
  {
    try
    {
      return datax.getRemoteAttribute(name).getString();
    }
    catch(Exception err)
    {
      throw new Exception("Server is missing attribute: " + name);
    }
  }

////////////////////////////////////////////////////////////////
// timerExpired
////////////////////////////////////////////////////////////////

  public long timerExpired(int timerId, Object data)
  {
    // When the dial-out cap expires, the id is cleared first so doDisconnect does not cancel it.
    // The forced disconnect then starts the reconnect timer.
    if (timerId == disconnectId)
    {
      // dialup connection has been open for the maximum time; force it closed
      Sys.alert(new Alert(4, "ClientSession.timerExpired",
        "Dialup connection open too long, forcing close."));

      disconnectId = -1;
      disconnect(null, null, true);
    }
    else
    if (timerId == reconnectId)
    {
      // The reconnect timer's expiry lifts the block on connect.
      reconnectId = -1;
      canConnect = true;
    }

    return 0;
  }

////////////////////////////////////////////////////////////////
// messageSending/messageSent/messageReceiving/messageReceived
////////////////////////////////////////////////////////////////

  public void messageSending(DxExchange dx)
  {
    // Callbacks from any exchange other than the current one are ignored, such as an exchange that
    // has already been replaced.
    if (dx != this.datax) return;
    this.lastSendingTime = System.currentTimeMillis();
  }

  public void messageSent(DxExchange dx)
  {
    if (dx != this.datax) return;

    // update time and tick clocks
    this.lastSentTime = System.currentTimeMillis();
    // Tick stamps are updated alongside wall-clock times; connect also resets the sent and
    // received tick pair.
    this.lastSentTicks = Nre.ticks();
  }

  public void messageReceiving(DxExchange dx)
  {
    if (dx != this.datax) return;

    this.lastReceivingTime = System.currentTimeMillis();
  }

  public void messageReceived(DxExchange dx)
  {
    if (dx != this.datax) return;
    this.lastReceivedTime = System.currentTimeMillis();
    this.lastReceivedTicks = Nre.ticks();
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer(80);
    String name = null;

    if (this.address != null)
      name = this.address.toString();
    else
      name = getRemoteStationName();

    // Produces text such as "ClientSession [4:name:<state>(disconnect timer enabled),interest=2]",
    // with lastError on an indented second line.
    sb.append("ClientSession [").append(id).append(':').append(name);
    sb.append(':').append(Session.stateToString(getState()));
    if (this.disconnectId != -1)
      sb.append("(disconnect timer enabled)");
    if (this.reconnectId != -1)
      sb.append("(reconnect temporarily disabled)");

    if (this.interestList == null)
      sb.append(",interest=null");
    else
      sb.append(",interest=").append(this.interestList.size());
    sb.append(']');

    if (lastError != null)
    {
      sb.append('\n').append("      ").append(lastError.toString());
    }

    return sb.toString();
  }

  public String getConnectingState()
  {
    switch(connState)
    {
      case CS_NONE:              return "waiting for session manager";
      case CS_PROCESSING:        return "processing";
      case CS_CONNECT_WAIT:      return "connect wait: " + connectWait;
      case CS_DIALING:           return "dialing";
      case CS_CHECK_COMP:        return "checking compatibility";
      case CS_OPEN_REQ_CONN:     return "opening request connection";
      case CS_OPEN_EVT_CONN:     return "opening event connection";
      case CS_OPEN_DATAX_CONN:   return "opening datax connection";
      case CS_CONNECTED:         return "connected";
      // Remaining milliseconds until disconnectTime; this can be negative once that time has
      // passed.
      case CS_DISCONNECTING:    return "disconnecting in " +
                                        (disconnectTime - System.currentTimeMillis()) +
                                        " ms";
      default:                  return "connState-" + connState;
    }
  }

  /**
   * One interested caller and the reconnect level it asked for; callers are compared by identity.
   */
  public static class Interested
  {
    public Interested(Object who, int reconnect)
    {
      this.who = who;
      this.reconnect = reconnect;
    }

    public Object who;
    public int reconnect = -3;
  }

  public static int count = 0;

  ////////////////////////////////////////////////////////////////
  // constructors
  ////////////////////////////////////////////////////////////////

  ClientSession(int id, int connectionType, HostAccessInfo dialUpData, HostAccessInfo stationAccessInfo, DsUrl url)
  {
    // Dial-up constructor: there is no address and no repository registration, and the access data
    // set after common is reloaded only if an address is later present.
    super(id, 3);

    common(connectionType, null, url);
    this.dialUpData = dialUpData;
    this.stationAccess = stationAccessInfo;
  }

  ClientSession(int id, int connectionType, DsAddress address, DsUrl url)
  {
    super(id, 3);

    common(connectionType, address, url);

    // The repository is registered only when a URL is given; a failure raises an alert and the
    // session is still built.
    if (url != null)
    try
    {
      // register with repository
      this.repository = Nre.openRepository(url.toJavaUrl());
      if (!repository.hasAuthorizationDataSource())
        repository.setAuthorizationDataSource(
            new FixedAuthDataSource(url.getUserName(), url.getPassword())
        );
    }
    catch(Exception err)
    {
      Sys.alert(new Alert(20, "ClientSession.<init>", "Cannot create client session.", err));
    }
  }

  public static Random rand;

  public RequestClient request;
  public EventClient event;
  public DxExchange datax;

  // network data
  private String stationName;

  // connections
  private Prism prism;
  private Repository repository;

  // cached data
  private int connectionType;  // connection type; 0 is FUI
  /**
   * Highest reconnect level among interests; -3 means none.
   */
  private int reconnect = -3;
  private boolean isConnected;  // ie. prism is running
  private boolean inConnect = false;
  /**
   * Time at which a lingering disconnect is due, or Long.MAX_VALUE when none is scheduled.
   */
  private long disconnectTime = Long.MAX_VALUE;
  private Vector interestList;
  private String detailedName;

  // access information
  private DsAddress address;
  private DsUrl url;
  private DsUser user;
  private HostAccessInfo dialUpData;
  private HostAccessInfo stationAccess;

  private Throwable lastError;
  private String remoteStationName;
  private final static int INIT_CONNECT_WAIT = 60;
  /**
   * Remaining connect calls to skip before the next real attempt.
   */
  private int connectWait = 0;
  private boolean reportLicenseError = true;
  private Object disconnectSync;

  // time zone and retention
  private TimeZone timeZone;
  private int lifecycleResourceMargin;

  /**
   * Cleared by doDisconnect for type 1 dial-up sessions and set again by the reconnect timer.
   */
  private boolean canConnect = true;

  // dial out timer support
  private int disconnectId = -1;
  /**
   * Timer ids, each -1 when no timer of that kind is pending; the disconnect timer caps dial-out
   * time and the reconnect timer blocks new connects.
   */
  private int reconnectId = -1;

  private int connState = CS_NONE;

  // diagnostics
  long lastAttempt  = 0;
  /**
   * Wall-clock millisecond stamps of the last connect attempt, the last successful connect and the
   * last datax close.
   */
  long lastConnect  = 0;
  long lastDisconnect  = 0;

  long lastSendingTime = 0;
  long lastSentTime    = 0;
  /**
   * Nre tick stamps of the last datax send and receive, reset by connect.
   */
  long lastSentTicks = 0;
  long lastReceivingTime = 0;
  long lastReceivedTime  = 0;
  long lastReceivedTicks = 0;

  int  sendTimeoutCount = 0;
  int  recvTimeoutCount = 0;

  long lastSignal = 0;
}
