/*
 * Connects node links that point at other stations over DataX, acting both as subscriber and as
 * publisher. As subscriber, link subscriptions are recorded in the shared subscriptions table,
 * batched per client session and sent with "subscribe". Incoming "changeOfValue" and
 * "changeOfFacets" rows then update those Subscription objects, which the getExternal methods
 * read. As publisher, "subscribe" requests from other stations create Publication entries in the
 * server session, and DispatcherDaemon pushes their pending changes back at a clamped rate.
 * ReassertDaemon periodically reasserts subscriptions, and service renders an HTML diagnostics
 * page under /prism/externalLinks; start must run for either daemon to work.
 */
package tridium.foundation.prism;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tridium.datax.DxConst;
import tridium.datax.DxException;
import tridium.datax.DxObject;
import tridium.datax.DxSet;
import tridium.datax.DxSetRow;
import tridium.datax.net.DxExchange;
import tridium.datax.net.DxHandler;
import tridium.datax.types.DxBoolean;
import tridium.datax.types.DxHomogeneousArray;
import tridium.datax.types.DxInteger;
import tridium.datax.types.DxString;
import tridium.foundation.Alert;
import tridium.foundation.ClientSession;
import tridium.foundation.DataSpecies;
import tridium.foundation.FacetValues;
import tridium.foundation.ServerSession;
import tridium.foundation.Session;
import tridium.foundation.SessionEvent;
import tridium.foundation.Station;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsAddress;
import tridium.foundation.net.HttpServerUtil;
import tridium.foundation.node.ExecutableNode;
import tridium.foundation.node.Link;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeCommand;
import tridium.foundation.node.NodeProperty;
import tridium.foundation.node.Swid;
import tridium.nre.Nre;
import tridium.util.SortUtil;

/**
 * Implements DxHandler so the constructor can register this module for the three DataX actions
 * that handleAction dispatches; isAlive gates both daemon loops.
 */
public class SubscriptionModule extends PrismModule 
  implements DxConst, DxHandler
{/////////////////////////////////////////////////////////////////////////
// API
/////////////////////////////////////////////////////////////////////////

  public DataSpecies getExternalValue(Node node, Link link)
  {
    // Subscriptions are keyed by link, so a link that was never subscribed returns null here and
    // in the other getExternal methods.
    Subscription s = subscriptions.get(link);
    if (s == null) return null;
    // The value is looked up per node and per the link's own property, while facets, commands and
    // source swid below depend only on the subscription.
    return s.getValue(node, link.getMyProperty());
  }
  
  public FacetValues getExternalFacets(Node node, Link link)
  {
    Subscription s = subscriptions.get(link);
    if (s == null) return null;
    return s.getFacets();
  }

  public NodeCommand[] getExternalCommands(Node node, Link link)
  {
    Subscription s = subscriptions.get(link);
    if (s == null) return null;
    return s.getCommands();
  }

  public Swid getExternalSourceSwid(Node node, Link link)
  {
    Subscription s = subscriptions.get(link);
    if (s == null) return null;
    return s.getSourceSwid();
  }
  
  public void unsubscribeFromExternal(Node node, Link link)
  {
    Subscription s = subscriptions.get(link);
    if (s != null)
    {
      // Removing a subscriber sends nothing by itself; updateSubscriptions decides which sessions
      // now have pending work and sends it.
      s.remove(node, link);
      updateSubscriptions();
    }
  }
  
  public void subscribeToExternal(Node node, Link link)
  {
    // The first link to an external point creates its Subscription; the early return keeps a
    // repeated subscribe for the same node and link from starting another update pass.
    Subscription s = subscriptions.getOrCreate(prism, link);
    if (s.isSubscribed(node, link)) return;
    s.add(node, link);
    updateSubscriptions();
  }
  
  public void stationReady()
  {
    // Links subscribed before the station was running were only recorded, because
    // updateSubscriptions returns early until then; this call sends them once the station is
    // ready.
    updateSubscriptions();
  }
  
  /**
   * Called whenever we think subscription state might
   * need to be updated.
   */
  private final void updateSubscriptions()
  {
    // set true for sessions we need to subscribe for
    boolean[] subsForSession;
    try
    {
      // While the station is not running this returns quietly and leaves every subscription
      // pending.
      if (!prism.getStation().isRunning()) return;
      
      // One flag per session slot; a Subscription's sessionId is used directly as the index, so it
      // must lie within the current sessions array.
      subsForSession = new boolean[Sys.sm().sessions().length];
      
      // check which sessions need to subscribe
      for (int i=0; i<subscriptions.size(); ++i)
      {
        // The table is scanned by index and can hold null slots, which are skipped.
        Subscription s = subscriptions.get(i);
        if (s == null) continue;

        // A sessionId of -1 marks a subscription with no session; it is printed to the console and
        // left out instead of being used as an index.
        if (s.sessionId == -1)
          System.out.println("*** Bad subscription: " + s);
        else if (s.pendingSubscriptions())
          subsForSession[s.sessionId] = true;
      }
    }
    catch (Exception e)
    {
      // Any failure while building the flags ends the whole pass, so no session is subscribed on
      // this call.
      Sys.alert(new Alert(4, "SubscripionModule", "Failed to updateSubscriptions", e));
      return;
    }
      
    // now do sessions we need to subscribe for
    for (int i=0; i<subsForSession.length; ++i)
      if (subsForSession[i])
    	  try
      {
        // Sessions are handled after the scan, one call per flagged session, and each failure is
        // alerted on its own so one bad session does not stop the others.
        subscribeForSession(Sys.sm().session(i).asClient());
      }
      catch (Exception e)
      {
        Sys.alert(new Alert(4, "SubscripionModule", "Failed to subscribe client session: " + i, e));
      }
  }
    
  /**
   * Handle subscriptions for a specific nre client session.
   */
  private final synchronized void subscribeForSession(ClientSession session)
  {
    // pull back all the links that session needs to subscribe for
    Vector request = new Vector();
    // Builds one request row for each subscription of this session that still has pending work;
    // the method is synchronized so concurrent callers cannot send overlapping batches for the
    // same table.
    for (int i=0; i<subscriptions.size(); ++i)
    {
      Subscription s = subscriptions.get(i);
      if (s == null) continue;

      if (s.sessionId != ((Session)session).id) continue;
      if (!s.pendingSubscriptions()) continue;
      request.addElement(s.createSubscriptionRow());
    }
    
    // if no subscriptions to do, leave now
    if (request.size() == 0) return;

    // establish connection to send subscribe, 
    // leave if we are not connected
    session.connectAsync(this, 0);
    // connectAsync only starts the connection; when it is not up yet the method returns, and
    // sessionConnected calls it again for this session once the connection is made.
    if (!session.isConnected()) return;
      
    // send DataX subscription call
    DxSet table = new DxSet(SUBSCRIBE_FOR_SESSION_TYPES, 
                            SUBSCRIBE_FOR_SESSION_NAMES, request);
    try
    {
      // sendSync waits for the reply; each response row carries the subscription id used to find
      // the Subscription it belongs to.
      DxSet response = session.datax.sendSync("subscribe", table);
      // Column positions are resolved from the response's own columns, and every row read below
      // uses these indices.
      ColumnIndices c = ColumnIndices.forSubscribeResponse(response);
      int rowcount = response.getRowCount();
      for (int i=0; i<rowcount; ++i)
      {
        try
        {
          DxSetRow row = response.getRow(i);
          int id = row.getInt(c.id);
          Subscription s = subscriptions.get(id);
          // updateSubscribe applies this row's result; only after that is the subscriber count
          // checked, so an entry is removed from the table only once the remote side has answered
          // its last unsubscribe.
          s.updateSubscribe(prism, row, c);  
          
          // no subscribers are left, so the subscription
          // can be removed from the table
          if (s.getSubscriberCount() == 0)
            subscriptions.remove(id);
        }
        catch (Exception e)
        {
          // A bad row is alerted and skipped so the remaining rows of the response are still
          // applied.
          Sys.alert(new Alert(4, "SubscriptionModule", "Could not process subscription response row", e));
        }
      }
    }
    catch (Exception e)
    {
      // If the send itself fails, no response row is applied on this call.
      Sys.alert(new Alert(4, "SubscriptionModule", "Could not send subscription request", e));
    }
  }
  
  public void sessionConnected(SessionEvent event)
  {
    // Only sessions whose mode is 3 are handled as client sessions; on connect, any subscriptions
    // queued while the connection was down are sent.
    if (event.getSession().mode == 3)
      subscribeForSession(event.getSession().asClient());
  }

  public void sessionDisconnected(SessionEvent event)
  {
    // On disconnect the session's subscriptions are marked down rather than removed, so they stay
    // in the table.
    if (event.getSession().mode == 3)
      markSessionDown(event.getSession().asClient());
  }
  
  private final void markSessionDown(ClientSession session)
  {
    for (int i=0; i<subscriptions.size(); ++i)
    {
      Subscription s = subscriptions.get(i);
      if (s == null) continue;

      // Each subscription of the session is marked separately, and a failure on one is alerted
      // without stopping the rest.
      if (s.sessionId != ((Session)session).id) continue;
      try
      {
        s.markDown(prism);
      }
      catch (Exception e)
      {
        Sys.alert(new Alert(4, "SubscriptionModule", "Could not mark session down", e));
      }
    }
  }
  
/////////////////////////////////////////////////////////////////////////
// DX Server
/////////////////////////////////////////////////////////////////////////
  
  public DxSet handleAction(DxExchange exchange, String action, DxSet param)
    throws Exception
  {
    try
    {
      // The action names match the handlers installed in the constructor: subscribe is received on
      // the server side, the two change actions on the client side.
      if (action.equals("changeOfValue"))  return handleChangeOfValue(exchange, param);
      if (action.equals("subscribe"))      return handleSubscribe(exchange, param);
      if (action.equals("changeOfFacets")) return handleChangeOfFacets(exchange, param);
      throw new IllegalStateException("Unexpected action: " + action);
    }
    catch (Exception e)
    {
      // The trace is printed locally and the exception rethrown so the caller still receives the
      // failure.
      e.printStackTrace();
      throw e;
    }
  }
  
  private final DxSet handleSubscribe(DxExchange exchange, DxSet param) throws Exception
  {
    // this is the server session who is subscribing to publications we have
    ServerSession server = Sys.sm().session(exchange.id).asServer();
    
    // parse param and responses
    ColumnIndices c = ColumnIndices.forSubscribeRequest(param);
    // Column indices are taken from the request's own column names.
    int rowCount = param.getRowCount();
    // An empty request is rejected before any transaction is opened.
    if (rowCount < 1) throw new IllegalArgumentException("No request rows");
    Vector rows = new Vector();
  
    // start a single transaction for all the subscribes
    NodeTransaction tx = prism.beginTransaction(0, -2147483646);

    // iterate each subscription request
    for (int i=0; i<rowCount; ++i)
    {
      // parse row
      DxSetRow row = param.getRow(i);
      // Each row gives the subscriber's id, the source node swid and property, and two arrays of
      // link URLs to add and to remove.
      int subId = row.getInt(c.id);
      String srcSwid = row.getString(c.swid);
      String srcProp = row.getString(c.prop);
      DxHomogeneousArray toSub = (DxHomogeneousArray)row.getDxObject(c.toSub);
      DxHomogeneousArray toUnsub = (DxHomogeneousArray)row.getDxObject(c.toUnsub);
      DxObject[] subUrls = toSub.getArray();
      DxObject[] unsubUrls = toUnsub.getArray();
      
      // create row response
      boolean isError = true;
      // The row starts as an error with an empty boolean value; only a row that completes every
      // step below clears isError.
      DxObject value = new DxBoolean();
    
      // process result
      FacetRowInfo facetInfo = new FacetRowInfo();
      try
      {
        // The source must be an executable node with an output property; each failed check throws
        // IllegalArgumentException, whose message becomes the row's value.
        Node node = lookup(new Swid(srcSwid));
        
        if (!(node instanceof ExecutableNode))
          throw new IllegalArgumentException("Invalid node: " + srcSwid);
        
        NodeProperty property = node.property(srcProp);
        if (property == null)
          throw new IllegalArgumentException("Invalid property: " + srcProp);
        
        if (!property.isOutput())
          throw new IllegalArgumentException("Not an output property: " + srcProp);

        // The current value is converted for the requesting station by name, so the subscriber
        // receives an initial value in this same response.
        DataSpecies data = node.getForSubscription(property.getIndex());
        value = Publication.dsToDx(node, property.getIndex(), data, server.getRemoteStationName());
        
        // Publications are kept per server session and keyed by the subscriber's id; the first
        // request with a new id creates one.
        Publication p = server.publications.get(subId);
        if (p == null)
          p = server.publications.create(subId, node, property);
        
        // Links are added before they are removed, both inside the shared transaction.
        p.addLinks(tx, subUrls);
        p.removeLinks(tx, unsubUrls);

        // Facet info is read before a possible removal, so a final unsubscribe still returns facet
        // columns; a publication left with no links is then dropped from the session.
        p.getFacetRowInfo(facetInfo);
        if (p.getLinkCount() == 0) 
          server.publications.remove(subId);
          
        isError = false;
      }
      catch (IllegalArgumentException e)
      {
        // Argument problems return only the message, other exceptions return toString with the
        // class name; either way the loop moves to the next row, so one bad row does not fail the
        // batch.
        value = new DxString(e.getMessage());
      }
      catch (Exception e)
      {
        value = new DxString(e.toString());
      }
      
      // process row response
      DxObject[] cells = new DxObject[] {
        new DxInteger(subId),    // id
        new DxBoolean(isError),  // error
        value,                   // value
        toSub,                   // toSubscribe
        toUnsub,                 // toUnsubscribe
        facetInfo.tags,          // tags
        new DxInteger(facetInfo.units), // units
        facetInfo.cmdIds,        // cmdIds
        facetInfo.cmdSubIds,     // cmdSubIds
        facetInfo.cmdNames,      // cmdNames
        facetInfo.cmdFlags,      // cmdFlags
        facetInfo.srcSwid        // srcSwid
      };
      // Cells follow the order of HANDLE_SUBSCRIBE_NAMES, and the toSub and toUnsub arrays are
      // echoed back as received.
      rows.addElement(new DxSetRow(cells));
    }
    
    // commit
    tx.commit();
    
    // return response table
    DxSet result = new DxSet(HANDLE_SUBSCRIBE_TYPES, HANDLE_SUBSCRIBE_NAMES, rows);
    // The transaction is committed once, after every row has been processed, whether or not some
    // rows ended in error.
    return result;
  }
  
  private final DxSet handleChangeOfValue(DxExchange exchange, DxSet param)
    throws DxException
  {
    // parse types
    ColumnIndices c = ColumnIndices.forChangeOfValueRequest(param);
    int rowCount = param.getRowCount();
    // An empty change request throws before any row is read, and no Subscription is touched.
    if (rowCount < 1) throw new IllegalArgumentException("No request rows");

    // iterate each subscription request
    for (int i=0; i<rowCount; ++i)
    {
    	try
    	{
	      DxSetRow row = param.getRow(i);
	      int subId = row.getInt(c.id);
	      DxObject value = row.getDxObject(c.value);
	      
	      Subscription s = subscriptions.get(subId);
	      // Values for ids not in the table are ignored, as happens once a subscription has been
	      // removed.
	      if (s != null) s.updateValue(prism, value);
    	}
    	catch (Exception e)
    	{
      	Sys.alert(new Alert(4, "SubscriptionModule", "Cannot handle change of value", e));
    	}
    }
    return null;
  }
  
  private final DxSet handleChangeOfFacets(DxExchange exchange, DxSet param)
    throws DxException
  {
    // parse types
    ColumnIndices c = ColumnIndices.forChangeOfFacetsRequest(param);
    int rowCount = param.getRowCount();
    if (rowCount < 1) throw new IllegalArgumentException("No request rows");
    
    // iterate each subscription request
    for (int i=0; i<rowCount; ++i)
    {
    	try
    	{
	      DxSetRow row = param.getRow(i);
	      int subId = row.getInt(c.id);
	      Subscription s = subscriptions.get(subId);
	      // There is no null check here: an unknown id ends in an exception that is caught below
	      // and alerted, and the remaining rows continue.
	      s.updateFacets(prism, row, c);
    	}
    	catch (Exception e)
    	{
      	Sys.alert(new Alert(4, "SubscriptionModule", "Could not change facets", e));
    	}
    }
    // Both change handlers return null, so no reply table is produced.
    return null;
  }
  
/////////////////////////////////////////////////////////////////////////
// Lifecycle 
/////////////////////////////////////////////////////////////////////////

  public void start()
  {
    // isAlive is set before the threads start, because each daemon loop exits as soon as it reads
    // false.
    isAlive = true;
    dispatcherDaemon = new DispatcherDaemon(this);
    dispatcherDaemon.start();
    reassertDaemon = new ReassertDaemon(this);
    reassertDaemon.start();
  }
  
  public void shutdown()
  {
    // Clearing isAlive and interrupting wakes sleeping daemons so their loops end; the dispatcher
    // then replaces the subscriptions table with an empty one.
    isAlive = false;
    if (dispatcherDaemon != null) dispatcherDaemon.interrupt();
    if (reassertDaemon != null) reassertDaemon.interrupt();
  }
    
/////////////////////////////////////////////////////////////////////////
// Debug Page 
/////////////////////////////////////////////////////////////////////////

  /**
   * Serve up an debug page for subscriptions.
   */
  public void service(HttpServletRequest req, HttpServletResponse res) 
    throws IOException
  {
    // response
    res.setContentType("text/html");
    PrintWriter out = res.getWriter();
    
    // standard wrappers
    out.println("<html><body>");
    writeHeader(out);

    // The path after /prism/externalLinks chooses the page, so /prism/externalLinks/sub/12 becomes
    // /sub/12, which writeSub reads as id 12; any unmatched path shows the home page.
    try
    {
      // get path
      String path = req.getRequestURI().substring("/prism/externalLinks".length());
      
      // query
      String query = req.getQueryString();
      Hashtable params = null;
      // Without a query string params stays null, and param then returns each default.
      if (query != null) params = HttpServerUtil.parseQueryString(query);
    
      // decode path      
      if (path.startsWith("/subIndex")) 
        writeSubIndex(out, params);
      else if (path.startsWith("/pubIndex")) 
        writePubIndex(out, params);
      else if (path.startsWith("/sub/")) 
        writeSub(out, path);
      else if (path.startsWith("/pub/")) 
        writePub(out, path);
      else 
        writeHome(out);
    }
    catch (Throwable e)
    {
      // Any error, such as a malformed or unknown id in the path, is written to the page as an
      // escaped stack trace instead of failing the response.
      StringWriter trace = new StringWriter();
      e.printStackTrace(new PrintWriter(trace));
      out.print("<pre>");
      out.print(html(trace.toString()));
      out.print("</pre>");
    }
    
    out.println("</body></html>");
  }

  void writeHeader(PrintWriter out)
  {
    out.println("<a href='/prism/externalLinks'>External Links</a> |");
    out.println("<a href='/prism/externalLinks/subIndex'>Sub Index</a> |");
    out.println("<a href='/prism/externalLinks/pubIndex'>Pub Index</a>");
    out.println("<hr>");
    out.println("<table><tr>");
      // The header is written on every page with station name, host, release and the current time.
      out.println("<td><b>stationName:</b></td><td nowrap>" + ((Node)getStation()).getName() + " | </td>");
      out.println("<td><b>hostname:</b></td><td nowrap>" + Sys.net().getLocalHostName() + " | </td>");
      out.println("<td><b>release:</b></td><td nowrap>" + Nre.getCoreRelease() + " | </td>");
      out.println("<td><b>time:</b></td><td nowrap>" + new java.util.Date() + "</td>");
    out.println("</tr></table>");
    out.println("<hr>");
  }
  
  void writeHome(PrintWriter out)
  {
    out.println("<h3>External Links Diagnostics</h3>");
    out.println("<ul>");
    out.println("<li><b><a href='/prism/externalLinks/subIndex'>Subscriptions</a></li>");
    out.println("<li><b><a href='/prism/externalLinks/pubIndex'>Publications</a></li>");
    out.println("<li><b><a href='/prism/sessions'>Sessions</a></li>");
    out.println("</ul>");
    out.println("<hr>");

    out.println("<table border='0'>");
    // Lists the reassert and max-send-time system properties used by the link code; an unset
    // property shows the text null.
    writeSysProp(out, "interstationLink.reassert");
    writeSysProp(out, "interstationLink.reassert.trace");
    writeSysProp(out, "interstationLink.maxSendTime.enabled");
    writeSysProp(out, "interstationLink.maxSendTime.trace");
    writeSysProp(out, "interstationLink.maxSendTime.lo");
    writeSysProp(out, "interstationLink.maxSendTime.hi");
    out.println("</table>");
  }

  void writeSysProp(PrintWriter out, String propName)
  {
    writeProp(out, propName, Nre.getProperty(propName, "null"));
  }

  void writeProp(PrintWriter out, String propName, String propValue)
  {
    out.print("<tr><th align='left'>");
    out.print(propName);
    out.print("</th><td align='left'>");
    out.print(propValue);
    out.println("</td></tr>");
  }
  
  void writeSubIndex(PrintWriter out, Hashtable params)
  {
    // grab all subscriptions
    Subscription[] subs = subscriptions.list();
    
    // get all info 
    Subscription.Info[] infos = new Subscription.Info[subs.length];
    // One Info snapshot is taken per subscription, so sorting and printing work on fixed strings
    // rather than live objects.
    for (int i=0; i<infos.length; ++i)
      infos[i] = new Subscription.Info(subs[i]);
    
    // session sort
    String sort = param(params, "sort", "id");
    String filter = param(params, "filter", "*");
    // Each header links back with the current filter and a new sort key; the header of the active
    // sort is replaced by plain text ending in a caret.
    String baseLink = "<a href='/prism/externalLinks/subIndex?filter=" + html(filter) + "&sort=";
    String id = baseLink + "id'>Id</a>";
    String session = baseLink + "session'>Session</a>";
    String link = baseLink + "link'>Link</a>";
    String value = baseLink + "value'>Value</a>";
    String time = baseLink + "lastUpdate'>Last Update</a>";
    if (sort.equals("session"))
    {
      session="Session^";
      String[] keys = new String[infos.length];
      for (int i=0; i<keys.length; ++i) keys[i] = infos[i].session;
      // The keys are built in the same order as infos and passed alongside them to SortUtil.sort.
      SortUtil.sort(keys, infos);
    }
    else if (sort.equals("link"))
    {
      link="Link^";
      String[] keys = new String[infos.length];
      for (int i=0; i<keys.length; ++i) keys[i] = infos[i].link;
      SortUtil.sort(keys, infos);
    }
    else if (sort.equals("value"))
    {
      value="Value^";
      String[] keys = new String[infos.length];
      for (int i=0; i<keys.length; ++i) keys[i] = infos[i].value;
      SortUtil.sort(keys, infos);
    }
    else if (sort.equals("lastUpdate"))
    {
      time="Last Update^";
      String[] keys = new String[infos.length];
      for (int i=0; i<keys.length; ++i) keys[i] = infos[i].lastUpdateTime;
      SortUtil.sort(keys, infos);
    }
    else
    {
      // The default id sort only marks the header; rows keep the order returned by the table's
      // list.
      id="Id^";
    }
    
    // check filter
    if (filter.length() != 0 && !filter.equals("*"))
    {
      // A filter other than empty or * keeps only rows whose link text contains it as a substring,
      // for example filter "AHU" keeps every link containing "AHU".
      Vector newInfos = new Vector();
      for (int i=0; i<infos.length; ++i)
        if (infos[i].link.indexOf(filter) >= 0)
          newInfos.addElement(infos[i]);
      infos = new Subscription.Info[newInfos.size()];
      newInfos.copyInto(infos);
    }
      
    // table
    out.print("<h3>Subscription Index [count: " + infos.length + "]</h3>\n");
    out.print("<form method=GET action='/prism/externalLinks/subIndex'>\n");
    out.print("<input type=hidden name=sort value='" + html(sort) + "'>\n");
    out.print("Link Filter:");
    out.print("<input type=text name=filter size=20 value='" + html(filter) + "'>&nbsp;");
    out.print("<input type=submit value='Apply Filter'>");
    out.println("</form>");    
    out.println("<table border='1'>");
    out.print("<tr><th align='left'>" + id + "</th>");
    out.print("<th align='left'>" + session + "</th>");
    out.print("<th align='left'>" + link + "</th>");
    out.print("<th align='left'>" + value + "</th>");
    out.print("<th align='left'>" + time + "</th>");
    out.println("</tr>");
    for (int i=0; i<infos.length; ++i)
    {
      Subscription.Info o = infos[i];
      // The error colour takes precedence over the down colour when both flags are set.
      if (o.isInError)
        out.print("<tr bgcolor='ffc800'>");
      else if (o.isDown)
        out.print("<tr bgcolor='ffff00'>");
      else
        out.print("<tr>");
      out.print("<td><a href='/prism/externalLinks/sub/"); out.print(o.id); out.print("'>");
      out.print(o.id); out.print("</td>");
      out.print("<td><a href='/prism/session/"); out.print(o.sessionId); out.print("'>");
      out.print(html(o.session)); out.print("</a></td>");
      out.print("<td>"); out.print(html(o.link)); out.print("</td>");
      out.print("<td nowrap>"); out.print(html(o.value)); out.print("</td>");
      out.print("<td nowrap>"); out.print(html(o.lastUpdateTime)); out.print("</td>");
      out.println("</tr>");
    }
    out.println("</table>");
  }  
  
  void writePubIndex(PrintWriter out, Hashtable params)
  {
    // grab all publications
    Publication.Info[] infos = listPubInfos();

    // session sort
    String sort = param(params, "sort", "id");
    String pubFilter = param(params, "pubfilter", "*");
    String subFilter = param(params, "subfilter", "*");
    // The base link carries both filters, so re-sorting from a header keeps the current filtering.
    String baseLink = new StringBuffer()
            .append("<a href='/prism/externalLinks/pubIndex?")
            .append("pubFilter=").append(html(pubFilter))
            .append("&subFilter=").append(html(subFilter))
            .append("&sort=").toString();

    String id = baseLink + "id'>Id</a>";
    String session = baseLink + "session'>Session</a>";
    String pub = baseLink + "pub'>Publisher</a>";
    String lastPush = baseLink + "lastPush'>Last Push</a>";
    String nodeType = baseLink + "nodeType'>Node Type</a>";
    String valueType = baseLink + "valueType'>Value Type</a>";

    if (sort.equals("session"))
    {
      session="Session^";
      String[] keys = new String[infos.length];
      for (int i=0; i<keys.length; ++i) keys[i] = infos[i].session;
      SortUtil.sort(keys, infos);
    }
    else if (sort.equals("pub"))
    {
      pub="Publisher^";
      String[] keys = new String[infos.length];
      for (int i=0; i<keys.length; ++i) keys[i] = infos[i].publisher;
      SortUtil.sort(keys, infos);
    }
    else if (sort.equals("lastPush"))
    {
      lastPush="Last Push^";
      String[] keys = new String[infos.length];
      for (int i=0; i<keys.length; ++i) keys[i] = infos[i].lastPushTime;
      SortUtil.sort(keys, infos);
    }
    else if (sort.equals("nodeType"))
    {
      nodeType="Node Type^";
      String[] keys = new String[infos.length];
      for (int i=0; i<keys.length; ++i) keys[i] = infos[i].nodeType;
      SortUtil.sort(keys, infos);
    }
    else if (sort.equals("valueType"))
    {
      valueType="Value Type^";
      String[] keys = new String[infos.length];
      for (int i=0; i<keys.length; ++i) keys[i] = infos[i].valueType;
      SortUtil.sort(keys, infos);
    }
    else
    {
      id="Id^";
      String[] keys = new String[infos.length];
      for (int i=0; i<keys.length; ++i) keys[i] = infos[i].id;
      // Unlike the subscription index, the id sort here does sort rows, using the id string as the
      // key.
      SortUtil.sort(keys, infos);
    }
    
    // check filter
    if (pubFilter.equals("")) pubFilter = null;
    else if (pubFilter.equals("*")) pubFilter = null;
    // Empty or * means no filter; both become null so the checks below can skip them.
    if (subFilter.equals("")) subFilter = null;
    else if (subFilter.equals("*")) subFilter = null;
    if (pubFilter != null || subFilter != null)
    {
      Vector newInfos = new Vector();
      for (int i=0; i<infos.length; ++i)
      {
    	  Publication.Info info = infos[i];
    	  // A publication is kept only if it passes each active filter: the publisher text must
    	  // contain pubFilter, and at least one of its links must have an external URL containing
    	  // subFilter.
    	  if (pubFilter != null)
    		  if (info.publisher.indexOf(pubFilter) < 0)
    			  continue;
    	  if (subFilter != null)
    	  {
    		  boolean found = false;
    		  Vector links = info.links;
    		  for (int j=0; j<links.size(); ++j)
    		  {
    			  Link link = (Link)links.elementAt(j);
    			  String url = link.getExternalUrl();
    			  if (url.indexOf(subFilter) >= 0)
    			  {
    				  found = true;
    				  break;
    			  }
    		  }
    		  if (!found) continue;
    	  }
          newInfos.addElement(info);
      }
      infos = new Publication.Info[newInfos.size()];
      newInfos.copyInto(infos);
    }
      
    // table
    if (pubFilter == null) pubFilter = "*";
    // Filters cleared to null are turned back into * so the form shows the wildcard again.
    if (subFilter == null) subFilter = "*";
    out.print("<h3>Publication Index [count: " + infos.length + "]</h3>\n");
    out.print("<form method=GET action='/prism/externalLinks/pubIndex'>\n");
    out.print("<input type=hidden name=sort value='" + html(sort) + "'>\n");
    out.print("Publication Filter:");
    out.print("<input type=text name='pubFilter' size=20 value='" + html(pubFilter) + "'><br>");
    out.print("Subscriber Filter:");
    out.print("<input type=text name='subFilter' size=20 value='" + html(subFilter) + "'>&nbsp;");
    out.print("<input type=submit value='Apply Filter'>");
    out.println("</form>");
    out.println("<table border='1'>");
    out.print("<tr><th align='left'>" + id + "</th>");
    out.print("<th align='left'>" + session + "</th>");
    out.print("<th align='left'>" + pub + "</th>");
    out.print("<th align='left'>" + lastPush + "</th>");
    out.print("<th align='left'>" + nodeType + "</th>");
    out.print("<th align='left'>" + valueType + "</th>");
    out.println("</tr>");
    for (int i=0; i<infos.length; ++i)
    {
      Publication.Info o = infos[i];
      out.print("<tr><td><a href='/prism/externalLinks/pub/"); out.print(html(o.id)); out.print("'>");
      out.print(html(o.id)); out.print("</td>");
      out.print("<td><a href='/prism/session/"); out.print(o.sessionId); out.print("'>");
      out.print(html(o.session)); out.print("</a></td>");
      out.print("<td>"); out.print(html(o.publisher)); out.print("</td>");
      out.print("<td nowrap>"); out.print(html(o.lastPushTime)); out.print("</td>");
      out.print("<td>"); out.print(html(o.nodeType)); out.print("</td>");
      out.print("<td>"); out.print(html(o.valueType)); out.print("</td>");
      out.println("</tr>");
    }
    out.println("</table>");
  }
  
  void writeSub(PrintWriter out, String path)
  {
    // The path must be /sub/ followed by an integer id that is present in the table.
    int id = Integer.parseInt(path.substring("/sub/".length()));
    subscriptions.get(id).dump(out);
  }
  
  void writePub(PrintWriter out, String path)
  {
    String x = path.substring("/pub/".length());
    int index = x.indexOf('.');
    int sessionId = Integer.parseInt(x.substring(0, index));
    // The path has the form /pub/<session>.<pub>, so /pub/3.17 gives session 3 and publication 17;
    // without a dot, indexOf returns -1 and substring throws, which service reports on the page.
    int pubId = Integer.parseInt(x.substring(index+1));
    ServerSession session = (ServerSession)Sys.sm().session(sessionId);
    session.publications.get(pubId).dump(out, session);
  }
  
/////////////////////////////////////////////////////////////////////////
// Utils 
/////////////////////////////////////////////////////////////////////////

  public static Publication.Info[] listPubInfos()
  {
    // Collects an Info for every publication in every server session; null sessions are skipped,
    // and a failure in one session is printed and the rest of that session's publications are left
    // out.
    Vector tmp = new Vector();
    ServerSession[] sessions = Sys.sm().getServerSessions();
    for (int i=0; i<sessions.length; ++i)
    {
      ServerSession s = sessions[i];
      if (s == null) continue;
      try
      {
        for (Enumeration e = s.publications.publications.elements(); e.hasMoreElements(); )
        {
          Publication pub = (Publication)e.nextElement();
          tmp.addElement(new Publication.Info(s, pub));
        }
      }
      catch (Throwable e)
      {
        e.printStackTrace();
      }
    }
    Publication.Info[] result = new Publication.Info[tmp.size()];
    tmp.copyInto(result);
    return result;
  }
  
  public static String param(Hashtable params, String name, String def)
  {
    if (params != null)
    {
      // A value may be a single string or a string array, in which case the first element is used;
      // any other or missing value gives def.
      Object obj = params.get(name);
      if (obj instanceof String)
        return (String)obj;
      if (obj instanceof String[])
        return ((String[])obj)[0];
    }
    return def;
  }
  
  /**
   * Escape text for use inside HTML markup and quoted attribute values.
   */
  static String html(String s)
  {
    // Null is returned unchanged; both quote characters are escaped so the result is usable in
    // single- or double-quoted attributes, for example a'b becomes a&#39;b.
    if (s == null) return s;
    StringBuffer buf = new StringBuffer(s.length());
    for (int i=0; i<s.length(); ++i)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '&':  buf.append("&amp;"); break;
        case '<':  buf.append("&lt;"); break;
        case '>':  buf.append("&gt;"); break;
        case '\'': buf.append("&#39;"); break;
        case '"':  buf.append("&quot;"); break;
        default:   buf.append(c);
      }
    }
    return buf.toString();
  }
  
  public static String time(long time)
  {
    // Zero is shown as never; other values are treated as epoch milliseconds and formatted with
    // the shared formatter.
    if (time == 0) return "never";
    // the shared format is not thread safe
    synchronized (timeFormat)
    {
      return timeFormat.format(new java.util.Date(time));
    }
  }
  
  public static String toBaseUrl(String url)
  {
    try
    {
      Station sys = Sys.station();
      // The station name is the first path segment after an optional leading slash or a /db/
      // prefix; for /db/Alpha/points start is 4, end is 9 and the name is Alpha.
      int start = url.charAt(0)=='/' ? 1 : 0;
      if (url.startsWith("/db/")) start = 4;
      int end = url.indexOf('/', start);
      if (end < 0) end = url.length();
      String stationName = url.substring(start, end);
      DsAddress addr = sys.getAddressBook().getAddress(stationName);
      // The name is resolved through the station's address book to a host address; any exception,
      // including one from an empty url, makes the method return null.
      return "http://" + addr.getHostAddress() + "/";
    }
    catch (Exception e)
    {
      return null;
    }
  }

  private final void debug(int level, String s)    
  { 
    // Prefixes the message with one ']' per level, so level 2 prints "]] " followed by the text.
    for (int i=0; i<level; ++i) System.out.print(']');
    System.out.print(' ');
    System.out.println(s);
  }
  
  /////////////////////////////////////////////////////////////////////////
// Constructor
/////////////////////////////////////////////////////////////////////////

  public SubscriptionModule(Prism prism)
  {
    // subscribe is installed on the DataX server because other stations send it to this one; the
    // change actions are installed on the client side, where publishers send them back.
    super(prism);
    Sys.sm().dxServer().installHandler("subscribe", this);
    Sys.sm().dxClient().installHandler("changeOfValue", this);
    Sys.sm().dxClient().installHandler("changeOfFacets", this);
  }

/////////////////////////////////////////////////////////////////////////
// Daemon
/////////////////////////////////////////////////////////////////////////

  /**
   * Background task which dispatches pending change 
   * of events back to nre sessions for server publications.
   */
  static class DispatcherDaemon extends Thread
  {  
    DispatcherDaemon(SubscriptionModule owner)
    {
      super("DispatcherDaemon");
      this.owner = owner;
    }  
  
    public void run()
    {
      // lastRun starts at zero, so the first pass never waits.
      long lastRun = 0L;
      
      // The loop re-checks isAlive on each pass; an interrupt from shutdown ends the sleep, the
      // next check exits, and the subscriptions table is then replaced with an empty one.
      while (owner.isAlive)
      {
        try
        {
          // sleep to clamp the publish rate
          long now = System.currentTimeMillis(); 
          // The clamp is read from the station node on every pass and treated as milliseconds;
          // wait is whatever remains of it since the last pass, so clamp 500 with 200 ms elapsed
          // sleeps 300 ms, while waits of 10 ms or less are skipped.
          int clamp = ((Node)owner.getStation()).getInt(30);
          long wait = clamp - (now - lastRun);
          if (wait > 10L) Thread.sleep(wait);
          lastRun = System.currentTimeMillis(); 
        
          // get the server sessions
          ServerSession[] sessions = Sys.sm().getServerSessions();
          
          // iterate extension sessions
          for (int i=0; owner.isAlive && i<sessions.length; ++i)
          {
          	try
          	{
	            ServerSession s = sessions[i];
	            // The session loop stops at the first null slot, so sessions after it are not
	            // served in this pass.
	            if (s == null) break;
	            // Pending changes are collected per session and sent asynchronously; a null set
	            // means there is nothing to send for that session.
	            DxSet updates = s.publications.getChangeOfValues(s);
	            if (updates != null) 
	              s.getDatax().sendAsync("changeOfValue", updates);
	     
	            // update facets
	            DxSet facets = s.publications.getChangeOfFacets(owner.prism);
	            if (facets != null) 
	              s.getDatax().sendAsync("changeOfFacets", facets);
          	}
          	catch (Exception e)
          	{
          		Sys.alert(new Alert(4, "SubscriptionModule", "Cannot send subscription", e));
          	}
          }
        }
        catch (InterruptedException e)
        {
          // just drop out if interrupted
        }
      }
      
      // clean up subscriptions table shutdown
      owner.subscriptions = new SubscriptionsTable();
    }
    
    private final SubscriptionModule owner;
  }
  
  /**
   * ReassertDaemon runs every 5 seconds to test whether we've hit 
   * the reassert interval (config "interstationLink.reassert"),
   * and then perform subscription reassert.
   */
  static class ReassertDaemon extends Thread
  {
    ReassertDaemon(SubscriptionModule owner)
    {
      super("ReassertDaemon");
      this.owner = owner;
    }  
  
    public void run()
    {
      // Every Throwable is caught and alerted, including the interrupt from shutdown, and the loop
      // continues only while isAlive is true.
      while(owner.isAlive)
      {
        try
        {
          // must check at least every 5 s
          Thread.sleep(5000);
          if(expired())
          {
              // A trace level above 0 prints a timestamp line, and a level above 1 also turns on
              // tracing inside reassert.
              int traceEnabled = Nre.getPropertyInt("interstationLink.reassert.trace", 0);
              if(traceEnabled > 0)
                  System.out.println("SubscriptionModule.reassert [" + Sys.getTimeStampString() + "]"); 

              owner.subscriptions.reassert(traceEnabled > 1);
          }
        }
        catch(Throwable t)
        {
          Sys.alert(new Alert(4, "SubscriptionModule", "ReassertDaemon", t));
        }
      }
    }
    
    // True once the reassert interval (in minutes) has passed.
    public boolean expired()
    {
      // Get the check time interval.
      int interval = Nre.getPropertyInt("interstationLink.reassert", 0);
      // The interval is read in minutes on every check, and 0 or less, the default, disables
      // reassert; with 10 the next reassert comes 600000 ticks after lastTime, which starts at 0,
      // and lastTime is then reset to the current ticks.
      if (interval <= 0) return false;
      
      // See if it's time to reassert subscriptions.
      if (Nre.ticks() < lastTime + (interval * 60 * 1000)) return false;
      
      // Yes, reset the time base, and do it.
      lastTime = Nre.ticks();
      return true;
    }
      
    private final SubscriptionModule owner;
    /**
     * Tick count of the last reassert, read and written only by this thread.
     */
    private long lastTime;
  }
  
/////////////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////////////

  // DataX API 
  private static int[] SUBSCRIBE_FOR_SESSION_TYPES = 
    { 5, 9, 9, 2, 2 };
  /**
   * Names and types are parallel arrays: request column i has name SUBSCRIBE_FOR_SESSION_NAMES[i]
   * and type code SUBSCRIBE_FOR_SESSION_TYPES[i].
   */
  private static String[] SUBSCRIBE_FOR_SESSION_NAMES =
    { "id", "swid", "property", "toSubscribe", "toUnsubscribe" };
  private static int[] HANDLE_SUBSCRIBE_TYPES =
    { 5, 4, 1, 2, 2, 1, 5, 
      2, 2, 2, 2, 9 };
  /**
   * Twelve names, matching the twelve types above and the twelve cells built per row in
   * handleSubscribe, in the same order.
   */
  private static String[] HANDLE_SUBSCRIBE_NAMES =
    { "id", "error", "value", "toSubscribe", "toUnsubscribe", "tags", "units",
      "cmdIds", "cmdSubIds", "cmdNames", "cmdFlags", "srcSwid" };

  private static SimpleDateFormat timeFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
  private static final boolean DEBUG = false;

  boolean isAlive;
  /**
   * The dispatcher replaces this with a fresh table when it exits, so a later start begins with no
   * subscriptions.
   */
  SubscriptionsTable subscriptions = new SubscriptionsTable();
  DispatcherDaemon dispatcherDaemon;
  ReassertDaemon reassertDaemon;
}
