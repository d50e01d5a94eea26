/*
 * Serves schedule and calendar nodes over HTTP. Each GET or POST strips the request prefix and
 * resolves the rest as a Swid through the web UI session. It answers 404 when no node is found or
 * when the node is neither a CalendarNode nor a ScheduleNode. Calendar requests go to
 * CalendarSupport. Schedule requests are routed by query string to ScheduleSupport, which also
 * receives this servlet so it can reach the page locations. isServicable and serviceView let the
 * browser-view framework ask which nodes this servlet handles and have it render them.
 */
package tridium.web.schedule;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tridium.apps.CalendarNode;
import tridium.apps.ScheduleNode;
import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.dataspecies.DsUserSecurityMask;
import tridium.foundation.net.BrowserViewServlet;
import tridium.foundation.net.TServlet;
import tridium.foundation.node.Node;
import tridium.foundation.node.Swid;
import tridium.foundation.util.ClassUtil;
import tridium.services.WebUiService;
import tridium.web.calendar.CalendarSupport;

public class ScheduleServlet
  extends TServlet
  implements BrowserViewServlet
{
  /**
   * File names appended to this class's package path to build the default page locations.
   */
  public static final String SUMMARY_SRC = "summary.html";
  public static final String VIEW_SRC = "view.html";

  /**
   * doGet compares the query string to weeklyData and holidayData exactly, and to eventData only
   * as a prefix.
   */
  public static final String WEEKLY = "weekly";
  public static final String WEEKLY_DATA = WEEKLY + "Data";

  public static final String HOLIDAY  = "holiday";
  public static final String HOLIDAY_DATA = HOLIDAY + "Data";

  public static final String EVENTS = "specialEvents";
  public static final String EVENT = "specialEvent";
  public static final String EVENT_DATA = "eventData";
  public static final String EVENT_FORM = "eventForm";

  /**
   * Provides the session used for node lookup and the fallback view-location setting.
   */
  private WebUiService webUi;
  private DsUrl summaryLoc;          // default location for summary.html
  private DsUrl viewLoc;             // default location for view.html

  public void doGet(HttpServletRequest req, HttpServletResponse res)
    throws java.io.IOException
  {
    String path = getRequestURINoPrefix(req);
    Node node = webUi.session().prism().lookup(new Swid(path));

    if (node == null)
    {
      res.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    if (node instanceof CalendarNode)
    {
      CalendarSupport.getData((CalendarNode)node, req, res);
    }
    else if (node instanceof ScheduleNode)
    {
      String remoteUser = req.getRemoteUser();
      // Edit permission starts as true and is narrowed only when the request names a remote user.
      // In that case the user's security mask must exist and pass checkPermission against the
      // node's security groups, and the node must not be slaved.
      boolean allowEdit = true;

      if (remoteUser != null)
      {
        DsUserSecurityMask sm = node.session().security().getSecurityMask(remoteUser);
        allowEdit = sm != null && sm.checkPermission(node.getSecurityGroups(), 1) && !node.isSlaved();
      }

      String s = req.getQueryString();

      if (WEEKLY_DATA.equals(s))
      {
        // day slots, Sunday through Saturday
        int[] weekly = {24, 25, 26, 27, 28, 29, 30};
        ScheduleSupport.sendScheduleData((ScheduleNode)node, req, res, weekly, allowEdit);
      }
      else if (HOLIDAY_DATA.equals(s))
      {
        // Holiday data is sent the same way as the weekly data, but with a single slot instead of
        // seven.
        int[] holidays = {33};
        ScheduleSupport.sendScheduleData((ScheduleNode)node, req, res, holidays, allowEdit);
      }
      else if (s != null && s.startsWith(EVENT_DATA))
      {
        // Only the text after the first = is passed on, so eventData=abc sends abc; a query
        // without = gets 404.
        int ix = s.indexOf('=');

        if (ix == -1)
        {
          res.sendError(HttpServletResponse.SC_NOT_FOUND);
          return;
        }

        s = s.substring(ix + 1);

        ScheduleSupport.sendEventData((ScheduleNode)node, this, req, res, s);
      }
      else
      {
        // Any other query, including none, renders the view page with the raw query string.
        ScheduleSupport.sendView(this, req.getQueryString(), node, req, res, this.webUi, allowEdit);
      }

    }
    else
    {
      res.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

  }

  public void doPost(HttpServletRequest req, HttpServletResponse res)
    throws java.io.IOException
  {
    String path = getRequestURINoPrefix(req);
    Node node = webUi.session().prism().lookup(new Swid(path));

    if (node == null)
    {
      res.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    if (node instanceof CalendarNode)
    {
      CalendarSupport.postData((CalendarNode)node, req, res);
    }
    else if (node instanceof ScheduleNode)
    {
      // POST passes the raw query string and the web UI service to ScheduleSupport without
      // computing edit permission here.
      String q = req.getQueryString();
      ScheduleSupport.postData(this, (ScheduleNode)node, req, res, q, this.webUi);
    }
    else
    {
      res.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

  }

  /**
   * Returns a nonzero code only for a CalendarNode with accessMode 7 or a ScheduleNode with
   * accessMode 4; every other combination returns 0.
   */
  public int isServicable(Node node, int accessMode)
  {
    if (node instanceof CalendarNode)
    {
      if (accessMode == 7)
      {
        return 16;
      }

      return 0 ;
    }
    else if (node instanceof ScheduleNode)
    {
      if (accessMode == 4)
      {
        return 1;
      }

      return 0 ;
    }

    return 0;
  }

  public void serviceView(Node node, int view, int index, String type,
                          HttpServletRequest req, HttpServletResponse res)
    throws ServletException, java.io.IOException
  {
    // Node types other than these two produce no output from this method.
    if (node instanceof ScheduleNode)
    {
      ScheduleSupport.sendSchedule(this, node, type, req, res, this.webUi);
      return;
    }
    else if (node instanceof CalendarNode)
    {
      CalendarSupport.sendCalendar(node, view, index, type, req, res, this.webUi);
    }

  }

  DsUrl getSummaryLoc()
  {
    // Built on first use from the runtime class's package path, joined with the platform file
    // separator, and kept for later calls.
    if (this.summaryLoc == null)
    {
      String locBase = ClassUtil.getPackagePath(getClass().getName(), File.separatorChar);
      this.summaryLoc = new DsUrl(locBase + SUMMARY_SRC, null);
    }

    return this.summaryLoc;
  }

  DsUrl getViewLoc(ScheduleNode node)
  {
    // The first non-null DsUrl in the order below is returned; the built-in fallback is created
    // once and reused.
    DsUrl url;

    // check schedule prop
    url = (DsUrl)node.get(42);

    if (!url.isNull())
      return url;

    // check the web UI service setting
    url = (DsUrl)webUi.get(10);

    if (!url.isNull())
      return url;

    // if not specified in node property or web UI service, then construct from here
    if (this.viewLoc == null)
    {
      String locBase = ClassUtil.getPackagePath(getClass().getName(), File.separatorChar);
      this.viewLoc = new DsUrl(locBase + VIEW_SRC, null);
    }

    return this.viewLoc;
  }

  public ScheduleServlet(WebUiService webUi)
  {
    this.webUi = webUi;
  }
}
