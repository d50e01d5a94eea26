package tridium.datax.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Vector;

import tridium.datax.DxConst;
import tridium.datax.DxObject;
import tridium.datax.DxSet;
import tridium.datax.DxSetMetaData;
import tridium.datax.DxSetRow;
import tridium.datax.types.DxBoolean;
import tridium.datax.types.DxDouble;
import tridium.datax.types.DxFloat;
import tridium.datax.types.DxInteger;
import tridium.datax.types.DxLong;
import tridium.datax.types.DxNull;
import tridium.datax.types.DxStatusFlags;
import tridium.datax.types.DxString;
import tridium.datax.types.DxTimestamp;
import tridium.foundation.enum_.DatabaseTypeEnum;
import tridium.util.MSSqlServer;
import tridium.util.Oracle;
import tridium.util.SqlUtil;

/**
 * DxSqlUtil moves data between DataX sets and SQL tables: table list
 * and summary, table creation from a DxSetMetaData, and queries whose
 * results come back as a DxSet. The generic code serves Cloudscape;
 * MS SQL Server, MSDE and Oracle are handed to MSSqlServer and Oracle,
 * which extend this class.
 */
public class DxSqlUtil
{

/////////////////////////////////////////////////////////////////
// Result layouts
/////////////////////////////////////////////////////////////////

  /** One row per table: schema and table name. */
  public static final DxSetMetaData TABLE_LIST_METADATA = new DxSetMetaData(
    new int[] { DxConst.TC_STRING, DxConst.TC_STRING }, new String[] { "schema", "table" });

  /** One row per column: name, SQL type name, size and "YES"/"NO" nullable. */
  public static final DxSetMetaData TABLE_SUMMARY_METADATA = new DxSetMetaData(
    new int[] { DxConst.TC_STRING, DxConst.TC_STRING, DxConst.TC_INTEGER, DxConst.TC_STRING }, new String[] { "column", "type", "size", "nullable" });

/////////////////////////////////////////////////////////////////
// Tables
/////////////////////////////////////////////////////////////////

  public static DxSet getTableList(Connection conn)
    throws Exception
  {
    if (isMsSql()) return MSSqlServer.getTableList(conn);
    if (SqlUtil.databaseType == DatabaseTypeEnum.DATABASE_ORACLE) return Oracle.getTableList(conn);

    Vector rows = new Vector();
    // Columns 2 and 3 of getTables are the schema and table name; only the table types in
    // SqlUtil.databaseTableTypes are listed.
    ResultSet rs = conn.getMetaData().getTables(null, null, null, SqlUtil.databaseTableTypes);
    try
    {
      while (rs.next())
        rows.addElement(new DxSetRow(new DxObject[] { new DxString(rs.getString(2)), new DxString(rs.getString(3)) }));
    }
    finally { rs.close(); }
    return new DxSet(TABLE_LIST_METADATA, rows);
  }

  public static DxSet getTableSummary(Connection conn, String schema, String table)
    throws Exception
  {
    // MSSqlServer strips a 4 character owner prefix; Oracle keeps what follows the last dot.
    if (isMsSql()) return MSSqlServer.getTableSummary(conn, "dbo." + table);
    if (SqlUtil.databaseType == DatabaseTypeEnum.DATABASE_ORACLE) return Oracle.getTableSummary(conn, table);

    Vector rows = new Vector();
    // getColumns columns 4, 6, 7 and 18 are name, type name, size and "YES"/"NO" nullable,
    // matching TABLE_SUMMARY_METADATA.
    ResultSet rs = conn.getMetaData().getColumns(null, schema, table, null);
    try
    {
      while (rs.next())
      {
        rows.addElement(new DxSetRow(new DxObject[] {
          new DxString(rs.getString(4)), new DxString(rs.getString(6)),
          new DxInteger(rs.getInt(7)), new DxString(rs.getString(18)) }));
      }
    }
    finally { rs.close(); }
    return new DxSet(TABLE_SUMMARY_METADATA, rows);
  }

  /**
   * Create the table unless it exists with the columns of md;
   * see checkTableWithKey.
   */
  public static void checkTable(Connection conn, String schema, String table, DxSetMetaData md)
    throws Exception
  {
    checkTableWithKey(conn, schema, table, md, null);
  }

  /**
   * Create the table if it is missing.  An existing table whose columns
   * differ from md (by position, name and type) is first renamed out of
   * the way with SqlUtil.backupTable, so its rows are kept.
   */
  public static void checkTableWithKey(Connection conn, String schema, String table,
                                       DxSetMetaData md, String key)
    throws Exception
  {
    if (isMsSql()) { MSSqlServer.checkTableWithKey(conn, schema, table, md, key); return; }
    if (SqlUtil.databaseType == DatabaseTypeEnum.DATABASE_ORACLE) { Oracle.checkTableWithKey(conn, schema, table, md, key); return; }

    // Holding the lock across the existence check, backup and create stops two threads using this
    // lock from both creating the same table.
    synchronized(SqlUtil.systemTableLock)
    {
      if (SqlUtil.doesTableExist(conn, schema, table))
      {
        if (columnsMatch(conn, schema, table, md)) return;
        // The old table is moved aside before createTable, which would otherwise fail on the
        // existing name.
        SqlUtil.backupTable(conn, schema, table);
      }
      createTable(conn, schema, table, md, key);
    }
  }

  /**
   * Create a table with a column per md column, typed by
   * dxToSqlColumnDefinition; key names the primary key column or is null.
   * For Oracle, schema is not used: Oracle names the table itself.
   */
  public static void createTable(Connection conn, String schema, String table,
                                 DxSetMetaData md, String key)
    throws Exception
  {
    if (SqlUtil.databaseType == DatabaseTypeEnum.DATABASE_ORACLE) { Oracle.createTable(conn, table, md, key); return; }

    StringBuffer sql = new StringBuffer(100);
    sql.append("create table ").append(SqlUtil.getFullName(schema, table)).append(" (");
    for (int i=0; i<md.getColumnCount(); ++i)
    {
      String name = md.getColumnName(i);
      // query() only turns an int column back into status flags by its name
      if (md.getColumnType(i) == DxConst.TC_STATUS_FLAGS && !isStatusColumnName(name))
        throw new IllegalStateException("Column names of type status, must end with 'status'");
      if (i > 0) sql.append(", ");
      sql.append(name).append(' ').append(dxToSqlColumnDefinition(md.getColumnType(i)));
      // The key is matched without regard to case; a key that names no column adds no primary key
      // and raises no error.
      if (key != null && key.equalsIgnoreCase(name)) sql.append(" primary key");
    }
    sql.append(')');

    Statement stmt = conn.createStatement();
    try { stmt.executeUpdate(sql.toString()); }
    finally { stmt.close(); }
    // Without autocommit the create would stay uncommitted until the caller commits.
    if (!conn.getAutoCommit()) conn.commit();
  }

  private static boolean columnsMatch(Connection conn, String schema, String table, DxSetMetaData md)
    throws SQLException
  {
    // the catalog keeps unquoted names in upper case
    ResultSet rs = conn.getMetaData().getColumns(null,
      schema == null ? null : schema.toUpperCase(), table.toUpperCase(), null);
    int n = 0;
    try
    {
      while (rs.next())
      {
        // The table has more columns than md, so it does not match.
        if (n >= md.getColumnCount()) return false;
        String type = dxToSqlColumnDefinition(md.getColumnType(n));
        int paren = type.indexOf('(');
        // The catalog reports VARCHAR without its length, so "VARCHAR(256)" is compared as
        // "VARCHAR".
        if (paren > 0) type = type.substring(0, paren);
        if (!md.getColumnName(n).equalsIgnoreCase(rs.getString(4)) ||
            !type.equalsIgnoreCase(rs.getString(6)))
          return false;
        ++n;
      }
    }
    finally { rs.close(); }
    // Fewer table columns than md is also a mismatch.
    return n == md.getColumnCount();
  }

/////////////////////////////////////////////////////////////////
// Types
/////////////////////////////////////////////////////////////////

  /**
   * SQL column type for a DataX type code (DxConst.TC_*) in the current
   * database; types without a column of their own are stored as text.
   * Strings are bounded at 256 characters as in the alarm archive.
   */
  public static String dxToSqlColumnDefinition(int dxType)
  {
    // The index must match the row order of COLUMN_TYPES.
    int db = isMsSql() ? 1 : (SqlUtil.databaseType == DatabaseTypeEnum.DATABASE_ORACLE ? 2 : 0);
    // Codes outside the table fall back to the string column, so this never indexes out of bounds.
    if (dxType < DxConst.TC_BOOLEAN || dxType > DxConst.TC_STATUS_FLAGS) dxType = DxConst.TC_STRING;
    // Each COLUMN_TYPES row lists types in TC code order from TC_BOOLEAN to TC_STATUS_FLAGS; a new
    // type code in that range needs an entry in every row.
    return COLUMN_TYPES[db][dxType - DxConst.TC_BOOLEAN];
  }

  /** Index 0 = Cloudscape, 1 = MS SQL Server and MSDE, 2 = Oracle; columns are TC 4..11. */
  private static final String[][] COLUMN_TYPES =
  {
    { "BOOLEAN",   "INTEGER", "BIGINT",     "REAL",   "DOUBLE", "VARCHAR(256)",  "TIMESTAMP", "INTEGER" },
    { "BIT",       "INT",     "BIGINT",     "REAL",   "FLOAT",  "VARCHAR(256)",  "DATETIME",  "INT" },
    { "NUMBER(1)", "INTEGER", "NUMBER(19)", "NUMBER", "NUMBER", "VARCHAR2(256)", "DATE",      "INTEGER" },
  };

  /**
   * Status flag columns are stored as integers; their name, which must
   * end in "status", is what marks them when they are read back.
   */
  public static boolean isStatusColumnName(String name)
  {
    return name.toLowerCase().endsWith("status");
  }

  private static boolean isMsSql()
  {
    return SqlUtil.databaseType == DatabaseTypeEnum.DATABASE_MSSQLSERVER ||
           SqlUtil.databaseType == DatabaseTypeEnum.DATABASE_MSDE;
  }

/////////////////////////////////////////////////////////////////
// Queries
/////////////////////////////////////////////////////////////////

  public static DxSet query(Connection conn, String sql)
    throws SQLException
  {
    // Integer.MAX_VALUE lets the row count be bounded only by the result.
    return query(conn, sql, Integer.MAX_VALUE);
  }

  /**
   * Run sql and return at most limit rows.  A statement that returns no
   * rows (update, insert, DDL) gives one row with its "updateCount".
   * SQL errors, such as a missing table, are thrown.
   */
  public static DxSet query(Connection conn, String sql, int limit)
    throws SQLException
  {
    Statement stmt = conn.createStatement();
    try
    {
      // toSet must finish before the finally closes the statement, since closing a statement also
      // closes its result set.
      if (stmt.execute(sql)) return toSet(stmt.getResultSet(), limit);
      return new DxSet(new int[] { DxConst.TC_INTEGER }, new String[] { "updateCount" },
        new DxSetRow(new DxObject[] { new DxInteger(stmt.getUpdateCount()) }));
    }
    finally { stmt.close(); }
  }

  /**
   * Run a prepared query; the statement stays open for reuse.
   */
  public static DxSet queryNoClose(PreparedStatement stmt, int limit)
    throws SQLException
  {
    // toSet closes the result set but not stmt, so the caller still owns stmt and must close it.
    return toSet(stmt.executeQuery(), limit);
  }

  private static DxSet toSet(ResultSet rs, int limit)
    throws SQLException
  {
    try
    {
      ResultSetMetaData rsmd = rs.getMetaData();
      int n = rsmd.getColumnCount();
      int[] types = new int[n];
      String[] names = new String[n];
      for (int i=0; i<n; ++i)
      {
        names[i] = rsmd.getColumnName(i+1);
        types[i] = sqlToDxType(rsmd, i);
        // Only integer columns can be read back as status flags, which is why createTable rejects
        // status columns not named this way.
        if (types[i] == DxConst.TC_INTEGER && isStatusColumnName(names[i])) types[i] = DxConst.TC_STATUS_FLAGS;
      }

      Vector rows = new Vector();
      // The limit is tested before rs.next(), so no row past the limit is fetched; a limit of 0 or
      // less still returns the column layout with no rows.
      while (rows.size() < limit && rs.next())
      {
        DxObject[] row = new DxObject[n];
        for (int i=0; i<n; ++i)
          row[i] = toDx(rs, i+1, types[i]);
        rows.addElement(new DxSetRow(row));
      }
      return new DxSet(new DxSetMetaData(types, names), rows);
    }
    finally { rs.close(); }
  }

  private static int sqlToDxType(ResultSetMetaData rsmd, int i)
    throws SQLException
  {
    if (SqlUtil.databaseType == DatabaseTypeEnum.DATABASE_ORACLE) return Oracle.sqlToDxType(rsmd, i);
    switch (rsmd.getColumnType(i+1))
    {
      case Types.BIT: case Types.BOOLEAN:
        return DxConst.TC_BOOLEAN;
      case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
        return DxConst.TC_INTEGER;
      case Types.BIGINT:
        return DxConst.TC_LONG;
      case Types.REAL:
        return DxConst.TC_FLOAT;
      case Types.FLOAT: case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC:
        return DxConst.TC_DOUBLE;
      case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
        return DxConst.TC_TIMESTAMP;
      default:
        return DxConst.TC_STRING;
    }
  }

  private static DxObject toDx(ResultSet rs, int col, int dxType)
    throws SQLException
  {
    DxObject x;
    switch (dxType)
    {
      case DxConst.TC_BOOLEAN: x = new DxBoolean(rs.getBoolean(col)); break;
      case DxConst.TC_INTEGER: x = new DxInteger(rs.getInt(col)); break;
      case DxConst.TC_LONG: x = new DxLong(rs.getLong(col)); break;
      case DxConst.TC_FLOAT: x = new DxFloat(rs.getFloat(col)); break;
      case DxConst.TC_DOUBLE: x = new DxDouble(rs.getDouble(col)); break;
      case DxConst.TC_STATUS_FLAGS: x = new DxStatusFlags(rs.getInt(col)); break;
      case DxConst.TC_TIMESTAMP:
        Timestamp t = rs.getTimestamp(col);
        // A null Timestamp is also covered by the wasNull check below, so it never reaches the row
        // as a plain null.
        x = (t == null) ? null : new DxTimestamp(t.getTime());
        break;
      default: x = new DxString(rs.getString(col)); break;
    }
    // Primitive getters return 0 or false for SQL NULL, so wasNull, which reports on the column
    // just read, is what turns such a value into DxNull; this check must stay right after the
    // getter.
    return rs.wasNull() ? new DxNull() : x;
  }

}
