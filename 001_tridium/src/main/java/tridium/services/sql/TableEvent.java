/*
 * Wraps a DxSet describing a change to one database table, reading its schema, table and action
 * attributes once in the constructor. Names are upper-cased and the action is mapped to INSERTED,
 * UPDATED or DELETED.
 */
package tridium.services.sql;

import tridium.datax.DxObject;
import tridium.datax.DxSet;
import tridium.util.SqlUtil;

public class TableEvent
{
  public int getId() { return id; }

  public int getSessionId() { return sessionId; }

  public String getSchemaName() { return schema; }

  public String getTableName() { return table; }

  public String getFullName() { return SqlUtil.getFullName(schema, table); }

  public DxSet getRows() { return rows; }

  /**
   * Throws IllegalArgumentException when the attribute is absent, so a set lacking schema, table
   * or action yields no event.
   */
  private final String getArg(String name)
  {
    DxObject obj = rows.getAttribute(name);
    if (obj == null)
      throw new IllegalArgumentException("Missing attribute: " + name);
    return obj.getString();
  }

  public TableEvent(int sessionId, DxSet rows)
  {
    this.sessionId = sessionId;
    // rows must be assigned before the getArg calls below, which read it.
    this.rows = rows;
    this.schema = getArg("schema").toUpperCase();
    this.table  = getArg("table").toUpperCase();

    String action = getArg("action");
    // Action matching is exact and case-sensitive: "updated" gives 2, while "Updated" is rejected.
    if (action.equals("inserted")) { this.id = INSERTED; return; }
    else if (action.equals("updated")) { this.id = UPDATED; return; }
    else if (action.equals("deleted")) { this.id = DELETED; return; }
    throw new IllegalArgumentException("Invalid action: " + action);
  }

  public static final int INSERTED = 1;
  public static final int UPDATED  = 2;
  public static final int DELETED  = 3;

  private int id;
  private int sessionId;
  private String schema;
  private String table;
  private DxSet rows;
}
