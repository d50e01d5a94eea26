package tridium.foundation.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tridium.foundation.Alert;
import tridium.foundation.Sys;
import tridium.nre.Nre;
import tridium.nre.net.UnsupportedProtocolException;
import tridium.nre.util.NreTextUtil;

/**
 *  A lean HTTP server which listens on a plain and/or secure port and
 *  hands each connection to a thread from its service thread pool.
 */
public class TWebServer {

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  /**
   *  Server info string returned in HTTP response header.
   */
  public static final String SERVER_INFO = "Niagara Web Server/1.1";

  /**
   *  Size of listen backlog for socket.
   */
  public static final int BACKLOG_SIZE = 20;

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   *  Constructor with default port of 80.
   */
  public TWebServer()
  {
    this(80);
  }
  
  /**
   *  Constructor with specified port.
   */
  public TWebServer(int port)
  {
    // A port of -1 means start() opens no standard listener.
    this.port = port;
    servlets  = new Hashtable(10);
  }

////////////////////////////////////////////////////////////////
// Port
////////////////////////////////////////////////////////////////

  public void setPort(int newPort) { port = newPort; }

  /**
   * securePort stays -1 unless set here; -1 means no secure listener, and plain connections are
   * then never flagged for secure redirect.
   */
  public void setSecurePort(int newPort) { securePort = newPort; }

////////////////////////////////////////////////////////////////
// Servlet API
////////////////////////////////////////////////////////////////

  /**
   *  Get the servlet context.
   */
  public ServletContext getServletContext()
  {
    // Created on first use, then shared by every servlet this server configures.
    if (context == null) context = new TServletContext(this);
    return context;
  }

  /**
   *  Register the specified servlet at the specified URI.  The initial
   *  "/" if it exists before name is removed.
   *
   *  @throws ServletException if a servlet is already registered at that
   *    URI and allowReplace is false.
   */
  public void registerServlet(String name, Servlet servlet, boolean allowReplace)
    throws ServletException
  {
    // Names are normalized so "/foo" and "foo" share one key; getServlet and unregisterServlet
    // apply the same rule.
    name = fixServletName(name);
    ServletRec r = (ServletRec)servlets.get(name);
    if (r != null)
    {
      if (allowReplace==false)
        throw new ServletException("Duplicate servlet name: " + name);
      // The replaced record is destroyed before the new one is stored; this does nothing if its
      // servlet was never created.
      r.destroy();
    }
    servlets.put(name, new ServletRec(name, servlet));
  }

  /**
   *  Register the specified servlet class name at the specified URI.
   *  The servlet won't be created until it is used. The initial "/" if
   *  it exists before name is removed.
   *
   *  @throws ServletException if a servlet is already registered at that
   *    URI and allowReplace is false.
   */
  public void registerServlet(String name, String servletClassName, boolean allowReplace)
    throws ServletException
  {
    name = fixServletName(name);
    ServletRec r = (ServletRec)servlets.get(name);
    if (r != null)
    {
      if (allowReplace==false)
        throw new ServletException("Duplicate servlet name: " + name);
      r.destroy();
    }
    // This record creates its servlet only on the first getServlet call.
    servlets.put(name, new ServletRec(name, servletClassName));
  }

  /**
   *  Unregister the servlet at the specified URI. The initial "/" if
   *  it exists before name is removed.
   */
  public void unregisterServlet(String name)
  {
    name = fixServletName(name);
    // The servlet is removed without calling destroy, unlike a replacement in registerServlet.
    servlets.remove(name);
  }

  /**
   *  Get the servlet at the specified URI.  Return null if no servlet
   *  registered at that URI.
   */
  public Servlet getServlet(String name)
  {
    name = fixServletName(name);
    ServletRec r = (ServletRec)servlets.get(name);
    if (r == null) return null;
    return r.getServlet();
  }

  /**
   *  Get the names of all servlets registered in this web server.
   */
  public Enumeration getServletNames()
  {
    return servlets.keys();
  }

  /**
   *  Strip out the initial "/" or "\" if it exists before name.
   */
  private final String fixServletName(String name)
  {
    // Only one leading separator is removed, so "//a" becomes "/a".
    if (name.startsWith("/") || name.startsWith("\\"))
      name = name.substring(1);
    return name;
  }

////////////////////////////////////////////////////////////////
// Document Directory
////////////////////////////////////////////////////////////////

  /**
   *  Get document root directory name.
   */
  public String getDocumentRoot() { return docRoot; }

  /**
   *  Set document root directory name.
   */
  public void setDocumentRoot(String docRoot)
  {
    this.docRoot = docRoot;

    // fix up file separators - slash -> File.separatorChar
    this.docRoot = this.docRoot.replace('/', File.separatorChar);

    // if string ends with backslash, strip it off
    if (this.docRoot != null && this.docRoot.length() > 0 &&
        this.docRoot.charAt(this.docRoot.length()-1) == '\\')
      this.docRoot = this.docRoot.substring(0, this.docRoot.length()-1);
  }

////////////////////////////////////////////////////////////////
// Authentication
////////////////////////////////////////////////////////////////

  /**
   *  Get the authentication callback object.
   */
  public Authenticator getAuthenticator() { return authenticator; }

  /**
   *  Set the authentication callback object.
   */
  public void setAuthenticator(Authenticator a) { this.authenticator = a; }

////////////////////////////////////////////////////////////////
// Web Server Management
////////////////////////////////////////////////////////////////

  /**
   *  This call starts the server listening on the socket. 
   */
  public void start() 
  { 
    // The default is 16 threads on VxWorks or QNX and 200 elsewhere; the webServer.threadPoolSize
    // property overrides both.
    int threadPoolSize;
    if (Nre.platform().isVxWorks() ||
        System.getProperty("os.name").toLowerCase().startsWith("qnx"))
      threadPoolSize = Sys.getSystemPropertyInt("webServer.threadPoolSize", 16);
    else
      threadPoolSize = Sys.getSystemPropertyInt("webServer.threadPoolSize", 200);
    threadPool = new ServiceThreadPool(threadPoolSize, this); 
    // Public lists are loaded before any listener starts, so the first requests already see them.
    loadPublic(); 
    // Set before the threads start, because ServerLoop.run loops only while alive is true.
    alive = true; 
    if (securePort != -1) {
      secureLoop = new ServerLoop(true);
      new Thread(secureLoop, "SecureWebServer").start();
    }
    if (port != -1) {
      standardLoop = new ServerLoop(false);
      new Thread(standardLoop, "WebServer").start();
    }
  } 

  /**
   *  This call closes the server sockets, shuts down the thread pool
   *  and destroys all registered servlets.
   */
  public void stop() 
  { 
    if (!alive) return;
    // Clearing alive first means that once the socket close below makes accept() throw, each loop
    // exits after its retry pause instead of reopening.
    alive = false; 
    // Dropped so that the next start's loadPublic builds fresh lists instead of adding to these.
    publicDirs = null;
    publicPaths = null;
    try { if (server != null) server.close(); } catch (Exception e){}
    server = null;
    standardLoop = null;
    try { if (secureServer != null) secureServer.close(); } catch (Exception e){}
    secureServer = null;
    secureLoop = null;
    // The pool is shut down before servlets are destroyed.
    threadPool.shutdown();
    Enumeration e=servlets.elements();
    while (e.hasMoreElements())
    {
      ServletRec r = (ServletRec)e.nextElement();
      // One failing destroy does not stop the remaining servlets from being destroyed.
      try { r.destroy(); } catch (Exception ex) { /* do nothing */ }
    }
    servlets.clear();
  }

  public void dumpStatus(PrintWriter p)
  {
    p.println("  Active threads  : " + threadPool.activeCount());
    p.println("  Created threads : " + threadPool.getCreatedThreadCount());
    p.println("  Replaced threads: " + threadPool.getReplacedThreadCount());
    p.println("  Servlets:");
    Enumeration e=servlets.elements();
    while (e.hasMoreElements())
    {
      ServletRec r = (ServletRec)e.nextElement();
      p.println("    " + r.name + ": " + r.className);
    }
  }

////////////////////////////////////////////////////////////////
// Simple Security
////////////////////////////////////////////////////////////////

  /**
   *  Load public files directories.
   */
  public void loadPublic()
  {
    try
    {
      // security.properties is read from the project directory; if it is missing, the public lists
      // are left as they are.
      String file = Nre.platform().project() + "security.properties";
      File f = new File(file);
      if (!f.exists())
        return;

      FileInputStream fin = new FileInputStream(f);
      Properties props = new Properties();
      props.load(fin);                                             
      fin.close();

      // Directory Names
      String s = props.getProperty("public.dirs");
      if (s != null)
      {
        s = s.trim();
        StringTokenizer st = new StringTokenizer(s, ";");
        // An existing Vector is kept, so entries are added to those already present.
        if (st.hasMoreTokens() && publicDirs == null) 
          publicDirs = new Vector(2);
        while(st.hasMoreTokens()) 
        {
          // Separators become '/' and a trailing '/' is added, e.g. "web\docs" becomes
          // "web/docs/". The prefix test in isFilePublic then matches only whole directories, so
          // "a/b/" does not match "a/bc/x".
          s = st.nextToken().trim().replace(File.separatorChar, '/');
          if (s.length() == 0) continue;
          if (s.charAt(s.length()-1) != '\\' &&
              s.charAt(s.length()-1) != '/') s = s + "/";
          publicDirs.addElement(s);
        }
      }

      // Paths
      s = props.getProperty("public.paths");
      if (s != null)
      {
        s = s.trim();
        StringTokenizer st = new StringTokenizer(s, ";");
        if (st.hasMoreTokens() && publicPaths == null) 
          publicPaths = new Vector(2);
        while (st.hasMoreTokens())
        {
          s = st.nextToken().trim().replace(File.separatorChar, '/');
          if (s.length() == 0) continue;
          if (s.charAt(s.length()-1) == '\\' &&
              s.charAt(s.length()-1) == '/') s = s.substring(0, s.length()-1);
          // Stored lowercase to match the lowercased URI in isPathPublic.
          publicPaths.addElement(NreTextUtil.toLowerCase(s));
        }
      }

      // Paths: Recursion
      s = props.getProperty("public.paths.recursive");
      if (s != null)
      {
        s = s.trim();
        // This property can only turn recursion on; it is never turned off here.
        if (s.equalsIgnoreCase("true"))
          publicPathsAreRecursive = true;
      }
    }
    catch(Exception e)
    {
      // Any failure is printed and ignored; entries added before the failure remain.
      e.printStackTrace();
    }
  }

  /**
   *  Get array of public directory Strings.
   */
  public String[] getPublicDirectories()
  {
    if (publicDirs == null)
      return new String[0];
    // Vector methods lock the Vector itself, so holding that lock keeps size and copy consistent
    // with concurrent adds.
    synchronized(publicDirs)
    {
      String[] array = new String[publicDirs.size()];
      publicDirs.copyInto(array);
      return array;
    }
  }

  /**
   *  Add a new public directory.
   */
  public void addPublicDirectory(String addDir)
  {
    if (addDir == null)
      return;

    addDir = addDir.trim().replace(File.separatorChar, '/');
    if (addDir.length() == 0)
      return;

    if (publicDirs == null) 
      publicDirs = new Vector(2);
    if (addDir.charAt(addDir.length()-1) != '\\' &&
        addDir.charAt(addDir.length()-1) != '/') 
      addDir = addDir + "/";

    // Duplicates are detected ignoring case.
    for(int i=0; i<publicDirs.size(); i++)
      if (((String)publicDirs.elementAt(i)).equalsIgnoreCase(addDir))
        return;
    publicDirs.addElement(addDir);
  }

  /**
   *  Return if file is public. 
   */
  public boolean isFilePublic(String fullPath)
  {
    if (publicDirs == null || publicDirs.size() == 0)
      return false;

    // Both sides are lowercased, so the match ignores case; entries use '/', so fullPath must too.
    fullPath = NreTextUtil.toLowerCase(fullPath);
    for(int i = 0; i < publicDirs.size(); ++i)
      if (fullPath.startsWith(NreTextUtil.toLowerCase((String)publicDirs.elementAt(i))))
        return true;
    return false;
  }

  /**
   *  Get array of public path Strings.
   */
  public String[] getPublicPaths()
  {
    if (publicPaths == null)
      return new String[0];
    synchronized(publicPaths)
    {
      String[] array = new String[publicPaths.size()];
      publicPaths.copyInto(array);
      return array;
    }
  }

  /**
   *  Add a new public path.
   */
  public void addPublicPath(String addDir)
  {
    if (addDir == null)
      return;

    addDir = addDir.trim().replace(File.separatorChar, '/');
    if (addDir.length() == 0)
      return;

    if (publicPaths == null) 
      publicPaths = new Vector(2);

    if (addDir.charAt(addDir.length()-1) == '\\' &&
        addDir.charAt(addDir.length()-1) == '/')
      addDir = addDir.substring(0, addDir.length()-1);

    for(int i=0; i<publicPaths.size(); i++)
      if (((String)publicPaths.elementAt(i)).equalsIgnoreCase(addDir))
        return;

    publicPaths.addElement(NreTextUtil.toLowerCase(addDir));
  }

  /**
   *  Return if path is public.
   */
  public boolean isPathPublic(String uri)
  {
    if (publicPaths == null || publicPaths.size() == 0)
      return false;

    uri = NreTextUtil.toLowerCase(uri);
    for(int i = 0; i < publicPaths.size(); ++i)
    {
      String s = (String)publicPaths.elementAt(i);
      // An exact match is always public. A prefix match needs the recursive flag and a '/'
      // boundary: "/app" matches "/app/x" but not "/apple". charAt is in range because startsWith
      // without equals means the URI is longer.
      if (    uri.equals(s) 
        || (uri.startsWith(s) && publicPathsAreRecursive
            && (s.endsWith("/") || uri.charAt(s.length()) == '/')) ) 
        return true;
    }
    return false;
  }

////////////////////////////////////////////////////////////////
// HTML Reports
////////////////////////////////////////////////////////////////

  /**
   *  Print HTML page to the specified PrintWriter with a summary of the
   *  web status.
   */
  public void statusSummaryHtml(java.io.PrintWriter p)
  {
    p.print("<html>\n");
    p.print("<head>\n");
    p.print("  <title>Web Server Status</title>\n");
    p.print("  <style type=\"text/css\">\n");
    p.print("  td\n");
    p.print("  {\n");
    p.print("    font: normal 12px Tahoma;\n");
    p.print("  }\n\n");
    p.print("  .section\n");
    p.print("  {\n");
    p.print("    margin-top: 25px;\n");
    p.print("    padding: 4px;\n");
    p.print("    font: bold 11px Tahoma;\n");
    p.print("    border: solid 1px black;\n");
    p.print("    background: #8fd0f3;\n");
    p.print("  }\n");
    p.print("  </style>\n");
    p.print("<head>\n<body>\n");
    p.print("<div style='font: bold 12pt Tahoma;'>");
    p.print("Webserver Status Summary");
    p.print("</div>\n");
    threadPool.statusSummaryHtml(p);
    p.print("</body>\n");
    p.print("</html>\n");
  }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  /**
   *  Service web request command.
   */
  public void webCommand(
    HttpServletRequest request, HttpServletResponse response, Hashtable params) 
    throws IOException
  {
    if (params.get("disconnect")!= null)
    { 
      Object value = params.get("disconnect");
      if (value==null) { response.sendError(HttpServletResponse.SC_NOT_FOUND); return; }
      String ip = null;
      if (value instanceof String)
        ip = (String)value;
      else if (value instanceof String[])
        ip = ((String[])value)[0];
      else
      {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
        return;
      }
      // "*" disconnects every client; otherwise the value is one client IP, taken from the first
      // element when it is an array.
      if (ip.equals("*"))
        threadPool.disconnectAll();
      else
        threadPool.disconnect(ip);
      // After a disconnect, the client is sent back to the status page.
      response.sendRedirect("/prism/webserver");
    }
    else response.sendError(HttpServletResponse.SC_NOT_FOUND);
  }

////////////////////////////////////////////////////////////////
// ServerLoop
////////////////////////////////////////////////////////////////

  /**
   *  The ServerLoop houses the listener socket.  It accepts and 
   *  dispatches connections to threads in the ThreadPool.
   */
  public class ServerLoop implements Runnable
  {
    public ServerLoop(boolean secure)
    {
      this.secure = secure;
    }

    public void run()
    {
      ServerSocket mySocket = null;
      String message = secure ? "Cannot open secure web server socket." :
                                "Cannot open web server socket.";
      // we enter a loop to ensure that the web server is restarted
      // if we get a socket error - just re-listen on the socket
      while(alive)
      {
        try
        {
          // close existing server socket if we have one
          if (mySocket != null)
          { 
            // The previous listener is closed first so the port is free to bind again.
            try { mySocket.close(); } catch(Exception e){}
          }

          // open a new listen socket and store in 'this'
          if (secure)
            mySocket = (secureServer = Nre.socket().createServer("ssl", securePort, BACKLOG_SIZE));
          else
            mySocket = (server = Nre.socket().createServer("tcp", port, BACKLOG_SIZE));
  
          // Runs until alive is cleared or accept throws; the outer catches then decide whether to
          // reopen.
          while(alive)
          {
            // wait for a connection to the socket
            Socket socket = mySocket.accept();
            
            if (Sys.net().trace(1))
              System.out.println("WebServer: new connection from: " + 
                                 socket.getInetAddress().getHostAddress());

            // get another thread from thread pool
            TServiceThread ts = threadPool.getServiceThread();
            // When the pool has no free thread, the client gets a 503 with an empty body and the
            // socket is closed rather than queued.
            if (ts == null)
            { 
              PrintStream out = new PrintStream(socket.getOutputStream());
              out.print("HTTP/1.1 503 Server Too Busy\r\n");
              out.print("Content-Length: 0\r\n");
              out.print("\r\n");
              out.flush();
              try { socket.close();} catch(Exception e) {}
            }
            else 
            {
              // Plain connections are flagged for redirect only when a secure port is configured.
              ts.setSecureRedirect( (!secure && (securePort != -1)) );
              ts.setConnection(socket);
            }
          }
        }
        catch(java.net.BindException e)
        {
          // just sleep for a little bit and try again
          Sys.alert(new Alert(4, "ServerLoop.run", message, e));
          // Bind failures, such as the port being in use, are retried every 10 seconds.
          try { Thread.sleep(10000); } catch(Exception e2){}
        }
        catch(UnsupportedProtocolException e)
        {
          // Without SSL support, the secure port is cleared so plain connections stop being
          // flagged for redirect, and this loop ends without retrying.
          if (secure) securePort = -1;
          Sys.alert(new Alert(4, "ServerLoop.run", "Cannot open secure web server socket.", e));
          break;
        }
        catch(Throwable e)
        {
          // All other errors are retried after 5 seconds; stop() closing the socket also lands
          // here.
          Sys.alert(new Alert(4, "ServerLoop.run", message, e));
          // if we get an unexpected socket error, just pause for a few
          // seconds and retry to run in a loop
          try { Thread.sleep(5000); } catch(Exception e2){}
        }
      }
      String s = secure ? "Secure web server stopped." : "Web server stopped.";
      Sys.alert(new Alert(1, "ServerLoop.run", s));
    }
    
    ////////////////////////////////////////////////////////////////
    // Attributes
    ////////////////////////////////////////////////////////////////
    
    private boolean secure;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  public static boolean dumpRequests  = false;
  public static boolean dumpFiles     = false;
  public static boolean dumpResponses = false;

  private ServerLoop standardLoop;
  private ServerSocket server = null;
  private int port = -1;
  private ServerLoop secureLoop;
  private ServerSocket secureServer = null;
  private int securePort = -1;

  private ServiceThreadPool threadPool;
  private Hashtable servlets;
  private ServletContext context;
  private Servlet defaultServlet;
  private String docRoot;
  private Authenticator authenticator;

  /**
   * Filled in lazily by isLocalServer.
   */
  private String[] localHostNames;

  public void addLocalHostName(String hostName)
  {
    // Passing our own port makes isLocalServer build localHostNames first, so the array exists
    // before it is copied. A name that already matches is not added again.
    if (isLocalServer(hostName, port)) return;
    String[] a = new String[localHostNames.length+1];
    System.arraycopy(localHostNames, 0, a, 0, localHostNames.length);
    a[localHostNames.length] = hostName;
    localHostNames = a;
  }

  public boolean isLocalServer(String hostIp, int port)
  {
    // Any other port is never local, whatever the host.
    if (this.port != port) return false;

    // build up array of my hostnames
    if (localHostNames == null)
    {
      String n3 = null;
      String n4 = null;
      try
      {
        InetAddress addr = Nre.platform().getLocalHost();
        n3 = addr.getHostName();
        n4 = addr.getHostAddress();
      }
      catch(Exception e)
      {
        // These fallback names are used if the local host lookup throws.
        n3 = "localhost";
        n4 = "127.0.0.1";
      }

      localHostNames = new String[] { n3, n4 };
    }

    // check if hostIp matches any of my hostnames
    for(int i=0; i<localHostNames.length; ++i)
      if (localHostNames[i].equalsIgnoreCase(hostIp))
        return true;

    return false;
  }

  /**
   *  Set the default servlet.
   */
  public void setDefaultServlet(Servlet servlet) throws ServletException
  {
    defaultServlet = servlet;
    // The default servlet is initialized right away, unlike registered servlets.
    defaultServlet.init( new TServletConfig(getServletContext()) );
  }

  /**
   *  Get the default servlet.
   */
  public Servlet getDefaultServlet() { return defaultServlet; }

  /**
   *  ServletRec is a HashEntry for servlet hash table.
   */
  public class ServletRec
  {
    public ServletRec(String name, Servlet servlet)
    {
      this.name      = name;   
      this.servlet   = servlet;
      // The class name is stored so dumpStatus can list records built from an instance.
      this.className = servlet.getClass().getName();
      this.isTServlet = servlet instanceof TServlet;
    }
    
    public ServletRec(String name, String className)
    {
      this.name = name;
      this.className = className;
    }

    public String getName() { return name; }
    
    public Servlet getServlet() 
    {
      if (servlet != null)
      {
        try
        {
          // init runs once. If it fails, initialized stays false so the next call retries, and the
          // servlet is still returned.
          if (initialized == false)
          {
            servletConfig = new TServletConfig(getServletContext());
            servlet.init(servletConfig);
            initialized = true;
          }
          return servlet;
        }
        catch (Exception e)
        {
          e.printStackTrace(System.out);
          ex = e;
        }
        return servlet;
      }
      try
      {
        // A failure leaves servlet null, so each later call tries again; ex keeps the error.
        servlet       = (Servlet)Class.forName(className).newInstance();
        isTServlet    = servlet instanceof TServlet;
        servletConfig = new TServletConfig(getServletContext());
        servlet.init(servletConfig);
        initialized = true;
      } 
      catch (Exception e)
      {  
        e.printStackTrace(System.out);
        ex = e;
        servlet = null;
      }
      return servlet;
    }

    public ServletConfig getServletConfig() { return servletConfig; }

    public boolean isInError() { return ex != null; } 
    
    public boolean isTServlet() { return isTServlet; }

    public void destroy()
    {
      if (servlet == null) return;
      try
      {
        servlet.destroy();
      }
      catch(Exception e) { /* do nothing */ }
      // After destroy, a later getServlet builds a new instance from className.
      servlet = null;
    }

    private String name;
    private String className;
    private Servlet servlet;
    private TServletConfig servletConfig;
    private boolean isTServlet;
    private Throwable ex;
    private boolean initialized = false;
  }

  private Vector publicDirs;
  private Vector publicPaths;
  private boolean publicPathsAreRecursive = false;
  private boolean alive = true;
}
