/*
 * Creates, drops, backs up and inspects a SQL Server database named by SqlUtil.databaseName, and
 * checks and lists its tables by comparing their columns against DxSetMetaData layouts.
 * prepareSqlStatements must run before the lookup methods, because they execute the static
 * prepared statements it builds on the connection passed to it. A table check runs from
 * checkTableWithKey through doesTableExist and doesTableSchemaMatch, which uses dxToSqlTypeName to
 * compare types; a mismatched table is renamed aside by backupTable before createTable is called.
 * The listing methods skip dtproperties and keep the tables that match the layout getDxSetMetaData
 * gives for a type name. Most errors are printed or raised as alerts rather than thrown.
 */
package tridium.util;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import tridium.datax.DxObject;
import tridium.datax.DxSet;
import tridium.datax.DxSetMetaData;
import tridium.datax.DxSetRow;
import tridium.datax.sql.DxSqlUtil;
import tridium.datax.types.DxInteger;
import tridium.datax.types.DxString;
import tridium.foundation.Alert;
import tridium.foundation.Sys;
import tridium.foundation.node.Node;
import tridium.notification.datax.DxAlertSet;
import tridium.notification.datax.DxEventSet;
import tridium.services.DatabaseService;

/**
 * All state is static and shared by every caller, so most methods are static synchronized and
 * serialize on the class object; renameTable, backupTable, databaseExists and the file helpers are
 * not synchronized.
 */
public class MSSqlServer extends DxSqlUtil
{
  /**
   * Set true only when every statement in prepareSqlStatements was prepared without an exception,
   * and set back to false if any of them fails.
   */
  private static boolean sqlStatementsPrepared = false;
  /**
   * The lookup statements are built once by prepareSqlStatements and stay bound to that
   * connection; psBackupDb and psDropDb are instead prepared again on each call to backupDatabase
   * and dropDatabase.
   */
  private static PreparedStatement psDbExists = null;
  private static PreparedStatement psGetDbFilenames = null;
  private static PreparedStatement psDropDb = null;
  private static PreparedStatement psGetTableSummary = null;
  private static PreparedStatement psGetTableList = null;
  private static PreparedStatement psTableExists = null;
  private static PreparedStatement psBackupDb = null;
  private static PreparedStatement psGetTSColumnName = null;
  private static PreparedStatement psGetColumnNameType = null;
  private static PreparedStatement psRenameTable = null;

  /**
   * Polled by the retry loop in backupDatabase, so setting it from another thread stops further
   * attempts; backupDatabase sets it back to false before it returns.
   */
  public static boolean cancelBackup = false;

  /**
   * The database name is written into each SQL text at prepare time, so a later change to
   * SqlUtil.databaseName is not seen until this runs again. Only the table name is left as a ?
   * parameter.
   */
  public synchronized static void prepareSqlStatements(Connection conn)
  {
    try
    {
      StringBuffer sql = new StringBuffer(100);
      sql.append("SELECT filename FROM [");
      sql.append(SqlUtil.databaseName);
      sql.append("].[dbo].[sysfiles]");

      psGetDbFilenames = conn.prepareStatement(sql.toString());
      
      sql = new StringBuffer(100);
      sql.append("SELECT name FROM master.dbo.sysdatabases WHERE name = N'");
      sql.append(SqlUtil.databaseName);
      sql.append("'");

      psDbExists = conn.prepareStatement(sql.toString());
      
      sql = new StringBuffer(100);
      sql.append("SELECT [COLUMN_NAME], [IS_NULLABLE], [DATA_TYPE], ");
      sql.append("[CHARACTER_MAXIMUM_LENGTH], [NUMERIC_PRECISION] FROM [");
      sql.append(SqlUtil.databaseName);
      sql.append("].[INFORMATION_SCHEMA].[COLUMNS] where [table_name] = ? ");
      sql.append("and [table_catalog] = '");
      sql.append(SqlUtil.databaseName);
      sql.append("' and [table_schema] ='dbo' Order by [ordinal_position]");

      psGetTableSummary = conn.prepareStatement(sql.toString());
      
      sql = new StringBuffer(100);
      sql.append("SELECT [name] FROM [");
      sql.append(SqlUtil.databaseName);
      sql.append("].[dbo].[sysobjects] WHERE xtype = 'U' order by name");

      psGetTableList = conn.prepareStatement(sql.toString());
      
      sql = new StringBuffer(100);
      sql.append("SELECT [id] FROM [");
      sql.append(SqlUtil.databaseName);
      sql.append("].[dbo].sysobjects WHERE [name] = ? and xtype = 'U'");

      psTableExists = conn.prepareStatement(sql.toString());

      sql = new StringBuffer(100);
      sql.append("SELECT [COLUMN_NAME] FROM [");
      sql.append(SqlUtil.databaseName);
      sql.append("].[INFORMATION_SCHEMA].[COLUMNS] where [TABLE_NAME] = ? and "
        + "[DATA_TYPE] = 'datetime' order by [ORDINAL_POSITION]");

      psGetTSColumnName = conn.prepareStatement(sql.toString());

      sql = new StringBuffer(100);
      sql.append("SELECT [COLUMN_NAME], [DATA_TYPE] FROM [");
      sql.append(SqlUtil.databaseName);
      sql.append("].[INFORMATION_SCHEMA].[COLUMNS] where [TABLE_NAME] = ? order by [ORDINAL_POSITION]");

      psGetColumnNameType = conn.prepareStatement(sql.toString());

      sql = new StringBuffer(100);
      // The USE prefix makes sp_rename run inside the target database whatever database the
      // connection is currently using.
      sql.append("USE[");
      sql.append(SqlUtil.databaseName);
      sql.append("] ");
      sql.append("exec sp_rename ? , ?");

      psRenameTable = conn.prepareStatement(sql.toString());

      sqlStatementsPrepared = true;
    }
    catch (Exception e)
    {
      sqlStatementsPrepared = false;
      e.printStackTrace();
    }
  }
  
  /**
   * Builds a select-all query and, when the table has a datetime column, orders it by the first
   * such column in ordinal order. For example, "mydb.dbo.Temp1" with a datetime column tstamp and
   * getOrderBy() true gives "select * from [mydb].[dbo].[Temp1] order by tstamp desc". A
   * SQLException during the lookup is only printed, and the unordered query is returned.
   */
  public synchronized static String getSqlQuery(Connection conn, String tableName) throws Exception
  {
    String sql = new StringBuffer("select * from ").append(quoteQualifiedName(tableName)).toString();

    try
    {
      // With no dot, lastIndexOf returns -1, so the substring starts at 0 and the whole name is
      // used.
      String shortTableName = tableName.substring(tableName.lastIndexOf(".")+1, tableName.length());
      
      psGetTSColumnName.setString(1, shortTableName);
      
      ResultSet rs = psGetTSColumnName.executeQuery();    
      if (rs.next())
      {
        sql = new StringBuffer(sql).append(" order by ").append(rs.getString(1)).toString();
        if (SqlUtil.dbService.getOrderBy())
        {
          sql = new StringBuffer(sql).append(" desc").toString();
        }
      }
    }
    catch (SQLException e)
    {
      System.out.println(e.toString());
    }

    return sql;
  }

  /**
   * Splits on dots and wraps each part in brackets, stripping brackets that are already there and
   * doubling any ']' inside. For example, "db.dbo.a]b" becomes "[db].[dbo].[a]]b]", and " [x] "
   * becomes "[x]". Dots inside brackets are split as well.
   */
  private static String quoteQualifiedName(String name)
  {
    // The -1 limit keeps trailing empty parts, so each dot of the input is kept in the output.
    String[] parts = name.split("\\.", -1);
    StringBuffer sb = new StringBuffer(name.length() + 8);
    for (int i = 0; i < parts.length; ++i)
    {
      if (i > 0)
      {
        sb.append('.');
      }
      String part = parts[i].trim();
      // An empty part is left with nothing between its dots, so "a..b" becomes "[a]..[b]".
      if (part.length() == 0)
      {
        continue;
      }
      // The length check stops a lone "[" from being stripped into an empty name; it becomes
      // "[[]".
      if (part.length() > 1 && part.startsWith("[") && part.endsWith("]"))
      {
        part = part.substring(1, part.length() - 1);
      }
      sb.append('[');
      for (int j = 0; j < part.length(); ++j)
      {
        char c = part.charAt(j);
        sb.append(c);
        if (c == ']')
        {
          sb.append(']');
        }
      }
      sb.append(']');
    }
    return sb.toString();
  }

  /**
   * Returns null without backing up when the database or either of its files is missing. Otherwise
   * it repeats the backup every 30 seconds until it succeeds or cancelBackup is set, and returns
   * the backup file path even after a cancel. The finally block frees the connection on every
   * path, early return included.
   */
  public static synchronized File backupDatabase() throws Exception
  {
    File backupFile = null;
    Connection conn = null;

    try
    {
      conn = SqlUtil.dbService.getConnection();
      conn.setAutoCommit(true);
      
      if (!databaseExists(conn) || !databaseFilesExist())
      {
        return backupFile;
      }
      else
      {
        String path = SqlUtil.databaseDataFile.getPath().trim();
        // The backup path is the data file path with its extension replaced, so "C:\data\Site.MDF"
        // becomes "C:\data\Site_Backup.DAT". A path with no dot makes substring throw.
        String file = path.substring(0,path.lastIndexOf("."));
        backupFile = new File(new StringBuffer().append(file).append("_Backup.DAT").toString());
        // SQL Server appends to existing backup media by default, so the old file is deleted first
        // so that the new file holds only this backup.
        if (backupFile.exists())
        {
          backupFile.delete();
        }
      }
      
      boolean backedUpThisTime = false;
      
      while (!backedUpThisTime && !cancelBackup)
      {
        try
        {          
          System.out.println("Attempting to backup database...");

          // The dump device is registered only when no device of that name exists, and the ?
          // parameter supplies its file path. An existing device keeps the path it was registered
          // with.
          StringBuffer sql = new StringBuffer(100);
          sql.append("use master ");
          sql.append("if not exists (select * from dbo.sysdevices where name = '");
          sql.append(SqlUtil.databaseName);
          sql.append("_Backup') ");
          sql.append("exec sp_addumpdevice 'disk', '");
          sql.append(SqlUtil.databaseName);
          sql.append("_Backup', ? ");
          sql.append("Backup database ");
          sql.append(SqlUtil.databaseName);
          sql.append(" to ");
          sql.append(SqlUtil.databaseName);
          sql.append("_Backup");
          
          psBackupDb = conn.prepareStatement(sql.toString());
  
          psBackupDb.setString(1, backupFile.getPath());
          psBackupDb.execute();
  
          backedUpThisTime = true;
        }
        catch (Exception e)
        {
          try
          {
            e.printStackTrace();
            // Wait before retrying the backup
            Thread.sleep(30000);
          }
          catch (Exception ee) {}
        }
      }
      
      // After a cancel, backupFile still holds the derived path even though no backup was written
      // to it.
      if(cancelBackup)
      {
        System.out.println("Database backup cancelled.");
        Sys.alert( new Alert( 1, "BackupService", "Database backup cancelled" ) );
      }
      
      // Reset...
      
      cancelBackup = false;
      
    }
    finally
    {
      if (conn != null)
      {
        SqlUtil.dbService.freeConnection(conn);
      }
    }
    return backupFile;
  }
  
  /**
   * Runs psRenameTable on the connection given to prepareSqlStatements; the conn argument is not
   * used. A failure becomes an alert and is not thrown, so callers carry on as if the rename
   * worked.
   */
  public static void renameTable(Connection conn, String oldName, String newName) throws SQLException
  {    
    try
    {
      psRenameTable.setString(1, oldName);
      psRenameTable.setString(2, newName);
      psRenameTable.execute();
    }
    catch (Exception e)
    {
      Sys.alert( new Alert( 2, oldName, "Could not rename database table", e ) );
    }
  }
  
  /**
   * Renames the table to the first free name from tableName_old0 to tableName_old99. For example,
   * if Temp_old0 and Temp_old1 exist, Temp becomes Temp_old2. When all 100 names are taken it
   * throws IllegalStateException.
   */
  public static void backupTable(Connection conn, String tableName) throws SQLException
  {    
    String oldName;
    for (int x = 0; x < 100; ++x)
    {
      oldName = new StringBuffer().append(tableName).append("_old").append(x).toString();
      if (!doesTableExist(conn, oldName))
      {
        renameTable(conn, tableName, oldName);
        return;
      }
    }
    throw new IllegalStateException("Way too many old tables!");
  }
  
  /**
   * Gives the type name that doesTableSchemaMatch compares, without regard to case, with
   * INFORMATION_SCHEMA DATA_TYPE. Codes 5 and 11 both give INT, and any unlisted code gives
   * VARCHAR.
   */
  public static String dxToSqlTypeName(int dxType)
  {
    switch (dxType)
    {
      case 4:   return "BIT";
      case 5:   return "INT";
      case 6:   return "BIGINT";
      case 7:   return "REAL";
      case 8:   return "FLOAT";
      case 9:   return "VARCHAR";
      case 10:  return "DATETIME";
      case 11:  return "INT";
      default:  return "VARCHAR";
    }
  }
  
  /**
   * Compares the table's columns in ordinal order with the metadata columns at the same positions,
   * matching both name and type. Columns past the metadata count are not counted, so a table with
   * extra trailing columns still matches. For example, metadata tstamp, value, status matches a
   * table tstamp, value, status, note but not a table tstamp, value. A table with no rows from the
   * lookup gives false, unless the metadata has zero columns, which matches any table.
   */
  public synchronized static boolean doesTableSchemaMatch(Connection conn, String table, DxSetMetaData md) throws SQLException
  {    
    psGetColumnNameType.setString(1, table);
    
    ResultSet rs = psGetColumnNameType.executeQuery();    
    
    int colCount = md.getColumnCount();
    
    boolean[] matches = new boolean[colCount];
    
    int numCols = 0;
    try
    {
      while (rs.next())
      {
        String colName = rs.getString(1);
        String colType = rs.getString(2);
        
        if (numCols < colCount)
        {
          String dxName = md.getColumnName(numCols);
          String dxType = dxToSqlTypeName(md.getColumnType(numCols));
          if (dxName.equalsIgnoreCase(colName)
              && dxType.equalsIgnoreCase(colType))
          {
            // satisfied this one...
            matches[numCols] = true;
          }
          
          numCols++;
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    // Also catches a table with fewer columns than the metadata, and a read cut short by an
    // exception, since the count reached stays below colCount.
    if (numCols != colCount)
    {
      return false;
    }

    for (int i = 0; i < matches.length; ++i)
    {
      if (!matches[i])
      {
        return false;
      }
    }
    
    // made it through...
    
    return true;
  }
  
  /**
   * Returns at once when the table exists with a matching layout. If its layout differs, the table
   * is renamed aside through backupTable and createTable then runs with the original name. If it
   * is absent, createTable runs directly. Every exception, including the IllegalStateException
   * from backupTable, is printed and not passed on.
   */
  public synchronized static void checkTableWithKey(Connection conn, String createPrefix, String tableName, DxSetMetaData md, String key) throws Exception
  {
	  
    try
      {
        if (doesTableExist(conn, tableName))
        {
          if (doesTableSchemaMatch(conn, tableName, md))
          {
            // We're all done
            return;
          }
          else
          {
            backupTable(conn, tableName);
          }
        }

        // If we made it to here, just create the table...

        createTable(conn, createPrefix, tableName, md, key);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
  }
  
  /**
   * True when sysobjects lists a user table ('U') with exactly this name.
   */
  public synchronized static boolean doesTableExist(Connection conn, String tableName) throws SQLException
  {    
    int id = 0;

    psTableExists.setString(1, tableName);
    return psTableExists.executeQuery().next();
  }
  
  /**
   * Lists tables that have a value column, a datetime tstamp and an int status, sorted by name.
   * When valueTypes is null, audit and error log tables follow them. Codes -7, 4, 7 and 12 filter
   * value to 'bit', 'int', 'real' and 'varchar'. For example, {4, 7} adds "and DATA_TYPE IN
   * ('int','real') ".
   */
  public synchronized static String[] getArchiveTables(Connection conn, int[] valueTypes)
    throws SQLException
  {
    Vector v = new Vector(1024);
    
    Statement stmt = conn.createStatement();
    try
    {
      StringBuffer sb = new StringBuffer();
      if (valueTypes != null && valueTypes.length > 0)
      {
        sb.append("and DATA_TYPE IN (");
        for (int i = 0; i < valueTypes.length; ++i)
        {
          if (i > 0)
          {
            sb.append(",");
          }
          switch (valueTypes[i])
          {
            case -7:
              sb.append("'bit'");
              break;

            case 4:
              sb.append("'int'");
              break;

            case 7:
              sb.append("'real'");
              break;

            case 12:
              sb.append("'varchar'");
              break;

            default:
              // The throw happens before any query runs, and the finally block still closes the
              // statement.
              throw new IllegalArgumentException("Unsupported archive value type: "+valueTypes[i]);
          }
        }
        sb.append(") ");
      }
      
      ResultSet rs = stmt.executeQuery( 
              // List all tables that have a 'value' column...
              "select TABLE_NAME from "+SqlUtil.databaseName+".INFORMATION_SCHEMA.COLUMNS"
          + " where COLUMN_NAME = 'value' "+sb.toString()+"and TABLE_NAME in "
              // that also have a 'tstamp' column...
          + " (select TABLE_NAME from "+SqlUtil.databaseName+".INFORMATION_SCHEMA.COLUMNS"
          + " where COLUMN_NAME = 'tstamp' and DATA_TYPE = 'datetime' and TABLE_NAME in "
              // and a 'status' column.
          + "   (select TABLE_NAME from "+SqlUtil.databaseName+".INFORMATION_SCHEMA.COLUMNS"
          + " where COLUMN_NAME = 'status' and DATA_TYPE = 'int'))"
          + " order by TABLE_NAME"
        );
      while (rs.next())
      {
        v.addElement(rs.getString(1));
      }
      rs.close();
    }
    finally
    {
      try { stmt.close(); } catch (Exception e) {}
    }
    
    Vector vLogTables = null;
    // Only null adds the audit and error logs; a non-null empty array applies no value-type filter
    // but still leaves those log tables out.
    if (valueTypes == null)
    {
      // Include non-value logs (AuditLog, ErrorLog) only when no value types
      // are specified.
      vLogTables = getOtherLogTables(conn, true, true);
    }
    else
    {
      // No non-value logs will be included.
      vLogTables = new Vector(0);
    }

    String[] ret = new String[v.size() + vLogTables.size()];
    v.copyInto(ret);
    for (int i = 0; i < vLogTables.size(); i++)
      ret[v.size() + i] = (String)vLogTables.elementAt(i);
    return ret;
  }
  
  /**
   * Finds tables with a datetime tstamp that also have an auditAction column, a stackTrace column,
   * or either, depending on the two flags. Returning early when both flags are false keeps the
   * query from ending in an empty IN ().
   */
  private final static Vector getOtherLogTables(Connection conn,
                                                boolean includeAuditLogs,
                                                boolean includeErrorLogs)
    throws SQLException
  {
    if (!includeAuditLogs && !includeErrorLogs)
    {
      return new Vector(0);
    }

    Vector v = new Vector(16);
    
    Statement stmt = conn.createStatement();
    try
    {
      // All log tables will have a tstamp column. Audit logs and error logs
      // have special columns that can be used for distinction.
      StringBuffer sb = new StringBuffer(512);
      sb.append(new StringBuffer().append("select TABLE_NAME, DATA_TYPE from ")
                                  .append(SqlUtil.databaseName)
                                  .append(".INFORMATION_SCHEMA.COLUMNS")
                                  .toString());
      sb.append(" where COLUMN_NAME = 'tstamp' and DATA_TYPE = 'datetime'");

      // The audit log and error log subqueries are combined with a union.
      sb.append(" and TABLE_NAME IN (");
      // The flag is cleared once the audit subquery is written, and a cleared flag means " union "
      // must come before the error subquery.
      boolean needUnion = true;
      if (includeAuditLogs)
      {
        needUnion = false;
        sb.append("(select TABLE_NAME from ")
          .append(SqlUtil.databaseName)
          .append(".INFORMATION_SCHEMA.COLUMNS where ")
          .append("COLUMN_NAME = 'auditAction')");
      }

      if (includeErrorLogs)
      {
        if (!needUnion)
        {
          sb.append(" union ");
        }
        sb.append("(select TABLE_NAME from ")
          .append(SqlUtil.databaseName)
          .append(".INFORMATION_SCHEMA.COLUMNS where ")
          .append("COLUMN_NAME = 'stackTrace')");
      }
      sb.append(") order by TABLE_NAME");

      ResultSet rs = stmt.executeQuery(sb.toString());
      while (rs.next())
      {
        v.addElement(rs.getString(1));
      }
      rs.close();
    }
    finally
    {
      try { stmt.close(); } catch (Exception e) {}
    }
    
    return v;
  }
    
  /**
   * Reads the catalog through JDBC metadata, where column 3 is TABLE_NAME, and keeps each table
   * whose layout matches md. A null md falls back to the tstamp, value, status layout with codes
   * 10, 7 and 11, the same layout as AnalogLog in getDxSetMetaData. Each candidate table costs one
   * extra column query in doesTableSchemaMatch.
   */
  public synchronized static String[] getTables(Connection conn, DxSetMetaData md) throws SQLException
  {
    ResultSet rs = conn.getMetaData().getTables(SqlUtil.databaseName, null, null, new String[]{"TABLE"});
    
    if (md == null)
    {
      int valueTypes[] = { 10, 7, 11 };
      String names[] = { "tstamp", "value", "status" };
      md = new DxSetMetaData(valueTypes, names);
    }
    
    int numValueColumns = md.getColumnCount();
    
    Vector v = new Vector();
    
    String table = null;
    while (rs.next())
    {
      table = rs.getString(3);
      
      if (table.equalsIgnoreCase("dtproperties"))
      {
        continue;
      }

      if (!doesTableSchemaMatch(conn, table, md))
      {
        continue;
      }
      else
      {
        v.addElement(table);
      }
    }
    rs.close();

    String[] tables = new String[v.size()];
    v.copyInto(tables);
    return tables;
    
  }
  
  /**
   * Returns every user table from the prepared sysobjects query, ordered by name, with
   * dtproperties left out regardless of case.
   */
  public synchronized static String[] getTables(Connection conn) throws SQLException
  {
    Vector v = new Vector();
    
    ResultSet rs = psGetTableList.executeQuery();
    
    String table = null;
    while (rs.next())
    {
      table = rs.getString(1);
      
      if (table.equalsIgnoreCase("dtproperties"))
      {
        continue;
      }

      v.addElement(table);
    }

    String[] tables = new String[v.size()];
    v.copyInto(tables);
    return tables;
    
  }
  
  /**
   * A type that getDxSetMetaData does not recognise gives null metadata, and md.getColumnCount()
   * then throws NullPointerException as soon as the first table is checked.
   */
  public synchronized static String[] getTablesByType(Connection conn, String type) throws SQLException
  {
    DxSetMetaData md = getDxSetMetaData(conn, type);
    Vector v = new Vector();
    v = getTables(conn, md, v);
    String[] tables = new String[v.size()];
    v.copyInto(tables);
    
    return tables;
  }
  
  /**
   * Null returns every user table, and ARCHIVE returns the archive tables plus the audit and error
   * logs. ALERT and EVENT return tables matching the alert or event set layout. Any other type
   * returns an empty array, unlike getTablesByType.
   */
  public synchronized static String[] getTables(Connection conn, String type) throws SQLException
  {
    if (type == null)
    {
      return getTables(conn);
    }

    Vector v = new Vector();

    if (type.equalsIgnoreCase("ARCHIVE"))
    {
      return getArchiveTables(conn, null);
    }
    
    if (type.equalsIgnoreCase("ALERT"))
    {
      DxSetMetaData md = getDxSetMetaData(conn, "AlertHistory");
      v = getTables(conn, md, v);
    }
    
    if (type.equalsIgnoreCase("EVENT"))
    {
      DxSetMetaData md = getDxSetMetaData(conn, "EventHistory");
      v = getTables(conn, md, v);
    }

    String[] tables = new String[v.size()];
    v.copyInto(tables);
    return tables;
    }
  
  /**
   * Each type name is checked independently and without regard to case, so at most one branch
   * applies; an unknown name returns null. IntegerLog and MultistateLog share one layout, so a
   * table matching one also matches the other. StringLog has no status column.
   */
  public synchronized static DxSetMetaData getDxSetMetaData(Connection conn, String type) throws SQLException
  {
    DxSetMetaData metaData = null;
    if (type.equalsIgnoreCase("AnalogLog"))
    {
      int valueTypes[] = { 10, 7, 11 };
      String names[] = { "tstamp", "value", "status" };
      metaData = new DxSetMetaData(valueTypes, names);
    }
    if (type.equalsIgnoreCase("BinaryLog"))
    {
      int valueTypes[] = { 10, 4, 11 };
      String names[] = { "tstamp", "value", "status" };
      metaData = new DxSetMetaData(valueTypes, names);
    }
    if (type.equalsIgnoreCase("IntegerLog"))
    {
      int valueTypes[] = { 10, 5, 11 };
      String names[] = { "tstamp", "value", "status" };
      metaData = new DxSetMetaData(valueTypes, names);
    }
    if (type.equalsIgnoreCase("MultistateLog"))
    {
      int valueTypes[] = { 10, 5, 11 };
      String names[] = { "tstamp", "value", "status" };
      metaData = new DxSetMetaData(valueTypes, names);
    }
    if (type.equalsIgnoreCase("StringLog"))
    {
      int valueTypes[] = { 10, 9 };
      String names[] = { "tstamp", "value" };
      metaData = new DxSetMetaData(valueTypes, names);
    }
    if (type.equalsIgnoreCase("AuditLog"))
    {
      int valueTypes[] = { 10, 9, 9, 9 };
      String names[] = { "tstamp", "username", "source", "auditaction" };
      metaData = new DxSetMetaData(valueTypes, names);
    }
    if (type.equalsIgnoreCase("ErrorLog"))
    {
      int valueTypes[] = { 10, 9, 9, 9, 9 };
      String names[] = { "tstamp", "severity", "source", "message", "stacktrace" };
      metaData = new DxSetMetaData(valueTypes, names);
    }
    if (type.equalsIgnoreCase("EventHistory") || type.equalsIgnoreCase("UnAckedAlarms"))
    {
      metaData = DxEventSet.METADATA;

    }
    if (type.equalsIgnoreCase("AlertHistory") || type.equalsIgnoreCase("UnAckedAlerts"))
    {
      metaData = DxAlertSet.METADATA;
    }

    return metaData;
  }
  
  /**
   * Adds matching tables to the caller's vector and returns that same vector.
   */
  public synchronized static Vector getTables(Connection conn, DxSetMetaData md, Vector v) throws SQLException
  {
    ResultSet rs = conn.getMetaData().getTables(SqlUtil.databaseName, null, null, new String[]{"TABLE"});
    
    String table = null;
    while (rs.next())
    {
      table = rs.getString(3);
      
      if (table.equalsIgnoreCase("dtproperties"))
      {
        continue;
      }

      if (!doesTableSchemaMatch(conn, table, md))
      {
        continue;
      }
      
      v.addElement(table);

    }
    return v;
    
  }
  
  /**
   * Each row pairs SqlUtil.databaseName plus ".dbo" with the table name, in the order of the
   * prepared query.
   */
  public synchronized static DxSet getTableList(Connection conn) throws SQLException
  {
    Vector v = new Vector();
    
    ResultSet rs = psGetTableList.executeQuery();
    
    while (rs.next())
    {
      String table = rs.getString(1);
      
      if (table.equalsIgnoreCase("dtproperties"))
      {
        continue;
      }

      DxObject[] row = new DxObject[2];
      
      // Pretending that all the tables are stored in this kind
      // of dbo...
      
      row[0] = new DxString(new StringBuffer().append(SqlUtil.databaseName).append(".dbo").toString());
      row[1] = new DxString(rs.getString(1));
      
      v.addElement(new DxSetRow(row));
    }
    
    return new DxSet(TABLE_LIST_METADATA, v);
  }
  
  /**
   * Drops the first four characters of tableName, so "dbo.Temp" is looked up as "Temp"; a name
   * shorter than four characters throws. The size column holds NUMERIC_PRECISION, or
   * CHARACTER_MAXIMUM_LENGTH for varchar. For example, varchar(64) gives 64 and int gives 10, and
   * types with neither get 0 because getInt returns 0 for SQL NULL.
   */
  public synchronized static DxSet getTableSummary(Connection conn, String tableName) throws Exception
  {
   
    Vector v = new Vector();
    
    String shortTableName = tableName.substring(4,tableName.length());

    psGetTableSummary.setString(1, shortTableName);
    
    ResultSet rs = psGetTableSummary.executeQuery();
    
    while (rs.next())
    {
      String columnName = rs.getString(1);
      String isNullable = rs.getString(2);
      
      String dataType = rs.getString(3);
      int iType = rs.getInt(5);
      
      if (dataType.equalsIgnoreCase("VARCHAR"))
      {
        iType = rs.getInt(4);
      }
      
      DxObject[] row = new DxObject[4];
      
      row[0] = new DxString(columnName);
      row[1] = new DxString(dataType);
      row[2] = new DxInteger(iType);
      row[3] = new DxString(isNullable);
      
      v.addElement(new DxSetRow(row));
    }
    
    return new DxSet( TABLE_SUMMARY_METADATA, v);
  }
  
  public synchronized static void dropDatabase(Connection conn) throws SQLException
  {
    try
    {
      // SQL Server rejects DROP DATABASE inside a user transaction, so any pending work is
      // committed first.
      if (!conn.getAutoCommit())
      {
        conn.commit();
      }

      StringBuffer sql = new StringBuffer(100);

      // The IF EXISTS guard makes the drop a no-op when the database is absent.
      sql.append("IF EXISTS (SELECT name FROM master.dbo.sysdatabases WHERE name = N'");
      sql.append(SqlUtil.databaseName);
      sql.append("')");
      sql.append(" DROP DATABASE [");
      sql.append(SqlUtil.databaseName);
      sql.append("]");

      psDropDb = conn.prepareStatement(sql.toString());
      
      psDropDb.execute();
      if (!conn.getAutoCommit())
      {
        conn.commit();
      }
    }
    catch (SQLException e)
    {
      System.out.println(e.toString());
      throw e;
    }
  }
  
  /**
   * Not synchronized, and it uses the name fixed into psDbExists when it was prepared. A null
   * databaseName returns false without a query, and a SQLException is printed and also reported as
   * false.
   */
  public static boolean databaseExists(Connection conn) throws SQLException
  {
    boolean exists = false;
    
    if (SqlUtil.databaseName == null)
      return exists;
    
    try
    {
      ResultSet rs = psDbExists.executeQuery();
      exists = rs.next();
    }
    catch(SQLException e)
    {
      System.out.println(e.toString());
    }
      
    return exists;
  }
  
  /**
   * Writes the first sysfiles filename to node property 23 and the second to property 24, each
   * trimmed. With fewer rows, the property without a row keeps its old value.
   */
  public synchronized static void setDatabaseFilenames(DatabaseService service, Connection conn) throws SQLException
  {
    int service_h = ((Node) service).getHandle();
    try
    {
      ResultSet rs = psGetDbFilenames.executeQuery();
      
      // First row is the data file, second row the log file
      if (rs.next())
        ((Node) service).setString(23, rs.getString(1).trim(), service_h);
      
      if (rs.next())
        ((Node) service).setString(24, rs.getString(1).trim(), service_h);

    }
    catch(SQLException e)
    {
      System.out.println(e.toString());
    }
  }
  
  /**
   * True only when both the data and log files exist; any exception, such as a null File, is
   * printed and reported as false.
   */
  public static boolean databaseFilesExist()
  {
    boolean exist = false;
    
    try
    {
      if (SqlUtil.databaseDataFile.exists() && SqlUtil.databaseLogFile.exists())
        exist = true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return exist;
  }

  /**
   * File.delete reports failure only through its return value, which is ignored here; an exception
   * on the data file skips deleting the log file.
   */
  public static void deleteDatabaseFiles()
  {
    try
    {
      SqlUtil.databaseDataFile.delete();
      SqlUtil.databaseLogFile.delete();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public synchronized static void createDatabase(Connection conn) throws SQLException
  {
    // Saves the auto-commit mode and restores it in finally, even when it returns early for a
    // remote database. An existing database with its files is left as it is. An existing database
    // whose files are gone is dropped and rebuilt. When no database exists, leftover files are
    // deleted first, because CREATE DATABASE fails if a target file already exists.
    boolean autoCommit = conn.getAutoCommit();
    try
    {
      conn.setAutoCommit(true);
      boolean createTheDatabase = false;

      // If we're not using a locally installed database, we can't
      // modify the filesystem, so don't do it.

      if (SqlUtil.databaseRemote)
      {
        return;
      }
      
      if (databaseExists(conn))
      {
        // The database files may have been deleted, so drop the database
        // and create it again.
        
        if (!SqlUtil.databaseRemote && !databaseFilesExist())
        {
          dropDatabase(conn);
          deleteDatabaseFiles();
          createTheDatabase = true;
        }
      }
      else
      {
        deleteDatabaseFiles();
        createTheDatabase = true;
      }
      
      if (createTheDatabase)
      {
        String dataFile = null;
        String logFile = null;
        
        try
        {
          dataFile = SqlUtil.databaseDataFile.getPath();
          dataFile = dataFile.trim();
          // Each parent directory is found by cutting at the last backslash, so Windows-style
          // paths are expected. A failure here is only printed, and creation goes on.
          new File(dataFile.substring(0,dataFile.lastIndexOf("\\"))).mkdirs();

          logFile = SqlUtil.databaseLogFile.getPath();
          logFile = logFile.trim();
          new File(logFile.substring(0,logFile.lastIndexOf("\\"))).mkdirs();

        }
        catch (Exception e)
        {
          e.printStackTrace();
        }

        // Creates the database with its data and log files at the configured paths, each growing
        // by 10%.
        StringBuffer sql = new StringBuffer(100);
        sql.append("create database ");
        sql.append(SqlUtil.databaseName);
        sql.append(" on (Name='");
        sql.append(SqlUtil.databaseName);
        sql.append("_Data', filename='");
        sql.append(dataFile);
        sql.append("',filegrowth = 10%)");
        sql.append(" log on (name='");
        sql.append(SqlUtil.databaseName);
        sql.append("_Log', filename='");
        sql.append(logFile);
        sql.append("',filegrowth=10%)");

        // One batch of sp_dboption calls that sets each listed option on the new database.
        StringBuffer sql1 = new StringBuffer(100);
        sql1.append("exec sp_dboption N'");
        sql1.append(SqlUtil.databaseName);
        sql1.append("', N'autoclose', N'true' ");
        sql1.append("exec sp_dboption N'");
        sql1.append(SqlUtil.databaseName);
        sql1.append("', N'bulkcopy', N'true' ");
        sql1.append("exec sp_dboption N'");
        sql1.append(SqlUtil.databaseName);
        sql1.append("', N'trunc. log', N'true' ");
        sql1.append("exec sp_dboption N'");
        sql1.append(SqlUtil.databaseName);
        sql1.append("', N'torn page detection', N'false' ");
        sql1.append("exec sp_dboption N'");
        sql1.append(SqlUtil.databaseName);
        sql1.append("', N'read only', N'false' ");
        sql1.append("exec sp_dboption N'");
        sql1.append(SqlUtil.databaseName);
        sql1.append("', N'dbo use', N'false' ");
        sql1.append("exec sp_dboption N'");
        sql1.append(SqlUtil.databaseName);
        sql1.append("', N'single', N'false' ");
        sql1.append("exec sp_dboption N'");
        sql1.append(SqlUtil.databaseName);
        sql1.append("', N'autoshrink', N'true' ");
        sql1.append("exec sp_dboption N'");
        sql1.append(SqlUtil.databaseName);
        sql1.append("', N'ANSI null default', N'false' ");
        sql1.append("exec sp_dboption N'");
        sql1.append(SqlUtil.databaseName);
        sql1.append("', N'recursive triggers', N'false' ");
        sql1.append("exec sp_dboption N'");
        sql1.append(SqlUtil.databaseName);
        sql1.append("', N'ANSI nulls', N'false' ");
        sql1.append("exec sp_dboption N'");
        sql1.append(SqlUtil.databaseName);
        sql1.append("', N'concat null yields null', N'false' ");
        sql1.append("exec sp_dboption N'");
        sql1.append(SqlUtil.databaseName);
        sql1.append("', N'cursor close on commit', N'false' ");
        sql1.append("exec sp_dboption N'");
        sql1.append(SqlUtil.databaseName);
        sql1.append("', N'default to local cursor', N'false' ");
        sql1.append("exec sp_dboption N'");
        sql1.append(SqlUtil.databaseName);
        sql1.append("', N'quoted identifier', N'false' ");
        sql1.append("exec sp_dboption N'");
        sql1.append(SqlUtil.databaseName);
        sql1.append("', N'ANSI warnings', N'false' ");
        sql1.append("exec sp_dboption N'");
        sql1.append(SqlUtil.databaseName);
        sql1.append("', N'auto create statistics', N'true' ");
        sql1.append("exec sp_dboption N'");
        sql1.append(SqlUtil.databaseName);
        sql1.append("', N'auto update statistics', N'true' ");
        
        // Adds the login only when syslogins lacks it, with the new database as its default
        // database and us_english as its language.
        StringBuffer sql2 = new StringBuffer(100);
        sql2.append("use [");
        sql2.append(SqlUtil.databaseName);
        sql2.append("] ");
        sql2.append("if not exists (select * from master.dbo.syslogins where loginname = N'");
        sql2.append(SqlUtil.databaseUser);
        sql2.append("') ");
        sql2.append("exec sp_addlogin N'");
        sql2.append(SqlUtil.databaseUser);
        sql2.append("', '");
        sql2.append(SqlUtil.databasePass);
        sql2.append("', N'");
        sql2.append(SqlUtil.databaseName);
        sql2.append("', N'us_english'");

        // Create the new database and log
        Statement stmt = conn.createStatement();
        // The three batches share one try block, so a failure in one skips the ones after it; the
        // error is printed and the statement is still closed.
        try
        {
          conn.setAutoCommit(true);
          stmt.execute(sql.toString());

          stmt.execute(sql1.toString());

          stmt.execute(sql2.toString());

          
        }
        catch(SQLException e1)
        {
          e1.printStackTrace();
        }
        stmt.close();
      }
    }
    finally
    {
      conn.setAutoCommit(autoCommit);
    }
  }

}
