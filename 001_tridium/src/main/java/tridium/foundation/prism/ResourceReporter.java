/*
 * Serves two HTTP views of resource usage. report renders an HTML page for one SWID path, walking
 * from the station through ResourceReport.find and printing breadcrumb links before the report
 * itself. request sums getTotalObjects over the nodes whose handles are given in the query string
 * and answers with that single number. Both send any failure to Sys.alert.
 */
package tridium.foundation.prism;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tridium.foundation.Alert;
import tridium.foundation.ResourceReport;
import tridium.foundation.ResourceReportable;
import tridium.foundation.Sys;
import tridium.foundation.node.Node;
import tridium.foundation.node.Swid;
import tridium.web.html.HtmlWriter;

public class ResourceReporter
{
   
   public void report(HttpServletRequest req, HttpServletResponse res)
      throws IOException
   {  
      try
      {
         // The raw query string is the path; when there is none, the station's own SWID is used.
         String path = req.getQueryString();
         if (path == null) path = prism.getStation().getSwid().getString();
         
         // lookup resource path
         String[] names = new Swid(path).getPath();
         
         // write html
         res.setContentType("text/html");
         HtmlWriter out = new HtmlWriter(res.getWriter());
         out.print("<html><title>Resource Report</title>\n");
         out.print("<body>");
         
         // create the resource report if station exists
         ResourceReport report = new ResourceReport(out, path);
         // forPath must match the first name against the station name, so a path under any other
         // root gets the unknown path message.
         ResourceReportable root = forPath(names, report);
         if (root == null)
         {
            out.print("Unknown resource path: " + escape(path));
            out.print("</body></html>");
            return;
         }
         
         // write links
         for(int i=0; i<names.length; ++i)
         {
            // Link i covers names 0 through i, so for names a, b, c the second link points to
            // /prism/resources?/a/b and shows b.
            out.print("/<a href=\"/prism/resources?");
            for(int j=0; j<=i; ++j)
            {
               out.print('/');
               out.print(escape(names[j]));
            }
            out.print("\">");
            out.print(escape(names[i]));
            out.print("</a>\n");
         }
         out.print("<hr>\n");
         
         // report
         report.printReport(root);
         
         // footer
         out.print("</body></html>");
      }
      catch(Exception e)
      {
         Sys.alert(new Alert(4, "ResourceReporter", "Could not report", e));
         // Failures are alerted and answered with HTTP 500 carrying the exception text.
         res.sendError(500, e.toString());
      }
   }
   
   public void request(HttpServletRequest req, HttpServletResponse res)
      throws IOException
   {  
      res.setContentType("text/plain");
      PrintWriter out = res.getWriter();
      try
      {
         // Handles may be separated by commas, spaces or newlines, so "12, 40" sums the object
         // totals of nodes 12 and 40. A missing query string or a non-numeric token ends in the
         // catch block and the reply Error.
         StringTokenizer st = new StringTokenizer(req.getQueryString(), ", \n");
         int total = 0;
         while(st.hasMoreTokens())
         {
            int handle = Integer.parseInt(st.nextToken());
            Node node = prism.lookup(handle);
            // Each node gets its own report with no writer, used only for its object count.
            ResourceReport report = new ResourceReport(null, "/");
            report.printReport(node);
            total += report.getTotalObjects();
         }
         out.println(total);
      }
      catch(Exception e)
      {
         Sys.alert(new Alert(4, "ResourceReporter", "Could not request", e));
         out.print("Error");
      }
   }

   private final ResourceReportable forPath(String[] names, ResourceReport report)
   {
      // This returns null for an empty path, for a station name mismatch, or when any later name
      // has no child under the current parent.
      if (names.length < 1) return null;
      if (!names[0].equals(prism.getStation().getName())) return null;
      ResourceReportable parent = prism.getStation();
      for(int i=1; i<names.length; ++i)
      {
         ResourceReportable child = report.find(parent, names[i]);
         if (child == null) return null;
         parent = child;
      }
      return parent;
   }
   
   /**
    * Escape text taken from the request before writing it into html.
    */
   private static String escape(String s)
   {
      // Only the four characters below are replaced, so a<b becomes a&lt;b; null passes through
      // unchanged.
      if (s == null) return s;
      StringBuffer buf = new StringBuffer();
      for(int i=0; i<s.length(); ++i)
      {
         char c = s.charAt(i);
         switch(c)
         {
            case '<': buf.append("&lt;"); break;
            case '>': buf.append("&gt;"); break;
            case '&': buf.append("&amp;"); break;
            case '"': buf.append("&quot;"); break;
            default:  buf.append(c);
         }
      }
      return buf.toString();
   }
   
   private Prism prism;
   
   public ResourceReporter(Prism prism) { this.prism = prism; }

}
