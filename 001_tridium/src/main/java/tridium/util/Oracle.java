package tridium.util;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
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

/**
 *  
 * Oracle specific database functions.
 *
 */

public class Oracle extends DxSqlUtil
{

  private static boolean sqlStatementsPrepared = false;
  private static PreparedStatement psGetTableSummary;
  private static PreparedStatement psGetTableList;
  private static PreparedStatement psGetTSColumnName;
  private static PreparedStatement psGetColumnNameType;
  private static PreparedStatement psInsertRefTable;
  private static PreparedStatement psGetOracleTableName;
  private static PreparedStatement psGetNiagaraTableName;
  private static PreparedStatement psOracleTableExists;
  private static PreparedStatement psNiagaraTableExistsInRefTable;
  private static PreparedStatement psRenameTable;

  public static boolean cancelBackup = false;

  //Reference table constants
  private static String vykonRefTable = "V##NAMES";
  private static String dummyTableName = "V####Dummy";
  private static String oracleTablePrefix = "V##";
  
    /** Prepare the database-specific SQL statements */
  public static synchronized void prepareSqlStatements(Connection connection)
  {
    // Only sets the flag; no statement is prepared here, and each query method prepares its own
    // statement per call.
    sqlStatementsPrepared = true;
  }
    
  /**
   * Create a database table from table definition
   */
  public static synchronized void createTable(Connection connection,
                                              String tableName,
                                              DxSetMetaData metaData,
                                              String primaryKeyColName)
    throws Exception
  {
    Statement psTemp = null;
    String oracleTableName = null;
    try
    {
      // make oracle table name and add to reftable
      if(!makeOracleTableName(connection, tableName))
      {
        // When the reference table is missing, no name can be assigned, so the method alerts and
        // returns without creating anything or throwing.
        Sys.alert(new Alert(1, "Oracle","Cannot create table " + tableName));
        return;
      }
      
      //Get Oracle table name
      oracleTableName = getOracleTableName(connection, tableName);
      
      //Create table
      int columnCount = metaData.getColumnCount();
      StringBuffer sb = new StringBuffer(100);
      // The physical table uses the generated V##<id> name, not the Niagara name passed in.
      sb.append( "create table " + oracleTableName + "(" );
      for( int i = 0; i < columnCount; i++ )
      {
        String columnName = metaData.getColumnName(i);
        int dxType = metaData.getColumnType(i);
        // type 11 is a status column
        if( dxType == 11 && !DxSqlUtil.isStatusColumnName(columnName))
        {
          throw new IllegalStateException("Column names of type status, must end with 'status'");
        }
        if( i > 0 ) sb.append( ", " );
        sb.append( columnName + " " );
        String colDef = DxSqlUtil.dxToSqlColumnDefinition(dxType);
        sb.append(colDef);
        if(primaryKeyColName != null && primaryKeyColName.equalsIgnoreCase(columnName))
          sb.append(" primary key");
      }
      sb.append( ")" );
      psTemp = connection.createStatement();
      psTemp.executeUpdate( sb.toString() );
      psTemp.close();
      
      // The DDL is committed explicitly, so this relies on the caller's connection not being in
      // autocommit mode.
      connection.commit();
    }
    catch( Exception ex )
    {
      ex.printStackTrace();
      // Rolls back before alerting and rethrowing, so the caller still sees the original
      // exception.
      connection.rollback();
      Sys.alert(new Alert(1, "Oracle", ex.toString() + " [" +  tableName + "] Oracle Table Name = " + oracleTableName));
      throw ex;
    } finally
    {
      if(psTemp != null)psTemp.close();
    }
  }//createTable(.., String)
   
  //---------------------------------------------------------------------------
  //
  //                         REFERENCE TABLE METHODS
  //
  //---------------------------------------------------------------------------
  
  
  /**
   * Find the Niagara table name that coresponds to the Oracle Table Name
   * @return Niagara table name or null if not found
   */
  public static synchronized String getNiagaraTableName(Connection connection, String oTableName)
  throws Exception
  {
     String name = null;
     //If ref table does not exist yet - return null
     if(!doesOracleTableExist(connection, vykonRefTable))
       return name;
     
     ResultSet rs = null;
     try
     {
       //get the tableID int that corisponds to the oTableName which is V##[tableID]
       String id = oTableName.substring(oracleTablePrefix.length(),oTableName.length());
       Integer serial = new Integer(id);
       
       StringBuffer sb = new StringBuffer(100);
       sb.append("select TableName from ")
         .append(vykonRefTable)
         .append(" where TableID = ?");
       psGetNiagaraTableName = connection.prepareStatement(sb.toString());
       psGetNiagaraTableName.setInt(1, serial.intValue());
       rs = psGetNiagaraTableName.executeQuery();
       if(rs.next()) 
       {
         name = rs.getString(1);
       }
       rs.close();
       psGetNiagaraTableName.close();
     } catch(Exception ex)
     {
       ex.printStackTrace();
       throw ex;
     } finally
     {
       if(rs != null)rs.close();
       if(psGetNiagaraTableName != null)psGetNiagaraTableName.close();
     }
     return name;
  }
 
  /**
   * Find the Oracle table name that corisonds to the Niagara table name
   * @return Oracle table name or null if not found
   */
   public static synchronized String getOracleTableName(Connection connection, String tableName)
   throws SQLException 
   {
     ResultSet rs = null;
     String name = null;
     //If ref table does not exist yet - return null
     if(!doesOracleTableExist(connection, vykonRefTable))
        return name;
        
     try
     {
        //get the oracle name that corisponds to niagara table name
        StringBuffer sb = new StringBuffer(100);
        sb.append("select TableID from ")
          .append(vykonRefTable)
          .append(" where TableName = ?");
        psGetOracleTableName = connection.prepareStatement(sb.toString());  
        // Niagara names are stored in upper case, which makes lookups case-insensitive.
        psGetOracleTableName.setString(1, tableName.toUpperCase());
        rs = psGetOracleTableName.executeQuery();
        //if found - build the name from the table ID
        if (rs.next())
            name = oracleTablePrefix + rs.getInt(1);                    
        rs.close();
        psGetOracleTableName.close();
     } catch(SQLException ex)
     {
       ex.printStackTrace();
       throw ex;
     } finally
     {
       if(rs != null)rs.close();
       if(psGetOracleTableName != null)psGetOracleTableName.close();
     }
     return name;
  } 
 
  /**
   * Make a new Oracle Table Name and add it to the ref table
   * Oracle table names are the format V##[0 - X] where X is just the tablecount
   * (not a mirror of the niagara db tables) 
   * @return true if the name exists in the ref table
   */
  public static synchronized boolean makeOracleTableName(Connection connection,
                                                         String tableName)
  throws Exception
  {
    //If ref table does not exist yet - return false
    if(!doesOracleTableExist(connection, vykonRefTable))
      return false;
    try
    {
      //if niagara table name does not exist - make it 
      if(!doesNiagaraTableExistInRefTable(connection, tableName))
      {
        StringBuffer sb = new StringBuffer(100);
        // The new id is MAX(TableID)+1. The dummy row with id 0 keeps MAX non-null, so the first
        // real table gets id 1. Two connections inserting at once could compute the same id, and
        // the primary key then rejects one of them.
        sb.append("insert into ")
        .append(vykonRefTable).append(" values( ( select ( MAX( TableID ) + 1 ) from ")
        .append(vykonRefTable).append(" ), ? )");
       
        psInsertRefTable = connection.prepareStatement(sb.toString());
       
        psInsertRefTable.setString(1, tableName.toUpperCase());
        psInsertRefTable.execute();
        // Commit makes the new mapping visible before createTable looks it up.
        connection.commit();
      }
      return true;
    } catch(Exception ex)
    {
      ex.printStackTrace();
      throw ex;
    }finally
    {
      if(psInsertRefTable != null)psInsertRefTable.close();
    }
  }
          
  /**
   * Does the Niagara table name exist in the reftable
   * @return true if it does
   */
  public static synchronized boolean doesNiagaraTableExistInRefTable(Connection connection, String tableName)
  throws SQLException 
  {
    ResultSet rs = null;
    int count = 0;
    try
    {
      //look up the niagara table name in the ref table
      StringBuffer sb = new StringBuffer(100);
      sb.append("select tableID from ").append(vykonRefTable)
      .append(" where tableName = ?");
      psNiagaraTableExistsInRefTable = connection.prepareStatement(sb.toString());  
      psNiagaraTableExistsInRefTable.setString(1, tableName.toUpperCase());
      rs = psNiagaraTableExistsInRefTable.executeQuery();
      //if found - then it exists - no need to actually count
      if (rs.next()) count++;
    } catch(SQLException ex)
    {
      ex.printStackTrace();
      throw ex;
    } finally
    {
      if(rs != null)rs.close();
      if(psNiagaraTableExistsInRefTable != null)psNiagaraTableExistsInRefTable.close();
    }
    return (count > 0);
  } 
 
 
  /**
   * Builds the reference table
   */
  public static synchronized void makeRefTable(Connection connection)
  throws Exception
  {
    //if table exists then return
    if(doesOracleTableExist(connection, vykonRefTable))return;
    // Creating the table, adding the primary key and inserting the dummy row 0 must all happen,
    // because makeOracleTableName depends on row 0 existing.
    String createTableSql = "", alterTableSql = "", insertTableSql = "";
    Statement psTemp = null;
    //create ref table query
    createTableSql = "create table " + vykonRefTable +
      " ( TableID INTEGER NOT NULL, TableName VARCHAR2( 256 ) NOT NULL UNIQUE )";
    //make table ID primary key
    alterTableSql = "alter table " + vykonRefTable +" ADD ( CONSTRAINT " +
      vykonRefTable + "_PK PRIMARY KEY ( TableID ) )";
    //insert dummy record
    insertTableSql = "insert into " + vykonRefTable + " values( 0, '" + 
                    dummyTableName + "' )";    
    //execute sql
    try
    {
      // Autocommit is turned off for the three statements and turned back on only on success. On
      // failure the connection stays in manual-commit mode.
      connection.setAutoCommit(false);
      psTemp = connection.createStatement();
      psTemp.execute(createTableSql);
      psTemp.execute(alterTableSql);
      psTemp.execute(insertTableSql);
      connection.commit();
      connection.setAutoCommit(true);
    } catch(Exception ex)
    {
      ex.printStackTrace();
      throw ex;
    } finally
    {
      if(psTemp != null)psTemp.close();
    }        
  }
   
  /**
   * Query the oracle user table for the table name
   * @return true table exists
   */
  public static synchronized boolean doesOracleTableExist(Connection connection,
                                                           String tableName)
  throws SQLException 
  {
    ResultSet rs = null;
    int count = 0;
    try
    {
      //look up the table name in the oracle user tables
      StringBuffer sb = new StringBuffer(100);
      sb.append("select table_name from user_tables where table_name = ?");
      psOracleTableExists = connection.prepareStatement(sb.toString());  
      // Oracle lists unquoted names in user_tables in upper case, so the name is upper-cased
      // before comparing.
      psOracleTableExists.setString(1, tableName.toUpperCase());
      rs = psOracleTableExists.executeQuery();
      //if found - then it exists - no need to actually count
      if (rs.next ()) count++;
    } catch(SQLException ex)
    {
      ex.printStackTrace();
      throw ex;
    } finally
    {
      if(rs != null)rs.close();
      if(psOracleTableExists != null)psOracleTableExists.close();
    }
    return (count > 0);
  }
    
    
  /**
   * Create the SELECT query needed to query a table and order the results
   * @returns the entire SELECT SQL query string
   */
  public static synchronized String getSqlQuery(Connection connection,
                                    String tableName)
  throws Exception 
  {
      
    StringBuffer sb = new StringBuffer();
    sb.append("select * from ").append(tableName);
    String query = sb.toString();
    
    ResultSet rs = null;
    try
    {
      //get the oracle table name for the niagara table name
      String oName = tableName.substring(tableName.lastIndexOf(".") + 1, tableName.length());
      oName = getOracleTableName(connection, oName);
      // With no ref-table entry, the name is queried as given.
      if(oName == null) oName = tableName; 
      query = "select * from " + oName;
      
      //order on the DATE column if it exists
      StringBuffer sb2 = new StringBuffer(100);
      sb2.append("select column_name from user_tab_columns where table_name = ? and data_type = 'DATE'");  
      psGetTSColumnName = connection.prepareStatement(sb2.toString());
      psGetTSColumnName.setString(1, oName.toUpperCase());
      rs = psGetTSColumnName.executeQuery();
      // Only the first DATE column found is used for ordering.
      if(rs.next())
      {
        query = query + " order by " + rs.getString(1);
        if(SqlUtil.dbService.getOrderBy())
          query += " desc";
      }
    } catch(Exception ex)
    {
      System.out.println(ex.toString());
      throw ex;
    } finally
    {
      if(rs != null)rs.close();
      if(psGetTSColumnName != null)psGetTSColumnName.close();
    }
    return query;
  }      
   
  public static synchronized File backupDatabase() throws Exception
  {
    return null;
  }
   
  public static synchronized void renameTable(Connection connection, String old,
                                               String newName)
  throws SQLException
  {
    try
    {
      StringBuffer sb = new StringBuffer(100);
      sb.append("rename ").append(old).append(" to ").append(newName);
      psRenameTable = connection.prepareStatement(sb.toString());
      psRenameTable.execute();
      Sys.alert(new Alert(2, "Oracle", "Rename table " + old + " to " + newName));              
    }
    catch(SQLException ex)
    {
      Sys.alert(new Alert(2, "Oracle", "Can Not Rename table " + old + " to " + newName));
      ex.printStackTrace();
      throw ex;
    } finally
    {
      if(psRenameTable != null) psRenameTable.close();
    }
  }
    
  /** 
   * Backup the specified table by renaming its oracle table with an
   * extended name, e.g. V##5_old1
   */
  public static void backupTable(Connection connection, String vTableName)
    throws SQLException
    {
      synchronized (SqlUtil.systemTableLock)
      {
        String oName = getOracleTableName(connection, vTableName);
        // Tries suffixes _old0 through _old99 and takes the first that is free, so "V##5" becomes
        // "V##5_old0", then "V##5_old1", and so on.
        for (int i = 0; i < 100; i++)
        {
          String newName = oName + "_old" + i;
          if (!doesOracleTableExist(connection, newName))
          {
            renameTable(connection, oName, newName);
            return;
          }
        }
      }
      // Reached only when all 100 backup names are already taken.
      throw new IllegalStateException("Way too many old tables!");
    }

  public static int sqlToDxType(ResultSetMetaData rsmd, int i)
  {
    try
    {
      // JDBC columns are 1-based, while i is 0-based like the DxSetMetaData indices.
      switch(rsmd.getColumnType(i + 1))
      {
        case Types.NUMERIC:
          // Integer NUMBER columns are told apart by precision: 1 maps to 4, 38 maps to 5, and any
          // other precision or a non-zero scale maps to 7.
          if(rsmd.getScale(i + 1) == 0)
          {
            if(rsmd.getPrecision(i + 1) == 1)
              return 4;
            if(rsmd.getPrecision(i + 1) == 38)
              return 5;
            return 7;
          } 
          else
            return 7;
        case Types.VARCHAR:
          return 9;
        case Types.DATE:
          return 10;
        default:
          return 9;
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
    // Reached only after an exception; the column is then treated the same as an unknown SQL type.
    return 9;
  }

  /**
   * Gives the data_type name that user_tab_columns reports, so it can be compared in
   * doesTableSchemaMatch. Unlisted types map to VARCHAR2.
   */
  public static String dxToSqlTypeName(int dxType)
  {
    switch(dxType)
    {
      case 4:
        return "NUMBER";

      case 5:
        return "NUMBER";

      case 6:
        return "NUMBER";

      case 7:
        return "NUMBER";

      case 8:
        return "NUMBER";

      case 9:
        return "VARCHAR2";

      case 10:
        return "DATE";

      case 11:
        return "NUMBER";
    }
    return "VARCHAR2";
  }

  /** 
   * Returns true if column names and column types match between the 
   * DxSetMetaData context, and the oracle table for the given table name.
   * 
   */
  public static synchronized boolean doesTableSchemaMatch(Connection connection,
                                               String tableName,
                                               DxSetMetaData metaData)
    throws Exception
  {
    //!Fix - refine table definition logic for oracle
    Object psTemp = null;
    //Get updated table name
    String oName = getOracleTableName(connection, tableName);
    
    ResultSet rs = null;
    StringBuffer sb = new StringBuffer(100);
    sb.append("select column_name, data_type ")
      .append("from user_tab_columns where table_name = ? order by column_id");
    psGetColumnNameType = connection.prepareStatement(sb.toString());
    // Not upper-cased. This relies on the generated "V##<id>" name already being upper case.
    psGetColumnNameType.setString(1, oName);
    rs = psGetColumnNameType.executeQuery();
    int num = metaData.getColumnCount();
    boolean[] found = new boolean[num];
    int i = 0;
    try
    {
      while (rs.next())
      {
        String dbColName = rs.getString(1);
        String dbDataType = rs.getString(2);
        
        if(i < num)
        {
          String colName = metaData.getColumnName(i);
          int type = metaData.getColumnType(i);
          String dataType = dxToSqlTypeName(type);
          
          // Columns are matched by position (column_id order) and by both name and type, so a
          // reordered column counts as a mismatch.
          if (colName.equalsIgnoreCase(dbColName) &&
                     dataType.equalsIgnoreCase(dbDataType))
          {
            found[i] = true;
          }
          i++;
        }
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      throw ex;
    }finally
    {
      if(rs != null)rs.close();
      if(psGetColumnNameType != null)psGetColumnNameType.close();
    }
    // Fewer database columns than metadata columns fails here, because i stops short of num.
    if(i != num) return false;
    for (i = 0; i < found.length; i++)
      if (found[i] == false)
        return false;
    return true;
  }
  
  public static synchronized String getFullName(String vTableName)
  {
    String tName = null;
    Connection connection = null;    
    try
    {
      connection = SqlUtil.dbService.getConnection();
      tName = getOracleTableName(connection, vTableName);
    } catch(Exception ex)
    {
      ex.printStackTrace();
    } finally
    {
      // The connection is returned in every case. Any lookup error yields null.
      SqlUtil.dbService.freeConnection(connection);
    }      
    
    return tName;
  }
  
     /**
   *  Create table if it does not exists.  If it does, test
   *  for a matching schema next.
   *  If the schema does not match, back up the original table and create
   *  a new one.
   */
  public static synchronized void checkTableWithKey(Connection connection,
                                                     String vTableName,
                                                     String tableName,
                                                     DxSetMetaData metaData,
                                                     String primaryKeyColName)
    throws Exception
  {
    try
    {
      // Checks through the ref table, so a table with no mapping counts as absent and is created.
      if (doesTableExist(connection,tableName))
      {
        if (doesTableSchemaMatch(connection,tableName, metaData))
        {
          return;
        }
        // The old table is renamed, not dropped, before the new one is created under the same
        // Niagara name.
        backupTable(connection, tableName);
      }
      DxSqlUtil.createTable(connection,vTableName,tableName, metaData, primaryKeyColName);
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      throw ex;
    }
  }
  
  //check for the oracle table of a niagara table name --> vTableName
  public static synchronized boolean doesTableExist(Connection connection, String vTableName) 
  throws SQLException
  {
    boolean exists = false;
    String oName = null;
    try
    {
      //Get updated table name
      String tableName = getOracleTableName(connection, vTableName);
      // No mapping in the ref table means no Oracle table to check.
      if (tableName == null) return exists;
    
      exists = doesOracleTableExist(connection, tableName);
    }
    catch(SQLException ex)
    {
      ex.printStackTrace();
      throw ex;
    }
    return exists;
  }
  
  /**
   * Gets a list of all of the tablenames in the ref table
   */
  public static synchronized String[] getTables(Connection connection)
  throws SQLException
  {
    Vector stringVec = new Vector();
    ResultSet rs = null;
    PreparedStatement ps = null;
    try
    {
      StringBuffer sb = new StringBuffer();
      sb.append("select tableName from ").append(vykonRefTable);
      psGetTableList = connection.prepareStatement(sb.toString());
      rs = psGetTableList.executeQuery();
      while (rs.next())
      {
        String val = rs.getString(1);
        // The dummy row 0 exists only to seed the id sequence and is never reported as a table.
        if (val.equalsIgnoreCase(dummyTableName)) continue;
        stringVec.addElement(val);
      }
      String[] result = new String[stringVec.size()];
      stringVec.copyInto(result);
      return result;
    }
    catch(SQLException ex)
    {
      ex.printStackTrace();
      throw ex;
    } finally
    {
      if(rs != null)rs.close();
      if(psGetTableList != null)psGetTableList.close();
    }
  }
  
  /**
   * Return a set of rows with the schema and name of each table
   * in the ref table.
   */
  public static synchronized DxSet getTableList(Connection connection)
  throws Exception
  {
    Vector rows = new Vector();
    ResultSet rs = null;
    try
    {
      StringBuffer sb = new StringBuffer();
      sb.append("select tableName from ").append(vykonRefTable);
      psGetTableList  = connection.prepareStatement(sb.toString());
      rs = psGetTableList.executeQuery();
      while (rs.next())
      {
        String val = rs.getString(1);
        if (val.equalsIgnoreCase(dummyTableName)) continue;
        DxObject[] rowObjects =
        {
          new DxString(SqlUtil.databaseSchema),
          new DxString(rs.getString(1))
        };
        rows.addElement(new DxSetRow(rowObjects));
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      throw ex;
    } finally
    {
      if(rs != null)rs.close();
      if(psGetTableList != null)psGetTableList.close();
    }
    return new DxSet(DxSqlUtil.TABLE_LIST_METADATA, rows);
  }
  
  /** This routine returns a set of rows describing the columns of a
   * given table.  Each row represents a single column, and the columns
   * in the result DxSet include column name<DxString>, column type 
   * <DxString>, maximum length <DxInteger>, and allow nulls <DxString>
   * values for the column.
   */
  public static synchronized DxSet getTableSummary(Connection connection, 
                                                    String vTableName)
    throws Exception
  {
    Vector rows = new Vector();
    ResultSet rs = null;
    try
    {
      // Do user_tab_columns table type schema
      String oName = getOracleTableName(connection, vTableName.substring(vTableName.lastIndexOf(".") + 1,
                                    vTableName.length()));
      
      StringBuffer sb = new StringBuffer(100);
      sb.append("select column_name, nullable, data_type, data_length ")
        .append("from user_tab_columns where table_name = ? ");

      psGetTableSummary = connection.prepareStatement(sb.toString());
      psGetTableSummary.setString(1, oName);
      rs = psGetTableSummary.executeQuery();
      for (; rs.next();)
        {
          String columnName = rs.getString(1);
          String nullable = rs.getString(2);
          String columnType = rs.getString(3);
          int length = rs.getInt(4);
          DxObject[] rowObjects =
          {
            new DxString(columnName),
            new DxString(columnType),
            new DxInteger(length),
            new DxString(nullable)
          };
          rows.addElement(new DxSetRow(rowObjects));
        }
      }
    catch(Exception ex)
    {
      ex.printStackTrace();
      throw ex;
    } finally
    {
      if(rs != null)rs.close();
      if(psGetTableSummary != null)psGetTableSummary.close();
    }
    return new DxSet(DxSqlUtil.TABLE_SUMMARY_METADATA, rows);
  }
  
  public static boolean databaseExists(Connection connection)
    throws SQLException
  {
    //for oracle if databaseName is not null they must exist
    if(SqlUtil.databaseName == null) return false;
    return true;
  }
  
  public static boolean databaseFilesExist()
  {
    try
    {
      if ((SqlUtil.databaseDataFile.exists()) &&
          (SqlUtil.databaseLogFile.exists()))
        return true;
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
    return false;
  }
  
}//End Oracle.java
