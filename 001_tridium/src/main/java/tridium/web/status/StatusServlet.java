/*
 * Serves an HTML query form, and answers that form's submissions with a table of connector status
 * rows read from the local station and, on request, its subordinate stations. doGet sends the form
 * path to doQueryForm and every other path to doQuery. doQuery gets status summary sets through
 * the session's prism, puts each into one fixed column layout, drops rows that the user's security
 * mask or filter parameters reject, and sorts them. It then either writes an HTML table or passes
 * the set to the MIME output map. The column index fields are shared state filled by
 * setColumnIndices, and every method that reads rows by those indices needs that call to have run
 * first. The field names that doQueryForm writes are the parameter names that doQuery and
 * filterAndSort read back.
 */
package tridium.web.status;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

import tridium.datax.DxException;
import tridium.datax.DxObject;
import tridium.datax.DxSet;
import tridium.datax.DxSetMetaData;
import tridium.datax.DxSetRow;
import tridium.datax.out.MimeOutputMap;
import tridium.datax.types.DxInteger;
import tridium.datax.types.DxStatusFlags;
import tridium.datax.types.DxString;
import tridium.foundation.Alert;
import tridium.foundation.Station;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsAddress;
import tridium.foundation.dataspecies.DsAddressBook;
import tridium.foundation.dataspecies.DsDateTime;
import tridium.foundation.dataspecies.DsStatusFlags;
import tridium.foundation.dataspecies.DsUserSecurityMask;
import tridium.foundation.net.THttpServletResponse;
import tridium.foundation.net.TServlet;
import tridium.foundation.node.Node;
import tridium.foundation.node.Swid;
import tridium.foundation.prism.Prism;
import tridium.nre.util.MimeConst;
import tridium.nre.util.MimeType;
import tridium.services.WebUiService;
import tridium.util.StringFilter;
import tridium.web.html.HtmlWriter;
import tridium.web.util.ColorMap;
import tridium.web.util.Colors;
import tridium.web.util.Lexicon;

/**
 * Servlet that returns a filtered, sorted connector status summary
 * for all known stations.
 */
public class StatusServlet 
  extends TServlet
{   
  
////////////////////////////////////////////////////////////////
// Servlet Lifecycle
////////////////////////////////////////////////////////////////
  
  /**
   *  StatusServlet constructor.
   */
  public StatusServlet(String prefix, WebUiService service)
  {
    // The prefix is also the form's action path in doQueryForm, so form submissions come back to
    // this servlet.
    this.prefix = prefix;
    this.service = service;
    // One map does two jobs: it lists the non-HTML content types offered on the form, and it
    // writes the set in the chosen type in doQuery.
    this.mimeMap = new MimeOutputMap();
  }
  
  /**
   *StatusServlet GET handler.
   *@param request raw servlet request
   *@param response raw servlet response
   */
  public void doGet(HttpServletRequest request, 
                    HttpServletResponse response)
    throws IOException
  {
    // This is the request path with the servlet prefix removed. It chooses between the form and
    // the query, and it is named in the alert if handling fails.
    String req = getRequestURINoPrefix(request);
    try
    {
      // The match ignores case, so /QueryForm also returns the form; any other path, including an
      // empty one, runs the query.
      if (req.equalsIgnoreCase(QUERY_FORM_URI)) 
        doQueryForm(request, response);
      else
        doQuery(request, response);
    }
    catch(Exception e)
    {
      // Any exception from either handler is raised as a station alert with the request path and
      // the exception, and the client then gets HTTP 500.
      Sys.alert(new Alert(4, "StatusServlet", 
                "Error processing request: " + req, e));
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * doQuery processes a HTTP query request and returns sorted,
   * filtered connector status for all stations.
   * @param request raw servlet request
   * @param response raw servlet response
   */
  public void doQuery(HttpServletRequest request, 
                      HttpServletResponse response)
    throws Exception
  {
    // Localized text comes from statusServlet.properties for this request, including the "local"
    // station text compared below and the default report title.
    Lexicon lexicon = Lexicon.make(request, getClass(), "statusServlet.properties");

    //Get security mask and prism reference
    String user = request.getRemoteUser(); 
    // This is the mask for the authenticated remote user; filterAndSort uses it to drop rows the
    // user has no permission to see.
    DsUserSecurityMask secMask = service.session().security().getSecurityMask(user);
    // This must run before any checkColumnIndices call below, because those calls compare against
    // the col fields, which stay -1 until this fills them.
    setColumnIndices();
    
    Prism prism = service.session().prism();
    DsAddressBook ab = prism.getStation().getAddressBook();
    
    // Parameters come only from the raw query string; parms is null when the request has no query
    // string.
    String query = request.getQueryString();
    Hashtable parms = query == null ? null : 
                        HttpUtils.parseQueryString(query);
    
    //Get the connectorStatusCallout for each station
    DxSet dxSet = null;
    // The value chooses which stations are read. The lexicon's local text gives only the local
    // summary; a missing value or * gives the local summary plus each subordinate station in the
    // address book; any other value is looked up as a station name.
    String station = getPostField("stationName", parms);
    
    if (station != null && station.equals(lexicon.getText("local")))
    {
      dxSet = checkColumnIndices(prism.getLocalStatusSummary());
    }
    else if (station == null || station.equals("*"))
    {
      // The reshaped local set is the one remote rows are appended to, so all rows share its
      // column layout.
      dxSet =  checkColumnIndices(prism.getLocalStatusSummary());
      DsAddress[] addrs = ab.getAddressList();
      for(int i=0; i<addrs.length; ++i)
      {
        DsAddress addr = addrs[i];
        // Null entries and non-subordinate addresses are skipped, which matches the station list
        // offered on the form.
        if (addr != null && addr.isSubordinate())
        {             
           // Each remote set is reshaped first, so its rows use the same column positions as the
           // local set before append copies them across.
           DxSet rs = checkColumnIndices(prism.getRemoteStatusSummary(addr));
           dxSet.append(rs.getRows(), rs.getRowCount());
        }
      }
    }
    else
    {
      // Only the named station's summary is read here; local rows are not included.
      dxSet = checkColumnIndices(prism.getRemoteStatusSummary(ab.getAddress(station)));
    }
    
    // Now that we've got all of the rows in a set, we should filter out the
    // one's we don't want & sort.
    dxSet = filterAndSort(parms, dxSet, secMask);
    
    // Finally, determine the mime type.
    String contentTypeString = getPostField("content-type", parms);
    // HTML is the default when no content-type parameter is sent; the form's select always sends
    // one.
    MimeType mimeType = MimeConst.TEXT_HTML;

    // Any other string becomes a MimeType. A value that is not equal to text/html takes the stream
    // branch below and is handed to the MIME map.
    if (contentTypeString != null) mimeType = new MimeType(contentTypeString);
    
    //write out stations' status callouts
    if ( mimeType.equals(MimeConst.TEXT_HTML) )
    {
        // The output MIME type is HTML, set the content type & get the
        // output stream.
        response.setContentType("text/html; charset=UTF-8");
        // The writer's encoding follows the UTF-8 charset set on the content type just above, so
        // that call must come before getWriter.
        HtmlWriter out = new HtmlWriter(response.getWriter());
        
        // Create the HTML Header and directive at the top of the page.
        String p = getPostField("title", parms);
        String reportTitle;
        // A missing or empty title falls back to the localized statusSummary text.
        if ( p == null || p.equals("") ) 
        {
          reportTitle = lexicon.getText("statusSummary");
        } 
        else
        {
          //NOTE: the post field string is delivered from the browser as
          // ISO-8859-1. We have to convert from ISO-8859-1 to 
          // UTF8 for the report title to display properly.
          reportTitle = new String(p.getBytes("ISO-8859-1"), "UTF8");
        }

        
        // The page header always uses the localized statusSummary text; only the heading below
        // shows the requested title.
        out.writeHeader(lexicon.getText("statusSummary"));
        // The title can come from the request, so it is escaped before it is written into the
        // page; the lexicon fallback is escaped in the same way.
        out.writeHeading(2, escapeHtml(reportTitle));

        
        //Figure out whether to show the body in 12 or 24 hour time
        p = getPostField("timeFormat", parms);
        // Only the exact value use12Hour switches getGenerationTime to 12-hour time; any other
        // value, including the default passed below, gives 24-hour time.
        if ( p != null )
        {
          out.writeHeading(4, getGenerationTime(lexicon, p));
        } 
        else
        {
          out.writeHeading(4, getGenerationTime(lexicon, "use24hour"));
        }
        
        boolean hideSwid = false;
        p = getPostField("hideSwid", parms);
        // Presence alone hides the column. A checked checkbox sends the field and an unchecked one
        // sends nothing, so the value itself is never read.
        if (p != null) hideSwid = true;
    
        boolean hideDescription = false;
        p = getPostField("hideDescription", parms);
        // The same presence rule as hideSwid applies to the description column.
        if (p != null) hideDescription = true;
        
        //Create the table and populate it
        writeTable(out, lexicon, dxSet, hideSwid, hideDescription);
        
        //Create the HTML footer
        out.writeFooter();
        out.flush();
    }
    else
    {
      // The content type is set from the chosen MimeType before the stream is opened; the MIME map
      // then writes the filtered, sorted set in that type.
      THttpServletResponse.setContentType(response, mimeType);
      OutputStream output = response.getOutputStream();
      mimeMap.write(output, mimeType, dxSet);
      output.flush();
    }
  }
  
  /**
   * Returns a set whose six columns sit at the positions held in the col fields. If every name is
   * found at its canonical index, the same set is returned unchanged. Otherwise each row is
   * rebuilt from newRow defaults, copying only the columns the incoming set has, so a set without
   * description yields rows with an empty description. For example, a set that reports a different
   * index for summary than colSummary is rebuilt.
   */
  private final DxSet checkColumnIndices(DxSet set)
  {
    boolean matches = true;
    
    DxSetMetaData meta = set.getMetaData();
    // getColumnIndex gives -1 for a name the set lacks; such a column forces a rebuild and is
    // skipped when copying.
    int swid = meta.getColumnIndex("swid");
    int type = meta.getColumnIndex("type");
    int summary = meta.getColumnIndex("summary");
    int status = meta.getColumnIndex("status");
    int groups = meta.getColumnIndex("securityGroups");
    int description = meta.getColumnIndex("description");
    
    if (swid == -1 || swid != colSwid) 
      matches = false;
      
    if (type == -1 || type != colType) 
      matches = false;
      
    if (summary == -1 || summary != colSummary) 
      matches = false;
      
    if (status == -1 || status != colStatus) 
      matches = false;
      
    if (groups == -1 || swid != colGroups) 
      matches = false;
      
    if (description == -1 || description != colDescription) 
      matches = false;
    
    if (matches) return set;
    
    DxSetRow[] oldRows = set.getRows();
    int len = set.getRowCount();
    
    Vector newRows = new Vector(len);
    
    for(int i=0; i<len; ++i)
    {
      // These defaults fill any column the source lacks or that fails to copy.
      DxObject[] dx = newRow();
      
      // Copying is guarded per row. If a getter or the status cast throws, the trace is printed
      // and the row keeps the values copied so far plus the defaults, so one bad row does not fail
      // the whole request.
      try
      {
        if (swid >= 0) dx[colSwid] = new DxString(oldRows[i].getString(swid));
        if (type >= 0) dx[colType] = new DxString(oldRows[i].getString(type));
        if (summary >= 0) dx[colSummary] = new DxString(oldRows[i].getString(summary));
        // The status value is cast rather than rebuilt from a primitive, so the source column must
        // hold a DxStatusFlags; anything else throws ClassCastException, which is caught below.
        if (status >= 0) dx[colStatus] =
          (DxStatusFlags)oldRows[i].getDxObject(status);
        if (groups >= 0) dx[colGroups] = new DxInteger(oldRows[i].getInt(groups));
        if (description >= 0) dx[colDescription] = 
          new DxString(oldRows[i].getString(description));
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      
      newRows.addElement(new DxSetRow(dx));
    }
    
    // The rebuilt set takes its column types and names from the static arrays, the same ones
    // setColumnIndices reads, so the col fields index it correctly.
    return new DxSet(STATUS_SUMMARY_TYPES, STATUS_SUMMARY_NAMES, newRows);
  }
  
  /**
   * Builds a template row in canonical column order; its six values must line up with
   * STATUS_SUMMARY_TYPES and STATUS_SUMMARY_NAMES. Each call builds a new array of new objects, so
   * rows never share default instances.
   */
  private final DxObject[] newRow()
  {
    return new DxObject[] {
      new DxString(""),
      new DxString(""),
      new DxStatusFlags(32),
      new DxString(""),
      new DxInteger(8),
      new DxString("")
    };
  }  
  
  /**
   * Wraps a fresh default row; its only use is to give setColumnIndices a one-row set whose
   * metadata can be read.
   */
  private final DxSetRow newSetRow()
  {
    return new DxSetRow(newRow());
  }
  
  /**
   * Fills the six col fields by building a one-row set in the canonical layout and asking its
   * metadata where each name sits. A colSwid value other than -1 marks the work as done, so later
   * calls return at once. Every name must exist here, and a DxException from
   * getRequiredColumnIndex reaches doGet.
   */
  private final void setColumnIndices()
    throws DxException
  {
    if (colSwid != -1) return;
    
    Vector rowVec = new Vector(1);
    rowVec.addElement(newSetRow());
    
    //Initialize the column indices as defaults
    DxSet set = new DxSet(STATUS_SUMMARY_TYPES, STATUS_SUMMARY_NAMES, rowVec);
    DxSetMetaData meta = set.getMetaData();
    colSwid = meta.getRequiredColumnIndex("swid");
    colType = meta.getRequiredColumnIndex("type");
    colSummary = meta.getRequiredColumnIndex("summary");
    colStatus = meta.getRequiredColumnIndex("status");
    colGroups = meta.getRequiredColumnIndex("securityGroups");
    colDescription = meta.getRequiredColumnIndex("description");
  }
  
  /**
   * Filters and sorts rows based on the query parameters
   * @param parms parsed query parameters
   * @param set status summary rows
   * @param secMask security mask of the requesting user
   */
  private final DxSet filterAndSort(Hashtable parms, 
                                    DxSet set,
                                    DsUserSecurityMask secMask)
    throws DxException
  {
    // The incoming set's metadata is reused for the output set, so the canonical layout and the
    // col fields stay valid after filtering.
    DxSetMetaData meta = set.getMetaData();
    // A dropped row is marked by setting its slot in this array to null. Each later filter skips
    // null slots, and only non-null rows are copied into the result at the end.
    DxSetRow[] rows = set.getRows();
    String value;
    
    //First filter based on the user's security permissions.
    
    value = getPostField("description", parms);
    boolean filterOnDescription = false;
    // Any description value other than *, such as the form's notBlank option, means rows with no
    // description are dropped.
    if (value != null && !value.equals("*"))
    {
      filterOnDescription = true;
    }
    for(int i=0; i<rows.length; ++i)
    {
      // A row survives only if the mask grants the permission checked here for the row's security
      // groups value, narrowed to a byte; failing rows are dropped before any user filter runs.
      if ( !secMask.checkPermission((byte)rows[i].getInt(colGroups),
            8) )
      {
        rows[i] = null;
      } 
      else
      {
        value = rows[i].getString(colDescription);
        if ( value.equals(null) || value.equals("") ) 
        {
          // A blank description is replaced in the row itself with the emptyCell marker. The HTML
          // table then shows a non-breaking space, and the description filter just below can test
          // for the marker.
          value = emptyCell;
          rows[i].setString(colDescription, value);                    
        }
        if (filterOnDescription && value.equals(emptyCell)) 
          rows[i] = null;
      }
    }
    
    // Now, filter based on the user's UI filter parameters. SWID first.
    
    value = getPostField("swid", parms);
    // A single swid pattern is applied: rows whose swid fails it are dropped. The form sends * by
    // default.
    if ( value != null ) 
      filterRows(rows, colSwid, new StringFilter[] { new StringFilter(value) });
      
    // 'type' is next; types are collected together with their
    // comparisons and comparison values.
    
    Vector typeCompNestedTypes = new Vector();
    Vector typeCompNestedComparisons = new Vector();
    Vector typeCompNestedCompValues = new Vector();
    
    // Common types first
    
    value = getPostField("type", parms);
    if ( value != null && !value.equals("") )
    {
      // The plain type parameter becomes a clause with * for both comparison and value, which
      // passesValueComparison treats as a type-only clause.
      typeCompNestedTypes.addElement(value);
      typeCompNestedComparisons.addElement("*");
      typeCompNestedCompValues.addElement("*");
    }
    
    // Nested types next, stopping if the first one is '*'.

    for(int i=1; i<=5; ++i)
    {
      // Up to five numbered clauses are read, type1 to type5, each with its comparisonN and
      // comparisonValueN. An empty or missing type is skipped, which is how blank form rows are
      // ignored.
      value = getPostField("type" + i, parms);
      if ( value != null && !value.equals("") )
      {
        typeCompNestedTypes.addElement(value);
        typeCompNestedComparisons.addElement(
          getPostField("comparison" + i, parms));
        typeCompNestedCompValues.addElement(
          getPostField("comparisonValue" + i, parms));
      }
      // If type1 is exactly *, it is still added, but no later numbered clause is read. For
      // example, type1=* and type2=Foo gives a clause for * only.
      if ( value != null && i == 1 && value.equals("*") ) break;
    }        
    
    // This first pass is on type alone: a row passes if any clause's type pattern accepts its
    // type. Comparisons are applied later, clause by clause.
    int valc = typeCompNestedTypes.size();
    if ( valc > 0 )
    {
      StringFilter[] sf = new StringFilter[valc];
      for(int i=0; i<valc; ++i)
      {
        sf[i] = new StringFilter((String)typeCompNestedTypes.elementAt(i));
      }
      filterRows(rows, colType, sf);
    }
    
    // Finally status, same type of filtering.
    
    Vector statusNestedTypes = new Vector();
    
    // Common types first
    
    value = getPostField("status", parms);
    if ( value != null && !value.equals("") )
    {
      statusNestedTypes.addElement(value);
    }
    
    // Nested types next, stopping if the first one is '*'.
    
    for(int i=1; i<=4; ++i)
    {
      // The numbered fields status1 to status4 come from the form's four selects. Blanks are
      // skipped, and a * in status1 stops the reading, as with types.
      value = getPostField("status" + i, parms);
      if ( value != null && !value.equals("") )
        statusNestedTypes.addElement(value);
      if ( value != null && i == 1 && value.equals("*") ) break;
    }        

    
    valc = statusNestedTypes.size();
    if ( valc > 0 )
    {
      StringFilter[] sf = new StringFilter[valc];
      for(int i=0; i<valc; ++i)
      {
        sf[i] = new StringFilter((String)statusNestedTypes.elementAt(i));
      }
      // The status value is matched as the string the row gives for its status column against each
      // pattern; any match keeps the row.
      filterRows(rows, colStatus, sf);
    }
    
    
    // Last, filter rows using the type/summary comparison
    if ( typeCompNestedTypes.size() > 0 ) 
    {
      // This second pass uses the type clauses: a row now needs one clause whose type pattern and
      // summary comparison both pass, so one clause's comparison never applies to rows that
      // matched only another clause's type.
      filterRowsOnValue(rows, typeCompNestedTypes, 
                        typeCompNestedComparisons, 
                        typeCompNestedCompValues);
    }
      
    // Now that all the filters are done, create a new DxSet with the
    // rows that made it past that barrage of checks.
    
    Vector newVec = new Vector(rows.length);
    for(int i=0; i<rows.length; ++i)
    {
      if (rows[i] != null) newVec.addElement(rows[i]);
    }
    newVec.trimToSize();
    DxSet out = new DxSet(meta, newVec);
    
    // Sort on the requested column, defaulting to the swid.
    value = getPostField("sort", parms);
    int sortCol = -1;
    // Sort takes a column name; the form sends swid, type, status, summary or description. An
    // unknown name gives -1, and the sort falls back to swid; for example, sort=summary sorts on
    // the summary column.
    if ( value != null ) sortCol = meta.getColumnIndex(value);
    if (sortCol == -1) sortCol = colSwid;
    out.sort(sortCol);
    
    return out;
  }

  /**
   * Filter a table of rows based on the 
   * values in the rows and the supplied array
   * of filters.
   * @param rows filter rows
   * @param col row column to filter
   * @param filters array of string filters
   */
  private final void filterRows(DxSetRow[] rows, 
      int col, StringFilter[] filters)
    throws DxException
  {
    // This is an OR across filters: a row stays if at least one filter accepts the column's string
    // value. Rows already null are left alone, and an empty filters array drops every non-null
    // row.
    for(int i=0; i<rows.length; ++i)
    {
      DxSetRow row = rows[i];
      if ( row != null ) 
      {
        boolean passes = false;
        for(int f=0; f<filters.length; ++f)
        {
          if ( filters[f].passesFilter(row.getString(col)) )
            passes = true;
        }
        if ( !passes ) rows[i] = null;
      }
    }
  }

  /**
   * Filter a table of rows based on the 
   * value in each row and the supplied array
   * of (type, comparison, comp-value) triplets.
   * @param rows filter rows
   * @param types array of type filters
   * @param comparisons array of comparison values
   * @param compValues comparison values
   */
  private final void filterRowsOnValue(DxSetRow[] rows, 
      Vector types, Vector comparisons, Vector compValues)
        throws DxException
  {
    // A row passes on the first clause whose type pattern matches the row type and whose
    // comparison accepts the summary. The three vectors must be the same size, as filterAndSort
    // builds them.
    for(int i=0; i<rows.length; ++i)
    {
      DxSetRow row = rows[i];
      if ( row != null ) 
      {
        boolean passes = false;
        
        for(int v=0; v<types.size(); ++v)
        {
          StringFilter sf = new StringFilter((String)types.elementAt(v));
          if ( sf.passesFilter(row.getString(colType)) )
            if ( passesValueComparison(row.getString(colSummary), 
                (String)comparisons.elementAt(v), 
                (String)compValues.elementAt(v) ) )
            {
              passes = true;
              break;
            }
        }
        if ( !passes ) rows[i] = null;
      }
    }
  }
  
  /**
   * Generate the timestamp string that is written in to each
   * node status callout HTML doc.
   */
  private final String getGenerationTime(Lexicon lexicon, String timeFormat)
  {
    // Get the current time.
    DsDateTime dt = new DsDateTime(System.currentTimeMillis());

    // Builds text of the form "generatedOn day month year at HH:MM" from the current clock, using
    // localized words, and appends AM or PM in 12-hour mode. The month appears as
    // DsDateTime.getMonth returns it.
    StringBuffer sb = new StringBuffer(lexicon.getText("generatedOn"));
    sb.append(" ");
    sb.append(dt.getDayOfMonth());
    sb.append(" ");
    sb.append(dt.getMonth());
    sb.append(" ");
    sb.append(dt.getYear());
    sb.append(" ");
    sb.append(lexicon.getText("at"));
    sb.append(" ");

    
    // Hours and minutes are two digits, zero-padded, so 7 prints as 07.
    NumberFormat timeFormatter = new DecimalFormat("00");

    boolean use12hourTime = timeFormat.equals("use12Hour");
    int hour = dt.getHour();
    boolean am = ( hour < 12 );
    // Hours above 12 are moved into the range 1 to 11 in 12-hour mode; for example, 15 becomes 03
    // PM. An hour of 12 stays 12 and is labelled PM, because am is false from hour 12 up.
    if ( use12hourTime && !am && hour > 12 ) hour -= 12;
    sb.append(timeFormatter.format(hour));
    sb.append(":");
    sb.append(timeFormatter.format(dt.getMinute()));
    // A trailing space follows the minutes in both modes; in 24-hour mode nothing comes after it.
    sb.append(" ");
    if ( use12hourTime )
    {
      if ( am )
        sb.append("AM");
      else
        sb.append("PM");
    }
    return sb.toString();
  }
  
  /**
   * Encodes plain text for inclusion in HTML content.
   */
  private static String escapeHtml(String s)
  {
    // Replaces the five characters that are special in HTML text and quoted attributes with
    // entities and keeps every other character; for example, a<b becomes a&lt;b. A null input
    // throws NullPointerException at s.length().
    StringBuffer sb = new StringBuffer(s.length());
    for(int i=0; i<s.length(); ++i)
    {
      char c = s.charAt(i);
      switch(c)
      {
        case '&':  sb.append("&amp;"); break;
        case '<':  sb.append("&lt;"); break;
        case '>':  sb.append("&gt;"); break;
        case '"':  sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default:   sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Determines if a value passes a comparison test.
   */
  private final boolean passesValueComparison(String value, 
                                              String comparison, 
                                              String compValue)
  {
    //Filter _exclusively_ on type if no comparison or comparisonValue was provided
    if ((comparison == null || comparison.equals("") || comparison.equals("*"))
      || (compValue == null || compValue.equals("") || compValue.equals("*"))) return true;
    
    // The matches comparison hands the comparison value to StringFilter as the pattern and tests
    // it against the whole summary, not the trimmed token used below.
    if ( comparison.equals(comparisons[6]) )
      return new StringFilter(compValue).passesFilter(value);
    
    // The includes comparison is a case-sensitive substring test on the whole summary: the value
    // OK matches "OK @ 12" but not "ok".
    if ( comparison.equals(comparisons[7]) )
      return value.indexOf(compValue) >= 0;
      
    // Numeric comparisons use only the text before the first space, so a summary like "72.5 degF"
    // compares as 72.5. A space at index 0 keeps the whole string.
    String v1 = value; 
    int idx = value.indexOf(" "); 
    if ( idx > 0 )
      v1 = value.substring(0, idx);

    try      
    {
      // Go through the equality comparisons as floats...
      float f1 = new Float(v1).floatValue();
      // Both sides must parse as floats. If either fails, the Float constructor throws
      // NumberFormatException and control moves to the string comparison below. Example: summary
      // "72.5 degF" with > and 70 gives 72.5 > 70, which is true.
      float f2 = new Float(compValue).floatValue();
      
      if ( comparison.equals(comparisons[0]) )
        return f1 == f2;
      
      if ( comparison.equals(comparisons[1]) )
        return f1 != f2;
        
      if ( comparison.equals(comparisons[2]) )
        return f1 > f2;        
      
      if ( comparison.equals(comparisons[3]) )
        return f1 >= f2;        
      
      if ( comparison.equals(comparisons[4]) )
        return f1 < f2;        
      
      if ( comparison.equals(comparisons[5]) )
        return f1 <= f2;        
        
      // Numeric values with a comparison outside the first six entries return false.
      return false;
    }
    catch(Exception e)
    {
      // If we got here, then the comparison is probably a String;
      // we'll just support == and != for Strings... 
      // If nothing else matched, assume not.
      String v3 = value;
      // For the string fallback, the summary is cut at the first @, or else at the first :,
      // dropping the separator and the character before it. For example, "down @ 12:00" becomes
      // "down", which then equals down ignoring case.
      idx = value.indexOf("@");
      if ( idx > 0 )
        v3 = value.substring(0, idx - 1);
      else
      {
        idx = value.indexOf(":");
        if ( idx > 0 )
          v3 = value.substring(0, idx - 1);
      }
      // Only == and != are supported for strings, and both ignore case; ordering comparisons on
      // non-numeric values end at false.
      if ( comparison.equals(comparisons[0]) )
        return v3.equalsIgnoreCase(compValue);
      
      if ( comparison.equals(comparisons[1]) )
        return !v3.equalsIgnoreCase(compValue);
    }
      
    return false;
  }

  /**
   * Write the table data.
   */
  private final void writeTable(HtmlWriter out, Lexicon lexicon, 
                                DxSet rs, 
                                boolean hideSWID, boolean hideDescription)
    throws DxException, IOException 
  {
    // Writes a header row, then one row per set row in set order; the swid and description columns
    // are optional. Row colours come from the status flags. A swid link for a station other than
    // this one points at that station's host.
    Station station = service.session().prism().getStation();
    
    // A swid that starts with /stationName/ for this station is treated as local and linked
    // relative to this server.
    String stationPath = "/"+((Node)station).getName()+"/";
    
    out.beginTable(true, null, null, null);

    out.beginTableRow(null);
    if (!hideSWID)
      out.print("<td nowrap=\"true\"><b>" + lexicon.getText("swid") + "</b></td>\n");
    if (!hideDescription)
      out.print("<td nowrap=\"true\"><b>" + lexicon.getText("description") + "</b></td>\n");
    out.print("<td nowrap=\"true\"><b>" + lexicon.getText("type") + "</b></td>\n");
    out.print("<td nowrap=\"true\"><b>" + lexicon.getText("status") + "</b></td>\n");
    out.print("<td nowrap=\"true\"><b>" + lexicon.getText("summary") + "</b></td>\n");
    out.endTableRow();

    
    // A single Colors object is refilled by ColorMap for each row's status.
    Colors colors = new Colors();
    for(int i=0; i<rs.getRowCount(); ++i) 
    {
      DxSetRow row = rs.getRow(i);
      
      String swid = row.getString(colSwid);
      String type = row.getString(colType);
      String summary = row.getString(colSummary);
      DxStatusFlags dx = (DxStatusFlags)row.getDxObject(colStatus);
      DsStatusFlags status = new DsStatusFlags(dx);
      String description = row.getString(colDescription);
      
      ColorMap.getStatusColors(status, colors);
      
      // A bg value of -1 means no background colour, so the row is plain; an fg value of -1 below
      // likewise means no font wrapper.
      if ( colors.bg == -1 )       
        out.print("<tr>");
      else
        out.print("<tr bgcolor=\"" + colors.backgroundHexString() + "\">");

      String fmt0 = "";
      String fmt1 = "";
    
      if ( colors.fg != -1 )
      {
        fmt0 = "<font color=\"" + colors.foregroundHexString() + "\">";
        fmt1 = "</font>";
      }
      // The default link is relative: /db followed by the swid path, served by this station.
      String swidUri = "/db" + swid;
      
      //try to account for remote swids...
      if (!swid.startsWith(stationPath))
      {
        // For a remote swid, the station name inside it is resolved through the address book to a
        // host, giving an absolute http link. Any failure, such as an unparsable swid or an
        // unknown station, is swallowed and the relative link is kept.
        try
        {
          Swid remoteSwid = new Swid(swid);
          String remoteStationName = remoteSwid.getStationName();
          DsAddressBook addressBook = station.getAddressBook();
          DsAddress addr = addressBook.getAddress(remoteStationName);
          String host = addr.getHostAddress();
          swidUri = "http://" + host + swidUri;
        }
        catch(Exception e) { }
      }
      
      if (!hideSWID)
      {
        out.print("<td nowrap=\"true\">" + fmt0);
        out.textLink(swid, swidUri);
        out.print(fmt1 + "</td>");
      }

      // The emptyCell marker is written as it is so it renders as a space; a real description is
      // escaped first.
      if (!hideDescription)
        out.print("<td nowrap=\"true\">" + fmt0 + 
          (description.equals(emptyCell) ? description : escapeHtml(description)) + fmt1 + "</td>");
        
      out.print("<td nowrap=\"true\">" + fmt0 + escapeHtml(type) + fmt1 + "</td>");
      
      // The status cell shows the DsStatusFlags text form of the row's flags.
      out.print("<td nowrap=\"true\">" + fmt0 + status.toString() + fmt1 + "</td>");
                 
      out.print("<td nowrap=\"true\">" + fmt0 + escapeHtml(summary) + fmt1 + "</td>");
      
      out.print("</tr>\n");
    }
    
    out.endTable();
  }

  /**
   * Creates/Returns the HTML query form.
   */
  private final void doQueryForm(HttpServletRequest request, 
                                 HttpServletResponse response)
    throws Exception
  {
    // Builds a GET form whose field names are exactly those doQuery and filterAndSort read: title,
    // timeFormat, stationName, swid, hideSwid, description, hideDescription, type1 to type5,
    // comparison1 to comparison5, comparisonValue1 to comparisonValue5, status1 to status4, sort
    // and content-type.
    Lexicon lexicon = Lexicon.make(request, getClass(), "statusServlet.properties");
    
    response.setContentType("text/html; charset=UTF-8");
    HtmlWriter out = new HtmlWriter(response.getWriter(), false);
    
    String title = lexicon.getText("queryFormTitle");
    out.writeHeader(title);
    out.emptyBodyTag();
    out.writeHeading(2, title);
    out.write("<hr>");

    // Submitting goes to /prefix with a query string, so doGet sees a path other than the form
    // path and runs the query.
    out.write("<form method=GET action=\"/" + prefix + "\">\n");
    out.write("<table cellspacing=2><tr><td>");
    out.write (lexicon.getText("reportTitle"));
    out.write ("</td></tr>");
    out.write("<tr><td>");
    out.write("<input type=text name=title size=60>");
    out.write("</td></tr>");
    
    out.write("<tr></tr>");
    
    out.write("<tr><td>");
    out.write (lexicon.getText("timeFormat"));
    out.write ("</td></tr>");
    out.write("<tr><td>");
    out.write("<select name=timeFormat>");
    // Only use12Hour is tested for in getGenerationTime; use24Hour simply falls to the default.
    out.write ("<option value='use24Hour'>" + lexicon.getText("use24Hour"));
    out.write ("<option value='use12Hour'>" + lexicon.getText("use12Hour"));
    out.write("</select>");
    out.write("</td></tr>");

    out.write("<tr></tr>");

    out.write("<tr><td>");
    out.write (lexicon.getText("stationFilter"));
    out.write ("</td></tr>");
    out.write("<tr><td>");
    out.write("<select name=stationName>");
    // * selects all stations, and the localized local text selects only this station; doQuery
    // compares against the same lexicon key.
    out.write ("<option>*");
    out.write ("<option>" + lexicon.getText("local"));

    DsAddress[] addresses = 
      service.session().prism().getStation().getAddressBook().getAddressList();
    
    for( int i=0; i<addresses.length; ++i)
    {
      DsAddress address = addresses[i];
      // This is the same subordinate test as doQuery's all-stations loop, so each listed name is
      // one the query would include.
      if (address != null && address.isSubordinate())
        out.write("<option>" + address.getStationName());
    }

    out.write("</select>");
    out.write("</td></tr></table>");

    out.write("<table cellspacing=2><tr><td>");
    out.write(lexicon.getText("swidFilter"));
    out.write ("</td>");
    out.write ("<td>&nbsp</td>");
    out.write ("<td align='center'>");
    out.write(lexicon.getText("hide"));
    out.write ("</td></tr>");
    out.write ("<tr><td>");
    out.write ("<input type=text name=swid size=60 value=\"*\">");
    out.write ("</td>");
    out.write ("<td>&nbsp</td>");
    out.write ("<td align='center'>");
    out.write ("<input type=checkbox name=hideSwid>");
    out.write ("</td></tr></table>");

    out.write("<table cellspacing=2><tr><td>");
    out.write (lexicon.getText("descriptionFilter"));
    out.write ("</td>");
    out.write ("<td>&nbsp</td>");
    out.write ("<td align='center'>");
    out.write (lexicon.getText("hide"));
    out.write ("</td></tr>");
    out.write ("<tr><td>");
    out.write("<select name=description>");
    // * keeps blank descriptions. The notBlank option has no value attribute, so its displayed
    // text is sent, and any value but * drops rows without a description.
    out.write ("<option value='*'>" + lexicon.getText("wildcard"));
    out.write ("<option>" + lexicon.getText("notBlank"));
    out.write("</select>");
    out.write ("</td>");
    out.write ("<td>&nbsp</td>");
    out.write ("<td align='center'>");
    out.write ("<input type=checkbox name=hideDescription>");
    out.write ("</td></tr></table>");
    
    StringBuffer sb = new StringBuffer();
    // The comparison options are built once and reused for all five rows. Each value is a
    // comparisons entry that passesValueComparison checks by index, and the buffer includes the
    // closing select tag.
    for (int o=0; o<comparisons.length; ++o)
    {
      sb.append("<option value='"+comparisons[o]+"'>"+
        lexicon.getText(comparisons[o]));
    }
    sb.append("</select>");
    
    out.write ("<table cellspacing=2><tr><td>");
    out.write(lexicon.getText("typeFilter"));
    out.write ("</td><td align='center'>");
    out.write(lexicon.getText("comparisonFilter"));
    out.write ("</td><td align='center'>");
    out.write(lexicon.getText("comparisonValueFilter"));
    out.write ("</td></tr>");
    String wc = lexicon.getText("wildcard");
    // These are five type clause rows. Only the first gets the wildcard text as its default type,
    // first comparison option and value. Later rows start empty, so filterAndSort skips them
    // unless they are filled in.
    for (int t=1; t<=5; ++t)
    {
      out.write ("<tr><td align='center'>");
      out.write ("<input type=text name=type"+t+" size=20 value='"+wc+"'>");
      out.write ("</td><td align='center'>");
      out.write ("<select name=comparison"+t+">");
      out.write ("<option>" + wc);
      out.write (sb.toString());
      out.write("</td><td align='center'>");
      out.write ("<input type=text name=comparisonValue"+t+" size=5 value='"+wc+"'>");
      out.write ("</td></tr>");
      
      // The wildcard text is cleared after the first row, so rows 2 to 5 start empty.
      wc = "";
      if (t<5) 
      {        
        out.write("<tr><td align='center'>");
        out.write ("or");
        out.write("</td></tr>");
      }
    }
    out.write ("</table>");

    // Status option values are patterns that filterAndSort matches, through StringFilter, against
    // each row's status string. The buffer ends with the closing select tag.
    sb = new StringBuffer("<option value='{ok}'>" + lexicon.getText("ok"));
    sb.append("<option value='*inAlarm*'>" + lexicon.getText("inAlarm"));
    sb.append("<option value='*unackedAlarm*'>" + lexicon.getText("unackedAlarm"));
    sb.append("<option value='*fault*'>" + lexicon.getText("fault"));
    sb.append("<option value='*overridden*'>" + lexicon.getText("overridden"));
    sb.append("<option value='*outOfService*'>" + lexicon.getText("outOfService"));
    sb.append("<option value='*down*'>" + lexicon.getText("down") + "</select>");
    String statusFilter = sb.toString();

    out.write("<table cellspacing=2><tr>");
    out.write("\n"+lexicon.getText("statusFilter")+"\n");
    wc = lexicon.getText("wildcard");
    // These are four status selects. As with types, only the first offers the wildcard text as its
    // first option; later ones start with an empty option that filterAndSort skips.
    for (int s=1; s<=4; ++s)
    {
      out.write ("<td>");
      out.write ("<select name=status"+s+">");
      out.write ("<option>" + wc);
      out.write (statusFilter);
      wc = "";
      out.write ("</td>");
      if (s<4) out.write("<td align='center'>or</td>");
    }

    out.write("</tr></table>");
    
    out.write ("<table cellspacing=2><tr><td>");
    out.write (lexicon.getText("sortBy"));
    out.write ("</td></tr>");
    out.write("<tr><td>");
    out.write("<select name=sort>\n");
    // Option values are column names that filterAndSort resolves through the set's metadata.
    out.write ("<option value='swid'>" + lexicon.getText("swid"));
    out.write ("<option value='type'>" + lexicon.getText("type"));
    out.write ("<option value='status'>" + lexicon.getText("status"));
    out.write ("<option value='summary'>" + lexicon.getText("summary"));
    out.write ("<option value='description'>" + lexicon.getText("description") + "</select>\n");
    out.write("</td></tr>");
    
    out.write("<tr></tr>");
    
    out.write("<tr><td>");
    out.write (lexicon.getText("mimeType"));
    out.write ("</td></tr>");
    out.write("<tr><td>");
    out.write("<select name=content-type>");
    // text/html is always offered first, then every other type the MIME map holds.
    Enumeration keys = mimeMap.keys();
    out.write ("<option>text/html");
    while (keys.hasMoreElements())
    {
      MimeType mimeType = (MimeType) keys.nextElement();
      if (!mimeType.equals(MimeConst.TEXT_HTML))
        out.write ("<option>" + mimeType);
    }
    out.write("</select>\n");
    out.write("</td></tr></table>");
    
    out.write ("\n<hr>\n");
      
    out.write ("<input type=submit value=\"" + lexicon.getText("execute") + "\">");
    out.write ("  <input type=reset  value=\"" + lexicon.getText("reset") + "\">");
    out.write ("</form>\n");
 
    //write the HTML footer
    out.endBody();
    out.endHtml();
    
    out.flush();
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  private String prefix;
  /**
   * Gives the session, its security lookup and the prism that supplies station status sets and the
   * address book.
   */
  private WebUiService service;
  /**
   * Order matters: passesValueComparison looks entries up by index (0 to 5 for numeric or string
   * comparisons, 6 for a pattern match, 7 for a substring test). The same strings serve as form
   * option values and lexicon keys.
   */
  private String[] comparisons = { "==", "!=", ">", ">=", "<", "<=", "matches", "includes"};
  /**
   * This marker replaces blank descriptions in rows and is written into HTML as it is;
   * filterAndSort and writeTable both compare against it by value.
   */
  private String emptyCell = "&nbsp";    
  
  /**
   * These six fields hold the canonical column positions that every row-reading method uses. They
   * stay -1 until setColumnIndices runs, and colSwid also serves as the flag that it has run.
   */
  private int colSwid = -1;
  private int colType = -1;
  private int colSummary = -1;
  private int colStatus = -1;
  private int colGroups = -1;
  private int colDescription = -1;
  
  /**
   * The mime-type map.
   */
  private MimeOutputMap mimeMap;
  
  /**
   * Contains the type of the status summary set for the
   * status-callout servlet.
   */
  private static int[] STATUS_SUMMARY_TYPES = { 9, 9, 11, 9, 5, 9 };

  /**
   * The names are in canonical column order, parallel to STATUS_SUMMARY_TYPES and to the default
   * values in newRow.
   */
  private static String[] STATUS_SUMMARY_NAMES = { "swid", "type", "status", 
                                                   "summary", "securityGroups",
                                                   "description" };

  /** URI for query form. */
  private static final String QUERY_FORM_URI     = "/queryForm";
    
}
