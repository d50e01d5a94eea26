/*
 * Serves a SQL database through the datax exchange. The constructor registers this object as a
 * session listener and as the handler for five named actions, and cleanup removes those same
 * registrations. handleAction routes each action to a private method; all but the remove action
 * borrow a connection from the DatabaseService and return it in a finally block. A session
 * subscribes to a schema and table with addTableListener, which returns the table's current rows
 * and records a RemoteEntry. fireTableEvent later pushes change state asynchronously to every
 * session whose entry matches.
 */
package tridium.services.sql;

import java.sql.Connection;
import java.util.Vector;

import tridium.datax.DxConst;
import tridium.datax.DxObject;
import tridium.datax.DxSet;
import tridium.datax.SqlDxConst;
import tridium.datax.net.DxExchange;
import tridium.datax.net.DxHandler;
import tridium.datax.sql.DxSqlUtil;
import tridium.datax.types.DxInteger;
import tridium.foundation.SessionEvent;
import tridium.foundation.SessionListener;
import tridium.foundation.Sys;
import tridium.services.DatabaseService;

public class SqlDxServer implements DxConst, DxHandler,
    SessionListener, SqlDxConst
{
  private static final boolean DEBUG = false;

  /**
   * The action names uninstalled here must match those the constructor installed, or a handler
   * stays registered after cleanup.
   */
  public void cleanup()
  {
    Sys.sm().removeSessionListener(this);
    Sys.sm().dxServer().uninstallHandler("getTableList");
    Sys.sm().dxServer().uninstallHandler("getTableSummary");
    Sys.sm().dxServer().uninstallHandler("executeQuery");
    Sys.sm().dxServer().uninstallHandler("addTableListener");
    Sys.sm().dxServer().uninstallHandler("removeTableListener");
  }

  /**
   * Both names are upper-cased, as handleAddTableListener does when it stores them, so "orders" in
   * an event matches a stored "ORDERS". The loop walks a clone, so subscriptions added or removed
   * while events go out do not affect this pass.
   */
  public void fireTableEvent(DxSet state)
  {
    String schema = getArg(state, "schema", true);
    String table  = getArg(state, "table", true);

    // get snapshot of remote listeners
    Vector listeners = (Vector)remoteListeners.clone();

    // match ones which match this event
    for (int i=0; i<listeners.size(); ++i)
    {
      RemoteEntry e = (RemoteEntry)listeners.elementAt(i);
      if (e.schema.equals(schema) && e.table.equals(table))
      {
        try
        {
          // A send that fails for one session is printed and the loop moves on, so the other
          // sessions still get the event.
          Sys.sm().session(e.sessionId).asServer().getDatax().sendAsync("fireTableEvent", state);
        }
        catch (Exception ex) { ex.printStackTrace(); }
      }
    }
  }

//////////////////////////////////////////////////////////////////////////
// DxHandler
//////////////////////////////////////////////////////////////////////////

  public DxSet handleAction(DxExchange ex, String action, DxSet arg)
    throws Exception
  {
    // Actions are matched by exact name; any other name reaches the IllegalStateException below.
    if (action.equals("getTableList"))     return handleGetTableList(ex, arg);
    if (action.equals("getTableSummary"))  return handleGetTableSummary(ex, arg);
    if (action.equals("executeQuery"))     return handleExecuteQuery(ex, arg);
    if (action.equals("addTableListener")) return handleAddTableListener(ex, arg);
    if (action.equals("removeTableListener"))  return handleRemoveTableListener(ex, arg);

    throw new IllegalStateException("Unexpected action: " + action);
  }

  private final DxSet handleGetTableList(DxExchange ex, DxSet arg)
    throws Exception
  {
    DatabaseService service = this.service;

    Connection c = service.getConnection();
    try
    {
      return DxSqlUtil.getTableList(c);
    }
    finally
    {
      service.freeConnection(c);
    }
  }

  private final DxSet handleGetTableSummary(DxExchange ex, DxSet arg)
    throws Exception
  {
    DatabaseService service = this.service;

    Connection c = service.getConnection();
    try
    {
      DxObject schemaObj = arg.getAttribute("schema");
      String schema = null;
      // Schema is optional and is passed on as null when absent; table is required. Both are
      // upper-cased before the lookup.
      if (schemaObj != null) schema = schemaObj.getString().toUpperCase();

      DxObject tableObj = arg.getAttribute("table");
      if (tableObj == null)
        throw new IllegalArgumentException("Missing table attribute");
      String table = tableObj.getString().toUpperCase();

      return DxSqlUtil.getTableSummary(c, schema, table);
    }
    finally
    {
      service.freeConnection(c);
    }
  }

  private final DxSet handleExecuteQuery(DxExchange ex, DxSet arg)
    throws Exception
  {
    DatabaseService service = this.service;

    Connection c = service.getConnection();
    try
    {
      DxObject queryObj = arg.getAttribute("query");
      if (queryObj == null)
        throw new IllegalArgumentException("Missing query attribute");

      DxObject actionObj = arg.getAttribute("action");
      // If no action attribute is sent, the row limit becomes Integer.MAX_VALUE, which in practice
      // means no cap. Otherwise the attribute's int value is passed as the maximum row count.
      if (actionObj == null) actionObj = new DxInteger(Integer.MAX_VALUE); // max rows

      return DxSqlUtil.query(c, queryObj.getString(), actionObj.getInt());
    }
    finally
    {
      service.freeConnection(c);
    }
  }

  private final DxSet handleAddTableListener(DxExchange ex, DxSet arg)
    throws Exception
  {
    DatabaseService service = this.service;

    Connection c = service.getConnection();
    try
    {
      String schema = getArg(arg, "schema", true);
      String table  = getArg(arg, "table",  true);

      // names cannot be bound as parameters, so only plain identifiers go into the statement
      if (!(schema + "." + table).matches("[A-Za-z]\\w*\\.[A-Za-z]\\w*"))
        throw new IllegalArgumentException("Invalid table name: " + schema + "." + table);

      // The full table is read before the entry is recorded, and this result is returned to the
      // caller as its starting state.
      DxSet snapshot = DxSqlUtil.query(c, "select * from " + schema + "." + table);

      RemoteEntry entry = new RemoteEntry();
      // ex.id is the key that fireTableEvent and sessionDestroyed use later to find this session.
      entry.sessionId = ex.id;
      entry.schema    = schema;
      entry.table     = table;

      synchronized(remoteListeners)
      {
        // Removing before adding relies on RemoteEntry.equals. A repeated subscription by the same
        // session to the same table leaves one entry, now at the end of the list.
        remoteListeners.removeElement(entry);
        remoteListeners.addElement(entry);
      }

      return snapshot;
    }
    finally
    {
      service.freeConnection(c);
    }
  }

  private final DxSet handleRemoveTableListener(DxExchange ex, DxSet arg)
    throws Exception
  {
    // No connection is needed here. An entry is removed only if session, schema and table all
    // match. The call returns null.
    String schema = getArg(arg, "schema", true);
    String table  = getArg(arg, "table",  true);

    RemoteEntry entry = new RemoteEntry();
    entry.sessionId = ex.id;
    entry.schema    = schema;
    entry.table     = table;

    remoteListeners.removeElement(entry);

    return null;
  }

//////////////////////////////////////////////////////////////////////////
// SessionListener
//////////////////////////////////////////////////////////////////////////

  public void sessionCreated(SessionEvent e) {}

  public void sessionConnected(SessionEvent e) {}

  public void sessionDisconnected(SessionEvent e) {}

  public void sessionDestroyed(SessionEvent e)
  {
    // Entries are purged only for sessions whose mode field equals 2.
    if (e.getSession().mode == 2)
    {
      // The kept entries are copied into a new vector and the field is then pointed at it. Code
      // already holding the old vector sees it unchanged.
      Vector newListeners = new Vector();
      synchronized(remoteListeners)
      {
        for (int i=0; i<remoteListeners.size(); ++i)
        {
          RemoteEntry entry = (RemoteEntry)remoteListeners.elementAt(i);
          if (entry.sessionId == e.getSessionId()) continue;
          newListeners.addElement(entry);
        }
      }
      remoteListeners = newListeners;
    }
  }

//////////////////////////////////////////////////////////////////////////
// utils
//////////////////////////////////////////////////////////////////////////

  public static String getArg(DxSet state, String name, boolean upper)
  {
    // A missing attribute raises IllegalArgumentException. When upper is true the value is
    // upper-cased, so "Temp" becomes "TEMP".
    DxObject obj = state.getAttribute(name);
    if (obj == null)
      throw new IllegalArgumentException("Missing attribute: " + name);
    String result = obj.getString();
    if (upper) return result.toUpperCase();
    return result;
  }

  /**
   * Prints each subscription as schema.table with its session. If the session lookup throws, the
   * line shows the raw id instead.
   */
  public void dump()
  {
    for (int i=0; i<remoteListeners.size(); ++i)
    {
      RemoteEntry e = (RemoteEntry)remoteListeners.elementAt(i);

      String session;
      try { session = Sys.sm().session(e.sessionId).toString(); }
      catch (Exception ex) { session = "invalid session[" + e.sessionId + "]"; }

      System.out.println("  " + e.schema + "." + e.table + "  " + session);
    }
  }

//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////

  public SqlDxServer(DatabaseService service)
  {
    this.service = service;

    // Once these calls run, this object receives actions and session events; cleanup reverses
    // them.
    Sys.sm().addSessionListener(this);
    Sys.sm().dxServer().installHandler("getTableList",    this);
    Sys.sm().dxServer().installHandler("getTableSummary", this);
    Sys.sm().dxServer().installHandler("executeQuery",    this);
    Sys.sm().dxServer().installHandler("addTableListener",   this);
    Sys.sm().dxServer().installHandler("removeTableListener", this);
  }

//////////////////////////////////////////////////////////////////////////
// RemoteEntry
//////////////////////////////////////////////////////////////////////////

  static class RemoteEntry
  {
    /**
     * One subscription of one session to one table. Equality compares all three fields, which is
     * what lets removeElement find an entry built fresh from request arguments.
     */
    int    sessionId;
    String schema;
    String table;

    public boolean equals(Object x)
    {
      RemoteEntry e = (RemoteEntry)x;
      return e.sessionId == sessionId &&
             e.schema.equals(schema) &&
             e.table.equals(table);
    }
  }

//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////

  private DatabaseService  service;
  /**
   * Holds RemoteEntry objects. The add and session-destroyed paths synchronize on this vector
   * while they use it.
   */
  private Vector   remoteListeners = new Vector();

}
