package tridium.services;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import tridium.datax.DxObject;
import tridium.datax.DxSet;
import tridium.datax.DxSetMetaData;
import tridium.datax.DxTypeMismatchException;
import tridium.foundation.Alert;
import tridium.foundation.Service;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.enum_.DatabaseTypeEnum;
import tridium.foundation.enum_.EngUnitsEnum;
import tridium.foundation.node.NodeInfo;
import tridium.notification.SqlArchiveModule;
import tridium.nre.Nre;
import tridium.services.sql.ConnectionPool;
import tridium.services.sql.SqlDxServer;
import tridium.services.sql.SqlServlet;
import tridium.util.MSSqlServer;
import tridium.util.Oracle;
import tridium.util.SqlUtil;

/**
 * DatabaseService gives the station its SQL database: a pool of JDBC
 * connections shared by the log archive, the alarm archive and SQL
 * access over HTTP (SqlServlet) and DataX (SqlDxServer).
 *
 * The default type, Cloudscape, is an embedded database kept in the
 * station's directory.  MSDE, MS SQL Server and Oracle connect to a
 * server through their JDBC driver, loaded by name, which must be on
 * the class path.
 */
public class DatabaseService
  extends Service
{

/////////////////////////////////////////////////////////////////
// NodeInfo
/////////////////////////////////////////////////////////////////

  /**
   * SqlUtil and MSSqlServer read the server url, database name and file
   * names by index (18, 22, 23, 24), so those indices are fixed.
   */
  public static final int FIRST_INDEX = 5;
  /**
   * Each index is FIRST_INDEX plus a fixed offset, and other classes read some of them by number.
   * New properties belong after DATABASE_LOG_FILENAME, and LAST_INDEX must move with them.
   */
  public final static int URL_PREFIX = FIRST_INDEX;
  public final static int DATABASE_TYPE = FIRST_INDEX + 1;
  public final static int DATABASE_USER = FIRST_INDEX + 2;
  public final static int DATABASE_PASSWORD = FIRST_INDEX + 3;
  public final static int ORDER_BY_DESCENDING = FIRST_INDEX + 4;
  public final static int CONNECTION_POOL_SIZE = FIRST_INDEX + 5;
  public final static int LOGIN_TIMEOUT = FIRST_INDEX + 6;
  public final static int CLOUDSCAPE_DIRECTORY = FIRST_INDEX + 7;
  public final static int ORACLE_URL = FIRST_INDEX + 8;
  public final static int CONNECTED = FIRST_INDEX + 9;
  public final static int JDBC_URL = FIRST_INDEX + 10;
  public final static int DATABASE_PRODUCT = FIRST_INDEX + 11;
  public final static int LAST_ERROR = FIRST_INDEX + 12;
  public final static int SQL_SERVER_URL = FIRST_INDEX + 13;
  public final static int CLOUDSCAPE_DRIVER = FIRST_INDEX + 14;
  public final static int SQL_SERVER_DRIVER = FIRST_INDEX + 15;
  public final static int ORACLE_DRIVER = FIRST_INDEX + 16;
  public final static int DATABASE_NAME = FIRST_INDEX + 17;
  public final static int DATABASE_DATA_FILENAME = FIRST_INDEX + 18;
  public final static int DATABASE_LOG_FILENAME = FIRST_INDEX + 19;
  /**
   * LAST_INDEX sizes the NodeInfo below, so an index above it has no slot.
   */
  public static final int LAST_INDEX = DATABASE_LOG_FILENAME;

  /**
   * Indices below FIRST_INDEX come from Service.nodeInfo and are inherited here.
   */
  protected static final NodeInfo nodeInfo = new NodeInfo(Service.nodeInfo, LAST_INDEX);

  static
  {
    // Property 4 is inherited from Service; only its default value is replaced.
    nodeInfo.property(4).setDefaultValue(new DsString("Provides the SQL database."));

    nodeInfo.add(URL_PREFIX, "urlPrefix", 9, 4, 6, new DsString("sql"));
    nodeInfo.add(DATABASE_TYPE, "databaseType", 19, 4, 4, new DsEnum(DatabaseTypeEnum.DEFAULT));
    nodeInfo.add(DATABASE_USER, "databaseUser", 9, 4, 4, new DsString(""));
    nodeInfo.add(DATABASE_PASSWORD, "databasePassword", 9, 4, 4, new DsString(""));
    // true lists archived rows newest first
    nodeInfo.add(ORDER_BY_DESCENDING, "orderByDescending", 1, 4, 4, new DsBoolean(false));
    nodeInfo.add(CONNECTION_POOL_SIZE, "connectionPoolSize", 5, 4, 4, new DsInteger(10));
    nodeInfo.add(LOGIN_TIMEOUT, "loginTimeout", 5, 4, 4, new DsInteger(30)).addFacets()
      .setFixedEngUnits(EngUnitsEnum.SECONDS);
    // Cloudscape database directory, under the station's directory
    nodeInfo.add(CLOUDSCAPE_DIRECTORY, "cloudscapeDirectory", 9, 4, 4, new DsString("cloudscape"));
    nodeInfo.add(ORACLE_URL, "oracleUrl", 9, 4, 4, new DsString("jdbc:oracle:thin:@localhost:1521:ORCL"));

    // status, set when the pool opens or fails
    nodeInfo.add(CONNECTED, "connected", 1, 0, 138, new DsBoolean(false));
    nodeInfo.add(JDBC_URL, "jdbcUrl", 9, 0, 138, new DsString(""));
    nodeInfo.add(DATABASE_PRODUCT, "databaseProduct", 9, 0, 138, new DsString(""));
    nodeInfo.add(LAST_ERROR, "lastError", 9, 0, 138, new DsString(""));

    // MSDE and MS SQL Server; a url without "localhost" marks the server remote
    nodeInfo.add(SQL_SERVER_URL, "sqlServerUrl", 9, 4, 4, new DsString("jdbc:sqlserver://localhost:1433"));
    nodeInfo.add(CLOUDSCAPE_DRIVER, "cloudscapeDriver", 9, 4, 4, new DsString("org.apache.derby.iapi.jdbc.AutoloadedDriver"));
    nodeInfo.add(SQL_SERVER_DRIVER, "sqlServerDriver", 9, 4, 4, new DsString("com.microsoft.sqlserver.jdbc.SQLServerDriver"));
    nodeInfo.add(ORACLE_DRIVER, "oracleDriver", 9, 4, 4, new DsString("oracle.jdbc.OracleDriver"));
    // empty name and file names are filled in by SqlUtil for MS SQL Server
    nodeInfo.add(DATABASE_NAME, "databaseName", 9, 4, 4, new DsString(""));
    nodeInfo.add(DATABASE_DATA_FILENAME, "databaseDataFilename", 9, 4, 4, new DsString(""));
    nodeInfo.add(DATABASE_LOG_FILENAME, "databaseLogFilename", 9, 4, 4, new DsString(""));
  }

/////////////////////////////////////////////////////////////////
// Basics
/////////////////////////////////////////////////////////////////

  public DatabaseService()
  {
  }

/////////////////////////////////////////////////////////////////
// Properties
/////////////////////////////////////////////////////////////////

  public DatabaseTypeEnum getDatabaseType() { return (DatabaseTypeEnum)getEnum(DATABASE_TYPE); }
  public String getDatabaseUser() { return getString(DATABASE_USER); }
  public String getDatabasePassword() { return getString(DATABASE_PASSWORD); }
  public String getDatabaseName() { return getString(DATABASE_NAME); }
  public String getDatabaseDataFilename() { return getString(DATABASE_DATA_FILENAME); }
  public String getDatabaseLogFilename() { return getString(DATABASE_LOG_FILENAME); }
  public boolean getOrderBy() { return getBoolean(ORDER_BY_DESCENDING); }

/////////////////////////////////////////////////////////////////
// Service
/////////////////////////////////////////////////////////////////

  public int getServiceType() { return 4; }

  public void initService()
  {
    // The prefix is read once at init, as for the log servlets.
    String prefix = getString(URL_PREFIX);
    Sys.net().registerServlet(prefix, new SqlServlet(prefix, this), false);
    // Created once here and released in cleanupService.
    dxServer = new SqlDxServer(this);
  }

  public void startService()
  {
    // A failure is reported here; getConnection tries again on each call.
    try
    {
      open();
    }
    catch(Exception e)
    {
      // lastError keeps the failure text until a later open succeeds and clears it.
      setString(LAST_ERROR, e.toString(), getHandle());
      Sys.alert(new Alert(4, this, "Cannot open database", e));
    }
  }

  public void stopService()
  {
    // The field is cleared before the pool closes. From then on isConnected is false and
    // freeConnection no longer gives connections back to the pool being closed. A later
    // getConnection opens a new pool.
    ConnectionPool p = pool;
    pool = null;
    setBoolean(CONNECTED, false, getHandle());
    try
    {
      if (p != null) p.closeAll();
    }
    catch(SQLException e)
    {
      Sys.alert(new Alert(2, this, "Cannot close database connections", e));
    }
  }

  public void cleanupService()
  {
    if (dxServer != null) dxServer.cleanup();
  }

/////////////////////////////////////////////////////////////////
// Connections
/////////////////////////////////////////////////////////////////

  public boolean isConnected() { return pool != null; }

  /**
   * Take a connection from the pool, opening the pool first if needed.
   * Pooled connections do not auto-commit; freeConnection commits.
   * Blocks while every pooled connection is in use.
   */
  public Connection getConnection()
    throws SQLException, InterruptedException
  {
    // The volatile field is read once without the lock. open is synchronized and checks again, so
    // two racing callers still build only one pool.
    ConnectionPool p = pool;
    if (p == null) p = open();
    return p.get();
  }

  /**
   * Commit and give back a connection from getConnection.
   */
  public void freeConnection(Connection c)
  {
    ConnectionPool p = pool;
    // after stopService the connection is already closed
    if (c == null || p == null) return;
    try
    {
      // Errors here are alerted, not thrown, so a caller can free in a finally block without its
      // own exception being replaced.
      p.free(c);
    }
    catch(SQLException e)
    {
      Sys.alert(new Alert(2, this, "Cannot free database connection", e));
    }
  }

  /**
   * Open the pool on the configured database: load the type's JDBC
   * driver, connect once and set SqlUtil up for the database type.
   */
  private synchronized ConnectionPool open()
    throws SQLException, InterruptedException
  {
    // This is the second check, made under the lock. A thread that waited here gets the pool
    // another thread just built.
    if (pool != null) return pool;

    DatabaseTypeEnum type = getDatabaseType();
    String driver, url;
    if (type == DatabaseTypeEnum.DATABASE_CLOUDSCAPE)
    {
      // derby.log goes beside the database rather than into the working directory
      String dir = Nre.platform().project();
      // A derby.system.home already set, for example with -D, is kept.
      if (System.getProperty("derby.system.home") == null) System.setProperty("derby.system.home", dir);
      driver = getString(CLOUDSCAPE_DRIVER);
      // The directory name is appended to the project path with nothing in between. ";create=true"
      // makes the database on first open.
      url = "jdbc:derby:" + dir + getString(CLOUDSCAPE_DIRECTORY) + ";create=true";
    }
    else if (type == DatabaseTypeEnum.DATABASE_ORACLE)
    {
      driver = getString(ORACLE_DRIVER);
      url = getString(ORACLE_URL);
    }
    else
    {
      // Every type other than Cloudscape and Oracle, which covers MSDE and MS SQL Server, uses the
      // SQL Server url and driver.
      driver = getString(SQL_SERVER_DRIVER);
      url = getString(SQL_SERVER_URL);
    }

    try
    {
      // Loading the class lets the driver register itself with DriverManager.
      Class.forName(driver);
    }
    catch(ClassNotFoundException e)
    {
      // A missing driver is thrown as an SQLException, so callers handle a single exception type.
      throw new SQLException("JDBC driver for " + type + " is not on the class path: " + driver);
    }
    // The login timeout is a DriverManager setting, so it applies to every JDBC login in the VM,
    // not only this pool.
    DriverManager.setLoginTimeout(getInt(LOGIN_TIMEOUT));

    ConnectionPool p = new ConnectionPool(url, getDatabaseUser(), getDatabasePassword(), getInt(CONNECTION_POOL_SIZE));
    // One connection is taken to prove the database can be reached and to set it up. If this
    // throws, pool stays null and the next getConnection tries again.
    Connection c = p.get();
    boolean ok = false;
    try
    {
      SqlUtil.initDatabaseParameters(this, c);
      if (type == DatabaseTypeEnum.DATABASE_MSSQLSERVER || type == DatabaseTypeEnum.DATABASE_MSDE)
      {
        MSSqlServer.createDatabase(c);
        MSSqlServer.setDatabaseFilenames(this, c);
      }
      DatabaseMetaData md = c.getMetaData();
      setString(DATABASE_PRODUCT, md.getDatabaseProductName() + " " + md.getDatabaseProductVersion(), getHandle());
      ok = true;
    }
    finally
    {
      try
      {
        // The setup connection is freed (and committed) before the pool is either kept or closed.
        p.free(c);
      }
      finally
      {
        // a pool that failed setup is not kept, so its connections are closed
        if (!ok)
        {
          try
          {
            p.closeAll();
          }
          catch(SQLException e)
          {
            // the setup error is the one reported
          }
        }
      }
    }

    // Status properties are set only after setup succeeded.
    setString(JDBC_URL, url, getHandle());
    setString(LAST_ERROR, "", getHandle());
    setBoolean(CONNECTED, true, getHandle());
    // The pool is published last, so threads reading the volatile field without the lock only ever
    // see a pool whose setup is finished.
    return pool = p;
  }

/////////////////////////////////////////////////////////////////
// Insert
/////////////////////////////////////////////////////////////////

  /**
   * Insert every row of set into schema.table, whose columns are those
   * of the set's metadata.  On an SQL error the rows inserted so far are
   * rolled back and the error is thrown.
   */
  public void insert(Connection conn, String schema, String table, DxSet set)
    throws SQLException, DxTypeMismatchException
  {
    // An empty set returns before any table name lookup or statement is prepared.
    if (set.getRowCount() == 0) return;

    // Oracle keeps its own name for each table
    String name = (SqlUtil.databaseType == DatabaseTypeEnum.DATABASE_ORACLE) ?
      Oracle.getOracleTableName(conn, table) : SqlUtil.getFullName(schema, table);
    DxSetMetaData md = set.getMetaData();
    // Placeholders follow the metadata's column order, so row element i binds to parameter i+1,
    // since JDBC counts from 1.
    PreparedStatement ps = conn.prepareStatement(SqlArchiveModule.formatInsertString(name, md));
    try
    {
      for (int r=0; r<set.getRowCount(); ++r)
      {
        DxObject[] row = set.getRow(r).getElements();
        for (int i=0; i<row.length; ++i)
          bind(ps, i+1, md.getColumnType(i), row[i]);
        ps.addBatch();
      }
      ps.executeBatch();
    }
    catch(SQLException e)
    {
      // Pooled connections do not auto-commit, so this rolls back all uncommitted work on conn,
      // not only the rows of this set.
      conn.rollback();
      throw e;
    }
    finally
    {
      ps.close();
    }
  }

  /**
   * Binds one value with the JDBC setter matching its Dx column type. Any type not listed binds as
   * a string.
   */
  private static void bind(PreparedStatement ps, int i, int dxType, DxObject v)
    throws SQLException, DxTypeMismatchException
  {
    switch (dxType)
    {
      case 4:  ps.setBoolean(i, v.getBoolean()); break;
      // Types 5 and 11 both bind as int.
      case 5:
      case 11: ps.setInt(i, v.getInt()); break;
      case 6:  ps.setLong(i, v.getLong()); break;
      case 7:  ps.setFloat(i, v.getFloat()); break;
      case 8:  ps.setDouble(i, v.getDouble()); break;
      // The value from getTimestamp is passed to the Timestamp constructor as milliseconds since
      // the epoch.
      case 10: ps.setTimestamp(i, new Timestamp(v.getTimestamp())); break;
      default:
        // text columns hold 256 characters (DxSqlUtil.dxToSqlColumnDefinition)
        String s = v.getString();
        // A 300 character string is stored as its first 256 characters. A null string is passed
        // through unchanged.
        if (s != null && s.length() > 256) s = s.substring(0, 256);
        ps.setString(i, s);
    }
  }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  private volatile ConnectionPool pool;
  private SqlDxServer dxServer;

/////////////////////////////////////////////////////////////////
// Node
/////////////////////////////////////////////////////////////////

  public NodeInfo getStaticInfo() { return nodeInfo; }

}
