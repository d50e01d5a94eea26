package tridium.datax.net;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import tridium.datax.DxConst;
import tridium.datax.io.DxIOUtil;
import tridium.datax.io.DxInputStream;
import tridium.datax.io.DxOutputStream;
import tridium.nre.net.HttpConnection;

public class DxClient implements DxConst
{
////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  /**
   * Open a datax session.  The specified set attributes are passed
   * as HTTP query parameters and also written to the server, where
   * they are available using DxExchange.getRemoteAttribute().
   *
   * To override the read timeout, set system property "readTimeout"
   * to the number of seconds to wait before timing out.
   */
  public DxExchange open(URL url, String user, String password, 
                         Hashtable setAttributes)
    throws Exception
  {
    DxExchange ex = null;
    HttpConnection c = null;
    try
    {
      // construct the url
      String query = "/dx";
      if (setAttributes != null)
      {
        Enumeration keys = setAttributes.keys();
        boolean first = true;
        while (keys.hasMoreElements())
        {
          String key  =  (String)keys.nextElement();
          // Keys and values go into the query without URL encoding; each value's toString() is
          // used, and a null value throws here.
          String val  = setAttributes.get(key).toString();
          // The first pair starts with "?" and later pairs with "&", e.g. {a=1,b=2} gives
          // "/dx?a=1&b=2" in Hashtable order.
          query = query + (first? "?" : "&") + key + "=" + val;
          first = false;
        }
      }
      // The query path is resolved against the given URL, so it replaces that URL's path.
      url = new URL(url, query);
      
      // open the connection
      c = new HttpConnection(url);
      // A failure to set the timeout is ignored, and the connection keeps its default.
      try { c.setTimeout(getReadTimeout()); }
      catch (Exception e) {}
      c.open(user, password);
      c.checkOk();
      
      // read server's attributes
      Hashtable rset = new Hashtable(3);
      DxInputStream in = DxIOUtil.createInput(c.getInputStream());
      // The server writes its attributes first, so they are read before the local ones are
      // written.
      in.readAttributes(rset);
      
      // write local attributes
      DxOutputStream out = DxIOUtil.createOutput(c.getOutputStream());
      out.writeAttributes(setAttributes);
      out.flush();
            
      String rserver = url.getHost();
      // Creating the exchange fires the CONNECTED event before the reader thread starts.
      ex = new DxExchange(callbacks, c, in, out, user, rserver, setAttributes, rset);
      new Thread(ex, "DxClient").start();
      return ex;
    }
    catch (Exception e)
    { 
      // Before the exchange exists, only the raw connection needs closing; afterwards close(e)
      // also fires DISCONNECTED to listeners.
      if (ex == null)
      {
        if (c != null) c.close();
      }
      else ex.close(e);
      throw e; 
    }
  }
  
  /**
   * Read timeout in milliseconds from the "readTimeout" system
   * property (given in seconds), or 0 if not set or invalid.
   */
  private final int getReadTimeout()
  {
    String sTimeout = System.getProperty("readTimeout",null);
    if (sTimeout==null)
      return 0;
    
    try
    {
      // Seconds become milliseconds, e.g. "30" gives 30000; a non-numeric value is logged and
      // yields 0.
      return Integer.parseInt(sTimeout.trim())*1000;
    }
    catch(NumberFormatException e)
    {
      e.printStackTrace();
    }
    
    return 0;
  }
    
////////////////////////////////////////////////////////////////
// Handlers
////////////////////////////////////////////////////////////////

  public void installHandler(String action, DxHandler handler)
  {
    callbacks.installHandler(action, handler);
  }
  
  public void uninstallHandler(String action)
  {
    callbacks.uninstallHandler(action);
  }
  
  public void uninstallAllHandlers()
  {
    callbacks.uninstallAllHandlers();
  }

////////////////////////////////////////////////////////////////
// Listeners
////////////////////////////////////////////////////////////////

  public void addConnectionListener(DxConnectionListener l)
  {
    callbacks.addConnectionListener(l);
  }

  public void removeConnectionListener(DxConnectionListener l)
  {
    callbacks.removeConnectionListener(l);
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
 private DxCallbacks callbacks = new DxCallbacks();

}
