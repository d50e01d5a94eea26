package tridium.log.service;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tridium.datax.out.HtmlDxOutput;
import tridium.foundation.FacetValues;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsUserSecurityMask;
import tridium.foundation.net.BrowserViewServlet;
import tridium.foundation.node.Node;
import tridium.foundation.node.Swid;
import tridium.log.Log;
import tridium.services.LogService;
import tridium.web.cx.pub.data.EnumRecord;
import tridium.web.cx.pub.data.FloatRecord;
import tridium.web.cx.pub.data.Record;

public class LogAccessServlet
  extends AccessServlet
  implements BrowserViewServlet
{ 
  /////////////////////////////////////////////////////////////////
  // BrowserViewServlet
  /////////////////////////////////////////////////////////////////
  
  /** Return 1 for any Log type and view id 8, otherwise 0. */
  public int isServicable(Node node, int viewId)
  {
    if (!(node instanceof Log)) return 0;
    if (viewId != 8) return 0;
    return 1;
  }

  /** Setup an HTML table based on the buffer. */
  public void serviceView(Node node, int typeId, int viewId, String title,
                          HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    resp.setContentType("text/html; charset=UTF-8");
    try
    {
      // setup DxSet
      Log log = (Log)node;
      FacetValues facets = log.getBufferFacets();
      resp.setContentType("text/html; charset=UTF-8");
      HtmlDxOutput out = new HtmlDxOutput();
      out.setTitle(title);
      // The view shows the whole buffer, from time 0 to Long.MAX_VALUE.
      out.write(resp.getOutputStream(), log.getBuffer().toDxSet(facets, 0, Long.MAX_VALUE));
    }
    catch(Exception e)
    {
      e.printStackTrace();
      resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
    }
  }

  /////////////////////////////////////////////////////////////////
  // AccessServlet
  /////////////////////////////////////////////////////////////////

  /** Title of the log index. */
  public String getIndexTitle() { return "Log Index"; }

  /** Generate an index of the Logs the user may view. */
  public Vector getIndex(DsUserSecurityMask uMask)
  {
    Vector index = new Vector();
    Enumeration e = Sys.sm().session(0).prism().getAllNodes();
    while(e.hasMoreElements())
    {
      Node node = (Node)e.nextElement();
      if (!(node instanceof Log))         continue;
      if (!uMask.checkPermission(node.getSecurityGroups(), 8)) continue;
      Log log = (Log)node;
      FacetValues facets = log.getBufferFacets();
      IndexEntry entry = new IndexEntry();
      entry.swid        = node.getSwidString();
      entry.description = log.getDescription();
      entry.isChartable = log.isChartable();
      // Units are set only when the facets carry engineering units.
      if (facets != null && facets.getEngUnits() != null)
        entry.units       = facets.getEngUnits().getAbbrTag();
      index.addElement(entry);
    }
    return index;
  }

  /** Get the recordset for client record UI. */
  public RecordSet getRecords(String swidStr, long startTime, long endTime, int sampleCount,
                                  DsUserSecurityMask uMask, final boolean useCharta)
    throws Exception
  {
    // lookup log
    Node node = service.session().prism().lookup(new Swid(swidStr));
    // Lacking permission 8 returns null instead of throwing. getIndex uses the same check.
    if (!uMask.checkPermission(node.getSecurityGroups(), 8)) return null;
    Log log = (Log)node;
    FacetValues facets = log.getBufferFacets();
    RecordSet rs = new RecordSet();
    
    // if asking for chart series (for Charta)
    if (useCharta)
    {
      // get series, no records means no chartable data
      rs.series = log.getChartSeries();
      Record[] request = rs.series.records;
      // An empty series is returned as is.
      if (request.length == 0) return rs;
      
      // We need to quickly inspect the array of records to see if there are any records
      // (or just one) outside of the requested start/end range. The simplest way to tell
      // whether the data needs to be pruned is to first figure out what the first index
      // is of a record that's inside of our range and what the last index is of a record
      // inside of our range (This logic assumes that the records are in chronological order,
      // but that should be a safe guarantee).  Then, if the starting index is zero and the
      // ending index is the last record, we don't have to prune the records; otherwise,
      // we need to prune the records
      int startIndex = -1;  // Calculate as we go...
      int endIndex = -1;
      for (int i = 0; i < request.length; i++)
      {
        long iTimeStamp = request[i].millis;
        // Both bounds are exclusive. startIndex is the first record after startTime, and endIndex
        // is the last record before endTime; records must be in time order. Example: records at
        // 10, 20, 30, 40 with start 15 and end 35 give indexes 1 and 2, so records 20 and 30 are
        // kept.
        if ((startIndex == -1) && (iTimeStamp > startTime))
        {
          startIndex = i;
        }
        if (iTimeStamp < endTime)
        {
          endIndex = i;
        }
      }
      
      // Now perform the copy that prunes the data
      // If the start and end indexes are the whole range, there's no need to prune the data.
      if ((startIndex != 0) || (endIndex != (request.length - 1)))
      {
        // Calculate the size of the array for chart if we don't grab the whole thing
        // (the count must be at least 0 (when endIndex == startIndex - 1)
        int prunedCount = endIndex - startIndex + 1;
        // If no record falls after startTime, startIndex stays -1 and the series becomes empty. A
        // negative count also becomes empty.
        if (prunedCount < 1 || startIndex < 0)
        {
          prunedCount = 0;
        }
        // Create the pruned array for chart
        // NOTE: This assumes all the Records are the same type
        Record[] pruned;
        // The pruned array takes its element type from the runtime type of the request array,
        // because arraycopy needs compatible element types.
        if (request instanceof FloatRecord[])
          pruned = new FloatRecord[prunedCount];
        else
          pruned = new EnumRecord[prunedCount];
        // If there's a chunk to grab, do the arraycopy to grab the data we want.
        if (prunedCount  > 0)
        {
          System.arraycopy(request, startIndex, pruned, 0, prunedCount);
        }
        rs.series.records = pruned;
      }
      
      // done
      return rs;
    }
    
    // get DxSet slice
    rs.set = log.getBuffer().toDxSet(facets, startTime, endTime);
    rs.description = log.getDescription();
    return rs;
  }

  /////////////////////////////////////////////////////////////////
  // Constructor
  /////////////////////////////////////////////////////////////////

  public LogAccessServlet(LogService service, String alias) { super(service, alias); }
}
