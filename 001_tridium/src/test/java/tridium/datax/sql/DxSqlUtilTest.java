package tridium.datax.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tridium.datax.DxConst;
import tridium.datax.DxObject;
import tridium.datax.DxSet;
import tridium.datax.DxSetMetaData;
import tridium.datax.DxSetRow;
import tridium.datax.types.DxFloat;
import tridium.datax.types.DxStatusFlags;
import tridium.datax.types.DxString;
import tridium.datax.types.DxTimestamp;
import tridium.foundation.FacetValues;
import tridium.foundation.Service;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsTimestamp;
import tridium.nre.Nre;
import tridium.services.DatabaseService;
import tridium.services.LogService;
import tridium.util.SqlUtil;

/**
 * Log archiving and table checks against embedded Derby (the Cloudscape
 * type) in a temporary station directory.
 */
public class DxSqlUtilTest
{
  /**
   * One folder for the whole class, used as nre.home and removed after the last test.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  static DatabaseService db;

  @BeforeClass
  public static void setUp() throws Exception
  {
    // Point nre.home at the temporary folder before the platform is asked for its project
    // directory.
    System.setProperty("nre.home", tmp.getRoot().getPath());
    Nre.platform().setProject("test");
    new File(Nre.platform().project()).mkdirs();

    // put the service in place behind the licence check, as a booted station would hold it
    db = new DatabaseService();
    // Writes the service straight into Sys's static services array at slot Service.DATABASE.
    Field f = Sys.class.getDeclaredField("services");
    f.setAccessible(true);
    ((Service[])f.get(null))[Service.DATABASE] = db;
  }

  @AfterClass
  public static void tearDown()
  {
    // Stops the one database service shared by every test in the class.
    db.stopService();
  }

  static DxSetMetaData floatLog()
  {
    // Column order is timestamp, float, status flags; row() builds its cells in the same order.
    return new DxSetMetaData(new int[] { DxConst.TC_TIMESTAMP, DxConst.TC_FLOAT, DxConst.TC_STATUS_FLAGS }, new String[] { "tstamp", "value", "status" });
  }

  static DxSetRow row(long t, float v, int status)
  {
    return new DxSetRow(new DxObject[] { new DxTimestamp(t), new DxFloat(v), new DxStatusFlags(status) });
  }

  @Test
  public void archivedLogReadsBack() throws Exception
  {
    // Two rows one minute apart: 1000000060000 - 1000000000000 = 60000 ms.
    DxSet set = new DxSet(floatLog(), new DxSetRow[] { row(1000000000000L, 21.5f, 0), row(1000000060000L, 22f, 5) });
    // The query below reads this set back from archive.Plant_Logs_Temp: the leading slash is
    // dropped and the other slashes become underscores.
    set.putAttribute("swid", new DxString("/Plant/Logs/Temp"));

    // the first insert fails on the missing table; archiveLocal then checks the table and retries
    new LogService().archiveLocal(set);

    Connection c = db.getConnection();
    try
    {
      DxSet back = DxSqlUtil.query(c, "select * from archive.Plant_Logs_Temp order by tstamp");
      assertEquals(2, back.getRowCount());
      // Thanks to "order by tstamp", row 1 is the later record.
      assertEquals(1000000060000L, back.getRow(1).getTimestamp(0));
      assertEquals(22f, back.getRow(1).getFloat(1), 0f);
      // the int "status" column comes back as status flags
      assertEquals(DxConst.TC_STATUS_FLAGS, back.getMetaData().getColumnType(2));
      assertEquals(5, back.getRow(1).getInt(2));
    }
    finally { db.freeConnection(c); }
  }

  @Test
  public void oneRowArchiveRecordsItsTimestamp() throws Exception
  {
    DxSet set = new DxSet(floatLog(), new DxSetRow[] { row(1000000120000L, 23f, 0) });
    set.putAttribute("swid", new DxString("/Plant/Logs/Flow"));
    LogService ls = new LogService();
    ls.archiveLocal(set);

    // the incoming archives page shows the time of the last record archived
    StringWriter page = new StringWriter();
    ls.getIncomingArchives().htmlIncoming(new PrintWriter(page), "plant");
    // The expected cell is built with the same DsTimestamp type, so the test does not hard-code a
    // date format.
    String last = new DsTimestamp(1000000120000L).toString(new FacetValues(4));
    assertTrue(page.toString(), page.toString().contains("<td>" + last + "</td></tr>"));
  }

  @Test
  public void checkTableCreatesOnceAndBacksUpChangedTable() throws Exception
  {
    Connection c = db.getConnection();
    try
    {
      SqlUtil.checkSchema(c, "archive");
      DxSqlUtil.checkTable(c, "archive", "checked", floatLog());
      // One row, so the next steps can tell whether the table was kept or replaced.
      db.insert(c, "archive", "checked", new DxSet(floatLog(), row(5000L, 1f, 0)));

      // same columns: the table and its row stay
      DxSqlUtil.checkTable(c, "archive", "checked", floatLog());
      assertEquals(1, DxSqlUtil.query(c, "select * from archive.checked").getRowCount());
      // The first backup of table "checked" would be "checked_old0".
      assertFalse(SqlUtil.doesTableExist(c, "archive", "checked_old0"));

      // other columns: the old table is kept under a backup name and a new one is made
      DxSetMetaData strings = new DxSetMetaData(new int[] { DxConst.TC_TIMESTAMP, DxConst.TC_STRING }, new String[] { "tstamp", "value" });
      DxSqlUtil.checkTable(c, "archive", "checked", strings);
      assertEquals(1, DxSqlUtil.query(c, "select * from archive.checked_old0").getRowCount());
      DxSet now = DxSqlUtil.query(c, "select * from archive.checked");
      assertEquals(0, now.getRowCount());
      assertEquals(DxConst.TC_STRING, now.getMetaData().getColumnType(1));
    }
    finally { db.freeConnection(c); }
  }

  @Test
  public void backupKeepsDecimalValues() throws Exception
  {
    Connection c = db.getConnection();
    try
    {
      SqlUtil.checkSchema(c, "archive");
      DxSqlUtil.query(c, "create table archive.priced (tstamp timestamp, value decimal(9,2))");
      DxSqlUtil.query(c, "insert into archive.priced values (current_timestamp, 1234567.89)");
      // The row is committed before checkTable works on the table.
      c.commit();

      // other columns: the old table with its decimal value is kept under a backup name
      DxSqlUtil.checkTable(c, "archive", "priced", floatLog());
      // Casting to char and trimming gives the exact decimal text. A float keeps only about 7
      // significant digits, so 1234567.89 would not survive as a float.
      DxSet old = DxSqlUtil.query(c, "select trim(cast(value as char(20))) from archive.priced_old0");
      assertEquals(1, old.getRowCount());
      assertEquals("1234567.89", old.getRow(0).getString(0));
    }
    finally { db.freeConnection(c); }
  }

  @Test
  public void queryOnMissingTableFails() throws Exception
  {
    Connection c = db.getConnection();
    try
    {
      SqlUtil.checkSchema(c, "archive");
      DxSqlUtil.query(c, "select * from archive.nothing_here", 10);
      fail("expected an SQL error");
    }
    catch (SQLException e)
    {
      // Derby upper-cases unquoted identifiers, so the message names NOTHING_HERE.
      assertTrue(e.getMessage(), e.getMessage().indexOf("NOTHING_HERE") >= 0);
    }
    finally { db.freeConnection(c); }
  }
}
