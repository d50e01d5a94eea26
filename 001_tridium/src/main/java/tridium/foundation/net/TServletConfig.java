/*
 * Gives a servlet the context passed to the constructor; getInitParameter always answers null, and
 * the parameter names come from a five-slot table that this class creates empty and never adds to.
 */
package tridium.foundation.net;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class TServletConfig implements ServletConfig
{
   public String getInitParameter(String key) { return null; }
   public Enumeration getInitParameterNames() { return params.keys(); }
   public ServletContext getServletContext() { return context; }
   /**
    * Servlet names are not kept in the config; always null.
    */
   public String getServletName() { return null; }
   
   public TServletConfig(ServletContext c)
   {
      context = c;
      params  = new Hashtable(5);
   }

   private ServletContext context;
   private Hashtable      params;
}
