package tridium.services;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tridium.foundation.Alert;
import tridium.foundation.Service;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.net.LoginServlet;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeInfo;
import tridium.nre.LicenseException;
import tridium.nre.Nre;
import tridium.nre.ResourceAndContent;
import tridium.web.alarm.AlarmServlet;
import tridium.web.command.CommandServlet;
import tridium.web.cx.ChartServlet;
import tridium.web.gx.GxServlet;
import tridium.web.html.HtmlWriter;
import tridium.web.html.Template;
import tridium.web.html.TemplateCallback;
import tridium.web.schedule.ScheduleServlet;
import tridium.web.status.StatusServlet;
import tridium.web.text.TextServlet;
import tridium.web.util.LexiconServlet;
import tridium.web.util.SpecialServlet;

/**
 * WebUiService registers the web servlets of the station,
 * and provides the rudimentary HTML generation support for web page responses.
 */
public class WebUiService extends Service
{

public int getServiceType() { return 7; }


//////////////////////////////////////////////////////////////////////////////////////
// Service Initialization
//////////////////////////////////////////////////////////////////////////////////////


/**
 * StartService
 *
 * OVERRIDE
 */
  public void initService()
  {
    // A missing webUi license raises an exception here, before any servlet is registered, so none
    // of them are installed.
    try 
    {
      // check license
      Nre.license().checkFeature("webUi");

      // text servlet
      textServlet = new TextServlet(this);
      Sys.net().registerServlet("text", textServlet, false);
      Sys.net().registerBrowserViewServlet(textServlet);

      // gx servlet
      gxServlet = new GxServlet(this);
      Sys.net().registerServlet("gx", gxServlet, false);
      Sys.net().registerBrowserViewServlet(gxServlet);

      // cx servlets
      chartServlet = new ChartServlet(this);
      Sys.net().registerServlet("chart", chartServlet, false);
      Sys.net().registerBrowserViewServlet(chartServlet);

      // schedule servlet
      schedServlet = new ScheduleServlet(this);
      Sys.net().registerServlet("sched", schedServlet, false);
      Sys.net().registerBrowserViewServlet(schedServlet);

      // status servlet
      statusServlet = new StatusServlet("status", this);
      Sys.net().registerServlet("status", statusServlet, false);

      // alarm servlet
      alarmServlet = new AlarmServlet(this);
      Sys.net().registerServlet("alarm", alarmServlet, false);

      // command servlet
      commandServlet = new CommandServlet(this);
      Sys.net().registerServlet("command", commandServlet, false);

      // lexicon servlet
      lexiconServlet = new LexiconServlet(this);
      Sys.net().registerServlet("lexicon", lexiconServlet, false);
    
      // special servlet
      specialServlet = new SpecialServlet(this);
      Sys.net().registerServlet("_special_", specialServlet, false);
    
      // login servlet
      LoginServlet loginServlet = new LoginServlet();
      Sys.net().registerServlet("login", loginServlet, false);
    
      // pda user agents
      loadPdaUserAgents();
    }
    
    catch (LicenseException e) { Sys.alert(new Alert(4, this, e.getMessage())); }
    catch (Exception e) { Sys.alert(new Alert(4, this, "Failed to initialize", e)); }
  }
  
  private final void loadPdaUserAgents()
  {
    try
    {
      // read user agents file
      String uaMarker = "#";
      String home     = Nre.platform().home();

      // The path is formed by direct concatenation, so the platform home is expected to end with a
      // separator.
      File file = new File(home + "nre/lib/pdaUserAgents.txt");
      Vector v  = new Vector();

      // If the file is absent, pdaUserAgents keeps its empty initial array, and no request is then
      // treated as a PDA.
      if (file.exists())
      {
        // read file and eliminate blanks and comments
        BufferedReader in = new BufferedReader(new FileReader(file));
        String line;
        while ((line = in.readLine()) != null)
        {
          String attr = line.trim();
          if (attr.length() == 0) continue;
          // Lines starting with '#' are comments. Trimming first means an indented '#' also
          // counts.
          if (attr.startsWith(uaMarker)) continue;
          v.addElement(attr);
        }
        // The reader is closed only on the normal path. If a read throws, the stream stays open.
        in.close();

        // build array
        pdaUserAgents = new String[v.size()];
        v.copyInto(pdaUserAgents);
      }
    }

    catch (Exception e)
    {
      e.printStackTrace();
      System.out.println("GxServlet<init>: Cannot load gx.properties");
    }
  }

/**
 * StopService
 *
 * OVERRIDE
 */
  public void stopService()
  {
  }

//////////////////////////////////////////////////////////////////////////////////////
// Web Page Template
//////////////////////////////////////////////////////////////////////////////////////


/**
 * Write out a page using the configured template.  The use of the template
 * is determined by, in order of precedence:
 *   - template file from the indexed property on this node
 *   - template file from the same indexed property on this WebUiService
 *   - default template from this WebUiService
 */
public void writeTemplate(HttpServletRequest req,
                          HttpServletResponse res,
                          TemplateCallback callback,
                          Node node,
                          int nodeTemplateIndexUrl,
                          int serviceTemplateIndexUrl) throws IOException
{
  // HTML writer
  res.setContentType("text/html; charset=UTF-8");
  String language = LexiconServlet.getLanguage(req);
  boolean isPda = isPda(req);
  HtmlWriter writer = new HtmlWriter(res.getWriter(), language, isPda);

  // detect Internet Explorer
  String userAgent = req.getHeader("User-Agent");
  // A User-Agent containing "MSIE" marks the writer for Internet Explorer handling.
  if (userAgent != null && userAgent.indexOf("MSIE") != -1) writer.isIE = true;

  // generate html
  try
  {
    // lookup template url
    DsUrl templateUrl = null;

    // get template from node if specified
    if (nodeTemplateIndexUrl >= 0)
    templateUrl = (DsUrl)node.get(nodeTemplateIndexUrl);

    // if not valid, lookup from service host
    if ((templateUrl == null || templateUrl.isNull()) && serviceTemplateIndexUrl >= 0)
    templateUrl = (DsUrl)get(serviceTemplateIndexUrl);

    // if not valid then use default
    if (templateUrl == null || templateUrl.isNull())
    templateUrl = (DsUrl)get(DEFAULT_TEMPLATE_URL);

    // generate
    writeFromTemplate(writer, templateUrl, callback, node);        
  }
  catch (Exception e)
  {
    Sys.alert(new Alert(4, this, "Could not generate from template", e));
    // The error page is written to the same writer, which may already hold part of the template
    // output.
    writer.writeHeader(node.getSwidString());
    writer.println("ERROR: Invalid template: "+e);
    writer.writeFooter();
  }
  
  // flush the page
  writer.flush();
}


/**
 * Helper to write an HTML page using the specied template
 */
public void writeFromTemplate(HtmlWriter writer, DsUrl templateUrl, TemplateCallback callback, Object swidObj)
throws Exception
{
  // make sure template is configured
  if (templateUrl.isNull())
  {
    writer.writeHeader(swidObj.toString());
    writer.print("ERROR:  There is no template configured!  ");
    writer.print("Reset WebUiService.defaultTemplateUrl to \"");
    writer.print(property(DEFAULT_TEMPLATE_URL).getDefaultValue());
    writer.print("\".");
    writer.writeFooter();
    return;
  }
  
  // verify relative path
  if (!templateUrl.isRelative())
  {
    writer.writeHeader(swidObj.toString());
    writer.print("ERROR: Template URL must be relative: \""+templateUrl+"\"");
    writer.writeFooter();
    return;
  }
  
  // verify file exists, and is not a directory
  ResourceAndContent rc = session().repository().getResourceAndContent(templateUrl.getFile());
  // A directory is rejected the same way as a missing file.
  if (!rc.getResource().exists() || rc.getResource().isDir())
  {
    writer.writeHeader(swidObj.toString());
    writer.print("ERROR: Invalid template: "+templateUrl.getFile()+". ");
    writer.print("The file does not exist on the server.");
    writer.writeFooter();
    return;
  }
  
  // load file
  BufferedReader reader = new BufferedReader(Template.makeReader(rc.getInputStream()));

  // create a template and generate the page
  Template template = new Template(writer, reader, callback);
  // If generation throws, the reader is not closed, and the exception goes to the caller.
  template.generate(swidObj);
  
  // done
  reader.close();
}

/**
 * Check if we would like plain text (no graphics, etc) when
 * dealing with a PDA or other browser with limited capabilities.
 */
public boolean isPda(HttpServletRequest request)
{
  String userAgent = request.getHeader("User-Agent");
  if (userAgent != null)
  {
    // walk list of PDA user agents and try a match
    for (int i=0; i<pdaUserAgents.length; i++)
    {
      // This is a substring match. Any listed fragment appearing anywhere in the User-Agent
      // selects the PDA output.
      if (userAgent.indexOf(pdaUserAgents[i]) >= 0) return true;
    }
  }
  return false;
}

/**
 * Return my static info.
 *
 * OVERRIDE
 */
  public NodeInfo getStaticInfo() { return nodeInfo; }
  
  
/////////////////////////////////////////////////////////////////
// Attributes
/////////////////////////////////////////////////////////////////

public static final int FIRST_INDEX          = 5;
public static final int DEFAULT_TEMPLATE_URL = 5;
public static final int GX_PAGE_TEMPLATE_URL = 6;
public static final int STATUS_TEMPLATE_URL  = 7;
public static final int LOG_CHART_TEMPLATE_URL  = 8;
public static final int CALENDAR_TEMPLATE_URL  = 9;
public static final int SCHED_TEMPLATE_URL  = 10;
public static final int LAST_INDEX           = 10;
protected static final NodeInfo nodeInfo = new NodeInfo(Service.nodeInfo, LAST_INDEX);

static
{
  nodeInfo.property(4).setDefaultValue(new DsString("Web browser interface support."));

  // The rest of the template properties start empty, so they fall back to this default unless set.
  nodeInfo.add(DEFAULT_TEMPLATE_URL, "defaultTemplateUrl", 64, 4, 
               4,
               DsUrl.newUrl("/tridium/services/defaultTemplate.html"));
               
  nodeInfo.add(GX_PAGE_TEMPLATE_URL, "gxPageTemplateUrl", 64, 4, 
               4,
               new DsUrl());
  
  nodeInfo.add(STATUS_TEMPLATE_URL, "statusTemplateUrl", 64, 4, 
               517,
               new DsUrl());
  
  nodeInfo.add(LOG_CHART_TEMPLATE_URL, "logChartTemplateUrl", 64, 4, 
               517,
               DsUrl.newUrl("/tridium/services/defaultChartTemplate.html"));
  
  nodeInfo.add(CALENDAR_TEMPLATE_URL, "calendarTemplateUrl", 64, 4, 
               4,
               new DsUrl());

  nodeInfo.add(SCHED_TEMPLATE_URL, "scheduleTemplateUrl", 64, 4, 
               4,
               new DsUrl());
  
}


/////////////////////////////////////////////////////////////////
// Implemenation
/////////////////////////////////////////////////////////////////

  private GxServlet       gxServlet;
  private TextServlet     textServlet;
  private ChartServlet    chartServlet;
  private ScheduleServlet schedServlet;
  private StatusServlet   statusServlet;
  private AlarmServlet    alarmServlet;
  private CommandServlet  commandServlet;
  private LexiconServlet  lexiconServlet;
  private SpecialServlet  specialServlet;

  private String[]        pdaUserAgents = new String[0];

}
