/*
 * Serves a web front end to the DatabaseService: an index page that lists tables with query links
 * for each output format, an HTML form for typing SQL, and a query command that runs SQL and
 * streams the result in a chosen MIME format. doGet strips the servlet prefix, refuses work when
 * the service is disconnected or the caller lacks read permission, and then dispatches on the
 * remaining path. Each handler borrows a connection from the service and hands it back in a
 * finally block. The MimeOutputMap built in the constructor supplies both the format links and the
 * writers for query results.
 */
package tridium.services.sql;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tridium.datax.DxSet;
import tridium.datax.DxSetMetaData;
import tridium.datax.DxSetRow;
import tridium.datax.SqlDxConst;
import tridium.datax.out.MimeOutputMap;
import tridium.datax.sql.DxSqlUtil;
import tridium.foundation.dataspecies.DsUserSecurityMask;
import tridium.foundation.net.HttpServerUtil;
import tridium.foundation.net.THttpServletResponse;
import tridium.foundation.net.TServlet;
import tridium.foundation.node.Node;
import tridium.foundation.util.TextUtil;
import tridium.nre.util.MimeConst;
import tridium.nre.util.MimeType;
import tridium.services.DatabaseService;
import tridium.web.html.HtmlWriter;

/**
 * Generated links are absolute, built as "/" + prefix + command path, so prefix is expected
 * without a leading or trailing slash.
 */
public class SqlServlet extends TServlet
  implements SqlDxConst
{
  /** constants */
  private static final String INDEX_URI      = "/index";
  private static final String QUERY_URI      = "/query";
  private static final String QUERY_FORM_URI = "/queryForm";

  public void doGet(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException
  {
    try
    {
      String uri = TServlet.getRequestURINoPrefix(req);

      // if service not connected fail
      if (!service.isConnected())
      {
        returnError(resp, "Database not connected");
        return;
      }

      // access permissions (8 = op read, 1 = admin write)
      String remoteUser = req.getRemoteUser();
      // A null mask leaves both flags false, so the request is refused below.
      DsUserSecurityMask mask = ((Node)service).session().security().getSecurityMask(remoteUser);
      boolean read  = mask != null && mask.checkPermission(((Node)service).getSecurityGroups(), 8);
      boolean admin = mask != null && mask.checkPermission(((Node)service).getSecurityGroups(), 1);
      if (!read) {
        // This check runs before dispatch, so every command, including the index and form pages,
        // needs read permission; admin only changes how doQuery runs the statement.
        resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Missing op read permission on DatabaseService");
        return;
      }

      // A path length under 2 covers "" and "/", which show the index just like "/index".
      if (uri.length() < 2 || uri.equals(INDEX_URI)) { doIndex(req, resp); return; }
      else if (uri.equals(QUERY_URI)) { doQuery(req, resp, admin);  return; }
      else if (uri.equals(QUERY_FORM_URI)) { doQueryForm(req, resp);  return; }
      else { returnError(resp, "Bad command: " + uri); return; }
    }
    catch(SQLException e)
    {
      returnError(resp, "SQL error: " + e);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      returnError(resp, "Internal error: " + e);
    }
  }

  /**
   * Writes one table row per database table: a link selecting all its rows in the default format,
   * followed by one link per format in mimeMap.
   */
  private final void doIndex(HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    DatabaseService service = this.service;

    DxSet tableList = null;
    Connection c = null;
    try
    {
      c = service.getConnection();

      // get table list from database
      tableList = DxSqlUtil.getTableList(c);
    }
    finally
    {
      // The connection is handed back before any HTML is written, so it is not held while the page
      // streams.
      service.freeConnection(c);
    }

    // determine which columns have schema and table name
    DxSetMetaData meta = tableList.getMetaData();
    int schemaCol = meta.getRequiredColumnIndex("schema");
    int tableCol  = meta.getRequiredColumnIndex("table");

    // write html header
    resp.setContentType("text/html; charset=UTF-8");
    HtmlWriter out = new HtmlWriter(resp.getWriter(), false);
    out.beginHtml();
    out.emptyBodyTag();
    out.writeHeading(2, "Database Index");

    // write table for path and formats
    out.beginTable(true, null, null, null, 200);
    // Query links carry the SQL already URL-encoded, with %20 as a space; with prefix "db" and
    // table APP.ORDERS, the plain link is /db/query?sql=select%20*%20from%20APP.ORDERS.
    String queryPrefix = "/" + prefix + QUERY_URI + "?sql=select%20*%20from%20";
    String queryCT = "&content-type=";
    for(int i=0; i<tableList.getRowCount(); ++i)
    {
      // get schema and tablename
      DxSetRow row = tableList.getRow(i);
      String schema = row.getString(schemaCol);
      String table  = row.getString(tableCol);
      String name   = schema + '.' + table;

      String base = queryPrefix + name + queryCT;

      // output row
      out.beginTableRow(null);

      // table name, linked without a content-type so the default MIME type is used
      out.print("<td nowrap=\"true\">");
      out.textLink(name, queryPrefix + name);
      out.print("</td>");

      // formats
      for(Enumeration e=mimeMap.keys(); e.hasMoreElements(); )
      {
        MimeType type = (MimeType)e.nextElement();
        String mt = HttpServerUtil.toQueryString(type.toString());
        out.print("<td nowrap=\"true\">");
        out.textLink(type.toString(), base + mt);
        out.print("</td>");
      }

      out.endTableRow();
    }
    out.endTable();

    // write html footer
    out.endBody();
    out.endHtml();
    out.flush();
  }

  /**
   * Handle QUERY URI format:
   *    path: /<prefix>/query
   *    parameters: sql=<sql query>&content-type=<type>&limit=<rows|none>
   */
  private final void doQuery(HttpServletRequest req, HttpServletResponse resp, boolean admin)
    throws Exception
  {
    DatabaseService service = this.service;
    MimeOutputMap mimeMap = this.mimeMap;

    // parse parameters
    Hashtable params = HttpServerUtil.parseQueryString(req.getQueryString());

    // extract SQL
    String sql = (String)params.get("sql");
    if (sql == null)
    {
      returnError(resp, "missing 'sql' parameter in query string");
      return;
    }

    // check write permissions
    if (!sql.trim().toLowerCase().startsWith("select") && !admin) {
      // Only statements whose trimmed, lower-cased text starts with "select" run without admin;
      // for example, "  SELECT * from T" passes, while "delete from T" gives non-admins a 403.
      resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Missing admin write permission on DatabaseService");
      return;
    }

    // determine MIME type
    String typeStr = (String)params.get("content-type");
    // When no content-type is given, the default is text/html; the type must both parse and be
    // present in mimeMap, otherwise a 400 names it.
    if (typeStr == null) typeStr = "text/html";
    MimeType type = null;
    try
    {
      type = new MimeType(typeStr);
    }
    catch (Exception e)
    {
      returnError(resp, "invalid MIME type \"" + typeStr + "\"");
      return;
    }
    if (!mimeMap.supportsMimeType(type))
    {
      returnError(resp, "unsupported MIME type \"" + type + "\"");
      return;
    }

    // determine row limit
    int limit = 2500;
    // The row cap defaults to 2500; "none", in any case, lifts it to Integer.MAX_VALUE, and any
    // other value is parsed as a number, so limit=100 caps the result at 100.
    String limitStr = (String)params.get("limit");
    if (limitStr != null)
    {
      if (limitStr.equalsIgnoreCase("none"))
        limit = Integer.MAX_VALUE;
      else
        limit = TextUtil.parseInt(limitStr);
    }

    // execute query
    DxSet result = null;
    Connection c = null;
    try
    {
      c = service.getConnection();
      if (admin)
        result = DxSqlUtil.query(c, sql, limit);
      else
      {
        // users without write permission run on a read-only, rolled back connection
        boolean readOnly = c.isReadOnly();
        boolean autoCommit = c.getAutoCommit();
        try
        {
          c.setReadOnly(true);
          c.setAutoCommit(false);
          result = DxSqlUtil.query(c, sql, limit);
        }
        finally
        {
          // Rollback must come before auto-commit is restored: under JDBC, switching auto-commit
          // back on commits the open transaction, and rollback is refused while in auto-commit
          // mode.
          c.rollback();
          c.setAutoCommit(autoCommit);
          c.setReadOnly(readOnly);
        }
      }
    }
    finally
    {
      service.freeConnection(c);
    }

    // write result out in requested MIME format
    THttpServletResponse.setContentType(resp, type);
    ServletOutputStream body = resp.getOutputStream();
    mimeMap.write(body, type, result);
  }

  /**
   * The form's field names, sql and content-type, match the parameters doQuery reads, so
   * submitting it calls the query command directly by GET.
   */
  private final void doQueryForm(HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    MimeOutputMap mimeMap = this.mimeMap;

    resp.setContentType("text/html");
    HtmlWriter out = new HtmlWriter(resp.getWriter(), false);

    String titleString = "Application Database Query";
    out.writeHeader(titleString);
    out.emptyBodyTag();
    out.writeHeading(2, titleString);
    out.write("<hr>");
    out.write("<form method=GET action=\"/" + prefix + QUERY_URI + "\">\n");
    out.write("<pre>");

    // query entry field
    out.write("SQL Query\n");
    out.write("<textarea name=sql cols=60 rows=10>\n");
    out.write("select * from ?");
    out.write("</textarea>\n");

    // select format menu
    out.write("\nMIME Type\n");
    out.write("<select name=content-type>\n");

    // text/html first, then the other supported types
    Enumeration e=mimeMap.keys();
    // text/html is written first so it becomes the preselected option; the loop skips it so it is
    // not listed twice.
    out.write("<option>text/html");
    while (e.hasMoreElements())
    {
      MimeType type = (MimeType)e.nextElement();
      if (type.equals(MimeConst.TEXT_HTML)) continue;
      out.write("<option>" + type);
    }
    out.write("</select>\n");

    // end page
    out.write("\n<hr>\n");
    out.write("<input type=submit value=\"Execute\">");
    out.write("  <input type=reset  value=\"Reset\">");
    out.write("</pre>");
    out.write("</form>\n");

    // write page end
    out.endBody();
    out.endHtml();
    out.flush();
  }

  // return message as error page
  private final void returnError(HttpServletResponse resp, String err)
    throws IOException
  {
    // Input errors and caught failures answer 400 with the message as the error text; permission
    // failures use 403 instead.
    resp.sendError(HttpServletResponse.SC_BAD_REQUEST, err);
  }

  /**
   * prefix is the mount path used in every generated link; service supplies connections and the
   * security data checked in doGet.
   */
  public SqlServlet(String prefix, DatabaseService service)
  {
    this.prefix = prefix;
    this.service = service;
    this.mimeMap = new MimeOutputMap();
  }

  private String prefix;
  private DatabaseService service;
  private MimeOutputMap mimeMap;
}
