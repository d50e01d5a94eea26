/*
 * Reports station status in two forms: a plain-text ping page and a typed set with one row per
 * local node that has a status summary. serviceStatusSummary writes the local set to an HTTP
 * response. getRemoteStatusSummary fetches the same set from another station's
 * /prism/statusSummary path. When the fetch fails, getRemoteStatusSummary builds a one-row set
 * with the same columns, so callers get the same set shape on success or failure.
 */
package tridium.foundation.prism;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tridium.datax.DxConst;
import tridium.datax.DxObject;
import tridium.datax.DxSet;
import tridium.datax.DxSetRow;
import tridium.datax.io.DxIOUtil;
import tridium.datax.types.DxInteger;
import tridium.datax.types.DxStatusFlags;
import tridium.datax.types.DxString;
import tridium.foundation.Alert;
import tridium.foundation.Station;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsAddress;
import tridium.foundation.dataspecies.DsDateTime;
import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.node.Node;
import tridium.nre.Module;
import tridium.nre.ModuleReport;
import tridium.nre.Nre;
import tridium.nre.net.HttpConnection;
import tridium.nre.net.HttpConst;
import tridium.nre.util.MimeConst;

/////////////////////////////////////////////////////////////////////
//
// Status Module
//
/////////////////////////////////////////////////////////////////////

public class StatusModule
  extends PrismModule
  implements DxConst
{
/**
 * Write the ping page; when brief, only the header lines are written.
 */   
  public void writePingPage(PrintWriter out, boolean brief)
    throws IOException
  {
    // The header lines are written in both modes; brief mode stops right after the hostname.
    out.println("Tridium Niagara Prism");
    out.println();
    out.println("stationName="+((Node)getStation()).getName());
    out.println("release="+Nre.getCoreRelease());
    out.println("hostname="+Sys.net().getLocalHostName());
    if (brief) return;
    
    Station station = prism.getStation();
    
    // memory
    long total = Runtime.getRuntime().totalMemory()/1024;
    // Memory figures come from integer division into kilobytes, so used = total - free may be off
    // by one kilobyte from the exact byte difference.
    long free  = Runtime.getRuntime().freeMemory()/1024;
    out.println("totalMemory="+total+"kb");
    out.println("freeMemory="+free+"kb");
    out.println("usedMemory="+(total-free)+"kb");
    
    // nodes
    out.println("nodeCount="+prism.getNodeCount());
    
    // time
    out.println("currentTimeMillis="+new Date());
    out.println("currentTime="+DsDateTime.currentDateTime());
    out.println("bootTime="+station.getBootTime());
    out.println("lastDownTime="+station.getLastDownTime());
    out.println("upTime="+station.getUpTimeString());
    out.println("downTime="+station.getDownTimeString());
    out.println();
    
    // sessions
    Sys.sm().dumpSessions(out);
    out.println();
    // active users
    out.println("Active Users:");
    // Any failure while listing active users is swallowed, leaving only the section heading and
    // whatever lines were already written.
    try
    {
      ActiveUserRecord[] activeUsers = prism.getActiveUsers();
      if (activeUsers.length == 0) out.println("  none"); else
      {
        for(int i=0; i<activeUsers.length; ++i)
          out.println("  "+activeUsers[i]);
      }
    }
    catch(Exception e){/* ignore */}
    out.println();
    
    // services
    out.println("Installed Services:");
    // Sys.services() is called again on every pass, and empty slots are skipped.
    for(int i=0; i<Sys.services().length; ++i)
    {
      Node service = Sys.services()[i];
      if (service != null)
        out.println("  "+service+" "+service.getStatusFlags());
    }
        
    // modules
    out.println();
    out.println("Installed Modules:");
    Module[] modules = Nre.modules();
    for(int i=0; i<modules.length; ++i)
    {
      Module m = modules[i];
      // Each name is padded with spaces to at least 25 characters so release strings line up;
      // longer names are not cut short.
      String s = "  "+m.getName()+": ";
      while(s.length() < 25) s += ' ';
      out.println(s+m.getRelease());
    }    
    
    // module warnings
    ModuleReport[] warnings = Nre.platform().getModuleReports();
    // The warnings section only appears when the platform returns at least one report.
    if (warnings != null && warnings.length > 0)
    {
      out.println();
      out.println("Module Warnings:");
      for(int i=0; i<warnings.length; ++i)
      {
        out.println(warnings[i]);
      }
    }        
    
    // network
    out.println();
    Sys.net().dumpStatus(out);
    
    // java
    out.println();
    out.println("os.arch="+System.getProperty("os.arch"));
    out.println("os.name="+System.getProperty("os.name"));
    out.println("os.version="+System.getProperty("os.version"));
    out.println();
    out.println("java.vendor="+System.getProperty("java.vendor"));
    out.println("java.version="+System.getProperty("java.version"));
    out.println("java.compiler="+System.getProperty("java.compiler"));
    out.println("java.home="+System.getProperty("java.home"));
    
    // brief java.vm properties
    Enumeration keys = System.getProperties().keys();
    while(keys.hasMoreElements())
    {
      String key = (String)keys.nextElement();
      // Only keys starting with java.vm are listed, and they appear in the order the Properties
      // table happens to enumerate them.
      if (key.startsWith("java.vm"))
        out.println(key+"="+System.getProperty(key));
    }
    
    
    // classpath
    out.println("java.class.version="+System.getProperty("java.class.version"));
    out.println("java.class.path=");
    String cp = System.getProperty("java.class.path");
    String sep = System.getProperty("path.separator");
    // The class path is split on the platform path separator and printed one entry per line.
    StringTokenizer st = new StringTokenizer(cp, sep);
    while (st.hasMoreTokens())
      out.println("  "+st.nextToken());

    // end java
    out.println();
    
    // user
    out.println("user.name="+System.getProperty("user.name"));
    out.println("user.language="+System.getProperty("user.language"));
    out.println("user.region="+System.getProperty("user.region"));
    out.println("user.timezone="+System.getProperty("user.timezone"));

    // public directories
    String[] dirs = Sys.net().getPublicDirectories();
    out.println();
    out.println("Public Dirs:");
    // If no directories are returned, only the heading is printed.
    for(int i=0; dirs!=null && i<dirs.length; ++i)
      out.println("  "+dirs[i]);
    
    out.println();
    Nre.license().dump(out);
  }
    
////////////////////////////////////////////////////////////////
// Status Summary
////////////////////////////////////////////////////////////////
  
  private static int[] STATUS_SUMMARY_TYPES = {
    9, 9, 11, 9, 5, 9 };
  
  /**
   * Names pair with STATUS_SUMMARY_TYPES by position; both the local rows and the fallback remote
   * row follow this column order.
   */
  private static String[] STATUS_SUMMARY_NAMES = {
    "swid", "type", "status", "summary", "securityGroups", "description" };
    
  public DxSet getLocalStatusSummary()
  {
    // one row per local node that has a status summary
    Vector rows = new Vector();
    // A node is skipped when getSummaryString throws (the error is logged) or when it returns
    // null.
    for(Enumeration e=prism.getAllNodes(); e.hasMoreElements();)
    {
      Node node = (Node)e.nextElement();
      
      // compute node status summary
      String summary = null;
      try{summary = node.getSummaryString();} catch(Exception ex)
      {
        System.out.println("getLocalStatusSummary: "+node);
        ex.printStackTrace();
      }
      
      // skip nodes with no status summary
      if (summary == null) continue;
      
      String description = "";
      // The description stays empty if the node has no such property or the lookup throws.
      try { description = node.getString(node.propertyIndex("description")); } catch (Exception ex) { /* ignore */ } 
      
      // build status summary local station row
      DxObject[] row = {
        new DxString(node.getSwidString()),
        new DxString(node.getDisplayType()),
        node.getStatusFlags().toDxStatusFlags(),
        new DxString(summary),
        new DxInteger(0x0ff & node.getSecurityGroups()),
        new DxString(description)
      };

      // In the row above, the security group value keeps only its low eight bits; for example,
      // 0x1234 is sent as 0x34.
      rows.addElement(new DxSetRow(row));
    }
    
    // return complete set w/ type information
    return new DxSet(STATUS_SUMMARY_TYPES, STATUS_SUMMARY_NAMES, rows);
  }
  
  public DxSet getRemoteStatusSummary(DsAddress addr)
  {
    // build status summary URL
    DsUrl url = new DsUrl(addr.getUrl(), "/prism/statusSummary");
    
    // Declared outside the try block so the finally block can close whatever connection was
    // opened, on success or failure.
    HttpConnection conn = null;
    try
    {
      // open web connection
      URL javaUrl = url.toJavaUrl();
      conn = new HttpConnection(javaUrl);
      int response = conn.open(addr.getUserName(), addr.getPassword());
      // Any response other than 200 is turned into an exception, which leads to the fallback row
      // below.
      if (response != 200)
        throw new Exception("Invalid response: " + HttpConst.getReasonPhrase(response));
      
      // get datax set
      InputStream in = conn.getInputStream();
      // The set is read completely before the finally block closes the connection.
      return DxIOUtil.readSet(in);
    }
    catch(Exception e)
    {
      // The fallback row uses a swid built from the station name, fixed status and security-group
      // values, and the exception text as the summary, so the failure shows up in the same place
      // as normal results.
      System.out.println("  getRemoteStatusSummary: "+e);
    
      // build status summary for single remote station row
      DxObject[] row = {
        new DxString('/' + addr.getStationName() + "/*"),  
        new DxString(""),
        new DxStatusFlags(32),
        new DxString(e.toString()),
        new DxInteger(8),
        new DxString(""),
      };
      // Always a single row, built from the same type and name arrays as the local set.
      return new DxSet(STATUS_SUMMARY_TYPES, STATUS_SUMMARY_NAMES, new DxSetRow(row));
    }
    finally
    {
      if (conn != null) conn.close();
    }
  }
        
  /**
   * Serves getLocalStatusSummary as a typed set. Any failure raises an alert and answers with HTTP
   * 500.
   */
  public void serviceStatusSummary(HttpServletRequest req, HttpServletResponse res)
    throws IOException
  {
    try
    {
      DxSet set = getLocalStatusSummary();
      res.setContentType(MimeConst.DATAX.getBaseType());
      DxIOUtil.writeSet(res.getOutputStream(), set);
    }
    catch(Exception e)
    {
      Sys.alert(new Alert(4, "Prism", "Could not get status summary", e));
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }

////////////////////////////////////////////////////////////////
// Constructor 
////////////////////////////////////////////////////////////////

  public StatusModule(Prism prism)
  {
    // Only passes the owning Prism up to the base class; getStation and the prism field come from
    // there.
    super(prism);
  }
}
