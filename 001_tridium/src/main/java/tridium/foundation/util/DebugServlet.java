/*
 * Serves HTML debug pages under /debug for a running station: a link index, the captured stdout
 * and stderr buffers, a console thread dump, a session table with per-session detail and a forced
 * close, a node browser and a node search. doGet picks one page method by matching the request
 * URI, and doPost reuses that routing so the session page's form can post back. Most pages begin
 * with headerProps, which reads the station from the Prism given to the constructor. The Prism is
 * the only instance state and is used by the header, node and grep pages. An exception from any
 * page is printed to the console and answered with a 404.
 */
package tridium.foundation.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

import tridium.foundation.ClientSession;
import tridium.foundation.DataSpecies;
import tridium.foundation.ServerSession;
import tridium.foundation.Session;
import tridium.foundation.Sys;
import tridium.foundation.net.HttpServerUtil;
import tridium.foundation.net.TServlet;
import tridium.foundation.node.Node;
import tridium.foundation.node.Swid;
import tridium.foundation.prism.Prism;
import tridium.nre.Nre;
import tridium.nre.StdOut;
import tridium.util.SortUtil;

//------------------------------------------------------------------------
// Servlet
//------------------------------------------------------------------------

public class DebugServlet
  extends TServlet
{ 
  //--------------------------------------
  // Get
  //--------------------------------------

  public void doGet(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException
  {
    try
    {
      // getRequestURI excludes the query string, so "/debug/grep?type=x" still matches the exact
      // "/debug/grep" test below.
      String uri = req.getRequestURI();
      
      if(uri.equals("/debug/stdout"))
      {
        doStdOut(req, res);
      }
      else if(uri.equals("/debug/stderr"))
      {
        doStdErr(req, res);
      }
      else if(uri.equals("/debug/stackTrace"))
      {
        doStackTrace(req, res);
      }
      else if(uri.equals("/debug/grep"))
      {
        doGrep(req, res);
      }
      else if(uri.equals("/debug/node"))
      {
        doNode(req, res);
      }
      else if(uri.equals("/debug/sessions"))
      {
        doSessions(req, res);
      }
      else if(uri.startsWith("/debug/session/"))
      {
        doSession(req, res);
      }
      else
      {
        // Any other URI, including "/debug" itself, falls through to the index page.
        doIndex(req, res);
      }
    }
    catch(Exception e)
    {
      // Failures such as a non-numeric session id reach here, so the page shows a 404 and the
      // stack trace goes to the console.
      e.printStackTrace();
      res.sendError(res.SC_NOT_FOUND);
    }
  }

  public void doIndex(HttpServletRequest req, HttpServletResponse res)
    throws Exception
  {
    res.setContentType("text/html");
    PrintWriter out = res.getWriter();
    out.print("<html>\n");
    out.print("<b>Debug Index</b><hr>\n");
    headerProps(out);
    out.print("<hr>\n");
    out.print("<table>\n");
    out.print("<tr><th align='left'>General</th></tr>\n");
    out.print("<tr><td><a href='/prism'>Prism Summary</a></td></tr>\n");
    out.print("<tr><td><a href='/debug/stdout'>stdout</a></td></tr>\n");
    out.print("<tr><td><a href='/debug/stderr'>stderr</a></td></tr>\n");
    out.print("<tr><td><a href='/debug/stackTrace'>Stack Trace</a></td></tr>\n");
    out.print("<tr><td><a href='/prism/systemProperties'>System Properties</a></td></tr>\n");
    out.print("<tr><td><a href='/debug/sessions'>Sessions</a></td></tr>\n");
    out.print("<tr><td><a href='/prism/externalLinks'>External Links</a></td></tr>\n");
    out.print("<tr><td><a href='/debug/grep'>Database Grep</a></td></tr>\n");
    out.print("<tr><td><a href='/debug/node'>Node Browser</a></td></tr>\n");
    
    out.print("<tr><th align='left'>Graphics</th></tr>\n");
    out.print("<tr><td><a href='/gx/index'>GX Index</a></td></tr>\n");

    out.print("<tr><th align='left'>Alarming</th></tr>\n");
    out.print("<tr><td><a href='/alarm'>Alarm Index</a></td></tr>\n");

    out.print("<tr><th align='left'>Logs</th></tr>\n");
    out.print("<tr><td><a href='/log/status'>Log Status</a></td></tr>\n");
    out.print("<tr><td><a href='/log/index'>Log Index</a></td></tr>\n");
    out.print("<tr><td><a href='/chart/log'>Chart Builder</a></td></tr>\n");
    out.print("<tr><td><a href='/chart/savedList'>Saved Chart List</a></td></tr>\n");
    out.print("<tr><td><a href='/archive/index'>Archive Index</a></td></tr>\n");

    out.print("<tr><th align='left'>Application Database</th></tr>\n");
    out.print("<tr><td><a href='/appdb/index'>Application Database Index</a></td></tr>\n");
    out.print("<tr><td><a href='/appdb/queryForm'>Application Database Query Form</a></td></tr>\n");
    
    out.print("<tr><th align='left'>Status</th></tr>\n");
    out.print("<tr><td><a href='/status/index'>Status Index</a></td></tr>\n");
    out.print("<tr><td><a href='/status/queryForm'>Status Query Form</a></td></tr>\n");    

    out.print("</table>\n");

    out.print("</html>\n");
  }

  //--------------------------------------
  // Post
  //--------------------------------------

  public void doPost(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException
  {
    // the session page's ForceClose form posts back to the page
    doGet(req, res);
  }

  //--------------------------------------
  // Standard Streams
  //--------------------------------------

  public void doStdOut(HttpServletRequest req, HttpServletResponse res)
    throws Exception
  {
    // Both stream pages share doStdStream and differ only in title and which Nre buffer they read.
    doStdStream(req, res, "stdout", Nre.stdout);
  }
  
  public void doStdErr(HttpServletRequest req, HttpServletResponse res)
    throws Exception
  {
    doStdStream(req, res, "stderr", Nre.stderr);
  }
  
  public void doStdStream(HttpServletRequest req, HttpServletResponse res, String name, StdOut out)
    throws Exception
  {
    res.setContentType("text/html");
    PrintWriter p = res.getWriter();
    p.print("<html>\n");
    p.print("<b>" + name + "</b><hr>\n");
    headerProps(p);
    p.print("<hr>\n");
    p.print("<pre>\n");
    // Each byte is rendered on its own, so a multi-byte character in the buffer appears as several
    // numeric entities.
    byte[] buf = out.getBuffer();
    for(int i=0; i<buf.length; ++i)
    {
      int c = buf[i] & 0xff;
      if (c == '<') p.print("&lt;");
      else if (c == '>') p.print("&gt;");
      else if (c == '&') p.print("&amp;");
      else if (c > 127) p.print("&#" + c + ";");
      else p.print((char)c);
    }
    p.print("</pre>\n");
    p.print("</html>\n");
  }

  //--------------------------------------
  // Stack Trace
  //--------------------------------------

  public void doStackTrace(HttpServletRequest req, HttpServletResponse res)
    throws Exception
  {
    // thread dump goes to the console, not to the response
    System.out.println("========================================");
    // Only these separator lines and the dump reach the console; the response just tells the user
    // where to look.
    Nre.platform().dumpThreads();
    System.out.println("========================================");

    res.setContentType("text/html");
    PrintWriter out = res.getWriter();
    out.print("<html>\n");
    out.print("<b>Stack Trace</b><hr>\n");
    headerProps(out);
    out.print("<hr>\n");
    out.print("You need to view result in console or AdminTool\n");
    out.print("</html>\n");
  }

  //--------------------------------------
  // Sessions
  //--------------------------------------

  public void doSessions(HttpServletRequest req, HttpServletResponse res)
    throws Exception
  {
    res.setContentType("text/html");
    PrintWriter out = res.getWriter();
    out.print("<html>\n");
    out.print("<b>Session Index</b>");
    out.print(" (<a href='/prism/sessions'>Plain Text</a>)");
    out.print("<hr>\n");
    headerProps(out);
    out.print("<hr>\n");

    // sessions
    Session[] sessions = Sys.sm().sessions();

    // table
    out.print("<table border='1'>\n");
    out.print("<tr>");
    out.print("  <th align='left'>Id</th>\n");
    out.print("  <th align='left'>Type</th>\n");
    out.print("  <th align='left'>Remote Station</th>\n");
    out.print("  <th align='left'>Remote Address</th>\n");
    out.print("  <th align='left'>State</th>\n");
    out.print("</tr>\n");
    for(int i=0; i<sessions.length; ++i)
    {
      Session s = sessions[i];
      if (s == null) continue;
      SessionInfo info = new SessionInfo(s);
      // A yellow row marks a client session whose isConnected reported false; other session kinds
      // are never highlighted.
      if (info.highlight) out.println("<tr bgcolor='#ffff00'>");
      else out.println("<tr>");
      out.print("<td align='left'>");
      // The id link is handled by the "/debug/session/" prefix branch of doGet.
      out.print("<a href='/debug/session/" + info.id + "'> Session " + info.id + "</a>");
      out.print("</td><td align='left'>");
      out.print(info.type);
      out.print("</td><td align='left'>");
      out.print(escape(String.valueOf(info.station)));
      out.print("</td><td align='left'>");
      // Only client sessions set a hyperlink, which points at the remote host's own /debug page.
      if (info.hyperlink != null)
        out.print("<a href='" + info.hyperlink + "'>");
      out.print(escape(String.valueOf(info.address)));
      if (info.hyperlink != null)
        out.print("</a>");
      out.print("</td><td align='left'>");
      out.print(info.state);
      out.print("</td></tr>");
    }

    out.print("</table>\n");
    out.print("</html>\n");
  }
  
  /**
   * Reduces a Session to display strings for one table row; station and address start as "-" and
   * stay so for sessions that are neither client nor server sessions.
   */
  static class SessionInfo
  {
    SessionInfo(Session s)
    {
      this.id = s.id;
      this.type = s.getClass().getName();
      // Keeps only the simple class name: "tridium.foundation.ClientSession" becomes
      // "ClientSession", and a name with no dot gives -1, so substring(0) keeps it whole.
      int i = type.lastIndexOf('.');
      type = type.substring(i+1);
      
      // A failure part way leaves earlier fields set and later ones at their defaults, e.g. a
      // station name without an address.
      try
      {
        if (s instanceof ClientSession)
        {
          ClientSession sess = (ClientSession)s;
          // Concatenating with "" turns a null name into the text "null" rather than leaving the
          // field null.
          this.station = "" + sess.getStationName();
          this.address = "" + sess.getRemoteAddress().getHostAddress();
          this.hyperlink = "http://" + address + "/debug";
          this.highlight = !sess.isConnected();
        }
        else
        {
          if (s instanceof ServerSession)
          {
            ServerSession sess = (ServerSession)s;
            this.address = "" + sess.getRemoteHostName();
            // When the peer reported no station name, the VM type string of the remote side is
            // shown instead.
            this.station = sess.getRemoteStationName();
            if (this.station == null)
              this.station = Sys.getVmTypeString(sess.getRemoteVmType());
          }
        }
      }
      catch(Exception e) {}
      
      // Read outside the try, so an exception here reaches doGet and gives a 404.
      this.state = Session.stateToString(s.getState());
    }
    
    int id;
    String type;
    String station = "-";
    String address = "-";
    String hyperlink;
    String state;
    boolean highlight;
  }

  //--------------------------------------
  // Session
  //--------------------------------------

  public void doSession(HttpServletRequest req, HttpServletResponse res)
    throws Exception
  {
    String uri = req.getRequestURI();
    int i = uri.lastIndexOf('/');
    // Integer.parseInt throws on a non-numeric tail, which doGet reports as a 404.
    int sessionId = Integer.parseInt(uri.substring(i+1));
    // If this lookup gives null, the dump below prints "null" and a ForceClose post throws on s.id
    // inside forceClose.
    Session s = Sys.sm().session(sessionId);

    res.setContentType("text/html");
    PrintWriter out = res.getWriter();
    boolean forceClose = false;
    // Only the page's POST form closes a session; a GET, as a link or a prefetch makes, shows it.
    if (req.getMethod().equals("POST") &&
        getPostField("ForceClose", HttpUtils.parsePostData(req.getContentLength(), req.getInputStream())) != null)
    {
    	// forceClose writes its own short page, so returning here keeps the dump from being
    	// appended to it.
    	forceClose(out, s);
    	return;
    }
    
    out.print("<html>\n");
    out.print("<b>Session " + sessionId + "</b><hr>\n");
    headerProps(out);
    out.print("<hr>\n");
    out.println("<pre>");
    // The dump holds the station name the peer reported, so it is escaped.
    StringWriter buf = new StringWriter();
    // The dump is collected in a buffer first so the whole text can be escaped once before it
    // reaches the response.
    PrintWriter dump = new PrintWriter(buf);
    if (s instanceof ServerSession)
      Sys.sm().dumpServerSession(dump, (ServerSession)s);
    else if (s instanceof ClientSession)
      Sys.sm().dumpClientSession(dump, (ClientSession)s);
    else dump.print(s);
    dump.flush();
    out.print(escape(buf.toString()));
    out.println("</pre>\n");
    out.println("<hr>\n");
    // The form posts to this same URL; doPost sends it through doGet back to this method with
    // method POST.
    out.println("<form action='/debug/session/" + sessionId + "' method='POST'>\n");
    out.println("  <input type='submit' name='ForceClose' value='ForceClose'/>\n");
    out.println("</form>\n");
    out.print("</html>\n");
  }
  
  /* allows close of available connections through a force close request from the servlet
   */
  public void forceClose(PrintWriter out, Session s)
  {
  	// The id is read before anything is printed, so a null session fails before any output.
  	int sessionId = s.id;
    out.print("<html>\n");
    
	if (s instanceof ClientSession)
	{
		out.print("Close ClientSession " + sessionId + "!\n");
		ClientSession cs = ((ClientSession) s);
		// Client sessions are disconnected and server sessions destroyed, each handed an Exception
		// naming the cause; any other Session type only gets a message.
		cs.disconnect(new Exception("DebugServlet ForceClose"));
	}
	else
		if (s instanceof ServerSession)
		{
			out.print("Close ServerSession " + sessionId + "!\n");
			ServerSession ss = ((ServerSession) s);
			ss.doDestroy(new Exception("DebugServlet ForceClose"));
		}
		else
			out.print("Cannot Close Session " + sessionId + "!\n");
	out.print(" (<a href='/debug/sessions'>Back to Sessions</a>)");
    out.print("</html>\n");
  }

  //--------------------------------------
  // Node
  //--------------------------------------

  public void doNode(HttpServletRequest req, HttpServletResponse res)
    throws Exception
  {
    // determine node we're resolving
    String query = req.getQueryString();
    // With no query string the page shows the station node itself, so "/debug/node" opens at the
    // root.
    if (query == null) query = "swid=" + ((Node)prism.getStation()).getSwid();
    Hashtable q = HttpServerUtil.parseQueryString(query);
    String swid = (String)q.get("swid");
    // If lookup gives null, n.getSwid() below throws and doGet answers with a 404.
    Node n = prism.lookup(new Swid(swid));
    
    res.setContentType("text/html");
    PrintWriter out = res.getWriter();
    out.print("<html>\n");
    out.print("<b>Node " + n.getSwid() + "</b><hr>\n");
    headerProps(out);

    // children
    out.print("<hr>\n");
    Node[] children = n.getChildrenNodes();
    // A null array and an empty one both show "No Children".
    if (children == null || children.length == 0)
    {
      out.print("<b>No Children</b>\n");
    }
    else
    {
      out.print("<b>Children</b>\n");
      out.print("<ul>\n");
      for(int i=0; i<children.length; ++i)
        out.print("<li><a href='/debug/node?swid=" + children[i].getSwid() + "'>" + children[i].getName() + "</a></li>");
      out.print("</ul>\n");
    }
    
    // props
    out.print("<hr><table>\n");
    // The "" prefix makes every value a string, so a null shows as "null".
    prop(out, "swid",       "" + n.getSwid());
    prop(out, "handle",     "" + n.getHandle());
    prop(out, "type",       "" + n.getType());
    prop(out, "class",      "" + n.getClass().getName());
    prop(out, "module",     "" + n.getModuleName());
    prop(out, "toString",   "" + n.toString());
    prop(out, "statusFlags","" + n.getStatusFlags());
    prop(out, "resources",  "" + n.rrGetObjectCount());
    out.print("</table>\n");
    
    // dump
    out.print("<hr><pre>");
    // The node dump is written straight into the response inside the pre block.
    n.dump(out);
    out.print("</pre>");
    
    out.print("</html>\n");
  }

  //--------------------------------------
  // Database Grep
  //--------------------------------------

  public static class GrepFilter
  {
    /**
     * The filter values are read once here; blank, empty or "*" parameters become null, meaning no
     * constraint on that field.
     */
    public GrepFilter(Hashtable q)
    {
      this.query = q;
      this.swid     = get("swid");
      this.handle   = get("handle");
      this.type     = get("type");
      this.propName = get("propName");
      this.propValue = get("propValue");
    }
    
    public String get(String name)
    {
      // The name is lowercased before lookup, so get("propName") finds only a value stored under
      // "propname".
      String v = (String)query.get(name.toLowerCase());
      if (v != null)
      {
        v = v.trim();
        // Example: "  * " trims to "*" and becomes null, the same as an absent parameter.
        if (v.length() == 0 || v.equals("*")) v = null;
      }
      return v;
    }
    
    /**
     * A node passes only if every non-null criterion holds; each check is a case-sensitive
     * substring test, so type "Point" matches "BinaryPoint".
     */
    public boolean pass(Node node)
    {
      if (swid != null && !pass(swid, node.getSwid().toString()))
        return false;

      if (handle != null && !pass(handle, "" + node.getHandle()))
        return false;
      
      if (type != null && !pass(type, node.getType()))
        return false;
      
      // With a property name but no value, a node passes unless getNested throws; with a value, a
      // null property throws on toString and the node fails.
      if (propName != null)
      {
        try
        {
          DataSpecies prop = node.getNested(propName, null);
          if (propValue != null && !pass(propValue, prop.toString()))
            return false;
        }
        catch(Exception e) { return false; }
      }
      
      return true;
    }

    public boolean pass(String filter, String val)
    {
      // The filter is never empty here because get maps empty text to null.
      return val.indexOf(filter) >= 0;
    }
    
    /**
     * Fills the result table's last column, giving "na" whenever the lookup or toString throws,
     * e.g. for a node without that property.
     */
    public Object getPropValue(Node node)
    {
      try { return node.getNested(propName, null).toString(); }
      catch(Exception e) { return "na"; }
    }
  
    Hashtable query;
    String swid;                    
    String handle;
    String type;
    String propName;
    String propValue;
  }

  public void doGrep(HttpServletRequest req, HttpServletResponse res)
    throws Exception
  {
    // get parameters
    res.setContentType("text/html");
    String query = req.getQueryString();
    if (query == null) query = "";
    Hashtable q = HttpServerUtil.parseQueryString(query);
    GrepFilter f = new GrepFilter(q);

    // search all nodes
    boolean hasQuery = (query.length() > 0);
    Vector results = new Vector();
    if (hasQuery)
    {
      Enumeration en = prism.getAllNodes();
      
      while(en.hasMoreElements())
      {
        Node n = (Node)en.nextElement();
        if (f.pass(n))
          results.addElement(n);
      }
    }
    
    // convert results to array and sort by swid
    Node[] resultsArray = new Node[results.size()];
    results.copyInto(resultsArray);
    // keys holds each node's swid text at the same index as resultsArray, and SortUtil.sort orders
    // the nodes by those keys.
    String[] keys = new String[resultsArray.length];
    for(int i=0; i<resultsArray.length; ++i)
      keys[i] = resultsArray[i].getSwid().toString();
    SortUtil.sort(keys, resultsArray);
    
    // form
    PrintWriter out = res.getWriter();
    out.print("<html>\n");
    out.print("<b>Database Grep</b><hr>\n");
    headerProps(out);
    
    out.print("<hr>\n");
    out.print("<form action='/debug/grep' method='GET'>\n");
    out.print("<table>\n");
    // Each field is prefilled with the current filter, and a null criterion shows as "*".
    prop(out, "Swid",            input("swid",      f.swid));
    prop(out, "Handle",          input("handle",    f.handle));
    prop(out, "Type",            input("type",      f.type));
    prop(out, "Property Name",   input("propName",  f.propName));
    prop(out, "Property Value",  input("propValue", f.propValue));
    out.print("</table>\n");    
    out.print("<input type='submit'>\n");
    out.print("</form>\n");

    // if we have query results spit them out
    out.print("<hr>\n");
    // Three outcomes: a result table, "No Matches" after a search, or "No Query" when the page was
    // opened without parameters.
    if (resultsArray.length != 0)
    {
      out.print("<table border='1'>");
      out.print("<tr>\n");
      out.print(" <th align='left'>Swid</th>\n");
      out.print(" <th align='left'>Handle</th>\n");
      out.print(" <th align='left'>Type</th>\n");
      out.print(" <th align='left'>Property Value</th>\n");
      out.print("</tr>\n");
      for(int i=0; i<resultsArray.length; ++i)
      {
        Node n = resultsArray[i];
        out.print("<tr><td align='left'>");
        out.print("<a href='/debug/node?swid=" + n.getSwid() + "'>" + n.getSwid() + "</a>");
        out.print("</td><td align='left'>");
        out.print("" + n.getHandle());
        out.print("</td><td align='left'>");
        out.print(n.getType());
        out.print("</td><td align='left'>");
        out.print(f.getPropValue(n));
        out.print("</td></tr>\n");
      }
      out.print("</table>");
    }
    else
    {
      if (hasQuery)
        out.print("<b>No Matches</b>");
      else
        out.print("<b>No Query</b>");
    }

    out.print("</html>\n");
  }
  
  /**
   * Null or empty becomes "*", which GrepFilter.get maps back to null, so resubmitting an
   * unchanged form keeps each field unconstrained.
   */
  public static String input(String name, String val)
  {
    if (val == null || val.length() == 0) val = "*";
    // The value sits inside a single-quoted attribute, which is why escape also encodes quotes.
    return "<input type='text' name='" + name + "' value='" + escape(val) + "'/>\n";
  }

  //--------------------------------------
  // Utils
  //--------------------------------------

  // escape text for use inside an HTML attribute value
  static String escape(String s)
  {
    // Example: "a<b's" becomes "a&lt;b&#39;s"; a null argument throws on s.length().
    StringBuffer buf = new StringBuffer();
    for(int i=0; i<s.length(); ++i)
    {
      char c = s.charAt(i);
      if (c == '<') buf.append("&lt;");
      else if (c == '>') buf.append("&gt;");
      else if (c == '&') buf.append("&amp;");
      else if (c == '\'') buf.append("&#39;");
      else if (c == '"') buf.append("&quot;");
      else buf.append(c);
    }
    return buf.toString();
  }

  /**
   * Every page but the force-close result starts with this three-row table of station name, core
   * release and host name.
   */
  public void headerProps(PrintWriter out)
  {
    out.print("<table>\n");
    prop(out, "stationName", ((Node)prism.getStation()).getName());
    prop(out, "release",     Nre.getCoreRelease());
    prop(out, "hostname",    Sys.net().getLocalHostName());
    out.print("</table>\n");
  }
  
  /**
   * Name and value are printed as given with no escaping, which lets callers pass markup such as
   * input() fields; a null prints "null".
   */
  public static void prop(PrintWriter out, Object name, Object val)
  {
    out.print("<tr><th align='left'>");
    out.print(name);
    out.print("</th><td align='left'>");
    out.print(val);
    out.print("</td></tr>\n");
  }

  //--------------------------------------
  // Constructor
  //--------------------------------------
  
  public DebugServlet(Prism prism)
  {
    // The Prism is used for station lookup in headerProps, node resolution in doNode and the node
    // scan in doGrep.
    this.prism = prism;
  }
    
  //--------------------------------------
  // Attributes
  //--------------------------------------
  private Prism prism;
}
