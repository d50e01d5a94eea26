/*
 * Serves HTTP access to logged data and log service status under a path prefix. doGet takes the
 * action from the request URI, gets the caller's security mask from the service's session, and
 * sends the request to the index, fetch, status, outgoing or incoming handler. Any bad request
 * ends in returnError. Subclasses supply the index title, the list of entries and the record
 * query, so index and fetch filter by the same mask. Fetch writes either a binary chart series or
 * a data set rendered through the MIME output map, and the map's keys also drive the per-format
 * links on the index page.
 */
package tridium.log.service;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tridium.datax.DxSet;
import tridium.datax.out.MimeOutputMap;
import tridium.datax.types.DxString;
import tridium.foundation.DataSpecies;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsDate;
import tridium.foundation.dataspecies.DsDateTime;
import tridium.foundation.dataspecies.DsTime;
import tridium.foundation.dataspecies.DsTimestamp;
import tridium.foundation.dataspecies.DsUserSecurityMask;
import tridium.foundation.net.HttpServerUtil;
import tridium.foundation.net.THttpServletResponse;
import tridium.foundation.net.TServlet;
import tridium.foundation.node.Node;
import tridium.foundation.util.TextUtil;
import tridium.log.LogConst;
import tridium.nre.util.MimeConst;
import tridium.nre.util.MimeType;
import tridium.services.LogService;
import tridium.web.cx.pub.data.EnumRecord;
import tridium.web.cx.pub.data.FloatRecord;
import tridium.web.cx.pub.data.Series;
import tridium.web.html.HtmlWriter;

public abstract class AccessServlet
    extends TServlet
    implements LogConst
{
  /**
   * Action names are matched exactly, leading slash included, against the action taken from the
   * URI.
   */
  private static final String INDEX_URI = "/index";
  private static final String FETCH_URI = "/fetch";
  private static final String STATUS_URI = "/status";
  private static final String OUTGOING_URI = "/outgoingArchives";
  private static final String INCOMING_URI = "/incomingArchives";

  /**
   * Supplies the session security used to build each request's mask, plus the archive daemon and
   * incoming archives that the status pages report on.
   */
  protected LogService service;
  /**
   * Created once in the constructor. Its keys list the output formats linked from the index, and
   * it decides which content types fetch accepts besides the chart series type.
   */
  protected MimeOutputMap mimeMap;
  /**
   * Path segment used to build the fetch links on the index page, so a prefix of log gives links
   * starting with /log/fetch?swid=.
   */
  protected String prefix;

////////////////////////////////////////////////////////////////
// Interface
////////////////////////////////////////////////////////////////

/**
  * Return title of index page.
  */
  public abstract String getIndexTitle();

/**
  * Get all the routed swids which I know about.
  * The DsUserSecurityMask is used to filter what swids
  * the user is allowed to see.  If the user is denied
  * access to a swid, then don't include it in the index.
  */
  public abstract Vector getIndex(DsUserSecurityMask mask)
    throws Exception;

/**
  * Get the record set for the specified swid.  Return null
  * if the swid doesn't exist or is not routed.  The
  * DsUserSecurityMask is used to determine if the user is
  * denied access to the swid.
  */
  public abstract RecordSet getRecords(String swid,
                                       long after,
                                       long before,
                                       int limit,
                                       DsUserSecurityMask mask,
                                       boolean forChart)
    throws Exception;

////////////////////////////////////////////////////////////////
// HTTP Servlet
////////////////////////////////////////////////////////////////

  public void doGet(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException
  {
    String action = null;
    String arg    = null;

    // get the request URI
    String uri = TServlet.getRequestURINoPrefix(req);
    // The whole URI is the action unless a slash is found after the first character.
    action = uri;

    // get user
    String user = req.getRemoteUser();

    // Get the allow read security mask object for this login session.
    DsUserSecurityMask secPermissionMask = service.session().security().getSecurityMask(user);

    // strip subpath args to action
    int argsPos = uri.indexOf('/');
    // A slash at position 0 does not split, so a URI such as /fetch keeps argsPos 0 and is matched
    // whole. Fetch parameters come from the query string, not from this path.
    if (argsPos > 0)
    {
      action = uri.substring(0, argsPos);
      arg    = uri.substring(argsPos+1);
    }

    // handle each action
    if (action.equals(INDEX_URI))
    {
      doIndex(arg, req, resp, secPermissionMask);
    }
    else if (action.equals(FETCH_URI))
    {
      doFetch(arg, req, resp, secPermissionMask);
    }
    else if (action.equals(STATUS_URI))
    {
      doStatus(req, resp);
    }
    else if (action.equals(OUTGOING_URI))
    {
      doOutgoing(req, resp);
    }
    else if (action.equals(INCOMING_URI))
    {
      doIncoming(req, resp);
    }
    else
    {
      // Unknown actions are answered with HTTP 400, and the message echoes the full URI.
      returnError(resp, "invalid or unknown action: " + "\"" + uri + "\"");
    }
  }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

/**
  * /<prefix>/index
  */
  private final void doIndex(String args, HttpServletRequest req, HttpServletResponse resp, DsUserSecurityMask secPermissionMask)
    throws ServletException, IOException
  {
    // generate index
    Vector index = null;
    try
    {
      // The mask is passed through so the subclass can leave out swids the user may not see. A
      // failure here ends the request before any HTML is written.
      index = getIndex(secPermissionMask);
    }
    catch (Exception e)
    {
      returnError(resp, "Could not build index: " + e);
      return;
    }

    // generate HTML index page
    resp.setContentType("text/html");
    HtmlWriter out = new HtmlWriter(resp.getWriter(), false);
    out.beginHtml();
    out.emptyBodyTag();
    out.writeHeading(2, getIndexTitle());
    out.beginTable(true, null, null, null, 200);
    // Example: prefix log and swid a.b give a row whose first link is
    // /log/fetch?swid=a.b&content-type=text/html, followed by one link per registered MIME type.
    String prefixBase = "/" + prefix + "/fetch?swid=";
    for (int i=0; i<index.size(); ++i)
    {
      IndexEntry e = (IndexEntry)index.elementAt(i);
      out.beginTableRow(null);
      // This local prefix shadows the field. It already holds the swid and the content-type key,
      // so each link only appends the type.
      String prefix = prefixBase + e.swid + "&content-type=";

      String link = prefix + "text/html";
      out.print("<td nowrap=\"true\">");
      out.textLink(e.description, link);
      out.print("</td>");

      // Every format the MIME map can write gets its own column, so all rows have the same number
      // of cells.
      Enumeration en = mimeMap.keys();
      while (en.hasMoreElements())
      {
        MimeType m = (MimeType)en.nextElement();
        String mStr = m.toString();
        // The link text shows the plain type string, while the URL carries the form returned by
        // toQueryString.
        String mQry = HttpServerUtil.toQueryString(mStr);
        link = prefix + mQry;
        out.print("<td nowrap=\"true\">");
        out.textLink(m.toString(), link);
        out.print("</td>");
      }
      out.endTableRow();
    }
    out.endTable();
    out.endBody();
    out.endHtml();
    out.flush();
  }

/**
  * /<prefix>/fetch, params:
  *   - swid
  *   - content-type
  *   - after=<datetime>
  *   - before=<datetime>
  *   - limit=<count>|none
  */
  private final void doFetch(String args, HttpServletRequest req, HttpServletResponse resp, DsUserSecurityMask secPermissionMask)
    throws ServletException, IOException
   {
    // parse parameters
    Hashtable query = HttpServerUtil.parseQueryString(req.getQueryString());

    // swid
    String swid = (String)query.get("swid");
    // Parameters are checked in order: swid, content-type, after, before, limit. The first failure
    // sends a 400 and returns before anything is written.
    if (swid == null)
    {
      returnError(resp, "missing 'swid' parameter in query string");
      return;
    }

    // MIME type
    String mimeStr = (String)query.get("content-type");
    if (mimeStr == null)
    {
      returnError(resp, "missing 'content-type' parameter in query string");
      return;
    }
    MimeType mime = null;
    try
    {
      mime = new MimeType(mimeStr);
    }
    catch (Exception ex)
    {
      returnError(resp, "invalid MIME type " + "\"" + mimeStr + "\"");
      return;
    }
    // The chart series type is accepted even when the MIME map cannot write it, because that case
    // is streamed as binary below rather than through the map.
    boolean forChart = mime.equals(MimeConst.CHART_SERIES);
    if (!mimeMap.supportsMimeType(mime) && !forChart)
    {
      returnError(resp, "unsupported MIME type " + "\"" + mime + "\"");
      return;
    }

    // after
    long after = 0L;
    // after 0 and before Long.MAX_VALUE mean no bound. The archive subclass adds a where clause
    // only for values that differ from these defaults.
    String afterLimitStr = (String)query.get("after");
    try
    {
      if (afterLimitStr != null)
        after = parseLimit(afterLimitStr);
    }
    catch (Exception e)
    {
      returnError(resp, "Invalid after: " + afterLimitStr);
      return;
    }

    // before
    long before = Long.MAX_VALUE;
    String beforeLimitStr = (String)query.get("before");
    try
    {
      if (beforeLimitStr != null)
        before = parseLimit(beforeLimitStr);
    }
    catch (Exception e)
    {
      returnError(resp, "Invalid before: " + beforeLimitStr);
      return;
    }

    // limit
    int limit = 2500;
    // Without a limit parameter, at most 2500 records are requested. none raises this to
    // Integer.MAX_VALUE, and any text that fails to parse is rejected.
    String limitStr = (String)query.get("limit");
    if (limitStr != null)
    {
      try
      {
        if (limitStr.equalsIgnoreCase("none"))
          limit = Integer.MAX_VALUE;
        else
          limit = TextUtil.parseInt(limitStr);
      }
      catch (Exception e)
      {
        returnError(resp, "Invalid limit: " + limitStr);
        return;
      }
    }

    // make the instance specific query
    RecordSet recs = null;
    try
    {
      // The subclass returns null when the swid is unknown or denied. Exceptions are only printed,
      // so a failed query also ends in the invalid-swid error below.
      recs = getRecords(swid, after, before, limit, secPermissionMask, forChart);
    }
    catch (Exception ex)
    {
      System.out.println(ex);
    }
    if (recs == null)
    {
      returnError(resp, "invalid or inaccessible swid " + '"' + swid + '"');
      return;
    }

    // set MIME type - we do this after parameter checking
    // in order to ensure that MIME string is valid
    THttpServletResponse.setContentType(resp, mime);

    // write response
    try
    {
      if (forChart)
      {
        // binary chart series: url, name, count, kind, records, units, tags, graph settings
        DataOutputStream dos = new DataOutputStream(resp.getOutputStream());
        // A null url or units is sent as an empty string, so a reader always finds a UTF string at
        // those places.
        if (recs.series.url != null)
          dos.writeUTF(recs.series.url);
        else
          dos.writeUTF("");
        dos.writeUTF(recs.series.name);
        dos.writeInt(recs.series.records.length);
        // Float records carry an 8-byte time and a 4-byte float; enum records carry an 8-byte time
        // and a 4-byte int. The cast must match the series kind.
        if (recs.series.isFloat())
        {
          dos.writeUTF("float");
          for (int i=0; i<recs.series.records.length; ++i)
          {
            dos.writeLong(recs.series.records[i].millis);
            FloatRecord rec = (FloatRecord)recs.series.records[i];
            dos.writeFloat(rec.value);
          }
        }
        else if (recs.series.isEnum())
        {
          dos.writeUTF("enum");
          for (int i=0; i<recs.series.records.length; ++i)
          {
            dos.writeLong(recs.series.records[i].millis);
            EnumRecord rec = (EnumRecord)recs.series.records[i];
            dos.writeInt(rec.value);
          }
        }
        if (recs.series.units != null)
          dos.writeUTF(recs.series.units);
        else
          dos.writeUTF("");
        // A null tag array is sent as count -1 with no tag strings, so a reader can tell it apart
        // from an empty array, which sends 0.
        int tlen = -1;
        if (recs.series.tags != null)
          tlen = recs.series.tags.length;
        dos.writeInt(tlen);
        for (int i=0; i<tlen; ++i)
        {
          dos.writeUTF(recs.series.tags[i]);
        }
        dos.writeInt(recs.series.graphMode);
        dos.writeInt(recs.series.graphRGB);
        dos.writeBoolean(recs.series.is3D);
        dos.flush();
      }
      else
      {
        // swid and description are attached as attributes of the data set, so every output format
        // carries them alongside the rows.
        recs.set.putAttribute("swid", new DxString(swid));
        recs.set.putAttribute("description", new DxString(recs.description));
        ServletOutputStream os = resp.getOutputStream();
        mimeMap.write(os, mime, recs.set);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Output failures get the same 400 response as bad input, with the exception text as the
      // message.
      returnError(resp, "internal error: " + e);
    }
  }

/**
 * Parse an after or before limit string to an absolute time.
 */
  private final long parseLimit(String str)
    throws Exception
  {
    // Accepts a date or a date-and-time. A bare time has no day to anchor it and is rejected,
    // which doFetch reports as an invalid after or before value.
    DataSpecies d = TextUtil.parseDateOrTime(str);
    if (d instanceof DsTime) throw new IllegalArgumentException();
    // A date alone becomes midnight at the start of that day before it is turned into
    // milliseconds.
    DsDateTime dt = d instanceof DsDate ? new DsDateTime((DsDate)d, new DsTime(0, 0, 0, 0)) : (DsDateTime)d;
    return dt.getTimeMillis();
  }

/**
  * /<prefix>/status
  */
  private final void doStatus(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    resp.setContentType("text/html");
    PrintWriter out = resp.getWriter();
    // The status page places the outgoing archive daemon's HTML report and the incoming archives'
    // report between the shared header and footer.
    doStatusHeader(out, "Log Service Status");
    out.println("<b>Outgoing Status</b>");
    service.getArchiveDaemon().htmlStatus(out);
    out.println("<hr><b>Incoming Status</b>");
    service.getIncomingArchives().htmlStatus(out);
    doStatusFooter(out);
  }

/**
  * /<prefix>/outgoingArchives
  */
  private final void doOutgoing(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    resp.setContentType("text/html");
    PrintWriter out = resp.getWriter();
    doStatusHeader(out, "Outgoing Archive Status");
    service.getArchiveDaemon().htmlOutgoing(out);
    doStatusFooter(out);
  }

/**
  * /<prefix>/incomingArchives
  */
  private final void doIncoming(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    String query = req.getQueryString();
    String stationName = null;
    if (query != null)
    {
      Hashtable ht = HttpServerUtil.parseQueryString(query);
      // An optional stationname parameter is passed to the incoming archives report. Without a
      // query string it stays null.
      stationName = (String)ht.get("stationname");
    }

    resp.setContentType("text/html");
    PrintWriter out = resp.getWriter();
    doStatusHeader(out, "Incoming Archive Status");
    service.getIncomingArchives().htmlIncoming(out, stationName);
    doStatusFooter(out);
  }

  private final void doStatusHeader(PrintWriter out, String title)
  {
    out.print("<html><head><title>");
    out.print(title);
    out.print("</title></head><body><center><b>");
    // The header names the local station and stamps the page with the current time.
    out.print(((Node)Sys.station()).getName());
    out.print("</b> [");
    out.print(new DsTimestamp(System.currentTimeMillis()));
    out.println("]</center><hr>");
  }

  private final void doStatusFooter(PrintWriter out)
  {
    out.println("<hr><center>");
    // Footer links are fixed under /log rather than built from the prefix field.
    out.println("<a href='/log/status'>Status</a> |");
    out.println("<a href='/log/outgoingArchives'>Outgoing</a> |");
    out.println("<a href='/log/incomingArchives'>Incoming</a>");
    out.println("</center></body></html>");
  }

  private final void returnError(HttpServletResponse resp, String str)
    throws IOException
  {
    // Every error, whether from input or internal, is sent as HTTP 400 with the message as its
    // text.
    resp.sendError(HttpServletResponse.SC_BAD_REQUEST, str);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  protected AccessServlet(LogService service, String prefix)
  {
    this.service = service;
    this.prefix = prefix;
    // Each servlet gets its own MIME map, which both doIndex and doFetch consult.
    this.mimeMap = new MimeOutputMap();
  }

////////////////////////////////////////////////////////////////
// IndexEntry
////////////////////////////////////////////////////////////////

/**
  * IndexEntry is used to describe the index
  * returned by getIndex().
  */
  public static class IndexEntry
  {
    /**
     * Filled in by getIndex. swid becomes the fetch parameter and description becomes the link
     * text.
     */
    public String swid;
    public String description;
    public String units;
    public boolean isChartable;
  }

////////////////////////////////////////////////////////////////
// RecordSet
////////////////////////////////////////////////////////////////

/**
  * RecordSet carries the result of getRecords(): the
  * queried data set, its description and, for chart
  * requests, the series built from it.
  */
  public static class RecordSet
  {
    /**
     * For non-chart requests this set is written through the MIME map after swid and description
     * are added as attributes.
     */
    public DxSet set;
    public String description;
    /**
     * Read only when the request asked for the chart series type; its kind, records and settings
     * are then streamed as binary.
     */
    public Series series;  // optional
  }
}
