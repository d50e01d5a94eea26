/*
 * Gathers the string constants both ends of SQL data exchange share: action names, the keys sent
 * with them, and the insert, update and delete event values. As interface fields they are all
 * implicitly public, static and final.
 */
package tridium.datax;

import tridium.datax.types.DxString;

/**
 * SqlDxConst defines the action names, keys and event values
 * used for SQL data exchange.
 */
public interface SqlDxConst
{
  /**
   * Action values
   */
  public static final String GET_TABLE_LIST_ACTION = "getTableList";
  public static final String GET_TABLE_SUMMARY_ACTION = "getTableSummary";
  public static final String EXECUTE_QUERY_ACTION = "executeQuery";
  public static final String ADD_TABLE_LISTENER_ACTION = "addTableListener";
  public static final String REMOVE_TABLE_LISTENER_ACTION = "removeTableListener";
  public static final String FIRE_TABLE_EVENT_ACTION = "fireTableEvent";

  public static final String QUERY_KEY = "query";
  public static final String TABLE_KEY = "table";
  public static final String SCHEMA_KEY = "schema";
  public static final String ACTION_KEY = "action";
  public static final String LIMIT_KEY = "action";

  public static final String INSERTED = "inserted";
  public static final String UPDATED = "updated";
  public static final String DELETED = "deleted";

  /**
   * The event values wrapped once as DxString when the interface is initialized, for places that
   * need a DxObject rather than a plain String.
   */
  public static final DxString DX_INSERTED = new DxString(INSERTED);
  public static final DxString DX_UPDATED = new DxString(UPDATED);
  public static final DxString DX_DELETED = new DxString(DELETED);

}
