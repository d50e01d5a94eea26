package tridium.web.gx;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tridium.containers.GxPageNode;
import tridium.foundation.Alert;
import tridium.foundation.DataSpecies;
import tridium.foundation.FacetValues;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsDimension;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsFloatSource;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.net.BrowserViewServlet;
import tridium.foundation.net.THttpServletResponse;
import tridium.foundation.net.TObjectOutputStream;
import tridium.foundation.net.TServlet;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeCommandArg;
import tridium.foundation.node.Swid;
import tridium.foundation.tags.DsIntegerEnumTags;
import tridium.foundation.util.TextUtil;
import tridium.gx.GxSingleBinding;
import tridium.gx.data.GxCmdArg;
import tridium.nre.Nre;
import tridium.services.WebUiService;
import tridium.web.html.HtmlWriter;
import tridium.web.html.ServerTagData;
import tridium.web.html.TemplateCallback;

/**
 * GxServlet services both html and the graphics connection.
 * It handles a large number of requests.  See the constant
 * prefixes below for a reference of the URI formats.
 */
public class GxServlet
  extends TServlet
  implements TemplateCallback, BrowserViewServlet
{
  static SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss dd-MMM-yy");

  public static final String INDEX_PREFIX      = "/index";
  public static final String GET_ARG_PREFIX    = "/getArg/";
  public static final String COMMAND_PREFIX    = "/cmd/";
  public static final String CONNECTION_PREFIX = "/conn/";
  public static final String DEBUG_PREFIX      = "/debug";

  public static final String ARCHIVE =
    "/tridium/web/gxpub.jar";

  /**
   * Determine if this servlet is servicable for the
   * specified node and verb.
   */
  public int isServicable(Node n, int verb)
  {
    // Only GxPageNode with verb 0 is served; 16 is the score returned when it matches, and 0 means
    // not servicable.
    if (!(n instanceof GxPageNode)) return 0;
    if (verb != 0) return 0;
    return 16;
  }

  /**
   * Service a view request from a browser for the specified node
   */
  public void serviceView(Node node, int verb, int template, String viewPage,
                          HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    doHtml((GxPageNode)node, request, response);
  }

//////////////////////////////////////////////////////////////////////////////
// Servicing
//////////////////////////////////////////////////////////////////////////////

  /**
   * Service a request
   */
  public void service(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    String uri = TServlet.getRequestURINoPrefix(request);
    try
    {
      // an empty uri is short form for index
      if (uri.length() < 1 || uri.startsWith(INDEX_PREFIX))
      {
        doIndex(request, response);
      }
      else if (uri.startsWith(CONNECTION_PREFIX))
      {
        doConnection(request, response);
      }
      else if (uri.startsWith(GET_ARG_PREFIX))
      {
        doGetArg(request, response);
      }
      else if (uri.startsWith(COMMAND_PREFIX))
      {
        doCommand(request, response);
      }
      else if (uri.startsWith(DEBUG_PREFIX))
      {
        doDebug(request, response);
      }
      else
      {
        response.sendError(400);
      }
    }
    catch(Exception e)
    {
      Sys.alert(new Alert(4, "GxServlet.service",
        "Error processing request: " + uri, e));
      response.sendError(404);
    }
  }

  /**
   * Service a connection by sending the gx load message
   * and keeping the connection open for update messages.
   */
  public void doConnection(HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    // Use HTTP 1.0; the gx connection keeps itself alive with its own pings.
    response.setContentType("tridium-x/gx-conn");
    ((THttpServletResponse)response).setHttpVersion(1,0);

    GxConnection conn = new GxConnection(service, request, response);
    conn.sendLoad(request);
    // Blocks this request thread until a write to the client fails.
    conn.waitForUpdates();
  }

  /**
   * Service the command request
   */
  public void doCommand(HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    // carve off args
    String uri = TServlet.getRequestURINoPrefix(request);
    uri = uri.substring(COMMAND_PREFIX.length());

    // parse [0] node handle
    StringTokenizer st = new StringTokenizer(uri, ";");
    int handle = Integer.parseInt(st.nextToken());

    // parse [1] command id
    int cmdId = Integer.parseInt(st.nextToken());

    // parse [2] command index
    int index = Integer.parseInt(st.nextToken());

    // parse [3] command arg type
    DataSpecies arg = null;
    if (st.hasMoreTokens())
    {
      int argType = Integer.parseInt(st.nextToken());

      // [4] command arg value
      String tmp = "";
      if (st.hasMoreTokens())
        tmp = st.nextToken();
      // Restores spaces encoded as '+' in the value; an absent value is treated as the empty
      // string.
      tmp = tmp.replace('+', ' ');

      // parse arg
      switch(argType)
      {
        case 1: arg = new DsFloat(TextUtil.parseFloat(tmp));     break;
        case 2: arg = new DsInteger(TextUtil.parseInt(tmp));     break;
        case 3: arg = new DsBoolean(TextUtil.parseBoolean(tmp)); break;
        case 4: arg = new DsString(tmp); break;
      }
    }

    // get target
    Node node = service.session().prism().lookup(handle);
    // A handle that no longer resolves is ignored and the response is left empty.
    if (node == null) return;

    // invoke the command on behalf of the requesting user
    String user = request.getRemoteUser();
    node.invokeCommand(cmdId, index, arg, service.session().security().getUserHandle(user));
  }

  /**
   * Service a get arg request to lookup command.
   * See GxCmdArg for details on the format of the binary
   * response.
   */
  public void doGetArg(HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    // get stream
    response.setContentType("application/x-tridium-cmd-arg");
    TObjectOutputStream out = new TObjectOutputStream(response.getOutputStream());

    // carve off args
    String uri = TServlet.getRequestURINoPrefix(request);
    uri = uri.substring(GET_ARG_PREFIX.length());
    StringTokenizer st = new StringTokenizer(uri, ";");

    // parse node handle, command id and command index
    int handle = Integer.parseInt(st.nextToken());
    int cmdId  = Integer.parseInt(st.nextToken());
    int index  = Integer.parseInt(st.nextToken());

    // get rec
    Node node = service.session().prism().lookup(handle);
    NodeCommandArg arg = node.getCommandArg(node.getCommand(cmdId, index));

    // map onto GxCmdArg structure
    GxCmdArg garg = new GxCmdArg();

    // Arg types written here use the same codes 1 to 4 that doCommand parses back; 0 means no
    // argument.
    if (arg == null)
    {
      garg.argType = 0;
    }
    else if (arg.getDefaultValue() instanceof DsFloat)
    {
      DataSpecies def = arg.getDefaultValue();
      DataSpecies min = arg.getMinLimit();
      DataSpecies max = arg.getMaxLimit();

      garg.argType      = 1;
      garg.floatDefault = ((DsFloat)def).getFloat();
      // Limits are read through DsFloatSource, so any float-sourced species is accepted as a
      // bound.
      if (min != null) garg.floatMin = ((DsFloatSource)min).getFloat();
      if (max != null) garg.floatMax = ((DsFloatSource)max).getFloat();
    }
    else if (arg.getDefaultValue() instanceof DsInteger)
    {
      DataSpecies def = arg.getDefaultValue();
      FacetValues fv = arg.getFacets();

      garg.argType    = 2;
      garg.intDefault = ((DsInteger)def).getInt();
      if (fv != null && fv.getTags() != null)
      {
        DsIntegerEnumTags tags = (DsIntegerEnumTags)fv.getTags();
        garg.intValues = tags.getValues();
        garg.intTags = tags.getTags();

        // Map defaultValue to an ordinal of the tag array
        for(int i=0; i < garg.intValues.length; i++)
        {
          if (garg.intValues[i] == garg.intDefault)
          {
            garg.intDefault = i;
            break;
          }
        }
      }
    }
    else if (arg.getDefaultValue() instanceof DsBoolean)
    {
      garg.argType        = 3;
      garg.booleanDefault = ((DsBoolean)arg.getDefaultValue()).getBoolean();
      garg.activeText     = arg.getActiveText();
      garg.inactiveText   = arg.getInactiveText();
    }
    else if (arg.getDefaultValue() instanceof DsString)
    {
      garg.argType     = 4;
      garg.stringValue = ((DsString)arg.getDefaultValue()).toString();
    }
    else
    {
      garg.argType = 0;  //  should never get here
      Sys.alert(new Alert(4, "GxServlet", "Invalid command argument type"));
    }

    // send it
    garg.writeExternal(out);
    out.flush();
  }

  /**
   * Service an index html page.
   */
  public void doIndex(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    // get stream
    response.setContentType("text/html; charset=UTF-8");
    HtmlWriter out = new HtmlWriter(response.getWriter());

    // header
    out.writeHeader("Graphics Index");
    out.beginHeading(1).dump("List of Graphics").endHeading(1);

    // enumerate nodes
    Enumeration en = service.session().prism().getAllNodes();

    // group
    out.beginList(false);
    while(en.hasMoreElements())
    {
      Node node = (Node)en.nextElement();
      if (!(node instanceof GxPageNode)) continue;
      // Links point under "/db" plus the swid, which is served as a view of that node rather than
      // through this servlet.
      String swid = node.getSwidString();
      out.listItem( out.formatTextLink(swid, "/db" + swid) );
    }
    out.endList(false);

    // footer
    out.writeFooter();
  }

  /**
   * Service an html page for a swid
   */
  public void doHtml(HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    // parse swid
    String uri = TServlet.getRequestURINoPrefix(request);
    Swid swid = new Swid(uri);

    // lookup
    Node node = service.session().prism().lookup(swid);
    if (node == null || !(node instanceof GxPageNode))
    {
      response.sendError(404);
      return;
    }

    // send page
    doHtml((GxPageNode)node, request, response);
  }

  /**
   * Send a gx html page
   */
  public void doHtml(GxPageNode prism, HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    // Template codes 22 and 6 pass through to the web service; the template calls back into insert
    // for server tags.
    service.writeTemplate(request, response, this, prism, 22, 6);
  }

  /**
   * Write gx applet
   */
  public void writeApplet(HtmlWriter out, GxPageNode prism, String relTarget, String absTarget)
  {
    DsDimension dim = (DsDimension)prism.get(17);

    // open applet
    out.beginApplet("gx", "tridium.web.gx.pub.GxApplet", "/", dim.width, dim.height, ARCHIVE);
    out.writeParam("swid", prism.getSwidString());
    out.writeParam("pda", ""+out.pda);
    if (relTarget != null) out.writeParam("relativeTarget", relTarget);
    if (absTarget != null) out.writeParam("absoluteTarget", absTarget);

    // check for override properties
    Enumeration en = gxProps.keys();
    while(en.hasMoreElements())
    {
      String key = (String)en.nextElement();
      String value = gxProps.getProperty(key, "");
      out.writeParam(key, value);
    }

    // close applet
    out.endApplet();
  }

  public void insert(HtmlWriter out, String tag, Object src)
  {
    // parse tag
    GxPageNode prism = (GxPageNode)src;
    ServerTagData data = new ServerTagData(tag);

    // get info for use later if needed
    String relTarget = data.getParameter("relativeTarget");
    String absTarget = data.getParameter("absoluteTarget");

    // "applet" and "content" both emit the applet; unknown tags leave an HTML comment in the page
    // rather than failing.
    if (data.tag.equals("applet") || data.tag.equals("content"))
    {
      writeApplet(out, (GxPageNode)src, relTarget, absTarget);
    }
    else if (data.tag.equals("name"))
    {
      out.print(prism.getName());
    }
    else if (data.tag.equals("swid"))
    {
      out.print(prism.getSwidString());
    }
    else if (data.tag.equals("description"))
    {
      out.print(prism.getDescription());
    }
    else
    {
      out.print("<!-- invalid tag \""+tag+"\" -->");
    }
  }

  public void doDebug(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    // get stream
    response.setContentType("text/html; charset=UTF-8");
    PrintWriter out = new HtmlWriter(response.getWriter());
    out.print("Gx Debug");
    out.print("<hr><pre>");

    // dump out debug states; the shared format is not thread safe
    synchronized(format)
    {
      for(int i=0; i<GxSingleBinding.states.length; ++i)
      {
        out.println("[" + format.format(new Date(GxSingleBinding.times[i]))+"] " +
          GxSingleBinding.states[i]);
      }
    }

    // done
    out.print("</pre><hr>");
    out.flush();
  }

  public GxServlet(WebUiService service)
  {
    this.service = service;
    try {
      // gx.properties is optional; if it is missing or unreadable, gxProps stays empty and the
      // servlet still constructs.
      String path = new StringBuffer().append(Nre.platform().home()).append("nre/lib/gx.properties").toString();
      File f = new File(path);
      if(f.exists()) {
        FileInputStream fin = new FileInputStream(f);
        gxProps.load(fin);
        fin.close();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      System.out.println("GxServlet<init>: Cannot load gx.properties");
    }
  }

  private WebUiService service;           // outer

    // A list of configuration properties to override
  private Properties gxProps = new Properties();
}
