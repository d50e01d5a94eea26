/*
 * Serves station nodes over HTTP as text: a plain list of every node swid, plain-text property
 * values for a query, or an HTML table of one node's properties. doGet picks the handler from the
 * path after the servlet prefix and passes in the requesting user's security mask, which gates
 * each property read. The same HTML table, and a table of a node's links, are also produced
 * through the BrowserViewServlet entry points. Recursive walks over getChildrenNodes build the
 * node list and the indented index tree.
 */
package tridium.web.text;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tridium.foundation.Alert;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsUserSecurityMask;
import tridium.foundation.net.BrowserViewServlet;
import tridium.foundation.net.TServlet;
import tridium.foundation.node.Link;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeProperty;
import tridium.foundation.node.Swid;
import tridium.foundation.util.TextUtil;
import tridium.nre.util.NreTextUtil;
import tridium.services.WebUiService;
import tridium.web.html.HtmlWriter;

/**
 * Servlet that provides browsing of nodes by query path.
 *
 */
public class TextServlet
        extends TServlet
        implements BrowserViewServlet {

    /**
     * doGet compares these with the whole remaining path, so a longer path such as "/query/list/x"
     * is treated as a node swid.
     */
    public static final String QUERY_LIST_PREFIX   = "/query/list";    // query all components
    public static final String QUERY_PROPS_PREFIX  = "/query/props";   // query properties
    
    private WebUiService service;
    
    ////////////////////////////////////////////////////////////////
    // BrowserViewServlet
    ////////////////////////////////////////////////////////////////

    /**
     * Return whether the view type is supported by this servlet
      * for the node specified.  This servlet supports view types
      * 2 (HTML) and 3 (links).
     */
    public int isServicable(Node node, int viewType) {
        // Only view types 2 and 3 return 1. Any other type returns 0, and serviceView throws for
        // those types.
        switch(viewType) {
            case 2:   return 1;
            case 3:   return 1;
            default:  return 0;
        }
    }

    /**
     * Service the node specified.  For viewType, the return value of
      * isServicable() guarantees either HTML (2) or links (3).
     */
    public void serviceView(Node            node,
                            int             viewType,
                            int             requestedService,
                            String          requestURINoPrefix,
                            HttpServletRequest  req,
                            HttpServletResponse res) 
      throws IOException
    {
        // get the user name so we can retrieve the user's security mask
        String userName = req.getRemoteUser();
        // The mask is looked up for every request and is passed only to the HTML view.
        DsUserSecurityMask mask = service.session().security().getSecurityMask(userName); 

        if (viewType == 2)
            writeHtml(node, requestURINoPrefix, res, mask);
        else if (viewType == 3)
            writeLinks(node, requestURINoPrefix, res);
        else throw new IllegalStateException();
    }
    
    ////////////////////////////////////////////////////////////////
    // TextServlet
    ////////////////////////////////////////////////////////////////

    public void doGet(HttpServletRequest req, HttpServletResponse res)
      throws IOException {
    
        // get the requested uri
        String requestURINoPrefix = TServlet.getRequestURINoPrefix(req);
        
        // get the user name so we can retrieve the user's security mask
        String userName = req.getRemoteUser();
        DsUserSecurityMask mask = service.session().security().getSecurityMask(userName);
                
        try {
            // An empty path is treated like "/query/list". Every other path that matches neither
            // constant is looked up as a node swid.
            if (requestURINoPrefix.length() == 0 || requestURINoPrefix.equals(QUERY_LIST_PREFIX))
                doQueryList(requestURINoPrefix, req, res, mask);
            else if (requestURINoPrefix.equals(QUERY_PROPS_PREFIX))
                doQueryProps(requestURINoPrefix, req, res, mask);
            else
                doHtmlNode(requestURINoPrefix, req, res, mask);
        }
        catch(Exception e) {
            // Any exception from the handlers is raised as a level-4 alert and answered with 404.
            Sys.alert(new Alert(4, "WebTextService", "Error processing request: " + requestURINoPrefix, e));
            res.sendError(404);
        }
    }
    
    public void doIndex(String requestURINoPrefix, HttpServletRequest req, HttpServletResponse res)
      throws IOException {
        HtmlWriter out;
        
        res.setContentType("text/html; charset=UTF-8");
        out = new HtmlWriter(res.getWriter());
        // Writes the whole station tree inside a preformatted block, so the indentation spaces
        // from writeTree are kept.
        out.writeHeader("Index");
        out.beginPre();
        writeTree(out, service.session().getStation(), 0);
        out.endPre();
        out.writeFooter();
        out.flush();
    }
    
    public void writeTree(HtmlWriter out, Node node, int depth)
      throws IOException {
        // Indents 3 spaces per level, so depth 2 gives 6 spaces. Each link is "/text" plus the
        // node's swid, a path form that doHtmlNode resolves.
        out.dump(NreTextUtil.getSpaces(depth * 3));
        out.textLink(node.summary(), "/text" + node.getSwidString());
        out.dumpln("\n");
        
        // Depth-first preorder: each node appears before all of its descendants.
        Node[] children = node.getChildrenNodes();
        for (int i = 0; i < children.length; i++)
            writeTree(out, children[i], depth + 1);
    }

    public void doQueryList(String requestURINoPrefix, HttpServletRequest req, HttpServletResponse res, DsUserSecurityMask mask)
      throws IOException {
        res.setContentType("text/plain");
        PrintWriter out = new PrintWriter(res.getWriter());
        
        Node root = service.session().getStation();
        // Output is one swid per line, in preorder, starting from the station root.
        dumpList(out, root);
        
        out.flush();
    }
    
    private final void dumpList(PrintWriter out, Node node) {
        out.println(node.getSwidString());
        Node[] nodes = node.getChildrenNodes();
        // A null child array ends the walk at this node.
        if (nodes == null) return;
        for (int i = 0; i < nodes.length; i++)
            dumpList(out, nodes[i]);
    }
    
    public void doQueryProps(String requestURINoPrefix, HttpServletRequest req, HttpServletResponse res, DsUserSecurityMask mask)
      throws IOException {
        res.setContentType("text/plain");
        PrintWriter out = new PrintWriter(res.getWriter());

        String q = req.getQueryString();
        // The query string is split on '&'. If there is no query string, the tokenizer throws and
        // doGet answers 404.
        StringTokenizer st = new StringTokenizer(q, "&");
        while(st.hasMoreTokens()) {
            String s  = st.nextToken();
            try {
                // Each token is "swid.property", split at the first '.': "/a/b.out" gives swid
                // "/a/b" and property "out". A token with no '.' makes substring throw, and it
                // gets an ERROR line.
                int        eq = s.indexOf('.');
                String     swid = s.substring(0, eq);
                String     pname = s.substring(eq+1);
                Node       node = service.session().prism().lookup(new Swid(swid));
                NodeProperty prop = node.property(pname);
                // Operator-level properties need permission 8 and all others need 2. Each token
                // produces exactly one output line, either a value or an error, so replies line up
                // with the requested tokens.
                boolean     isOpLevel = prop.isOperatorLevel();

                // check if the user has permission to read this prop
                if (!mask.checkPermission(node.getSecurityGroups(),isOpLevel ? 8 : 2)) 
                { 
                    out.println("ERROR:  Denied Access");
                    continue; 
                }
                String val = node.propertyToString(prop.getIndex());
                String line = val + "\n";
                out.print(line);
            }
            catch(Exception e) {
                // An unknown swid, an unknown property or a malformed token lands here, echoing
                // the token and letting the next token go on.
                out.print("ERROR: " + s + "\n");
            }
        }
        out.flush();
    }
    
    public void doHtmlNode(String requestURINoPrefix, HttpServletRequest req, HttpServletResponse res, DsUserSecurityMask mask)
      throws IOException {
        String swid = requestURINoPrefix;
        Node node = null;
        // Lookup exceptions are swallowed, so a bad swid and a missing node both end in the 404
        // below.
        try { node = service.session().prism().lookup(new Swid(swid)); } catch(Exception e) { }
        if (node == null) { res.sendError(404); return; }
        writeHtml(node, swid, res, mask);
    }

    public void writeHtml(Node node, String requestURI, HttpServletResponse res, DsUserSecurityMask mask)
      throws IOException {
        HtmlWriter out;
        
        res.setContentType("text/html; charset=UTF-8");
        out = new HtmlWriter(res.getWriter());
        out.writeHeader(requestURI);
        out.writeHeading(2, requestURI);

        out.beginTable(true, null, null, null);
      
        NodeProperty[] props = node.properties();
        for (int i = 0; i < props.length; i++) {

            // Properties that are not user-readable are skipped before any permission check.
            // Readable properties the mask denies are left out silently, with no row.
            if (!props[i].isUserReadable()) { continue; }
            
            // check if the user has permission to read this prop
            boolean     isOpLevel = props[i].isOperatorLevel();
            if (mask.checkPermission(node.getSecurityGroups(),isOpLevel ? 8 : 2)) 
            { 
                out.beginTableRow(null);

                out.tableData(1, 1, props[i].getName());
                out.beginTableData(1, 1);
                // The value is XML-escaped because it is written raw into the HTML cell, unlike
                // the name passed to tableData.
                out.dump(TextUtil.escapeXml(node.propertyToString(i)));
                out.endTableData();
                out.endTableRow();
            }
        }
    
        out.endTable();
        out.writeFooter();
        out.flush();
    }

    public void writeLinks(Node node, String requestURI, HttpServletResponse res)
      throws IOException {
        HtmlWriter out;
        
        res.setContentType("text/html; charset=UTF-8");
        out = new HtmlWriter(res.getWriter());
        out.writeHeader(requestURI);
        out.writeHeading(2, requestURI);

        out.beginTable(true, null, null, null);
        
        out.beginTableRow(null);
        out.tableData(1, 1, "Type");
        out.tableData(1, 1, "Property");
        out.tableData(1, 1, "Other Swid");
        out.tableData(1, 1, "Other Property");
        out.tableData(1, 1, "Service");
        out.endTableRow();
        
        // Writes one row per link. External links use the swid and property strings stored on the
        // link. Internal links resolve the other node through the session's prism to get its swid
        // and property name.
        Link[] links = node.getLinks();
        for (int i = 0; i < links.length; i++) {
            try {
                Link link      = links[i];
                String l1Name  = node.property(link.getMyProperty()).getName();
                String l2Swid;
                String l2Name;
                
                if (link.isExternal())  { 
                    l2Swid = link.getExternalSwid(); 
                    l2Name = link.getExternalProperty(); 
                }
                else { 
                    Node node2 = node.session().prism().lookup(link.getOther());
                    l2Swid = node2.getSwidString(); 
                    l2Name = node2.property(link.getOtherProperty()).getName(); 
                }
                
                out.beginTableRow(null);

                out.tableData(1, 1, link.getTypeString());
                out.tableData(1, 1, l1Name);
                out.tableData(1, 1, l2Swid);
                out.tableData(1, 1, l2Name);
                out.tableData(1, 1, link.getServiceLevelString());
                out.endTableRow();
            }
            catch(Exception e) {
                // A failure on one link writes its stack trace into the page, and the loop goes on
                // with the remaining links.
                e.printStackTrace(out);
            }
        }
        
        out.endTable();
        out.writeFooter();
        out.flush();
    }

  /**
   * The service supplies the session used for station access, node lookup and security masks.
   */
  public TextServlet(WebUiService service) {
    this.service = service;
  }
}
