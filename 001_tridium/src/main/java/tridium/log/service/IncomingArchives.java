package tridium.log.service;

import java.io.PrintWriter;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.Hashtable;

import tridium.foundation.FacetValues;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsTimestamp;
import tridium.foundation.enum_.ArchiveModeEnum;
import tridium.foundation.enum_.DatabaseTypeEnum;
import tridium.services.DatabaseService;
import tridium.services.LogService;
import tridium.util.MSSqlServer;
import tridium.util.SqlUtil;

/**
 *  Tracks the archives received from remote stations.
 */

public class IncomingArchives
{  
  /**
   *  Initialize by looking up current archive tables in database.
   */
  public void init(LogService service)
    throws Exception
  {
    // Archive tables are looked up only in local-archive mode. Other modes leave the map empty.
    if (service.getArchiveMode() != ArchiveModeEnum.ARCHIVE_LOCAL)
      return;
    
    // lookup the database service and borrow a connection
    DatabaseService dbs = (DatabaseService)Sys.service(4);
    Connection c = dbs.getConnection();
    
    try
    {
      // grab all the tables in the Archive schema
      String[] tables;
      if (SqlUtil.databaseType != DatabaseTypeEnum.DATABASE_MSSQLSERVER && SqlUtil.databaseType != DatabaseTypeEnum.DATABASE_MSDE)
        tables = SqlUtil.getTables(c, SCHEMA);
      else
        tables = MSSqlServer.getTables(c, "ARCHIVE");
      
      // now register all the archives for now with
      // unknown timestamp data
      for(int i=0; i<tables.length; ++i)
      {
        // Entries loaded from tables keep lastTimestamp and lastContact at 0, which station()
        // prints as "?" and "X".
        Entry entry = new Entry();
        // Keys are lowercased here and in archived(), so both match regardless of case.
        entry.swid = SqlUtil.tableToSwid(tables[i]).toLowerCase();
        archives.put(entry.swid, entry);
      }
    }
    finally
    {
      // Returns the borrowed connection even when the table lookup throws.
      if (c != null) dbs.freeConnection(c);
    } 
  }
  
  /**
   *  This method is called each time that an incoming 
   *  archive is processed with a new timestamp for the 
   *  last successful archive to that table.
   */
  public void archived(String swid, long last)
  {
    swid = swid.toLowerCase();
    Entry entry = (Entry)archives.get(swid);
    if (entry == null)
    {
      entry = new Entry();
      entry.swid = swid;
      archives.put(swid, entry);
    }
    entry.lastTimestamp = last;
    entry.lastContact = System.currentTimeMillis(); 
  }
  
  /////////////////////////////////////////////////////////////////
  // Diagnostics
  /////////////////////////////////////////////////////////////////

  public void htmlStatus(PrintWriter out)
  {
    out.println("<pre>");
    out.println("incomingCount: " + archives.size());
    out.println("</pre>");
  }

  /**
   *  Dispatch based on whether we are a single station query
   *  or a status of all stations.
   */
  public void htmlIncoming(PrintWriter out, String stationName)
  {
    if (stationName == null)
      stationIndex(out);
    else
      station(out, stationName);
  }

  /**
   *  Print a table showing an index/status by station.
   */
  void stationIndex(PrintWriter out)
  {
    // get list of all station names & status
    Hashtable stations = new Hashtable();
    Enumeration e = archives.elements();
    while(e.hasMoreElements())
    {
      Entry entry = (Entry)e.nextElement();
      // Expects swids like "/plantA/log1". The search starts past the leading slash, so j is 7 and
      // the name is "plantA". Swids without a second slash are skipped.
      int j = entry.swid.indexOf('/', 1);
      if (j < 0) continue;
      String stationName = entry.swid.substring(1, j);
      Long last = (Long)stations.get(stationName);
      // Keeps the latest lastContact seen for each station.
      if (last != null && last.longValue() >= entry.lastContact) continue;
      stations.put(stationName, new Long(entry.lastContact));
    }
    
    // html output
    out.println("<table border='1'>");
    out.println("<tr><th colspan='3'>Incoming Archive Stations [" + stations.size() + "]</th><th>");    
    out.println("<tr><th align='left'>Station Name</th><th>Last Contact</th></tr>");
    e = stations.keys();
    while(e.hasMoreElements())
    {
      String stationName = (String)e.nextElement();
      long lastContact = ((Long)stations.get(stationName)).longValue();
      out.print("<tr><td><a href='/log/incomingArchives?stationName=");
      out.print(html(stationName));
      out.print("'>");
      out.print(html(stationName));
      out.print("</a></td><td>");      
      out.print(str(lastContact));
      out.print("</td></tr>");      
    }
    out.print("</table>");
  }

  /**
   *  Print a table showing status for one station.
   */
  void station(PrintWriter out, String stationName)
  {
    // prefix
    String prefix = "/" + stationName + "/";
    long now = System.currentTimeMillis();
    
    // html output
    out.println("<table border='1'>");
    out.println("<tr><th colspan='3'>Incoming Archives for \"" + html(prefix) + "\" [" + archives.size() + "]</th><th>");
    out.println("<tr><th align='left'>Swid</th><th>Last Contact</th><th>Last Timestamp</th></tr>");
    Enumeration e = archives.elements();
    while(e.hasMoreElements())
    {
      Entry entry = (Entry)e.nextElement();
      if (!entry.swid.startsWith(prefix)) continue;
      out.print("<tr");
      out.print("><td align='left'>");
      out.print(html(entry.swid));
      out.print("</td><td>");
      if (entry.lastContact == 0) out.print("X");
      else                        out.print(str(entry.lastContact));
      out.print("</td><td>");
      if (entry.lastTimestamp == 0) out.print("?");
      else                          out.print(str(entry.lastTimestamp));
      out.println("</td></tr>");
    }
    out.println("</table>");
  }
  
  /**
   *  Escape text for inclusion in HTML output.
   */
  static String html(String s)
  {
    StringBuffer buf = new StringBuffer();
    for(int i=0; i<s.length(); ++i)
    {
      char c = s.charAt(i);
      switch(c)
      {
        case '<':  buf.append("&lt;");   break;
        case '>':  buf.append("&gt;");   break;
        case '&':  buf.append("&amp;");  break;
        case '"':  buf.append("&quot;"); break;
        case '\'': buf.append("&#39;");  break;
        default:   buf.append(c);
      }
    }
    return buf.toString();
  }
  
  /**
   *  Convenience for formatting milliseconds.
   */
  static String str(long millis) { return new DsTimestamp(millis).toString(facets); }
  static FacetValues facets = new FacetValues(4);

  ///////////////////////////////////////////////////////////////////
  // Entry
  ///////////////////////////////////////////////////////////////////

  /**
   *  Entry stores status for a single incoming 
   *  archive swid.
   */
  static class Entry
  {
    /** Get the current status. */
    int getStatus(long now)
    {
      // Example: a lastTimestamp 30 hours old gives 108000000 ms, above yellowLimit and below
      // redLimit, so YELLOW. A lastTimestamp of 0 always gives RED.
      long diff = now - lastTimestamp;
      if (diff > redLimit) return RED;
      if (diff > yellowLimit) return YELLOW;
      return OK;
    }
    
    String swid;         // swid
    long   lastTimestamp; // last archive
    long   lastContact;     // last time we received this swid
  }
  
  /////////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////////
  
  private Hashtable archives = new Hashtable();
  
  public static final int OK = 0;
  public static final int YELLOW = 1;
  public static final int RED = 2;
  
  static long yellowLimit = 93600000L;  // 26 hours
  static long redLimit    = 129600000L; // 36 hours
  
  private static String SCHEMA = LogService.ARCHIVE_SCHEMA;
}
