/*
 * Lists and queries archive tables through the station's database service, exposing each table as
 * a swid for the index and fetch pages. Both getIndex and getRecords first check the caller's
 * mask, then borrow a connection and return it in a finally block. getRecords accepts a swid only
 * when its table appears in the current archive table list. It then builds a time-bounded select
 * and, for chart requests, converts the result into a float or enum series from its TSTAMP and
 * VALUE columns.
 */
package tridium.log.service;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Vector;

import tridium.datax.DxSet;
import tridium.datax.DxSetMetaData;
import tridium.datax.DxSetRow;
import tridium.datax.sql.DxSqlUtil;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsUserSecurityMask;
import tridium.foundation.enum_.DatabaseTypeEnum;
import tridium.services.DatabaseService;
import tridium.services.LogService;
import tridium.util.MSSqlServer;
import tridium.util.SqlUtil;
import tridium.web.cx.pub.data.EnumRecord;
import tridium.web.cx.pub.data.FloatRecord;
import tridium.web.cx.pub.data.Series;

/**
  * ArchiveAccessServlet implements the HTTP access to routed
  * archives.
  */
public class ArchiveAccessServlet
    extends AccessServlet
{

////////////////////////////////////////////////////////////////
// Interface
////////////////////////////////////////////////////////////////

  public String getIndexTitle() { return "Archive Index"; }

  public Vector getIndex(DsUserSecurityMask secPermissionMask)
    throws Exception
  {
    // Without the permission the user sees an empty index rather than an error.
    if (!secPermissionMask.checkPermission((byte)-1, 2))
       return new Vector();

    DatabaseService ds = (DatabaseService)Sys.service(4);
    Connection cx = ds.getConnection();
    try
    {
      String[] tables = getArchiveTables(cx);
      Vector entries = new Vector(tables.length);
      for (int i=0; i<tables.length; ++i)
      {
        // Table names are mapped back to swids. The swid also serves as the description, and every
        // archive is marked chartable.
        String swid = SqlUtil.tableToSwid(tables[i]);
        IndexEntry e = new IndexEntry();
        e.swid = swid;
        e.description = swid;
        e.isChartable = true;
        entries.addElement(e);
      }
      return entries;
    }
    finally
    {
      ds.freeConnection(cx);
    }
  }

  public RecordSet getRecords(String swid, long after, long before, int limit, DsUserSecurityMask secPermissionMask, boolean forChart)
    throws Exception
  {
    // Returning null makes doFetch report the swid as invalid or inaccessible, the same answer
    // given for an unknown swid.
    if (!secPermissionMask.checkPermission((byte)-1, 2))
       return null;

    DatabaseService ds = (DatabaseService)Sys.service(4);
    SqlUtil.setDatabase();
    Connection cx = ds.getConnection();
    try
    {
      String table = SqlUtil.swidToTable(swid);
      // The table name is placed into the SQL only after it matches, ignoring case, a name from
      // the live archive table list.
      if (!isArchiveTable(cx, swid, table))
        return null;

      StringBuffer buf = new StringBuffer(100);
      buf.append("select * from ").append(LogService.ARCHIVE_SCHEMA).append('.').append(table);

      // These tests rely on doFetch's defaults: 0 and Long.MAX_VALUE mean the bound was not given.
      // With neither bound, the query has no where clause.
      boolean hasAfter = (after != 0);
      boolean hasBefore = (before != Long.MAX_VALUE);
      if (hasAfter || hasBefore)
      {
        buf.append(" where ");
        // Both bounds are exclusive. With both given, the clause compares tstamp against the
        // Timestamp text forms of after and before, joined by AND.
        if (hasAfter)
          buf.append(" tstamp > '").append(new Timestamp(after)).append("'");
        if (hasAfter && hasBefore)
          buf.append(" AND ");
        if (hasBefore)
          buf.append(" tstamp < '").append(new Timestamp(before)).append("'");
      }
      RecordSet r = new RecordSet();
      r.set = DxSqlUtil.query(cx, buf.toString(), limit);
      r.description = swid;
      if (forChart)
        r.series = setToSeries(swid, r.set);
      return r;
    }
    catch (Exception ex1)
    {
      ex1.printStackTrace();
      // The exception is rethrown after printing, and doFetch then treats it as a missing record
      // set.
      throw ex1;
    }
    finally
    {
      ds.freeConnection(cx);
    }
  }

  private final String[] getArchiveTables(Connection cx)
    throws Exception
  {
    // SQL Server and MSDE list archive tables through MSSqlServer; other databases read the tables
    // of the archive schema.
    if (SqlUtil.databaseType==DatabaseTypeEnum.DATABASE_MSSQLSERVER ||
        SqlUtil.databaseType==DatabaseTypeEnum.DATABASE_MSDE)
      return MSSqlServer.getArchiveTables(cx, null);
    return SqlUtil.getTables(cx, LogService.ARCHIVE_SCHEMA);
  }

  private final boolean isArchiveTable(Connection cx, String swid, String table)
    throws Exception
  {
    if (table == null)
      return false;
    String[] tables = getArchiveTables(cx);
    for (int i=0; i<tables.length; ++i)
    {
      if (tables[i] != null && tables[i].equalsIgnoreCase(table))
        return true;
    }
    return false;
  }

  private final Series setToSeries(String name, DxSet set)
    throws Exception
  {
    DxSetMetaData meta = set.getMetaData();
    // Both TSTAMP and VALUE are looked up as required columns, and the column type of VALUE
    // chooses the branch.
    int tstampIndex = meta.getRequiredColumnIndex("TSTAMP");
    int valueIndex = meta.getRequiredColumnIndex("VALUE");
    int dxType = meta.getColumnType(valueIndex);

    Series series = null;
    if (dxType == 7)
    {
      // float values
      FloatRecord[] recs = new FloatRecord[set.getRowCount()];
      for (int i=0; i<recs.length; ++i)
      {
        DxSetRow row = set.getRow(i);
        long ts = row.getTimestamp(tstampIndex);
        recs[i] = new FloatRecord(ts, row.getFloat(valueIndex));
      }
      series = new Series(name, "?", recs);
    }
    else if (dxType == 4)
    {
      // boolean values
      String[] tags = new String[]{"Inactive", "Active"};
      EnumRecord[] recs = new EnumRecord[set.getRowCount()];
      for (int i=0; i<recs.length; ++i)
      {
        DxSetRow row = set.getRow(i);
        long ts = row.getTimestamp(tstampIndex);
        int val = row.getBoolean(valueIndex) ? 1 : 0;
        recs[i] = new EnumRecord(ts, val);
      }
      series = new Series(name, tags, recs);
    }
    else if (dxType == 5)
    {
      // int values: small non-negative ranges chart as states, others as floats
      int min = Integer.MAX_VALUE;
      int max = Integer.MIN_VALUE;
      EnumRecord[] recs = new EnumRecord[set.getRowCount()];
      for (int i=0; i<recs.length; ++i)
      {
        DxSetRow row = set.getRow(i);
        long ts = row.getTimestamp(tstampIndex);
        int val = row.getInt(valueIndex);
        min = Math.min(val, min);
        max = Math.max(val, max);
        recs[i] = new EnumRecord(ts, val);
      }
      // Example: values 0, 2 and 3 give min 0 and max 3, so the tags are State 0 to State 3.
      // Values 0 and 7, or any negative value, fall back to a float series. An empty set leaves
      // min and max at their start values and also becomes a float series.
      if (recs.length == 0 || min < 0 || max >= 5)
      {
        FloatRecord[] floatRecs = new FloatRecord[recs.length];
        for (int i=0; i<recs.length; ++i)
          floatRecs[i] = new FloatRecord(recs[i].millis, recs[i].value);
        series = new Series(name, "?", floatRecs);
      }
      else
      {
        // There is one tag per value from 0 to max, so every record value indexes a tag.
        String[] tags = new String[max+1];
        for (int i=0; i<tags.length; ++i)
          tags[i] = "State " + i;
        series = new Series(name, tags, recs);
      }
    }
    else
    {
      // Other value types fail the request: getRecords rethrows, and the fetch ends with the
      // invalid-swid error.
      throw new Exception("unsupported chart type");
    }
    return series;
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public ArchiveAccessServlet(LogService service, String prefix)
  {
    super(service, prefix);
  }
}
