/*
 * Serves station nodes over HTTP. doGet strips the request prefix and sends short paths or
 * INDEX_URI to doIndex. Any other path is parsed as a DsUrl into swid, view and sub-view names,
 * and the node is resolved through the station session's prism. service then picks the
 * highest-rated browser view servlet supplied by Sys.net() whose rating bits overlap the requested
 * sub-view mask, checks security and delegates rendering to it. doIndex writes an HTML tree of
 * readable nodes with a link for each view and sub-view bit, and generateReport writes a
 * plain-text dump of a node's properties and links.
 */
package tridium.foundation.net;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tridium.foundation.SecurityConst;
import tridium.foundation.Session;
import tridium.foundation.Sys;
import tridium.foundation.Vid;
import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.dataspecies.DsUserSecurityMask;
import tridium.foundation.node.Link;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeProperty;
import tridium.foundation.node.Swid;
import tridium.foundation.prism.Prism;
import tridium.gx.GxNode;
import tridium.nre.util.NreTextUtil;
import tridium.web.html.HtmlWriter;

public class DbServlet extends TServlet implements SecurityConst
{  
  public DbServlet()
  {                  
  }
  
  /**
   * Removing before adding keeps at most one entry per servlet, so registering it again moves it
   * to the end instead of duplicating it.
   */
  public void register(BrowserViewServlet servlet)
  {
    servlets.removeElement(servlet);
    servlets.addElement(servlet);
  }
  
  public void unregister(BrowserViewServlet servlet)
  {
    servlets.removeElement(servlet);         
  }
  
//////////////////////////////////////////////////////////////////////////
// Get
//////////////////////////////////////////////////////////////////////////
  
  public void doGet(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException
  {
    // Any exception that escapes the steps below is printed and answered with a 400 "Internal
    // error" response.
    try
    {                              
      // extract path
      String path = TServlet.getRequestURINoPrefix(req);
      
      // index
      if (path.length() <= 1 || path.equals(INDEX_URI))
      {
        doIndex(req, res);
        return;
      }
        
      // parse url
      String uri = req.getRequestURI();
      String swidStr;
      String vidStr;
      String sVidStr;
      // DsUrl parses the full request URI, not the prefix-stripped path, and any parse failure
      // becomes an invalid url error. A null vid or sub-vid means that part was not given.
      try
      {
        DsUrl url = new DsUrl(uri);
        swidStr = url.getSwid();
        vidStr = url.getVid();
        sVidStr = url.getSubvid();
      }
      catch (Exception e) { error(res, "Invalid url: "+uri); return; }

      Node target = null;
      Session sess = null;
      // lookup swid
      try 
      {
        // If getting the session, parsing the swid or looking it up throws, target stays null and
        // the request fails as an invalid swid. So sess is non-null whenever target is found.
        sess = ((Node)Sys.station()).session();
        Swid swid = new Swid(swidStr);
        target = sess.prism().lookup(swid); 
      } 
      catch (Exception e) {}    
      if (target == null) { error(res, "Invalid swid: "+swidStr); return; }
      
      // get Vid
      int reqView = -1;
      try
      {
        // reqView stays -1 when no view name is given, which selects the default-then-all-views
        // search below.
        if (vidStr != null) reqView = Vid.nameToVid(vidStr).getTypeCode();
      }
      catch (Exception e) { error(res, "Invalid vid: "+vidStr); return; }
      
      // all sub views unless one is requested
      int vid = 65535;
      if (sVidStr != null) {
         // A code of 0 is treated as an invalid name. A valid code narrows the mask, e.g. code 4
         // only matches servlets whose rating has bit 2 set.
         vid = Vid.subvidNameToCode(sVidStr);
         if (vid == 0) {
            error(res, "Invalid sub vid: "+sVidStr);
            return;
         }
      }
      
      // check security
      String user = req.getRemoteUser();
      DsUserSecurityMask mask = sess.security().getSecurityMask(user);
      
      // try default view
      if (reqView == -1)
      {
        // try default
        if (service(mask, target, target.getDefaultView(), vid,req, res)) return;
        // After the default view fails, every view the node lists is tried in order, stopping at
        // the first one service handles. The default may be tried again if it also appears in this
        // list.
        int[] views = target.getViews();
        for (int i=0; i<views.length; ++i)
          if (service(mask, target, views[i],vid, req, res)) return;
      }
      
      // use request type
      else
      {
        // An explicitly requested view is tried alone, with no fallback to other views.
        if (service(mask, target, reqView, vid, req, res)) return;
      }
        
      // no servlet could render the node
      error(res, "No browser support: "+swidStr);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      error(res, "Internal error: "+e);
    }
  }
  
  /**
   * Returns false only when no servlet can render this view under the sub-view mask, so doGet can
   * try another view. Returns true once a response has been sent, including a 403.
   */
  public boolean service(DsUserSecurityMask mask, Node target, int view, int vid,
                         HttpServletRequest req, HttpServletResponse res)
    throws IOException, ServletException
  {
    // get the servlets
    Vector servlets = Sys.net().getBrowserViewServlets();
    
    // find best servlet to service
    BrowserViewServlet best = null;
    int bestVal = 0;
    for (int i=0; i<servlets.size(); ++i)
    {
      BrowserViewServlet s = (BrowserViewServlet)servlets.elementAt(i);
      int rating = s.isServicable(target, view);
      if (rating == 0) continue;
      // The rating doubles as a bitmask of sub-views, so a servlet is skipped unless it shares a
      // bit with vid. With vid 65535, any rating with a bit among the low 16 passes.
      if ((vid & rating) == 0) continue; //Vid not applicable
      // The strict comparison means that on a tie the servlet earlier in the vector wins.
      if (best == null || rating > bestVal)
      {
        best = s;
        bestVal = rating;
      }
    }
    
    // if no servlet found
    if (best == null) return false;

    // check security
    if (!target.session().security().check(mask, target, Vid.codeToVid(view)))
    {
      // Returning true after the 403 stops doGet from trying further views.
      res.sendError(HttpServletResponse.SC_FORBIDDEN);
      return true;
    }
    
    // render the view
    best.serviceView(target, view, vid, 
                     target.getSwidString()+"$"+Vid.codeToName(view),
                     req, res);
    return true;
  }
  
//////////////////////////////////////////////////////////////////////////
// Index
//////////////////////////////////////////////////////////////////////////    
  
  public void doIndex(HttpServletRequest req, HttpServletResponse res)
    throws IOException, ServletException
  {                             
    Node station = Sys.station();
    String remoteUser = req.getRemoteUser();
    // The mask comes from the station session for the remote user, and the index walk starts at
    // the station node with depth 0.
    DsUserSecurityMask mask = station.session().security().getSecurityMask(remoteUser);
    
    res.setContentType("text/html; charset=UTF-8");
    HtmlWriter out = new HtmlWriter(res.getWriter());
    out.writeHeader("Station Index");
    out.writeHeading(1, "Station Index");
    out.beginPre();
    index(out, station, mask, 0);    
    out.endPre();
    out.writeFooter();
  }
  
  /**
   * Writes one row per node, indented three spaces per level, then recurses into its children. A
   * GxNode, or a node failing the security check, is skipped together with its whole subtree.
   */
  public void index(HtmlWriter out, Node node, DsUserSecurityMask mask, int depth)
  {            
    // skip graphics nodes
    if (node instanceof GxNode) return;
    
    // check read security
    if (!node.session().security().check(mask, node, 8)) return;
        
    //get all the BrowserViewServlets
    Vector bvServlets = Sys.net().getBrowserViewServlets();
    
    // get base URL
    String swid = node.getSwidString();
    String baseUrl = "/db" + swid;
    
    String x = "";
    int[] views = node.getViews();
    for (int i=0; i<views.length; ++i) {
      int vcode = views[i];
      for (int j=0; j<bvServlets.size(); ++j) {
        BrowserViewServlet s = (BrowserViewServlet)bvServlets.elementAt(j);
        int rating = s.isServicable(node, vcode);
        if (rating == 0) continue;
        // Scans the 32 bits of the rating from the lowest. Each set bit yields one link named
        // view.subview, e.g. rating 5 yields links for sub-vid codes 1 and 4.
        int vid = 1;
        for (int k=0; k<32; ++k) {
          if ((rating & vid) == 0) {
            vid = vid << 1;
            continue;//vid not applicable
          }
          String vcodeName = Vid.codeToName(vcode);
          String vidName = Vid.subvidCodeToName(vid);
          String linkName = vcodeName+"."+vidName;
          String linkUrl = baseUrl+"$"+linkName;
          x += "["+out.formatTextLink(linkName, linkUrl)+"]";
          // vid is shifted in both branches so the tested bit stays in step with k.
          vid = vid << 1;
        }     
      } 
    }
    
    // add xml view    
    String xmlUrl = "/prism/xml" + swid;
    // Every listed node gets an xml link under /prism/xml, even when no servlet rates any of its
    // views.
    x += "["+out.formatTextLink("xml", xmlUrl)+"]";
    
    // write the row
    out.dump(NreTextUtil.getSpaces(depth*3)).dump(node.getName()).dumpln(x);
    
    // recurse into children
    Node[] children = node.getChildrenNodes();
    for (int i=0; i<children.length; ++i)
      index(out, children[i], mask, depth+1);
  }
    
//////////////////////////////////////////////////////////////////////////
// Reports
//////////////////////////////////////////////////////////////////////////       
  
  public static void generateReport(PrintWriter out, 
                                    Prism prism,
                                    Node focus,
                                    boolean proprtySection,
                                    boolean propDefaults,
                                    boolean linkSection,
                                    Node[] submodules,
                                    DsUserSecurityMask mask,
                                    boolean header)
    throws Exception
  {                               
    // check if we should dump header
    if (header)
    {
      out.print("==========================================================\n");
      out.print("  "+prism.handleToSwid(focus.getHandle())+"\n");
      out.print("==========================================================\n");
      out.print("\n");
    }
        
    // local properties
    out.print("#### "+focus.getName()+" ["+focus.getType()+"] ####\n");

    // get all the property names & types for the node
    if (proprtySection) {
       // Both property loops start at index 4, so the first four properties are never listed.
       NodeProperty[] props = focus.properties();
       byte focGroups = focus.getSecurityGroups();
       
       // loop thru and get max word sizes for formatting
       int maxpName = 1;
       boolean hit = false;
       // This first pass only measures. It applies the same three filters as the print loop, so
       // the column width and the heading reflect only printed properties.
       for (int i = 4; i < props.length; i++) {
          NodeProperty p = props[i];
          if (!p.isUserReadable(mask, focGroups)) continue;
          if (!p.isPersistent()) continue;
          if (propDefaults && focus.isPropertyDefault(i)) continue;
          hit = true;
          int size = p.getName().length();
          maxpName = Math.max(maxpName, size);
       }
       // Example: a longest name "speed" (5 chars) gives k 8, so "speed: " (7 chars) is padded to
       // 8 and every value starts in the same column.
       int k = maxpName+3; // add ": ".length + 1
       // The heading is printed only when at least one property passes the filters.
       if (hit) out.print("  --- Properties ---\n");
      
       for (int i = 4; i < props.length; i++) {
           NodeProperty p = props[i];
           if (!p.isUserReadable(mask, focGroups)) continue;
           if (!p.isPersistent()) continue;
           if (propDefaults && focus.isPropertyDefault(i)) continue;
           out.print("     ");
           out.print(NreTextUtil.pad(p.getName() + ": " , k) + focus.propertyToString(i) );
           out.print("\n");
       }       
    }

    //generate link section
    if (linkSection) {
       Link[] links = focus.getLinks();
       
       // loop thru and get max word sizes for formatting
       int maxLType = 1;
       int maxlFocusName = 1;
       for (int i = 0; i < links.length; i++) {
          // The heading is printed inside the measuring loop on its first pass, so it appears only
          // when the node has links.
          if (i == 0) out.print("  --- Links ---\n");
          Link l = links[i];
          int size = l.getTypeString().length();
          maxLType = Math.max(maxLType, size);
          NodeProperty p = focus.property(l.getMyProperty());
          size = p.getName().length();
          maxlFocusName = Math.max(maxlFocusName, size);
       }
       
       // dump
       for (int i = 0; i < links.length; i++) {
           Link l = links[i];
           out.print("     ");
           out.print(NreTextUtil.pad(l.getTypeString(), maxLType));
           out.print("  ");
           NodeProperty p = focus.property(l.getMyProperty());
           out.print(NreTextUtil.pad(p.getName(), maxlFocusName));
           out.print("  ");
           // External links print their stored swid and property name. Internal ones resolve the
           // other end's handle and property name through the prism.
           if (l.isExternal()) {
              out.print(l.getExternalSwid());
              out.print(".");
              out.print(l.getExternalProperty());
           }
           else {
              out.print(prism.handleToSwid(l.getOther()).getString());
              out.print(".");
              out.print(prism.getPropertyName(l.getOther(),l.getOtherProperty()));
           }
           out.print("\n");
       }
    }

    
//Submodules
    if (submodules == null || submodules.length <= 0) return;
    // Each submodule is reported without a header and with null submodules, so recursion goes one
    // level deep. A blank line separates the sections.
    for (int i=0; i<submodules.length; ++i)
    {            
      out.print("\n");
      generateReport(out, prism, submodules[i], 
                     proprtySection, propDefaults, linkSection, null, mask, false);
    }
  }
  
//////////////////////////////////////////////////////////////////////////
// Utils
//////////////////////////////////////////////////////////////////////////    
  
  public void error(HttpServletResponse res, String errMsg) 
    throws IOException, ServletException
  {
    // Every error path in this servlet answers with status 400 and the given message.
    res.sendError(HttpServletResponse.SC_BAD_REQUEST, errMsg);
  }
  
//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////
  
  public static final String INDEX_URI = "/index";
  
  private Vector servlets = new Vector();  

}
