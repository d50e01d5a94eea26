package tridium.foundation.net;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tridium.foundation.Sys;

/**
 * A base class for servlets.
 */
public class TServlet extends HttpServlet
{

   private String name;
   
   ///////////////////////////////////////////////////////////
   // Access
   ///////////////////////////////////////////////////////////   
   
   public String getName() { return name; }
   
   public void register(String name, boolean extractPrefix)
   {
      // The new name is registered before the old one is dropped, so there is no moment with
      // neither route; re-registering the same name leaves the fresh registration in place.
      Sys.net().registerServlet(name, this, extractPrefix);
      if (this.name != null && !this.name.equals(name)) Sys.net().unregisterServlet(this.name);
      this.name = name;
   } 

   /**
    * Returns the request URI with the servlet path prefix removed.
    * If the URI equals the prefix, "/" is returned; if the URI does
    * not start with the prefix, null is returned.  When there is no
    * prefix (null or a single character), the full request URI is
    * returned.
    */
   public static String getRequestURINoPrefix(HttpServletRequest req)
   {
      String p = req.getServletPath();
      // A one-character servlet path such as "/" is treated as no prefix, so the whole URI is
      // returned.
      if (p==null || p.length()==1) return req.getRequestURI();
      
      // case 1 where it starts with prefix e.g. /config.html
      String r = req.getRequestURI();
      if (r.startsWith(p))
      {
         // A URI that is exactly the prefix, e.g. "/config" for prefix "/config", maps to "/"
         // rather than an empty string.
         if (r.length() == p.length()) return "/"; 
         return r.substring(p.length());
      }

      // Callers must handle null here; it means the URI lies outside this servlet's path.
      return null;
   }
   
   /**
    * Subclasses override these two hooks to choose their own authentication; by default the
    * server's scheme applies and no validator is given.
    */
   public boolean useDefaultAuthScheme() { return true; }
   
   public UserValidator getUserValidator() { return null; }
   
   ///////////////////////////////////////////////////////////
   // HttpServlet
   ///////////////////////////////////////////////////////////   
   
   
   public void service(HttpServletRequest req, HttpServletResponse resp)
      throws IOException, ServletException
    {
        // Dispatch is by exact, case-sensitive method name; any other method gets 501, while a
        // known method the subclass does not override gets 405.
        String method = req.getMethod();

        if (method.equals("GET"))
		{
            doGet(req, resp);
        }
        else if (method.equals("POST"))
		{
            doPost(req, resp);
        } 
        else if (method.equals("PUT"))
		{
            doPut(req, resp); 
        }
        else if (method.equals("DELETE"))
		{
            doDelete(req, resp);
        } 
        else if (method.equals("TRACE"))
        {
        	doTrace(req, resp);
        }
        else if (method.equals("HEAD"))
        {
        	doHead(req, resp);
        }
        else if (method.equals("OPTIONS"))
        {
        	doOptions(req, resp);
        }
        else
		{
            resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
        }
    }
    
    /*
     * Called by the server (via the service method) to allow a servlet to handle
     * an OPTIONS request.
     */  

    public void doOptions(HttpServletRequest req,
                    HttpServletResponse resp)
        throws ServletException, IOException
    {
        resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    /*
     * Called by the server (via the service method) to allow a servlet to handle
     * a GET request.
     */    
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    /*
     * Handles HEAD by running doGet with the body suppressed, when the
     * response supports it.
     */  
    public void doHead(HttpServletRequest req, HttpServletResponse resp)
        	throws ServletException, IOException
    {
    	// Header-only output depends on THttpServletResponse, so HEAD is refused with 405 on any
    	// other response type.
    	if (resp instanceof THttpServletResponse) 
    	{
    		((THttpServletResponse)resp).setHeaderOnly(true);
    		// Body suppression is set before doGet runs so whatever doGet writes is dropped and
    		// only headers go out.
    		doGet(req, resp);
    	}
    	else
    	{
    		resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    	}
    }
    
    /*
     * Called by the server (via the service method) to allow a servlet to handle
     * a POST request.
     */    
    public void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    /*
     * Called by the server (via the service method) to allow a servlet to handle
     * a PUT request.
     */    
    public void doPut(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    /*
     * Called by the server (via the service method) to allow a servlet to handle
     * a DELETE request.
     */ 
    public void doDelete(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }
	
	/*
	 * Called by the server (via the service method) to allow a servlet to handle
	 * a TRACE request.
	 */    
	   public void doTrace(HttpServletRequest req, HttpServletResponse resp)
	       throws ServletException, IOException
	   {
	       resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	   }
   
   ///////////////////////////////////////////////////////////
   // Utility
   ///////////////////////////////////////////////////////////
   
   public static String getPostField(String name, Hashtable post) 
   {
      if (name == null || post == null) return null;
      Object o = post.get(name);
      if (o == null) return null;
      else if (o instanceof String) return (String)o;
      else
      {
         // Any value that is neither null nor a String is taken to be a String[]; another type
         // throws ClassCastException. An empty array gives null.
         String[] s = (String[])o;
         if (s.length > 0) return s[0];
         return null;
      }
   }
   
   public static String[] getPostFieldArray(String name, Hashtable post) 
   {
      if (name == null || post == null) return null;
      Object o = post.get(name);
      // A single String is wrapped in a one-element array; an array value is returned as is, not
      // copied.
      if (o == null) return null;
      else if (o instanceof String) return new String[] { (String)o };
      else return (String[])o;
   }        
   
   public static void sendError(HttpServletResponse res, int code, String body) throws IOException
   {
      if (body == null)
      {
         // With no body the container produces its own error page.
         res.sendError(code);
         return;
      }
      // The body is encoded with the platform default charset, and the length header is set from
      // the encoded bytes, not the character count.
      byte[] bytes = body.getBytes();
      res.setStatus(code);
      res.setContentType("text/plain");
      res.setContentLength(bytes.length);   
      OutputStream out = res.getOutputStream();   
      out.write(bytes);
      out.flush();   
   }   
   
}
