package tridium.foundation.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.StringTokenizer;

import javax.servlet.Servlet;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tridium.datax.net.DxServer;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.node.Node;

public class TServiceThread
  extends Thread
{

////////////////////////////////////////////////////////////////
// TServiceThread
////////////////////////////////////////////////////////////////

  public static TServiceThread createThread(ThreadGroup threadGrp)
  {
    int id = threadCount;
    threadCount = (threadCount + 1) % 2147483646;

    return new TServiceThread(threadGrp, id);
  }

  /**
   * Set the connection that the thread should work on.
   */
  public synchronized void setConnection(Socket socket)
  {
    conn = socket;
    notifyAll();
  }

  public synchronized void setSecureRedirect(boolean doit)
  {
    secureRedirect = doit;
  }

  /**
   * Return the id of the thread.
   */
  public int getId_2()
  {
    return id;
  }

  /**
   * Get the TWebServer which owns this thread.
   */
  protected TWebServer server()
  {
    if (server == null)
    {
      server = 
        ((ServiceThreadPool)getThreadGroup()).getWebServer();
    }
    return server;
  }

////////////////////////////////////////////////////////////////
// Runnable
////////////////////////////////////////////////////////////////

  /**
   * Method will service requests forever as long
   * as the alive attribute is true.
   */
  public void run()
  {
  //Loop will service requests
    RUN:
    while (alive)
    {
      
    //Wait for a request to arrive, thread will remain
    //isIdle() == true.
      synchronized (this)
      {
        while (conn==null)
        {
          idle = true;
          trace(2, "waiting for request");

          try { wait(); } catch (Exception ignore) {}
      
          if (!alive) break;
        }
        idle = false;
      }

      if (!alive)
        break RUN;

    //Socket connection exists, service the request
      try
      {
      //Get host information and input streams.
        HostInfo info = getHostInfo(conn);

        in = new BufferedInputStream(conn.getInputStream());
        out = new BufferedOutputStream(conn.getOutputStream(), 2048);

      //Loop servicing as many requests as possible.
        boolean keepGoing = true;
        while (keepGoing)
        {
          trace(2, "reading request");

        //Create request header
          conn.setSoTimeout(Sys.getRequestTimeout());
          header = new RequestHeader(in);
          conn.setSoTimeout(0);

          if (TWebServer.dumpRequests || Sys.net().trace(3))
          trace(header.toString());
          else if (TWebServer.dumpFiles || Sys.net().trace(2))
          trace(header.getUri());

        //Determine if connection should close after request
          if (header.isClose())
          {
            keepGoing = false;
          }

          if (isProxyRequest(header))
          {
          //handle proxy request
            serviceProxyRequest(header, in, out);
          }
          else
          {
          //Lookup servlet based on servlet name
            trace(2,
              new StringBuffer().append("routing to servlet: ").append(header.getServletName()).toString());

            Servlet servlet = server().getServlet(header.getServletName());

            if (servlet == null)
            {
              trace(2, "no matching servlet found, routing to default");
              servlet = server().getDefaultServlet();
              header.clearServletName();
            }

            if (servlet instanceof DxServer) {
              //datax servlet uses the read timeout
              conn.setSoTimeout(Sys.getReadTimeout());
            }

          //Build request and response
            THttpServletRequest req = new THttpServletRequest(server(), header.getServletName(), info, header, in);
            THttpServletResponse resp = new THttpServletResponse(out, header.getMajorVersion(), header.getMinorVersion());

          //Route request to servlet or return 404
            if (secureRedirect)
            {
              String hostname = req.getHeader("Host");
              if (hostname == null)
                hostname = Sys.net().getLocalHostName();
              int i = hostname.indexOf(":");
              if (i > -1)
                hostname = hostname.substring(0,i);

              DsUrl url = new DsUrl("https", hostname, ((Node) Sys.station()).getInt(11), req.getRequestURI(), null);

              resp.setHeader("Connection", "close");
              resp.sendRedirect(url.toString(null, false));
            }
            else if (servlet == null)
            {
              resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
            else
            {
              if (authenticate(servlet, req, resp))
              {
                if (servlet instanceof SingleThreadModel)
                {
                  synchronized(servlet)
                  {
                    servlet.service(req, resp);
                  }
                }
                else
                {
                  servlet.service(req, resp);
                }
              }
            }

          //Complete the response and determine if 
          //connection needs to be closed.
            resp.completeResponse();

            if (resp.shouldClose())
            {
              keepGoing = false;
            }

            if (TWebServer.dumpResponses || Sys.net().trace(3))
            {
              trace("RESP:");
              resp.dumpResponse(System.out);
            }
          }

          trace(2, "response complete");
        //If keepGoing is true we go back for another request
        }
      }
      catch(Exception ex)
      {
        if (Sys.net().trace(2))
          if (ex instanceof InterruptedIOException)
            trace("Timeout waiting for new request.");
          else
          {
            trace("Exception in service thread.");
            ex.printStackTrace();
          }
      }

      // release thread back to free pool, unless endService ended it
      if (alive)
      {
        trace(1, "returned to free pool");
        ((ServiceThreadPool)getThreadGroup()).releaseServiceThread(this);
      }
    }
  }

  /**
   * Tells the service thread to no longer process
   * requests.  Causes thread to exit.
   */
  public void endService()
  {
    alive = false;

    try { in.close(); } catch(Exception ignore) {}
    try { out.close(); } catch(Exception ignore) {}
    try { conn.close(); } catch(Exception ignore) {}
  
    this.interrupt();
  }

////////////////////////////////////////////////////////////////
// TServiceThread
////////////////////////////////////////////////////////////////

  /**
   * This method will get information about the remote
   * host at the other end of the connection.
   */
  public HostInfo getHostInfo(Socket sock)
    throws IOException
  {
    InetAddress addr = sock.getInetAddress();
    String ipStr = addr.getHostAddress();
    String hostStr = null;

    if (Sys.net().resolveIpToHostName())
    {
      trace(3, "Resolving IP address to host name");
      hostStr = addr.getHostName();
      trace(3, new StringBuffer().append("Remote host name: ").append(hostStr).toString());
    }
    else
    {
      hostStr = ipStr;
    }
    int port = sock.getPort();
    return new HostInfo(hostStr, ipStr, port);
  }

  protected boolean authenticate(Servlet servlet, HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    // identify any resources which are 'open'
    String uri = req.getRequestURI();
    if (servlet instanceof FileServlet)
    {
      // file access
      if (server.isFilePublic(uri)) return true;
    }
    else
    {
      // non-file access (ex. module/action)

      // a public path is only open if the remote user is known
      // to the station; otherwise proceed with the normal login.
      if (server.isPathPublic(uri)
        && Sys.station().getUser(req.getRemoteUser()) != null) return true;
    }

    // call out to app-defined module to authenticate
    // if no authenticator, assume authenticated
    Authenticator auth = server().getAuthenticator();
    if (auth == null) return true;

    // non-TServlet servlets are authenticated without a user validator
    if (!(servlet instanceof TServlet))
      return auth.authenticate(req, resp);

    // use default scheme if it is supported by the servlet
    TServlet tservlet = (TServlet)servlet;
    if (!tservlet.useDefaultAuthScheme()) return true;

    // delegate to authenticator module
    return auth.authenticate(req, resp, tservlet.getUserValidator());
  }

  /**
   * Remove any references to the connection
   * and reset to idle state.
   */
  public void reset()
  {
    idle = true;
    header = null;

    if (out != null)
    {
      try { out.close(); } catch(Exception ignore) {}
      out = null;
    }
    if (in != null)
    {
      try { in.close(); } catch(Exception ignore) {}
      in = null;
    }
    if (conn != null)
    {
      try { conn.close(); } catch(Exception ignore) {}
    }
    conn = null;
  }

  /**
   * Is the thread idle?
   */
  public boolean isIdle() {
    return idle;
  }

  public String getUri() {
    if (header != null)
      return header.getUri();
    return null;
  }

  public String getRemoteAddress() {
    if (conn == null) return null;
    InetAddress addr = conn.getInetAddress();
    if (addr == null) return null;
    return addr.getHostAddress();
  }


  /**
   * Get a description of the thread.
   */
  public String toString()
  {
    String str;
    String name = getName();

    if (idle)
    {
      str = new StringBuffer().append(name).append(": idle").toString();
    }
    else
    {
      str = new StringBuffer().append(name).append(": busy").toString();
    }

    return str;
  }

////////////////////////////////////////////////////////////////
// Proxy Support
////////////////////////////////////////////////////////////////

  /**
   * This method determines if a given HTTP method
   * contains a Niagara proxy request header.
   */
  public boolean isProxyRequest(RequestHeader header)
  {
    if (header.isProxyRequest())
    {
    //See if the target station name is specified.
      String target = header.getHeader("Niagara-Proxy-Station");
      if (target == null) return true;

    //Check to see if this station is the target
      String myname = ((Node) Sys.station()).getName();
      StringTokenizer st = new StringTokenizer(target, "+");
      while (st.hasMoreTokens())
      {
        if (st.nextToken().equalsIgnoreCase(myname))
          return false;
      }
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Services a proxy request.
   */
  public void serviceProxyRequest(RequestHeader header, InputStream in, OutputStream rawOut)
    throws IOException
  {
  //Proxy requests are answered with 400.
    THttpServletResponse resp = new THttpServletResponse(rawOut, header.getMajorVersion(), header.getMinorVersion());
    resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
    resp.completeResponse();
  }

////////////////////////////////////////////////////////////////
// Debugging
////////////////////////////////////////////////////////////////

  /**
   * Only trace if trace level is this.
   */
  public void trace(int level, String msg)
  {
    if (Sys.net().trace(level)) trace(msg);
  }

  public void trace(String msg)
  {
    synchronized (System.out)
    {
      System.out.print(getName());
      System.out.print(": ");
      System.out.println(msg);
    }
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  protected TServiceThread(ThreadGroup tg, int id)
  {
    super(tg, new StringBuffer().append("").append(id).toString());

    this.id = id;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static int threadCount = 0;

  private TWebServer server;

//Connection variables
  protected Socket conn;
  protected InputStream in;
  protected OutputStream out;
  protected RequestHeader header;

//Flag to handle shut down, and idle state
  private boolean alive = true;
  private boolean idle  = true;
  private boolean secureRedirect = false;

//Thread id
  private int id;

//Pooling attributes
  TServiceThread next;

  boolean extra = false;

} //class TServiceThread
