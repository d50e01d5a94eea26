/*
 * Serves the log-charting web pages: a selector applet page, a binary log list, a cache of posted
 * chart configurations, chart applet pages built from that cache, and saving, listing and
 * reopening chart property files. A client first fetches the log list, then posts its chosen
 * configuration to selectPost, which returns a numeric id. It then requests cacheConfig with that
 * id to get the chart page. Saved charts live as property files in a "charts" directory under the
 * project path. They are listed by saveList and rendered by saved. A background thread started by
 * the constructor drops cached configurations once their expiration passes.
 */
package tridium.web.cx;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tridium.foundation.Alert;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsUserSecurityMask;
import tridium.foundation.net.BrowserViewServlet;
import tridium.foundation.net.HttpServerUtil;
import tridium.foundation.net.TServlet;
import tridium.foundation.node.Node;
import tridium.foundation.util.TextUtil;
import tridium.log.Log;
import tridium.log.service.AccessServlet;
import tridium.nre.Nre;
import tridium.services.LogService;
import tridium.services.WebUiService;
import tridium.web.cx.selector.ChartConfig;
import tridium.web.cx.selector.LogSpec;
import tridium.web.html.HtmlWriter;
import tridium.web.html.ServerTagData;
import tridium.web.html.TemplateCallback;
import tridium.web.util.Lexicon;
import tridium.web.util.LexiconServlet;

/**
Chart/log servlet.
*/
public class ChartServlet 
  extends TServlet
  implements TemplateCallback, BrowserViewServlet, Runnable
{
  // constants
  public static final String CHART_JAR = "/tridium/web/chart.jar";
  public static final String SELECTOR_JAR = "/tridium/web/selector.jar";
  /**
   * Lifetime of a cached ChartConfig, added to Nre.ticks() when the config is posted.
   */
  public static final long EXPIRATION = 300000L;
  
  // fields
  private WebUiService service;
  /**
   * Seeded from the low 32 bits of the clock and incremented once per posted config, so ids from
   * one run are consecutive.
   */
  private int nextId = (int)System.currentTimeMillis(); // time base utid
  /**
   * Keyed by the Integer config id. Hashtable methods are synchronized, so request threads and the
   * cleanup thread can share it.
   */
  private Hashtable cache = new Hashtable(); // ChartConfig
  
////////////////////////////////////////////////////////////////
// BrowserView
////////////////////////////////////////////////////////////////
  
  /**
   * Servicable only for mode 9.
   */
  public int isServicable(Node node, int mode)
  {
    // Any mode other than 9 yields 0; mode 9 yields 16.
    if (mode != 9) return 0;
    return 16;
  }
  
  /**
   * Service the browser template.
   */
  public void serviceView(Node node, int mode, int category, String target, 
                          HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    // template
    service.writeTemplate(request, response, this, node, 30, 8);
  }
  
  /**
   * Template callback.
   */
  public void insert(HtmlWriter out, String tagData, Object obj)
  {
    // obj is cast to both Node and Log, so the template object must implement both or a
    // ClassCastException results.
    Node node = (Node)obj;
    Log log = (Log)obj;
    String tag = new ServerTagData(tagData).tag;
    if (tag.equals("applet") || tag.equals("content"))
    {
      // The "applet" and "content" tags both emit a one-series chart whose data comes from the
      // running log with this node's swid.
      String seriesUrl =  "/log/fetch?swid=" + node.getSwidString() +
                          "&content-type=application/x-tridium-chartseries";
      out.beginApplet("chart", "tridium.web.cx.pub.CxApplet", "/", "100%", "100%", CHART_JAR);
      out.writeParam("title", log.getDescription());
      out.writeParam("seriesCount", "1");
      out.writeParam("series0Url", seriesUrl);
      // Saving is offered to the applet only when the platform does not report a flash file
      // system.
      out.writeParam("saveEnabled", "" + !Nre.platform().isFlashFileSystem());
      out.endApplet();
    }      
    else if (tag.equals("name"))
      out.print(node.getName());
    else if (tag.equals("swid"))
      out.print(node.getSwidString());
    else if (tag.equals("description"))
      out.print(log.getDescription());
    else
      out.print("<!-- invalid tag \"" + tagData + "\" -->");
  }  
  
////////////////////////////////////////////////////////////////
// Servlet
////////////////////////////////////////////////////////////////
  
  /**
   * Service a request.
   */
  public void service(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    // Only one trailing slash is stripped, so "/log/" matches but "/log//" does not.
    String uri = getRequestURINoPrefix(request);
    if (uri.endsWith("/")) uri = uri.substring(0, uri.length()-1);
    try
    {
      // "/log", "/selector", "/savedList" and "/saved" match case-insensitively; the other routes
      // must match exactly.
      if      (uri.equalsIgnoreCase("/log") || uri.equalsIgnoreCase("/selector"))
        writeSelectorPage(request, response);
      else if (uri.equals("/loglist"))
        writeLogList(request, response);
      else if (uri.equals("/selectPost"))
        selectPost(request, response);
      else if (uri.equals("/cacheConfig"))
        writeCachedConfig(request, response);
      else if (uri.equals("/savePost"))
        savePost(request, response);
      else if (uri.equalsIgnoreCase("/savedList"))
        saveList(request, response);
      else if (uri.equalsIgnoreCase("/saved"))
        saved(request, response);
      else
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
    catch(Exception e)
    { 
      // Any exception from a handler, including bad input, raises an alert and is answered with
      // 404.
      Sys.alert(new Alert(4, "ChartServlet.service", "Error processing request: " + uri, e));
      response.sendError(HttpServletResponse.SC_NOT_FOUND); 
    }
  }
  
////////////////////////////////////////////////////////////////
// Selector
////////////////////////////////////////////////////////////////

  /**
   * Write the SelectorApplet page.
   */
  public void writeSelectorPage(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    // setup html writer
    String language = LexiconServlet.getLanguage(request);
    response.setContentType("text/html; charset=UTF-8");
    HtmlWriter out = new HtmlWriter(response.getWriter(), language);
    String title = Lexicon.make(language, getClass(), "chartServlet.properties").getText("logSelector");
    String userAgent = request.getHeader("User-Agent");
    // The writer's IE flag is set only when a User-Agent header exists and contains the tested
    // marker.
    if (userAgent != null && userAgent.indexOf("MSIE") != -1) out.isIE = true;
        
    // header
    out.print("<html><title>" + title + "</title>\n");
    out.print("<body bgcolor=\"8C8C8C\">");
    // The selector applet gets no parameters; it fetches the log list itself.
    out.beginApplet("selector", "tridium.web.cx.selector.SelectorApplet", "/", "100%", "100%", SELECTOR_JAR);
    out.endApplet();
    out.print("</body></html>");
  }
  
  /**
   * Write the log list.
   */
  public void writeLogList(HttpServletRequest request, HttpServletResponse response) throws Exception {
    try {
      // security
      String userName = request.getRemoteUser();
      // The mask for the remote user is passed to both index queries, so the list holds only logs
      // that mask admits.
      DsUserSecurityMask mask = service.session().security().getSecurityMask(userName);
  
      // gather list of available logs
      LogService logService = (LogService)Sys.service(3);
  
      Vector running = logService.getLocalLogIndex(mask);
      // If the archive index cannot be read, the list still goes out with running logs only.
      Vector archive;
      try
      {
        archive = logService.getArchiveLogIndex(mask);
      }
      catch (Exception e)
      {
        // archive index not available
        archive = new Vector();
      }
  
      int count = 0;
      // Sized for both indexes, so count ends equal to logs.length and no slot stays null.
      LogSpec[] logs = new LogSpec[running.size() + archive.size()];
  
      for (int i=0; i<running.size(); ++i)
      {
        AccessServlet.IndexEntry entry = (AccessServlet.IndexEntry)running.elementAt(i);
        logs[count++] = new LogSpec(entry.swid, entry.description, entry.isChartable, false);
        // Only running entries copy units into the axis label; nothing here sets one for archive
        // entries.
        if (entry.units != null) logs[count-1].axisLabel = entry.units;
      }
  
      for (int i=0; i<archive.size(); ++i)
      {
        AccessServlet.IndexEntry entry = (AccessServlet.IndexEntry)archive.elementAt(i);
        logs[count++] = new LogSpec(entry.swid, entry.description, entry.isChartable, true);
      }
  
      // write LogList binary format as octet stream
      response.setContentType("application/x-tridium-log-list");
      // Layout: an int count, then per log the UTF swid and description, the isArchive and
      // isChartable booleans in that order, and the UTF legend and axis labels. selectPost reads
      // the same layout.
      DataOutputStream out = new DataOutputStream(response.getOutputStream());
      out.writeInt(logs.length);
      for (int i=0; i<logs.length; ++i)
      {
        out.writeUTF(logs[i].swid);
        out.writeUTF(logs[i].description);
        out.writeBoolean(logs[i].isArchive);
        out.writeBoolean(logs[i].isChartable);
        // Null labels are written as "" for the legend and "?" for the axis, because writeUTF
        // cannot take null.
        out.writeUTF(logs[i].legendLabel == null ? "" : logs[i].legendLabel);
        out.writeUTF(logs[i].axisLabel == null ? "?" : logs[i].axisLabel);
      }
      out.flush();
    }
    catch (Exception e)
    {
      // Failures are only printed; the client may get a partial or empty body with no error
      // status.
      e.printStackTrace();
    }
  }

  /**
   * Handle POST from SelectorApplet which contains 
   * binary encoded ChartConfig.
   */
  public void selectPost(HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    // read body as octet stream
    DataInputStream in = new DataInputStream(request.getInputStream());
    
    // decode the chart config
    ChartConfig config = new ChartConfig();
    // Decodes the selector's layout: title, start and end strings, an int log count, then per log
    // the same six fields the log list writes.
    config.title = in.readUTF();
    config.start = in.readUTF();
    config.end   = in.readUTF();
    int logsize = in.readInt();
    // A negative count throws NegativeArraySizeException, which service turns into a 404.
    config.logs = new LogSpec[logsize];
    for (int i=0; i<logsize; ++i)
    {
      String swid = in.readUTF();
      String description = in.readUTF();
      boolean isArchive = in.readBoolean();
      boolean isChartable = in.readBoolean();
      config.logs[i] = new LogSpec(swid, description, isChartable, isArchive);
      config.logs[i].legendLabel = in.readUTF();
      config.logs[i].axisLabel = in.readUTF();
    }
    in.close();

    // add to cache
    synchronized(this) { config.id = new Integer(nextId++); }
    // The id is taken under the servlet's lock so concurrent posts never share one. The entry then
    // expires EXPIRATION ticks from now, e.g. posted at tick 1000 it expires at 301000.
    config.expiration = Nre.ticks() + EXPIRATION;
    cache.put(config.id, config);
    
    // send back the id as a plain/text HTTP body
    response.setContentType("text/plain");
    PrintWriter out = response.getWriter();
    // The client uses this id as the "id" query parameter of cacheConfig.
    out.println(config.id.toString());
  }

  /**
   * Write the CxApplet page based on cached ChartConfig.
   */
  public void writeCachedConfig(HttpServletRequest request, HttpServletResponse response) 
    throws Exception
  {
    // parse query string as ChartConfig id
    String idStr = (String)HttpServerUtil.parseQueryString(request.getQueryString()).get("id");
    // A missing or non-numeric id throws NumberFormatException here, which service reports as 404.
    Integer id = new Integer(Integer.parseInt(idStr));
    
    // get the cached config
    ChartConfig config = (ChartConfig)cache.get(id);
    if (config == null) 
    {
      // An expired or unknown id gets 410. A live entry is not removed when read, so it can be
      // rendered again until it expires.
      response.sendError(HttpServletResponse.SC_GONE); 
      return;
    }
    LogSpec[] logs = config.logs;
    
    // setup html writer
    String language = LexiconServlet.getLanguage(request);
    HtmlWriter out = new HtmlWriter(response.getWriter(), language);
    String userAgent = request.getHeader("User-Agent");
    if (userAgent != null && userAgent.indexOf("MSIE") != -1) out.isIE = true;
        
    // header
    out.print("<html><title>" + TextUtil.escapeXml(config.title) + "</title>\n");
    out.print("<body bgcolor=\"8C8C8C\">");
    out.beginApplet("chart", "tridium.web.cx.pub.CxApplet", "/", "100%", "100%", CHART_JAR);
    out.writeParam("title", TextUtil.escape(config.title));
    // Parameters are numbered series0 to seriesN-1 in the order the selector posted the logs.
    out.writeParam("seriesCount", logs.length);
    for(int i=0; i<logs.length; ++i)
      writeLogSpecParams(out, config, i, logs[i]);
    out.writeParam("saveEnabled", "" + !Nre.platform().isFlashFileSystem());
    out.endApplet();
    out.print("</body></html>");
  }
  
  /**
   * Write CxApplet parameters for a single LogSpec.
   */
  private final void writeLogSpecParams(HtmlWriter out, ChartConfig config, int i, LogSpec log)
  {
    // Archive logs are fetched from a different path than running logs. For example, an archive
    // log with swid S, start T and an empty end gives
    // "/archive/fetch?swid=S&content-type=application/x-tridium-chartseries&after=T".
    String prefix = log.isArchive ? "/archive/fetch?" : "/log/fetch?";
    String url = prefix + "swid=" + log.swid;
    url += "&content-type=application/x-tridium-chartseries";
    // start and end come from readUTF and are never null; an empty string leaves the bound off the
    // URL.
    if (config.start.length() > 0) url += "&after=" + config.start;
    if (config.end.length() > 0) url += "&before=" + config.end;
    String name = "series" + i;
    out.writeParam(name + "Url", url);
    out.writeParam(name + "Legend", TextUtil.escape(log.legendLabel));
    out.writeParam(name + "Axis", TextUtil.escape(log.axisLabel));
  }
  
////////////////////////////////////////////////////////////////
// Save
////////////////////////////////////////////////////////////////

  /**
   * Handle POST from CxApplet which contains 
   * binary encoded Properties with the chart
   * attributes to save.
   */
  public void savePost(HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    // read chart properties
    ObjectInputStream in = new ObjectInputStream(request.getInputStream())
    {
      protected Class resolveClass(ObjectStreamClass desc)
        throws IOException, ClassNotFoundException
      {
        // Only Properties, Hashtable and String are resolved; any other class in the stream fails
        // with InvalidClassException before it is loaded.
        String cn = desc.getName();
        if (!cn.equals(Properties.class.getName()) &&
            !cn.equals(Hashtable.class.getName()) &&
            !cn.equals(String.class.getName()))
          throw new InvalidClassException(cn, "Unexpected class in chart properties");
        return super.resolveClass(desc);
      }
    };
    // No response body is written on success; the client only sees the status.
    Properties props = (Properties)in.readObject();
    in.close();
        
    // get the charts directory from the project
    String path = Nre.platform().project() + "charts";
    // project() is concatenated directly with "charts", and the directory is created on first
    // save.
    File dir = new File(path);
    if (!dir.exists()) dir.mkdirs();

    // save to the file
    String filename = TextUtil.escape(props.getProperty("title")) + ".chart";
    // The file name is the escaped title plus ".chart", so saving the same title again overwrites
    // the earlier file.
    File file = new File(dir, filename);
    FileOutputStream out = new FileOutputStream(file);
    // Written in standard properties format, which saved reads back with Properties.load.
    props.save(out, "Saved Chart Properties");
    out.close();
  }

  /**
   * List the previously saved charts.
   */
  public void saveList(HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    // get list of files from the charts directory
    String path = Nre.platform().project() + "charts";
    String[] names = new File(path).list();
    // list() returns null when the directory is missing or unreadable; the page then shows an
    // empty list.
    if (names == null) names = new String[0];
    
    // strip off .chart and build HREF
    String title = Lexicon.make(request, getClass(), "chartServlet.properties").getText("savedCharts");
    response.setContentType("text/html; charset=UTF-8");
    HtmlWriter out = new HtmlWriter(response.getWriter());
    out.print("<html><title>" + title + "</title><body>\n");
    out.print("<h1>" + title + "</h1><hr>");
    out.print("<ul>\n");
    for(int i=0; i<names.length; ++i)
    {
      String name = names[i];
      if (name.endsWith(".chart"))
      {        
        // Strips ".chart" and reverses the escape applied in savePost to show the original title.
        String label = TextUtil.unescape(name.substring(0, name.length()-".chart".length()));
        // The raw file name becomes the query string, which saved uses as the file name.
        out.print("<li><a href=\"/chart/saved?" + name + "\">" + 
                  TextUtil.escapeXml(label) + "</a></li>");
      }
    }
    out.print("</ul>\n");
    out.print("<hr></body></html>");
    out.flush();
  }
  
  /**
   * Display the specified saved chart.
   */
  public void saved(HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    // extract query string from the request
    String filename = request.getQueryString();
    
    // lookup the filename in the charts directory
    String path = Nre.platform().project() + "charts";
    File dir = new File(path);
    // A request with no query string passes null as the child name, and File throws
    // NullPointerException, which ends as a 404.
    File file = new File(dir, filename); 
    if (!file.exists()) { response.sendError(HttpServletResponse.SC_NOT_FOUND); return; }
    // only files directly inside the charts directory may be read
    File parent = file.getCanonicalFile().getParentFile();
    // The canonical parent must equal the canonical charts directory. A name such as "../x.chart"
    // or "sub/x.chart" resolves elsewhere and gets 404.
    if (parent == null || !parent.equals(dir.getCanonicalFile())) { response.sendError(HttpServletResponse.SC_NOT_FOUND); return; }
    
    // load the file into a properties
    FileInputStream in = new FileInputStream(file);
    Properties p = new Properties();
    p.load(in);
    in.close();

    // setup html writer
    String language = LexiconServlet.getLanguage(request);
    response.setContentType("text/html; charset=UTF-8");
    HtmlWriter out = new HtmlWriter(response.getWriter(), language);
    String userAgent = request.getHeader("User-Agent");
    if (userAgent != null && userAgent.indexOf("MSIE") != -1) out.isIE = true;
        
    // header
    out.print("<html><title>" + TextUtil.escapeXml(TextUtil.unescape(filename)) + "</title>\n");
    out.print("<body bgcolor=\"8C8C8C\">");
    out.beginApplet("chart", "tridium.web.cx.pub.CxApplet", "/", "100%", "100%", CHART_JAR);

    // Every stored property becomes an applet parameter, in Properties key order. Only title, Axis
    // and Legend values are re-escaped, matching how writeCachedConfig escapes those fields.
    for(Enumeration en = p.keys(); en.hasMoreElements(); )
    {
      String key = (String)en.nextElement();
      String val = p.getProperty(key);
      if (key.equals("title") || key.endsWith("Axis") || key.endsWith("Legend"))
        val = TextUtil.escape(val);
      out.writeParam(key, val);
    }
    out.endApplet();
    out.print("</body></html>");
  }  

////////////////////////////////////////////////////////////////
// Runnable
////////////////////////////////////////////////////////////////
  
  /**
   * Background thread to clean expired charts from the cache.
   */
  public void run()
  {
    // The loop has no exit; an interrupt only skips the current sweep.
    while(true)
    {
      try
      {
        Thread.sleep(10000L);
        long lim = Nre.ticks();
        // Enumerating a clone lets entries be removed from the live cache without disturbing the
        // enumeration, and lets concurrent puts proceed.
        for(Enumeration en = ((Hashtable)cache.clone()).elements(); en.hasMoreElements();)
        {
          ChartConfig c = (ChartConfig)en.nextElement();
          // An entry is removed on the first sweep after its expiration, so it can outlive
          // EXPIRATION by up to one 10000 ms sleep plus sweep time.
          if ((c.expiration <= lim))
          {
            cache.remove(c.id);
          }
        }
      }
      catch(InterruptedException e) {}
    }
  }
  
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public ChartServlet(WebUiService service)
  {
    this.service = service;
    // Field initializers have already created the cache before this thread starts sweeping it.
    new Thread(this, "ChartCache").start();
  }
  
  
}
