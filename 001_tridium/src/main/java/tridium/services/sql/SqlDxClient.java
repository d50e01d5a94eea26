/*
 * Client side of a SQL data-exchange service. It sends table-list, table-summary, query and
 * listener requests over a session's datax channel, and dispatches incoming "fireTableEvent"
 * actions to local TableListener objects. The single shared instance installs itself as the
 * handler when it is created, and cleanup removes it. Registrations live in localListeners, keyed
 * by session id, upper-cased schema and table, and listener object. The remote side is told to
 * drop a table's registration only once no local entry for that session and table remains.
 */
package tridium.services.sql;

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

public class SqlDxClient
  implements DxHandler, SqlDxConst
{
  /**
   * Creating this instance installs the event handler, which stays installed until cleanup runs.
   */
  public static final SqlDxClient client = new SqlDxClient();
  
  public void cleanup() {
    Sys.sm().dxClient().uninstallHandler("fireTableEvent");
  }
  
  public DxSet getTableList(ClientSession session) throws Exception
  {
    DxSet args = new DxSet();
    return session.datax.sendSync("getTableList", args);
  }
  
  public DxSet getTableSummary(ClientSession session, String schema, String table)
    throws Exception
  {
    DxSet args = new DxSet();
    args.putAttribute("schema", new DxString(schema));
    args.putAttribute("table", new DxString(table));
    return session.datax.sendSync("getTableSummary", args);
  }
  
  public DxSet executeQuery(ClientSession session, String query) throws Exception
  {
    // Passes Integer.MAX_VALUE as the action when the caller gives none.
    return executeQuery(session, query, Integer.MAX_VALUE);
  }
  
  public DxSet executeQuery(ClientSession session, String query, int action)
    throws Exception
  {
    DxSet args = new DxSet();
    args.putAttribute("query", new DxString(query));
    args.putAttribute("action", new DxInteger(action));
    return session.datax.sendSync("executeQuery", args);
  }
  
  /**
   * Schema and table are upper-cased before they are sent and stored, so events must carry
   * upper-case names to match. The local entry is added only after sendSync returns, so a failed
   * request leaves nothing registered locally. Removing before adding keeps a single copy of an
   * identical registration.
   */
  public DxSet addTableListener(ClientSession session, String schema, String table, TableListener listener)
    throws Exception
  {
    LocalEntry localEntry = new LocalEntry();
    localEntry.sessionId = ((Session)session).id;
    localEntry.schema = schema.toUpperCase();
    localEntry.table = table.toUpperCase();
    localEntry.listener = listener;
    
    DxSet args = new DxSet();
    args.putAttribute("schema", new DxString(localEntry.schema));
    args.putAttribute("table", new DxString(localEntry.table));
    
    DxSet rv = session.datax.sendSync("addTableListener", args);
    
    synchronized (localListeners) {
      localListeners.removeElement(localEntry);
      localListeners.addElement(localEntry);
    }
    return rv;
  }
  
  /**
   * Builds the same key as addTableListener, including upper-casing, so the matching entry is
   * found and removed.
   */
  public void removeTableListener(ClientSession session, String schema, String table, TableListener listener)
    throws Exception
  {
    LocalEntry localEntry = new LocalEntry();
    localEntry.sessionId = ((Session)session).id;
    localEntry.schema = schema.toUpperCase();
    localEntry.table = table.toUpperCase();
    localEntry.listener = listener;
    
    localListeners.removeElement(localEntry);
    // Keep the remote registration while another local listener still uses this table
    for (int i = 0; i < localListeners.size(); i++) {
      LocalEntry other = (LocalEntry)localListeners.elementAt(i);
      if ((other.sessionId == ((Session)session).id) && (other.schema.equals(localEntry.schema)) && (other.table.equals(localEntry.table)))
        return;
    }
    DxSet args = new DxSet();
    args.putAttribute("schema", new DxString(localEntry.schema));
    args.putAttribute("table", new DxString(localEntry.table));
    
    // Sent asynchronously, so no reply or error is awaited. Without a datax channel only a message
    // is printed, and the local entry has already been removed.
    if (session.datax != null) {
      session.datax.sendAsync("removeTableListener", args);
    }
    else {
      System.out.println("SqlDxClient.removeTableListener: null datax");
    }
  }
  

  /**
   * Any action other than "fireTableEvent" throws IllegalStateException.
   */
  public DxSet handleAction(DxExchange exchange, String action, DxSet args)
    throws Exception
  {
    if (action.equals("fireTableEvent")) {
      return handleFireTableEvent(exchange, args);
    }
    throw new IllegalStateException(new StringBuffer().append("Unexpected action: ").append(action).toString());
  }
  
  /**
   * Dispatches over a copy of the list, so a listener can add or remove listeners during an event
   * without disturbing the loop. The event's session id comes from the exchange, and null is
   * returned as the reply.
   */
  private final DxSet handleFireTableEvent(DxExchange exchange, DxSet args)
    throws Exception
  {
    TableEvent event = new TableEvent(exchange.id, args);
    Vector vec = (Vector)localListeners.clone();
    for (int i = 0; i < vec.size(); i++) {
      LocalEntry entry = (LocalEntry)vec.elementAt(i);
      if (entry.shouldRoute(event)) {
        entry.listener.tableStateChanged(event);
      }
    }
    return null;
  }
  
  /**
   * equals compares the names by value and the listener by identity, and casts without a check,
   * which holds because only LocalEntry objects are stored.
   */
  static class LocalEntry
  {
    int sessionId;
    String schema;
    String table;
    TableListener listener;
    
    LocalEntry() {}
    
    public boolean equals(Object o)
    {
      LocalEntry other = (LocalEntry)o;
      return (other.sessionId == sessionId) && (other.schema.equals(schema)) && (other.table.equals(table)) && (other.listener == listener);
    }
    
    /**
     * Ignores the listener, so every entry for the same session, schema and table receives the
     * event. Names are compared case-sensitively.
     */
    public boolean shouldRoute(TableEvent event)
    {
      return (event.getSessionId() == sessionId) && (event.getSchemaName().equals(schema)) && (event.getTableName().equals(table));
    }
  }
  
  private Vector localListeners = new Vector();
  private static final boolean DEBUG = false;
  
  /**
   * Private, so the shared client is the only instance and only one handler is installed.
   */
  private SqlDxClient() { Sys.sm().dxClient().installHandler("fireTableEvent", this); }
}
