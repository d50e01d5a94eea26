/*
 * Keeps one process-wide set of database settings in static fields and offers table and schema
 * helpers that route each call by databaseType. SQL Server and MSDE calls go to MSSqlServer,
 * Oracle calls go to Oracle, and every other type is handled here with JDBC metadata,
 * sys.systables and plain DDL. initDatabaseParameters must run first, since it fills the settings
 * the helpers read. getFullName and copyTable also rewrite databaseSchema, so the shared fields
 * change between calls. Catalog and DDL work is serialized on systemTableLock, and nested calls
 * can take it again because Java monitors are reentrant.
 */
package tridium.util;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

import tridium.foundation.Alert;
import tridium.foundation.Sys;
import tridium.foundation.enum_.DatabaseTypeEnum;
import tridium.foundation.node.Node;
import tridium.nre.Nre;
import tridium.services.DatabaseService;
import tridium.services.LogService;

public class SqlUtil
{
   /**
    * Serializes catalog reads and table DDL across threads; backupTable and renameTable hold it
    * while they call methods that take it again.
    */
   public static final Object systemTableLock= new Object();
   
   /**
    * Set by initDatabaseParameters; these fields are shared by every caller, and setDatabase
    * overwrites several of them.
    */
   public static DatabaseService dbService= null;
   public static DatabaseTypeEnum databaseType= DatabaseTypeEnum.DATABASE_CLOUDSCAPE;
   public static String databaseUser= null;
   public static String databasePass= null;
   public static String databaseName= null;
   public static File databaseDataFile= null;
   public static File databaseLogFile= null;
   public static String databaseCatalog= null;
   /**
    * Overwritten by getFullName, copyTable and setDatabase, so it holds the schema of the last
    * such call rather than a fixed setting.
    */
   public static String databaseSchema= null;
   /**
    * Set to true only for SQL Server or MSDE, when node string 18 of the service lacks
    * "localhost".
    */
   public static boolean databaseRemote= false;   
   public static String[] databaseTableTypes= {"TABLE"};

    
   /**
    * A null schema does nothing, and SQL Server, MSDE and Oracle skip creation entirely.
    */
   public static void checkSchema(Connection con, String schema) throws SQLException
   {
      if (schema == null) return;
      if (databaseType == DatabaseTypeEnum.DATABASE_MSSQLSERVER || databaseType == DatabaseTypeEnum.DATABASE_MSDE)
      {
         return;
      }
      if (databaseType == DatabaseTypeEnum.DATABASE_ORACLE)
         return;
      synchronized(systemTableLock)
      {
         Statement stmt = con.createStatement();
         // Any failure of create schema is swallowed, so the commit still runs and the caller sees
         // no error.
         try
         {
            stmt.executeUpdate("create schema " + schema);
         }
         catch (SQLException x)
         {
         }
         stmt.close();
         con.commit();
      }
   }
   
   /**
    * On the default path, names come from JDBC metadata column 3 (TABLE_NAME) for the uppercased
    * schema; a null schema matches every schema, and null types match every table type.
    */
   public static String[] getTables(Connection con, String schema) throws SQLException
   {
      if (databaseType == DatabaseTypeEnum.DATABASE_MSSQLSERVER || databaseType == DatabaseTypeEnum.DATABASE_MSDE)
         return MSSqlServer.getTables(con);
      if (databaseType == DatabaseTypeEnum.DATABASE_ORACLE)
         return Oracle.getTables(con);

      Vector tables= new Vector();
      
      if (schema != null)
         schema= schema.toUpperCase();
      
      synchronized(systemTableLock)
      {
         DatabaseMetaData dbmd = con.getMetaData();
         ResultSet rs= dbmd.getTables(null, schema, null, null);
         while(rs.next())
         {
            tables.addElement(rs.getString(3));
         }      
      }
      // An empty result gives a zero-length array, never null.
      String[] t= new String[tables.size()];
      tables.copyInto(t);
      return t;
   }
   
   /**
    * On the default path, the uppercased name is looked up in sys.systables, and false is returned
    * when no row matches.
    */
   public static boolean doesTableExist(Connection con, String schema, String tableName) throws SQLException
   {
      if (databaseType == DatabaseTypeEnum.DATABASE_MSSQLSERVER || databaseType == DatabaseTypeEnum.DATABASE_MSDE)
         return MSSqlServer.doesTableExist(con, tableName);
      if (databaseType == DatabaseTypeEnum.DATABASE_ORACLE)
         return Oracle.doesTableExist(con, tableName);

      if (schema != null)
         schema= schema.toUpperCase();
      tableName= tableName.toUpperCase();

      boolean ok= false;
      synchronized(systemTableLock)
      {
         StringBuffer selectb= new StringBuffer(100);
         // The second placeholder is added only together with the schema subquery, which keeps the
         // placeholders and the bindings below in step.
         selectb.append("select true from sys.systables where tablename=?");
         if (schema != null)
            selectb.append(" and sys.systables.schemaid=( select schemaid from sys.sysschemas where schemaname=? )");
         PreparedStatement getb= con.prepareStatement(selectb.toString());
         getb.setString(1, tableName);
         // With a null schema the lookup matches the table name in any schema.
         if (schema != null)
            getb.setString(2, schema);
         ResultSet rs= getb.executeQuery();
         if (rs.next())
            ok= rs.getBoolean(1);
         rs.close();
      }
      return ok;
   }
	/**
	 * Rename a table by adding an '_old' suffix.
	 */
   public static void backupTable(Connection con, String schema, String tableName) throws SQLException
   {
      if (databaseType == DatabaseTypeEnum.DATABASE_MSSQLSERVER || databaseType == DatabaseTypeEnum.DATABASE_MSDE)
      {
         MSSqlServer.backupTable(con, tableName);
         return;
      }
      if (databaseType == DatabaseTypeEnum.DATABASE_ORACLE)
      {
         Oracle.backupTable(con, tableName);
         return;
      }
      
      synchronized(systemTableLock)
      {
			// Example: if T_old0 and T_old1 exist, T is renamed to T_old2; once T_old0 to T_old99
			// are all taken, the next pass throws.
			int nBak= 0;
			while(true)
			{
				// Try tableName_oldN where N=0,1,2...
				if (nBak == 100)
				{
					throw new IllegalStateException("Way too many old tables!");
				}
				String backupTableName= tableName + "_old" + nBak;
				if (!doesTableExist(con, schema, backupTableName))
				{
					renameTable(con, schema, tableName, backupTableName);
					return;
				}
				nBak++;
			}
		}
	}
   
	/**
	 * On the default path there is no rename statement: the table is copied to newName and then
	 * the source is dropped, all under systemTableLock.
	 */
	public static void renameTable(Connection con, String schema, String oldName, String newName) throws SQLException
   {
      if (databaseType == DatabaseTypeEnum.DATABASE_MSSQLSERVER || databaseType == DatabaseTypeEnum.DATABASE_MSDE)
      {
         MSSqlServer.renameTable(con, oldName, newName);
         return;
      }
      if (databaseType == DatabaseTypeEnum.DATABASE_ORACLE)
      {
         Oracle.renameTable(con, oldName, newName);
         return;
      }
      
      String srcName= getFullName(schema, oldName);
      getFullName(schema, newName);
      synchronized(systemTableLock)
      {
         try
         {
            // A failed copy raises an alert and the error is passed on, so the source table is
            // kept in that case.
            copyTable(con, schema, oldName, newName);
         }
         catch(Exception e)
         {
            Sys.alert(new Alert(2, srcName, "Could not copy database table", e));
            if (e instanceof SQLException)
               throw (SQLException) e;
            // copyTable declares only SQLException, so any other Exception caught here is
            // unchecked and the cast holds.
            throw (RuntimeException) e;
         }

         // The drop runs only after the copy has succeeded, so the rows are already in newName
         // before the source goes.
         Sys.alert(new Alert(2, srcName, "Dropping database table"));
         {
            Statement stmt= con.createStatement();
            stmt.executeUpdate("drop table " + srcName);
            stmt.close();
         }
      }
   }
	/**
	 * Copy a table into another table.
	 */
	public static void copyTable(Connection con, String schema, String oldName, String newName) throws SQLException
	{
        // Names are uppercased so the metadata lookup and the generated SQL use the same case;
        // getFullName also resets databaseSchema.
        if (schema != null)
            schema= schema.toUpperCase();
        
		oldName= oldName.toUpperCase();
		newName= newName.toUpperCase();
		
		String destTableName= getFullName(schema, newName);
		String srcTableName= getFullName(schema, oldName);
        
        SqlUtil.databaseSchema = schema;
        setDatabase();
		StringBuffer sql= new StringBuffer(100);
		// With auto-commit off, the DDL is committed before the row copy, so a rollback after a
		// failed insert undoes only the insert and leaves the new table's columns.
		con.setAutoCommit(false);
		Statement stmt= con.createStatement();
        try
        {
            //create new table
            DatabaseMetaData dbmd = con.getMetaData();
            // JDBC getColumns returns columns by ordinal position, so the rebuilt table keeps the
            // source column order that select * relies on.
            ResultSet rs= dbmd.getColumns(SqlUtil.databaseCatalog, SqlUtil.databaseSchema, oldName, null);
            boolean first= true;
            while(rs.next())
            {
                sql.setLength(0);
                // The first column creates the table and each later one is added with alter table;
                // for example, ID INTEGER NOT NULL then NAME VARCHAR(40) give create table
                // S.NEW(ID INTEGER NOT NULL) and then alter table S.NEW add column NAME
                // VARCHAR(40).
                if (first)
                {
                    sql.append("create table ").append(destTableName).append("(");
                }
                else
                {
                    sql.append("alter table ").append(destTableName).append(" add column ");
                }
                // Standard JDBC getColumns indexes are used: 4 is the column name, 6 the type
                // name, 7 the size, 9 the decimal digits and 18 IS_NULLABLE.
                String columnName= rs.getString(4);
                String datatype= rs.getString(6);
                sql.append(columnName).append(" ").append(datatype);
                // Character types get a length and decimal types a precision and scale; other
                // types are written with the bare type name.
                if (datatype.equalsIgnoreCase("VARCHAR") || datatype.equalsIgnoreCase("CHAR"))
                {
                    int columnSize= rs.getInt(7);
                    sql.append("(").append(columnSize).append(")");
                }
                else if (datatype.equalsIgnoreCase("DECIMAL") || datatype.equalsIgnoreCase("NUMERIC"))
                {
                    sql.append("(").append(rs.getInt(7)).append(",").append(rs.getInt(9)).append(")");
                }
                String noNulls= rs.getString(18);
                if (noNulls.equalsIgnoreCase("NO"))
                    sql.append(" NOT NULL");               
                if (first)
                {
                    sql.append(")");
                    first= false;
                }
                stmt.executeUpdate(sql.toString());
            }
            con.commit();
            stmt.execute("insert into " + destTableName + " select * from " + srcTableName);
            stmt.close();
            con.commit();
		} catch (SQLException e)
		{
			con.rollback();
			throw e;
		}
	}
   
   /**
    * Oracle delegates to Oracle.getFullName. Otherwise schema is written into the shared
    * databaseSchema, and the result is schema.name or the bare name for a null schema, e.g. LOG
    * and T give LOG.T. SQL Server and MSDE return [database].[dbo].[name] instead, because
    * setDatabase forces the schema to dbo, e.g. [st1].[dbo].[T].
    */
   public static String getFullName(String schema, String name)
   {
      if (databaseType == DatabaseTypeEnum.DATABASE_ORACLE)
         return Oracle.getFullName(name);
      
      String ret= null;
      SqlUtil.databaseSchema = schema;
      setDatabase();
      if (SqlUtil.databaseSchema == null)
         ret= name;
      else
         ret= SqlUtil.databaseSchema + "." + name;
     
      if (databaseType == DatabaseTypeEnum.DATABASE_MSSQLSERVER || databaseType == DatabaseTypeEnum.DATABASE_MSDE)
         ret= "[" + SqlUtil.databaseName +"].[" + SqlUtil.databaseSchema + "].[" + name + "]";

      return ret;
   }
   
   /**
    * Splits at the first dot: "LOG.T" gives LOG and "A.B.C" gives A; with no dot or a leading dot,
    * the whole string comes back.
    */
   public static String getSchemaName(String fullName)
   {
      int i= fullName.indexOf('.');
      if (i > 0)
      {
         return fullName.substring(0, i);
      }
      return fullName;
   }
   
   /**
    * Returns the text after the first dot, so "A.B.C" gives "B.C"; with no dot or a leading dot,
    * the whole string comes back.
    */
   public static String getTableName(String fullName)
   {
      int i= fullName.indexOf('.');
      if (i > 0)
      {         
         return fullName.substring(i+1);
      }
      return fullName;
   }

   /**
    * Drops the first character, doubles each '_' and turns each '/' into '_', e.g. /a_b/c becomes
    * a__b_c. A buffer of twice the input length covers an input made entirely of underscores.
    */
   public static String swidToTable(String swid)
   {
       char[] inc = swid.toCharArray();
       char[] outc = new char[inc.length*2];
       int j = 0;
       for(int i=1; i<inc.length; i++) // skip initial /
       {
           char old = inc[i];
           if (old == '_')
           {
               outc[j++] = '_';
               outc[j++] = '_';
           }
           else
           if (old == '/')
           {
               outc[j++] = '_';
           }
           else
              outc[j++] = old;
       }
       return new String(outc, 0, j);
   }

   /**
    * Reverses swidToTable: it prepends '/', reads "__" as '_' and a single '_' as '/', e.g. a__b_c
    * becomes /a_b/c. Each input character yields at most one output character, so length+1 is
    * enough.
    */
   public static String tableToSwid(String tableName)
   {
       char[] inc = tableName.toCharArray();
       char[] outc = new char[inc.length+1];
       int j = 0;
       outc[j++] = '/';
       for(int i=0; i<inc.length; i++)
       {
           char old = inc[i];           
           if (old == '_')
           {
               if (i+1 < inc.length && inc[i+1] == '_')
               {
                  outc[j++] = '_';
                  i++;
               }
               else
                  outc[j++] = '/';
           }
           else
              outc[j++] = old;
       }
       return new String(outc, 0, j);
   }

    public static long getTimestamp(ResultSet rs, int colNum) throws SQLException
    {
        Timestamp t= rs.getTimestamp(colNum);
        long tt= t.getTime();
        if (tt%1000 == 0)
            tt+= t.getNanos()/1000000;
        return t.getTime();
    }   
    
   /**
    * Derives catalog, schema and LogService.ARCHIVE_SCHEMA from the database type; for other types
    * these fields are left as they are.
    */
   public static void setDatabase()
   {
      if (databaseType == DatabaseTypeEnum.DATABASE_MSSQLSERVER || databaseType == DatabaseTypeEnum.DATABASE_MSDE)
      {
         SqlUtil.databaseCatalog = SqlUtil.databaseName;
         SqlUtil.databaseSchema = "dbo";
         LogService.ARCHIVE_SCHEMA = "["+databaseName+"].[dbo]";
      }
      if (databaseType == DatabaseTypeEnum.DATABASE_ORACLE)
      {
         SqlUtil.databaseCatalog = "USER_CATALOG";
         SqlUtil.databaseSchema = SqlUtil.databaseUser;
         LogService.ARCHIVE_SCHEMA = SqlUtil.databaseUser;
      }
   }
   
   /**
    * Stores the service and type and fills the credentials. For SQL Server or MSDE, it also fills
    * a missing name and file paths with defaults and writes them back to the node.
    */
   public static void initDatabaseParameters(DatabaseService dbService, Connection db)
   {
      SqlUtil.dbService = dbService;
      databaseType = dbService.getDatabaseType();
      
      if (databaseType == DatabaseTypeEnum.DATABASE_MSSQLSERVER || databaseType == DatabaseTypeEnum.DATABASE_MSDE)
      {
         databaseUser= dbService.getDatabaseUser();
         databasePass= dbService.getDatabasePassword();
         databaseName= dbService.getDatabaseName();
         databaseRemote= false;
         if (((Node) dbService).getString(18).indexOf("localhost") == -1)
            databaseRemote= true;
         
         int flags= ((Node) dbService).getHandle();

         //automatically create database name based on station name
         if (databaseName.equals(""))
         {
            databaseName= ((Node) dbService).getSwid().getStationName();
            ((Node) dbService).setString(22, databaseName, flags);
         }
            
         //automatically create dir path and file name for data and log files
         databaseDataFile= new File(dbService.getDatabaseDataFilename());
         // An empty data file name defaults to the project path plus MSSqlData\<name>_Data.mdf,
         // e.g. st1 gives MSSqlData\st1_Data.mdf, and is stored in node string 23; the log file
         // follows the same rule with _Log.ldf and string 24.
         if (dbService.getDatabaseDataFilename().equals(""))
         {
            databaseDataFile= new File(Nre.platform().project() + "MSSqlData" + "\\" + databaseName + "_Data.mdf");
            ((Node) dbService).setString(23, databaseDataFile.getPath(), flags);
         }
         databaseLogFile= new File(dbService.getDatabaseLogFilename());
         if (dbService.getDatabaseLogFilename().equals(""))
         {
            databaseLogFile= new File(Nre.platform().project() + "MSSqlData" + "\\" + databaseName + "_Log.ldf");
            ((Node) dbService).setString(24, databaseLogFile.getPath(), flags);
         }   
         
         MSSqlServer.prepareSqlStatements(db);
      }

      if (databaseType == DatabaseTypeEnum.DATABASE_ORACLE)
      {
         databaseUser= dbService.getDatabaseUser();
         databasePass= dbService.getDatabasePassword();
         databaseName= dbService.getDatabaseName();
         databaseSchema= databaseUser;

         Oracle.prepareSqlStatements(db);
         // A failure to make the reference table is printed and ignored, so initialization carries
         // on.
         try
         {
            Oracle.makeRefTable(db);
         }
         catch(Exception e)
         {
            e.printStackTrace();
         }
      }
      
      // Runs last so the catalog and schema reflect the type just read.
      setDatabase();
   }

}
