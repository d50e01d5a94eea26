package tridium.notification;

import java.util.Vector;

import tridium.datax.DxSet;
import tridium.datax.SqlDxConst;
import tridium.datax.net.DxExchange;
import tridium.datax.net.DxHandler;
import tridium.datax.types.DxInteger;
import tridium.datax.types.DxString;
import tridium.foundation.ClientSession;
import tridium.foundation.Session;
import tridium.foundation.Sys;
import tridium.services.sql.TableEvent;
import tridium.services.sql.TableListener;

/**
 * The client-side implementation of the notification management
 * system
 *
 */
public class NotificationDxClient implements DxHandler, SqlDxConst, NotificationConst
{
  /**
   * Requests a notification table from the station.
   * @param schemaName The schema category to search in
   * @param tableName The table to look for
   * @param action The actual table query action to perform
   * @return the DxSet returned by the station
   */
  public DxSet getTable(ClientSession session, String schemaName, String tableName, int action)
  	throws Exception
  {
    DxSet req = new DxSet();
    req.putAttribute("schema", new DxString(schemaName));
    req.putAttribute("table", new DxString(tableName));
    req.putAttribute("action", new DxInteger(action));
    return session.datax.sendSync("notifGetTable", req);
  }
  
  /**
   * Adds a table listener on the session.   The listener will be invoked
   * when the station reports an update of the given notification table.
   * 
   * The listener is kept locally; events received from the server are
   * routed to the applicable listeners on this client.
   * 
   * @param session The session to register the listener on.
   * @param schemaName the key catagory of the table
   * @param tableName - the table to monitor
   * @param cb - the listener to invoke for the events
   */
  public DxSet addNotifListener(ClientSession session, String schemaName, String tableName, TableListener cb)
  	throws Exception
  {
    LocalEntry entry = new LocalEntry();
    // The cast assumes every ClientSession passed here is also a Session; any other implementation
    // throws ClassCastException.
    entry.sessionId = ((Session) session).id;
    // Schema and table are upper-cased so that entries compare and route the same way whatever
    // case the caller passes; shouldRoute matches event names against these stored values exactly.
    entry.schema = schemaName.toUpperCase();
    entry.table = tableName.toUpperCase();
    entry.listener = cb;

    // build the request
    DxSet req = new DxSet();
    req.putAttribute("schema", new DxString(entry.schema));
    req.putAttribute("table", new DxString(entry.table));

    // make the request
    DxSet rsp = session.datax.sendSync("addNotifListener", req);

    // update our local data structures

    synchronized (localListeners)
    {
      // Remove-then-add keeps at most one entry per session, schema, table and listener, so
      // registering the same listener twice never makes it fire twice. The server request is sent
      // on every call, even for a duplicate.
      localListeners.removeElement(entry);
      localListeners.addElement(entry);
    }

    return rsp;
  }
  

  /**
   * Removes a table listener on the session
   * 
   * @param session The session to remove the listener from.
   * @param schemaName the key category of the table
   * @param tableName The table to remove the listener from
   * @param cb the listeners to remove.
   */
  public void removeTableListener(ClientSession session, String schemaName, String tableName, TableListener cb)
  	throws Exception
  {
  	LocalEntry entry = new LocalEntry();
    entry.sessionId = ((Session) session).id;
    entry.schema = schemaName.toUpperCase();
    entry.table = tableName.toUpperCase();
    entry.listener = cb;

    // This removal is not inside the synchronized block used by addNotifListener; Vector's own
    // methods lock on the same object, so the single call stays consistent.
    localListeners.removeElement(entry);
    
    // The server registration is per session, schema and table, so the remove request goes out
    // only once no other local listener on this session still watches that table.
    for (int i = 0; i < localListeners.size(); ++i)
    {
      LocalEntry temp = (LocalEntry) localListeners.elementAt(i);
      if (temp.sessionId == ((Session) session).id
          && temp.schema.equals(entry.schema) && temp.table.equals(entry.table))
      {
        return;
      }
    }
    
    DxSet req = new DxSet();
    req.putAttribute("schema", new DxString(entry.schema));
    req.putAttribute("table", new DxString(entry.table));

    // A session without datax still has its local entry dropped above; only the server-side
    // request is skipped.
    if (session.datax != null)
    {
      session.datax.sendAsync("removeNotifListener", req);
    }
    else System.out.println("NotificationDxClient.removeTableListener: null datax" );
  }
  
  /**
   * Notifies the client that things have changed in the
   * notifications table.
   */
  public DxSet handleAction(DxExchange exchange, String action, DxSet data)
    throws Exception
  {
    // fireNotifUpdate is the only action handled; any other action name throws, so new server
    // actions need a branch here.
    if( action.equals("fireNotifUpdate" ) )
      return handleFireNotifEvent(exchange, data);
    else
      throw new IllegalStateException("Unexpected action: " + action);
  }

  private final DxSet handleFireNotifEvent( DxExchange exchange, DxSet data )
    throws Exception
  {
    TableEvent event = new TableEvent(exchange.id, data);
    // clone to avoid contention problems
    Vector v = (Vector) localListeners.clone();
    for (int i = 0; i < v.size(); ++i)
    {
      LocalEntry le = (LocalEntry) v.elementAt(i);
      if (le.shouldRoute(event))
      {
        le.listener.tableStateChanged(event);
      }
    }
    // Null is returned because the event carries no reply payload.
    return null;
  }
  
  public void cleanup()
  {
    // Uninstalling leaves the singleton in place; after cleanup no further events reach any
    // listener, and nothing shown installs the handler again.
    Sys.sm().dxClient().uninstallHandler("fireNotifUpdate");
  }

// static obj -----------------------------------------------------------------

  /**
   * The singleton instance of this class
   */
  public static final NotificationDxClient client = new NotificationDxClient();
  
// class constants ------------------------------------------------------------

  /**
   * debugging flag
   */
  private static final boolean DEBUG = false;
  
// private obj ----------------------------------------------------------------

  private Vector localListeners = new Vector();

// constructors ---------------------------------------------------------------

  /**
   * Creates an instance of this class, taking care to register ourselves as
   * the handler for fireNotifUpdate calls
   */
  private NotificationDxClient()
  {
    // Installing the handler in the constructor ties it to the singleton's creation, so the first
    // touch of this class registers for fireNotifUpdate.
    Sys.sm().dxClient().installHandler("fireNotifUpdate", this);
  }

// inner classes --------------------------------------------------------------

  static class LocalEntry
  {
//  methods ------------------------------------------------------------------

    public boolean equals(Object obj)
    {
      // Listener identity uses ==, so two equal-but-distinct listener objects count as different
      // entries. A non-LocalEntry argument throws ClassCastException rather than returning false.
      LocalEntry other = (LocalEntry) obj;
      return other.sessionId == sessionId && other.schema.equals(
          schema) && other.table.equals(table) && other.listener
          == listener;
    }

    public boolean shouldRoute(TableEvent event)
    {
      // An event is routed only to entries of the same session and the same upper-cased schema and
      // table name.
      return event.getSessionId() == sessionId && event
          .getSchemaName().equals(schema) && event.getTableName()
          .equals(table);
    }

//  non-public data ----------------------------------------------------------

    int sessionId;
    String schema, table; // upper-case normalized
    TableListener listener;
  }
}
