package tridium.foundation.net;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import tridium.foundation.Alert;
import tridium.foundation.Sys;

public class TServletContext implements ServletContext
{

/////////////////////////////////////////////////////////////////////
// ServletContext Interface
/////////////////////////////////////////////////////////////////////

   public Object getAttribute(String key) { return null; }

   /**
    * Attributes, init parameters, other contexts, dispatchers and resources are not supported:
    * nothing is stored, lookups give null or an empty enumeration.
    */
   public Enumeration getAttributeNames() { return new Vector(0).elements(); }
   public void setAttribute(String key, Object value) { }
   public void removeAttribute(String key) { }
   public String getInitParameter(String name) { return null; }
   public Enumeration getInitParameterNames() { return new Vector(0).elements(); }
   public ServletContext getContext(String uripath) { return null; }
   public RequestDispatcher getRequestDispatcher(String path) { return null; }
   public RequestDispatcher getNamedDispatcher(String name) { return null; }
   public URL getResource(String path) { return null; }
   public InputStream getResourceAsStream(String path) { return null; }

   /**
    * The servlet API version implemented, 2.2.
    */
   public int getMajorVersion() { return 2; }
   public int getMinorVersion() { return 2; }
   
   public String getMimeType(String fileName)
   {     
      // The MIME table is loaded lazily on first use; if the resource is missing or fails to load
      // it stays null and is retried on the next call.
      if (mimeTypes == null) 
      {
      	InputStream in = getClass().getResourceAsStream("/tridium/props/mime.properties");
         if (in != null) 
         {
            mimeTypes = new Properties();
            try { mimeTypes.load(in); }
            catch (Exception e) 
            { 
               e.printStackTrace(System.out);
               mimeTypes = null; 
            }
            try { in.close(); } catch (Exception ignore) { }
         }
      }
   	
		// Make the lookup not case sensitive
      String extension = getExtension(fileName);
      // Unknown or missing extensions fall back to text/plain, so this never returns null.
      if (mimeTypes != null && extension != null) 
   		return mimeTypes.getProperty(extension, "text/plain");
      return "text/plain";
   }	
	
   public String getExtension(String fileName) 
   {
      try
      {
         int i = fileName.lastIndexOf('.');
         // The extension is lower-cased so lookups ignore case, e.g. "Page.HTML" gives "html". A
         // null fileName is caught and gives null.
         return (i == -1) ? null : fileName.substring(i + 1).toLowerCase();
      }
      catch (Exception e) { e.printStackTrace(System.out); }
      return null;
   }
   
   /**
    * Returns a String containing the real path for a given virtual path.
    * <p>
    * The real path returned will be in a form appropriate to the
    * computer and operating system on which the servlet container 
    * is running, including the proper path separators. 
    * This method returns null if the servlet 
    * container cannot translate the virtual path to a real path for 
    * any reason 
    */
   public String getRealPath(String path) 
   {
      String p = (path != null) ? path.replace('/', File.separatorChar) : "";
      int len = p.length();
      try
      {
         String so = server.getDocumentRoot();
         String s;
         if (len == 0) s = so;
         else if (so.endsWith(File.separator))
            s = so + p.substring(1); 
         else s = so + p;
         File f = new File(s);
         // Paths that resolve to no existing file give null, as the interface allows.
         if (!f.exists()) return null;
         return s;
      }
      catch (Exception e)
      {
         Sys.alert(new Alert(20, "TServletContext.getRealPath", 
               "Cannot resolve requested file path: " + p, e));
      }
      return null;
   }
   
   public String getServerInfo() { return "Niagara Web Server/1.1"; }
   
   public Servlet getServlet(String name) throws ServletException 
   {
      Servlet s = server.getServlet(name);
      // Unknown names raise an exception rather than returning null.
      if (s == null) throw new ServletException("Unknown servlet: " + name);
      return s;
   }
   
   public Enumeration getServlets() 
   {
      throw new IllegalStateException("ServletContext.getServlets not implemented.");
   }
	   
   public Enumeration getServletNames() 
   {
      return server.getServletNames();
   }
   
   /**
    * Logging is not supported; the message is discarded.
    */
   public void log(String message) { log(null, message); }
   
   /**
    * Logging is not supported; the message and exception are discarded.
    */
   public void log(Exception exception, String msg) 
   {
   }

   public void log(String msg, Throwable t) { }

/////////////////////////////////////////////////////////////////////
// TServletContext
/////////////////////////////////////////////////////////////////////

   public TServletContext(TWebServer server) { this.server = server; }
   
   private TWebServer server;
   private Properties mimeTypes;
  
} // TServletContext
