package tridium.services.sql;

import static org.junit.Assert.*;
import static tridium.StationFixture.text;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import tridium.StationFixture;
import tridium.datax.DxSet;
import tridium.datax.io.DxIOUtil;
import tridium.datax.net.DxClient;
import tridium.datax.net.DxExchange;
import tridium.datax.net.DxRemoteException;
import tridium.datax.sql.DxSqlUtil;
import tridium.datax.types.DxString;

/**
 * SQL access to the station's Derby database: statements and queries at
 * /sql/query in the formats of the MIME map, the table index and query
 * form, and the DataX actions of SqlDxServer posted to /dx; and the
 * ConnectionPool they take their connections from.
 */
public class SqlAccessJobTest
{
  @Test
  public void queriesOverHttpAndDatax() throws Exception
  {
    StationFixture.boot();
    String csv = "&content-type=text%2Fcomma-separated-values";
    assertTrue(sql("create table app.meters (name varchar(20), kwh real)", csv).contains("0"));
    assertTrue(sql("insert into app.meters values ('boiler', 12.5)", csv).contains("1"));
    assertEquals("boiler,12.5", sql("select * from app.meters", csv).trim());
    assertTrue(sql("select name from app.meters", "").contains("<td nowrap=\"true\">boiler</td>"));

    String index = text("/sql/index");
    assertTrue(index, index.contains("/sql/query?sql=select%20*%20from%20APP.METERS&content-type=text%2Fxml"));
    assertTrue(text("/sql/queryForm").contains("<form method=GET action=\"/sql/query\">"));

    DxSet tables = dx("getTableList", null, null);
    boolean found = false;
    for (int i = 0; i < tables.getRowCount(); ++i)
      found |= tables.getRow(i).getString(0).equals("APP") && tables.getRow(i).getString(1).equals("METERS");
    assertTrue(found);
    DxSet columns = dx("getTableSummary", "table", "meters");
    assertEquals(2, columns.getRowCount());
    assertEquals("KWH", columns.getRow(1).getString(0));
    DxSet rows = dx("executeQuery", "query", "select kwh from app.meters");
    assertEquals(12.5f, rows.getRow(0).getFloat(0), 0f);

    // a table listener, over an exchange, gets the table's rows; the table is named by plain names only
    DxExchange ex = new DxClient().open(new URL("http://127.0.0.1:" + StationFixture.port() + "/"), "admin", "admin", new Hashtable());
    DxSet args = new DxSet();
    args.putAttribute("schema", new DxString("app"));
    args.putAttribute("table", new DxString("meters"));
    assertEquals(1, ex.sendSync("addTableListener", args).getRowCount());
    args.putAttribute("table", new DxString("meters m"));
    try { ex.sendSync("addTableListener", args); fail(); }
    catch (DxRemoteException e) { assertTrue(e.getMessage(), e.getMessage().contains("APP.METERS M")); }
    ex.close(null);
  }

  /** A slot whose connection could not be opened goes to a thread waiting for one. */
  @Test
  public void failedConnectFreesSlotForWaiter() throws Exception
  {
    ConnectionPool pool = pool("pool");
    FutureTask<Connection> waiter = new FutureTask<>(pool::get);
    Thread w = new Thread(waiter);
    w.setDaemon(true);
    // the first connect fails once a second get waits for the only slot
    pool.setNewConnectionCallback(c ->
    {
      if (w.isAlive()) return;
      w.start();
      while (w.getState() != Thread.State.WAITING) Thread.yield();
      throw new SQLException("refused");
    });
    try { pool.get(); fail(); }
    catch (SQLException e) { assertEquals("refused", e.getMessage()); }
    assertNotNull(waiter.get(10, TimeUnit.SECONDS));
  }

  /** A commit that fails as a connection is given back is thrown to the one giving it back. */
  @Test
  public void failedCommitReachesFree() throws Exception
  {
    ConnectionPool pool = pool("freed");
    Connection c = pool.get();
    DxSqlUtil.query(c, "create table readings (id int primary key deferrable initially deferred)");
    pool.free(c);
    c = pool.get();
    DxSqlUtil.query(c, "insert into readings values (1), (1)");
    try { pool.free(c); fail(); }
    catch (SQLException e) { assertEquals(e.getMessage(), "23506", e.getSQLState()); }
    // the slot is given back all the same, and nothing was written
    assertEquals(0, DxSqlUtil.query(pool.get(), "select * from readings").getRowCount());
  }

  /** A pool of one connection on a Derby database in memory; derby.log goes to the temporary home. */
  static ConnectionPool pool(String name) throws Exception
  {
    System.setProperty("derby.system.home", StationFixture.home().getPath());
    return new ConnectionPool("jdbc:derby:memory:" + name + ";create=true", null, null, 1);
  }

  static String sql(String sql, String args) throws Exception
  {
    return text("/sql/query?sql=" + URLEncoder.encode(sql, "UTF-8").replace("+", "%20") + args);
  }

  /** POST a DataX request to /dx with one string attribute; read the answer. */
  static DxSet dx(String request, String name, String value) throws Exception
  {
    DxSet req = new DxSet();
    req.putAttribute("request", new DxString(request));
    if (name != null) req.putAttribute(name, new DxString(value));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DxIOUtil.writeSet(out, req);
    return DxIOUtil.readSet(new ByteArrayInputStream(text("/dx", "", out.toByteArray()).getBytes("ISO-8859-1")));
  }
}
