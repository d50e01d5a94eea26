package tridium.web.alarm;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

import tridium.datax.DxObject;
import tridium.datax.DxSet;
import tridium.datax.DxSetRow;
import tridium.datax.DxTypeMismatchException;
import tridium.datax.types.DxString;
import tridium.datax.types.DxTimestamp;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsDateTime;
import tridium.foundation.dataspecies.DsUser;
import tridium.foundation.dataspecies.DsUserSecurityMask;
import tridium.foundation.enum_.NotificationArchiveEnum;
import tridium.foundation.net.TServlet;
import tridium.foundation.node.Node;
import tridium.foundation.node.Swid;
import tridium.foundation.util.DateTimeFormat;
import tridium.notification.NotificationService;
import tridium.notification.datax.DxAlarmAckSet;
import tridium.notification.datax.DxAlarmAckSetRow;
import tridium.notification.datax.DxAlertSet;
import tridium.notification.datax.DxAlertSetRow;
import tridium.notification.datax.DxEventSet;
import tridium.notification.datax.DxEventSetRow;
import tridium.notification.datax.DxNotificationSet;
import tridium.services.DatabaseService;
import tridium.services.WebUiService;
import tridium.web.html.HtmlWriter;
import tridium.web.util.Lexicon;
import tridium.web.util.WebDateTimeFormat;

/**
 * Servlet to handle all alarm related URLs.
 */
public class AlarmServlet
  extends TServlet
{
  ///////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////

  /**
   * The url for the alarm display page, e.g., http://<host>/alarm/alarmDisplay.
   */
  public static final String ALARM_DISPLAY = "/alarmDisplay";

  /**
   * The url for alarm acknowledge requests, e.g., http://<host>/alarm/ackAlarms.
   */
  public static final String ACK_ALARMS = "/ackAlarms";

  /**
   * The url for the alert display page, e.g., http://<host>/alarm/alertDisplay.
   */
  public static final String ALERT_DISPLAY = "/alertDisplay";

  /**
   * The url for alert acknowledge requests, e.g., http://<host>/alarm/ackAlerts.
   */
  public static final String ACK_ALERTS = "/ackAlerts";

  /**
   * All HTML display ack checkboxes have this string as the first part of their
   * name, followed by a number.  The value passed back in a post form is
   * parsed to get the db id of the specific row being acknowledged.
   */
  public static final String ACK = "ack";

  /**
   * The query used to retrieve unacked alarms from the database.
   */
  public static final String QUERY_ALL_ALARMS = "select * from EVENT.UNACKEDALARMS";

  /**
   * The query used to retrieve unacked alerts from the database.
   */
  public static final String QUERY_ALL_ALERTS = "select * from ALERT.UNACKEDALERTS";

  /**
   * An error code indicating that the database service is not
   * available.
   */
  public static final int DB_SERVICE_MISSING        = 0;

  /**
   * An error code indicating that the NotificationService is not available.
   */
  public static final int NOTIFICATION_SERVICE_MISSING    = 1;

  /**
   * An error code indicating that the NotificationService's archive mode is
   * neither ARCHIVE_LOCAL nor ARCHIVE_LOCAL_NO_SQL.
   */
  public static final int NOTIFICATION_SERVICE_MODE      = 2;

  /**
   * An error code indicating that the servlet was unable to get a database
   * connection.
   */
  public static final int CONNECTION_FAILED        = 3;

  /**
   * An error indicating that the servlet was unable to query the database.
   */
  public static final int QUERY_FAILED          = 4;


  ///////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////

  /**
   * A flag signaling whether or not the servlet is correctly configured
   * (that is, whether or not this server has a NotificationService
   * in the right mode, and a database service where one is needed).
   */
  private boolean correctConfig = false;

  /// Reference to the WebUi Service
  private WebUiService webUi;

  ///////////////////////////////////////////////////////////////
  // Construction
  ///////////////////////////////////////////////////////////////

  /**
   * Constructor.  Keeps a reference to the WebUi service.
   */
  
  public AlarmServlet(WebUiService webUi)
  {
    super();
    this.webUi = webUi;
  }

  /**
   * Returns false after writing the error page itself when a needed service is missing or the
   * archive mode is not a local one.
   */
  private final boolean checkConfig(HttpServletRequest req, HttpServletResponse resp,
                                    Lexicon lex) throws IOException
  {
    // once the configuration has been found correct, it is not checked again
    if (correctConfig)
      return true;

    NotificationService notif = null;
    try
    {
      notif = (NotificationService)Sys.service(2);
    }
    catch (Exception e)
    {
      // sendError writes a complete page, so after a false return the caller must not write more.
      sendError(req, resp, NOTIFICATION_SERVICE_MISSING, lex);
      correctConfig = false;
      return false;
    }

    // Only the two local archive modes are accepted; any other mode answers with an error page.
    NotificationArchiveEnum archiveMode = (NotificationArchiveEnum)notif.getEnum(6);
    if (archiveMode != NotificationArchiveEnum.ARCHIVE_LOCAL &&
        archiveMode != NotificationArchiveEnum.ARCHIVE_LOCAL_NO_SQL)
    {
      sendError(req, resp, NOTIFICATION_SERVICE_MODE, lex);
      correctConfig = false;
      return false;
    }
    else if (archiveMode == NotificationArchiveEnum.ARCHIVE_LOCAL)
    {
      // Only ARCHIVE_LOCAL needs the database service; ARCHIVE_LOCAL_NO_SQL passes without it. The
      // cast result is unused, because only whether Sys.service throws matters.
      try
      {
        // we just need to verify that the database service is present
        DatabaseService db = (DatabaseService)(Object)Sys.service(4);
      }
      catch (Exception e)
      {
        sendError(req, resp, DB_SERVICE_MISSING, lex);
        correctConfig = false;
        return false;
      }
    }

    // OK if we made it this far...
    correctConfig = true;
    return true;
  }

  ///////////////////////////////////////////////////////////////
  // doGet
  ///////////////////////////////////////////////////////////////

  /**
   * Handle all GET URLs for this service.  We always start with 'alarm', as
   * in http://<host>/alarm/xxx where xxx can be one of:
   *
   *   <none> - show an alarm summary page.
   *   alarmDisplay - get a display of unacked alarms
   *   alertDisplay - get a display of unacked alerts
   */
  public synchronized void doGet(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
    {
      // Two property bundles are merged into one lexicon per request. alarmServletClass is loaded
      // once and reused as the base for finding both bundles.
      Lexicon lex = Lexicon.merge( Lexicon.make(req, null !=alarmServletClass ? alarmServletClass : (alarmServletClass =loadClass("tridium.web.alarm.AlarmServlet")), "alarmServlet.properties"),
                                   Lexicon.make(req, null !=alarmServletClass ? alarmServletClass : (alarmServletClass =loadClass("tridium.web.alarm.AlarmServlet")), "calendar.properties"));

      // A false return means an error page has already been sent.
      if (!checkConfig(req, resp, lex))
        return;

      // Paths are compared with equals, so case and a trailing slash matter, and anything
      // unmatched answers 404.
      String pathInfo = getRequestURINoPrefix(req);

      // dispatch on the path info given
      if (pathInfo.equals("/"))
        getSummary(req, resp, lex);
      else if (pathInfo.equals(ALARM_DISPLAY))
        getDisplay(req, resp, true, lex);
      else if (pathInfo.equals(ALERT_DISPLAY))
        getDisplay(req, resp, false, lex);
      else
        resp.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

  /**
   * Send back a summary page with alarm and alert info.
   */
  private final void getSummary(HttpServletRequest req,
                                HttpServletResponse resp,
                                Lexicon lex)
    throws IOException
    {
      //
      // Set up a few local constants.
      //

      final String WALIGN       = "width=\"300\"";
      final String HSPAN      = "align=center";
      final String THLEFT   = "align=\"left\"";

      String unknown = lex.getText("unknown");
      // Create a formatter
      final DateTimeFormat formatter = makeDateTimeFormat(lex);

      // Set up the response.
      resp.setStatus( HttpServletResponse.SC_OK );
      resp.setContentType ( "text/html; charset=UTF-8" );
      // Expires set to now, together with no-cache and no-store, keeps browsers from showing an
      // old list of unacked rows.
      resp.setDateHeader("Expires", System.currentTimeMillis() );
      resp.setHeader     ("Pragma", "no-cache");
      resp.setHeader     ("Cache-Control", "no-store");

      // Get the writer
      HtmlWriter writer = new HtmlWriter(resp.getWriter());

      // Write the heading
      writer.writeHeader(lex.getText("alarmAndAlertSummary"));

      // Gather alarm and alert summary information
      int[] a_summary = getSummaryData(true);
      // Both queries get a null response. A failure therefore shows "unknown" in the table instead
      // of writing an error page in the middle of this one.
      int[] aa_summary = getSummaryData(false);

      writer.writeHeading(3,
        lex.getText("statusAsOf") + " " +
        getTimeString(formatter, System.currentTimeMillis()));

      // Start putting out info.
      writer.separator();

      // Start the table.
      writer.print("<table " + WALIGN + ">");

      //
      // Set up the table headers.
      //

      writer.beginTableRow(null);
      writer.tableHeader(1, 1, THLEFT, lex.getText("type"));
      writer.tableHeader(1, 1, null, lex.getText("count"));
      writer.tableHeader(1, 1, null, lex.getText("highestPriority"));
      writer.endTableRow();

      //
      // Write out the alarms info.
      //

      writer.beginTableRow(null);
      writer.beginTableData(1, 1);
      writer.println("<a href=\"" + "/alarm" + ALARM_DISPLAY +
                     "\">" + lex.getText("Alarms") + "</a>");
      writer.endTableData();

      // If the query succeeded, write the count.
      if (a_summary != null)
      {
        // With a count of 0 the row gets only the count cell, with no priority cell.
        writer.tableData(1, 1, HSPAN, Integer.toString(a_summary[0]));

        // We only want to put out the highest priority if the count is
        // greater than zero.
        if (a_summary[0] > 0)
          writer.tableData(1, 1, HSPAN, Integer.toString(a_summary[1]));
      }
      // If the query failed, print out 'unknown'.
      else
      {
        writer.tableData(1, 1, HSPAN, unknown);
        writer.tableData(1, 1, HSPAN, unknown);
      }

      writer.endTableRow();

      //
      // Write out the alerts info.
      //

      writer.beginTableRow(null);
      writer.beginTableData(1, 1);
      writer.println("<a href=\"" + "/alarm" + ALERT_DISPLAY +
                     "\">" + lex.getText("Alerts") + "</a>");
      writer.endTableData();

      // If the query succeeded, write the count.
      if (aa_summary != null)
      {
        writer.tableData(1, 1, HSPAN, Integer.toString(aa_summary[0]));

        // We only want to put out the highest priority if the count is
        // greater than zero.
        if (aa_summary[0] > 0)
          writer.tableData(1, 1, HSPAN, Integer.toString(aa_summary[1]));
      }
      // If the query failed, print out 'unknown'.
      else
      {
        writer.tableData(1, 1, HSPAN, unknown);
        writer.tableData(1, 1, HSPAN, unknown);
      }

      writer.endTableRow();

      // Write out the table close tag and a separator.
      writer.endTable();
      writer.separator();

      // Write the footer and close down the writer
      writer.writeFooter();
      writer.flush();
    }


  /**
   * Helper method for getSummary.  If this method succeeds, it returns
   * an array of ints, where the first element is the count and the
   * second is the top priority.  If the query fails, then it returns null.
   *
   * @param   alarms - a flag indicating whether we want a summary of
   *                   alarms (true) or alerts (false).
   *
   * @return  An array of ints, where the first element is the count
   *          of table rows from the query, and the second is the
   *          top priority (if the count is greater than zero).
   */
  private final int[] getSummaryData(boolean alarms)
    throws IOException
    {
      DxSet  data;
      int  pNdx, tNdx;

      // Try to get the summary data.
      if (alarms)
      {
        // With a null response, doQuery reports a failure only through its null return.
        data = getAllUnackedAlarms(null, null);
        // pNdx and tNdx are the same for alarms and alerts; tNdx is not used in this method.
        pNdx = 3;
        tNdx = 1;
      }
      else
      {
        data = getAllUnackedAlerts(null, null);
        pNdx = 3;
        tNdx = 1;
      }

      // If the data is null (the query was unsuccessful), then return
      // null to indicate that we want to return 'unknown'.
      if (data == null)
        return null;

      // If we got some data, then return it to the caller.
      else
      {
        int[] result = new int[2];
        // Example: rows with priorities 5, 2 and 9 give {3, 2}. With no rows, result[1] stays 0
        // and is never shown.
        result[0] = data.getRowCount();

        // If query has any rows, then get the highest priority
        if (result[0] > 0)
          result[1] = getMaxPriority(data, pNdx, false);

        return result;
      }
    }

  /**
   * Get an HTML page with a display of unacked alarms or alerts.
   */
  private final void getDisplay(HttpServletRequest req, HttpServletResponse resp, boolean alarms,
                                Lexicon lex)
    throws IOException
    {
      //
      // Set up a few convenience values.
      //

      String   pageHeading = null;
      DxSet  table          = null;
      String   postTarget         = null;
      String   alarmsAlertsBA       = null;
      int      priorityCol = 0;
      int      timeCol      = 0;

      // Alarm-specific stuff
      if (alarms)
      {
        table =  getAllUnackedAlarms(req, resp);
        pageHeading = lex.getText("alarmDisplay");
        alarmsAlertsBA = lex.getText("Alarms");
        priorityCol = 3;
        timeCol     = 1;
        postTarget = "/alarm" + ACK_ALARMS;
      }
      // Alert-specific stuff
      else
      {
        table = getAllUnackedAlerts(req, resp);
        pageHeading = lex.getText("alertDisplay");
        alarmsAlertsBA = lex.getText("Alerts");
        priorityCol = 3;
        timeCol     = 1;
        postTarget = "/alarm" + ACK_ALERTS;
      }

      String ack            = lex.getText("Acknowledge");
      // A failed query leaves rows at 0, so only the header row is drawn.
      int rows = 0;
      if (table != null)
        rows = table.getRowCount();

      String user = req.getRemoteUser();
      DsUserSecurityMask umask = null;
      if (user != null)
      {
        DsUser usr = webUi.session().prism().getStation().getUser(user);
        if (usr != null)
          umask = usr.getSecurityMask();
      }

      // If we don't have a known user (which we should always)
      // then show all the acks.
      if (umask == null)
        umask = new DsUserSecurityMask(-1L);

      // showAcks decides both whether checkboxes are drawn and whether any submit button appears;
      // without it the page only lists rows.
      boolean showAcks = umask.checkPermission((byte)0xff, 32);

      //
      // Setup the response.
      //

      // Status is always 200.
      resp.setStatus( HttpServletResponse.SC_OK );
      resp.setContentType ( "text/html; charset=UTF-8" );
      resp.setDateHeader("Expires", System.currentTimeMillis() );
      resp.setHeader     ("Pragma", "no-cache");
      resp.setHeader     ("Cache-Control", "no-store");

      // Get the writer
      HtmlWriter writer = new HtmlWriter(resp.getWriter());

      // Sort the table based on priority and time, then display in a form.
      if (table != null)
        sort(table, priorityCol, timeCol);

      // Create a DateTimeFormat
      final DateTimeFormat formatter = makeDateTimeFormat(lex);

      // Write the HTML header and begin to add the alarm display
      // content.
      writer.writeHeader(pageHeading);

      writer.beginCenter();
      writer.writeHeading(2,
        lex.getText("unacknowledged") + " " + alarmsAlertsBA + " " +
        lex.getText("on") + " " +
        ((Node)Sys.station()).getName());

      writer.writeHeading(4,
        lex.getText("asOf") + " " +
        getTimeString(formatter, System.currentTimeMillis()));

      // Write the opening <form method=POST action=...> string.
      writer.print("<form method=POST action=\""
                   + postTarget + "\">\n");

      // Write the ACK pre-table string.
      if (showAcks && rows >= 10)
      {
        // A second submit button above the table is added only for 10 or more rows. For example,
        // 12 rows get buttons above and below, while 9 rows get one below.
        writer.print("<input type=submit value=\"");
        writer.print(ack);
        writer.print("\">");
        writer.lineBreak().lineBreak();
        writer.print('\n');
      }

      // Begin the table, then write the table headings and unacked rows.
      writer.beginTable(true, null, null, null, -1);

      // write the table heading
      if (alarms)
        writeAlarmTableHeader(writer, lex, showAcks);
      else
        writeAlertTableHeader(writer, lex, showAcks);

      // write the table rows
      for (int i = 0; i < rows; i++)
        if (alarms)
          writeAlarmRow(writer, lex, table.getRow(i), i, showAcks, formatter);
        else
          writeAlertRow(writer, lex, table.getRow(i), i, showAcks, formatter);

      // write the end table tag.
      writer.endTable();

      // Write the ACK post-table string.
      if (showAcks)
      {
        writer.lineBreak();
        writer.print("<input type=submit value=\"");
        writer.print(ack);
        writer.print("\">");
      }

      // write the form closing tag and finish off the document.
      writer.print("</form>\n");
      // finish out the centering
      writer.endCenter();

      writer.writeFooter();
      writer.flush();
    }


  ///////////////////////////////////////////////////////////////
  // doPost
  ///////////////////////////////////////////////////////////////

  /**
   * Handle all POST URLs for this service.  In theory, we should only
   * receive requests for posting acks.  We check anyway.
   */
  public void doPost(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    Lexicon lex = Lexicon.merge( Lexicon.make(req, null !=alarmServletClass ? alarmServletClass : (alarmServletClass =loadClass("tridium.web.alarm.AlarmServlet")), "alarmServlet.properties"),
                                 Lexicon.make(req, null !=alarmServletClass ? alarmServletClass : (alarmServletClass =loadClass("tridium.web.alarm.AlarmServlet")), "calendar.properties"));

    // If the check fails, an error page has already been sent.
    if (!checkConfig(req, resp, lex))
      return;

    int  contentLength = req.getContentLength();

    // Check for other errors, e.g., if we got an ack method without a
    // content length.
    if (contentLength == -1) {
      // getContentLength returns -1 when the length is unknown, and that answers 411. A length of
      // 0 passes this check and reaches the "no acks submitted" page in acknowledge.
      resp.sendError(HttpServletResponse.SC_LENGTH_REQUIRED);
      return;
    }

    // Now get the pathInfo and see which request it matches.
    String pathInfo = getRequestURINoPrefix(req);

    // handle acknowledgements
    if      (pathInfo.equals(ACK_ALARMS))
      acknowledge(req, resp, true, lex);
    else if (pathInfo.equals(ACK_ALERTS))
      acknowledge(req, resp, false, lex);

    // anything else is unintelligible
    else
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
  }


  /**
   * Handle requests to acknowledge alarms or alerts.
   */
  private final void acknowledge(HttpServletRequest req, HttpServletResponse resp, boolean alarms,
                                 Lexicon lex)
    throws IOException
  {
    // Get the user and timestamp
    String user = req.getRemoteUser();
    String userFullName = null;
    DsUserSecurityMask umask = null;
    if (user != null)
    {
      DsUser usr = webUi.session().prism().getStation().getUser(user);
      if (usr != null)
      {
        umask =  usr.getSecurityMask();
        userFullName = usr.getFullName();

        // update the user string if we have a full name
        if (userFullName == null)
          userFullName = user;

        // Example: login "operator" with full name "Station Operator" becomes "Station Operator
        // (operator)". An empty full name, or one equal to the login, leaves just the login.
        if (userFullName.length() > 0 && !userFullName.equals(user))
          user = userFullName + " (" + user +")";
      }
    }

    // If we don't have a known user (which we should always)
    // then allow all the acks and set the user to the standard unknown.
    if (user == null)
    {
      // userFullName is the name the report gives as submitter. For a known user it is the full
      // name, or the login when the full name is null.
      user = "unknown";
      userFullName = user;
      umask = new DsUserSecurityMask(-1L);
    }
    else if (umask == null)
      umask = new DsUserSecurityMask(-1L);
    DxString       acker       = new DxString(user);
    DxTimestamp    ackTime     = new DxTimestamp(System.currentTimeMillis());

    // Get the post data, a table with keys of the form 'ackXX' and
    // values holding the database ids of the rows to acknowledge.
    // HttpUtils parses the data from the request's input stream.
    int contentLength = req.getContentLength();
    // HttpUtils.parsePostData reads contentLength bytes of the body and decodes them into a table
    // of field names and values.
    if (contentLength > 0)
    {
      Hashtable         postData = HttpUtils.parsePostData(contentLength,
                                                           req.getInputStream());
      if (postData.size() > 0)
      {
        // A table of station names where there exist object handle
        // acks.
        Hashtable         acks = new Hashtable(3);

        // A table of station names where there exist display acks.
        Hashtable         dspyAcks = new Hashtable(3);

        // A list of rows that were checked, but that the user cannot ack due
        // to security restrictions
        Vector    acksDenied = new Vector(2);

        // Define some convenience variables.
        Vector            rowsForStation    = null;
        DxNotificationSet ackSet;
        DxSetRow[]        elements = null;

        // Query for the unacked rows.

        DxSet table          = null;

        // The unacked table is queried again rather than relying on the page the user saw. A row
        // acknowledged elsewhere in the meantime no longer matches and is dropped without notice.
        if (alarms)
          table = getAllUnackedAlarms(req, resp);
        else
          table  = getAllUnackedAlerts(req, resp);

        // When doQuery returns null here, it has already written an error page to this response.
        if (table == null)
          return;

        // add all the selected rows, with the requested acker and time,
        // to the tables of rows by station.
        DxSetRow[] rows = table.getRows();
        for (Enumeration e = postData.keys(); e.hasMoreElements() ;)
        {
          String        name      = (String)e.nextElement();
          String        value     = null;
          int           rowId       = -1;

          // Check if the string starts with 'ack'.  If it doesn't,
          // skip it.
          if (!name.startsWith(ACK))
            continue;

          // If it's an ack, get the value of the proper name and
          // parse it.
          value = TServlet.getPostField(name, postData);
          // The name only has to start with "ack"; the number after it just keeps checkbox names
          // apart. The value is matched against column 22 for alarms or column 11 for alerts of
          // freshly queried rows. For example, ack2=1042 acknowledges the row holding 1042,
          // wherever that row now sits.
          rowId = Integer.parseInt(value);

          // Add the new ack row to the tables
          if (alarms)
          {
            addAlarmAckRow(rowId, acks, dspyAcks, rows, acker, ackTime, umask, acksDenied);
          }
          else
            addAlertAckRow(rowId, acks, dspyAcks, rows, acker, ackTime, umask, acksDenied);
        }

        // Retrieve a reference to the notification service.
        NotificationService notif = null;
        try
        {
          // The service is fetched again even though checkConfig passed. A failure here sends the
          // error page before any ack is delivered.
          notif = (NotificationService)Sys.service(2);
        }
        catch (Exception e)
        {
          sendError(req, resp, NOTIFICATION_SERVICE_MISSING, lex);
          return;
        }

        // Now handle the object handle ack requests.
        DxSet ackDxSet = null;
        Vector stationFailures = null;
        if (acks.size() > 0)
        {
          // Each station gets its own set, named with setStation, so one station's failure does
          // not stop delivery to the others.
          for (Enumeration stations = acks.keys(); stations.hasMoreElements();)
          {
            // String the station name and associated rows into appropriate
            // variables.
            String stationName = (String)stations.nextElement();
            rowsForStation     = (Vector)acks.get(stationName);

            // Now convert the Vector to an array, and add it to a new
            // Datax set, then set the station name.
            elements           = new DxSetRow[rowsForStation.size()];
            rowsForStation.copyInto(elements);
            ackDxSet         = null;
            if (alarms)
              ackDxSet = buildAlarmAckSet(stationName, elements);
            else
              ackDxSet = buildAlertAckSet(stationName, elements);

            ackSet = (DxNotificationSet)ackDxSet;

            // Try to send the set to the station.  A non-null result or
            // an exception means the set was not delivered.
            DxSet out = null;
            boolean fail = false;
            try
            {
              // A station counts as failed if handleNotificationSet returns any set or throws. The
              // remaining stations are still tried.
              out = notif.handleNotificationSet(ackSet);
              fail = out != null;
            }
            catch (Exception e)
            {
              fail = true;
            }

            // In case of failure, take note of it in a list for later
            // listing to the user.
            if (fail)
            {
              if (stationFailures == null)
                stationFailures = new Vector(1);

              stationFailures.addElement(stationName);
            }
          }
        }

        // Now handle the display ack requests.
        if (dspyAcks.size() > 0)
        {
          for (Enumeration stations = dspyAcks.keys(); stations.hasMoreElements();)
          {
            // String the station name and associated rows into appropriate
            // variables.
            String stationName = (String)stations.nextElement();
            rowsForStation     = (Vector)dspyAcks.get(stationName);

            // Now convert the Vector to an array, and add it to a new
            // Datax set, then set the station name.
            elements           = new DxSetRow[rowsForStation.size()];
            rowsForStation.copyInto(elements);
            ackDxSet         = null;
            if (alarms)
              ackDxSet = buildAlarmDisplayAckSet(stationName,
                                                 elements);
            else
              ackDxSet = buildAlertDisplayAckSet(stationName,
                                                 elements);

            ackSet = (DxNotificationSet)ackDxSet;

            // Try to send the set to the station.  A non-null result or
            // an exception means the set was not delivered.
            DxSet out = null;
            boolean fail = false;
            try
            {
              out = notif.handleNotificationSet(ackSet);
              fail = out != null;
            }
            catch (Exception e)
            {
              fail = true;
            }

            // In case of failure, take note of it in a list for later
            // listing to the user.
            if (fail)
            {
              if (stationFailures == null)
                stationFailures = new Vector(1);

              stationFailures.addElement(stationName);
            }
          }
        }

        // Send a report back to the user about the failures and
        // successes.
        sendAckReport(req, resp, userFullName, ackTime.getTimestamp(), acks, dspyAcks,
                      stationFailures, alarms, acksDenied);
      }
    }

    // If there is no post data, do nothing except send a message
    // to the user stating that no acks were submitted.
    else
    {
      resp.setStatus( HttpServletResponse.SC_OK );
      resp.setContentType ( "text/html; charset=UTF-8" );

      // Get the writer
      HtmlWriter writer = new HtmlWriter(resp.getWriter());

      // Write the header (title) and bold heading.
      writer.writeHeader( lex.getText("ackReport") );
      if (alarms)
        writer.writeHeading(3,lex.getText("alarmAcks"));
      else
        writer.writeHeading(3,lex.getText("alertAcks"));

      writer.print(lex.getText("noAcksSubmitted") + ".");
      writer.lineBreak();
      writer.lineBreak();
      writeReturnLinks(writer, lex, alarms);
      writer.writeFooter();

      writer.flush();
    }
  }


  ///////////////////////////////////////////////////////////////
  // Acknowledgement report
  ///////////////////////////////////////////////////////////////

  /**
   * Send a report back to the user listing the stations the acks were
   * delivered to, the stations they could not be delivered to, and the
   * rows the user was not permitted to acknowledge.
   *
   * @param  alarms - a flag indicating whether we are reporting
   *                  on alarms (true) or alerts (false).
   */
  private final void sendAckReport(HttpServletRequest req,
                             HttpServletResponse resp, String user,
                             long   ackTime, Hashtable acks,
                             Hashtable dspyAcks, Vector failedStations,
                             boolean alarms, Vector acksDenied)
    throws IOException
    {
      Lexicon lex = Lexicon.merge( Lexicon.make(req, null !=alarmServletClass ? alarmServletClass : (alarmServletClass =loadClass("tridium.web.alarm.AlarmServlet")), "alarmServlet.properties"),
                                   Lexicon.make(req, null !=alarmServletClass ? alarmServletClass : (alarmServletClass =loadClass("tridium.web.alarm.AlarmServlet")), "calendar.properties"));

      // Create a DateTimeFormatter
      final DateTimeFormat timeFormat = makeDateTimeFormat(lex);

      //
      // Setup the response.
      //

      // Status is always 200.
      resp.setStatus( HttpServletResponse.SC_OK );
      resp.setContentType ( "text/html; charset=UTF-8");

      // Get the writer
      HtmlWriter writer = new HtmlWriter(resp.getWriter());

      // Write the header (title) and get a formatted time.
      writer.writeHeader(lex.getText("ackReport"));
      String time = getTimeString(timeFormat, ackTime);

      // Write the heading
      if (alarms)
        writer.writeHeading(3,lex.getText("alarmAcks"));
      else
        writer.writeHeading(3,lex.getText("alertAcks"));

      // Print out who submitted the acks and when
      writer.print(lex.getText("submittedBy") + " " + user + " "
        + lex.getText("at") + " " + time + ".<br>");

      // If there are any acks, list the stations that were successfully
      // handled, i.e., that were listed but that don't show up as
      // failures.
      if ( (acks.size() > 0) || (dspyAcks.size() > 0) )
      {
        writer.beginList(false);

        // List the object handle acks
        for (Enumeration stations = acks.keys(); stations.hasMoreElements();)
        {
          int     size = 0;
          boolean skip   = false;

          // Get the name of the station and the rows for it.
          String stationName = (String)stations.nextElement();
          Vector rows        = (Vector)acks.get(stationName);

          // Now check if the station name is in the failures list.
          // If it is, then don't print out that it succeeded.
          if (failedStations != null)
          {
            for (int i = 0; i < failedStations.size(); i++)
            {
              if (stationName.equals((String)failedStations.elementAt(i)))
              {
                skip = true;

                // Remove the key from the list of object handle acks and
                // the list of associated display acks, which is the next
                // thing to be processed.
                acks.remove(stationName);
                dspyAcks.remove(stationName);

                break;
              }
            }
          }

          // If a match wasn't found above, print out the string
          // that this station succeeded.
          if (!skip)
          {
            // A station that succeeded is also removed from dspyAcks here, so the second loop
            // lists only stations that had display acks alone. Its count is object handle rows
            // plus display rows; for example, 3 + 2 is listed as "5 acks".
            Vector dspyRows = (Vector)dspyAcks.get(stationName);

            // Remove the display acks too.
            if (dspyRows != null)
              dspyAcks.remove(stationName);

            size = rows.size();
            if (dspyRows != null)
              size += dspyRows.size();

            // add the list item
            writer.listItem(stationName + " - " + size + " " + lex.getText("acks"));
          }
        }

        // Everything remaining in dspyAcks should be listed (those
        // that were listed above are eliminated).  Still, we
        // must check for failures here.
        for (Enumeration stations = dspyAcks.keys(); stations.hasMoreElements();)
        {
          boolean skip   = false;

          // Get the name of the station and the rows for it.
          String stationName = (String)stations.nextElement();

          // Now check if the station name is in the failures list.
          // If it is, then don't print out that it succeeded.
          if (failedStations != null)
          {
            for (int i = 0; i < failedStations.size(); i++)
            {
              if (stationName.equals((String)failedStations.elementAt(i)))
              {
                skip = true;

                // Ensure there's no data for this station name.
                dspyAcks.remove(stationName);

                break;
              }
            }
          }

          // If a match wasn't found above, print out the string
          // that this station succeeded.
          if (!skip)
          {
            Vector dspyRows = (Vector)dspyAcks.get(stationName);
            writer.listItem(stationName + " - " + dspyRows.size() + " " +
                            lex.getText("acks"));
          }
        }

        writer.endList(false);
      }

      // If there were any delivery failures, list the station names
      // that couldn't be delivered to.
      if (failedStations != null && failedStations.size() > 0)
      {
        writer.lineBreak();
        writer.print(lex.getText("cannotDeliverAcks") + ":");
        writer.beginList(false);
        // Failed stations are listed in the order they were recorded during delivery.
        for (int i = 0; i < failedStations.size(); i++)
        {
          writer.listItem(failedStations.elementAt(i).toString());
        }
        writer.endList(false);
      }

      // Dump all of the rows that the user requested to be
      // acked, but that they don't have enough of a security mask to
      // ack.
      if (acksDenied.size() > 0)
      {
        writer.lineBreak();

        // Determine what we're printing out - alarms or alerts
        String aOrA = null;
        if (alarms)
          aOrA = lex.getText("alarms");
        else
          aOrA = lex.getText("alerts");

        // This sentence is fixed English text, not taken from the lexicon.
        writer.print("The following " + aOrA + " could not be acknowledged due to ");
        writer.print("insufficient security privileges:");
        writer.lineBreak();
        writer.lineBreak();

        // Now dump out the whole set of things we couldn't ack
        writer.beginTable(true, null, null, null);

        // write the table header
        if (alarms)
          writeAlarmTableHeader(writer, lex, false);
        else
          writeAlertTableHeader(writer, lex, false);


        // Denied rows are shown without checkboxes because showAcks is false here.
        for (int i = 0; i < acksDenied.size(); i++)
        {
          // write the table rows
          if (alarms)
            writeAlarmRow(writer, lex, (DxSetRow)acksDenied.elementAt(i), i, false, timeFormat);
          else
            writeAlertRow(writer, lex, (DxSetRow)acksDenied.elementAt(i), i, false, timeFormat);

        }

        // write the end table tag.
        writer.endTable();
      }

      // Write the return links
      writer.lineBreak();
      writeReturnLinks(writer, lex, alarms);

      // Write a footer and flush the page out
      writer.writeFooter();
      writer.flush();
    }

  /**
   * Write some links back to the alarm and alert pages.  The links are
   * static references.
   *
   * @param alarms - true to have the final link be an alarm link,
   *                 false to have the final link be an alert link.
   */
  private final void writeReturnLinks(HtmlWriter writer, Lexicon lex, boolean alarms)
    {
      // The links use fixed paths under /alarm that match the paths doGet dispatches.
      writer.print(lex.getText("returnTo") + ":");
      writer.beginList(false);
      writer
        .beginListItem()
        .textLink( lex.getText("summary"), "/alarm" )
        .endListItem()
        .print("\n");

      writer.beginListItem();

      if (alarms)
        writer.textLink(lex.getText("alarmDisplay"), "/alarm"+ALARM_DISPLAY);
      else
        writer.textLink(lex.getText("alertDisplay"), "/alarm"+ALERT_DISPLAY);

      writer.endListItem().print("\n");
      writer.endList(false);
    }


  ///////////////////////////////////////////////////////////////
  // Acknowledgement objects
  ///////////////////////////////////////////////////////////////

  /**
   * Add a single checked ack row to the ack tables of Vectors (keys
   * are station names, values are vectors of new ack rows
   * with the new acker and ack time).
   */
  private final void addAlarmAckRow(int rowId, Hashtable acks, Hashtable dspyAcks, DxSetRow[] rows,
                                    DxString acker, DxTimestamp ackTime,
                                    DsUserSecurityMask umask, Vector acksDenied)
    {
      // A DxTypeMismatchException from any row ends the whole scan. Later rows are not checked for
      // this value, while rows already added stay added.
      try
      {
        for (int i = 0; i < rows.length; i++)
        {
          // Every row with a matching value is handled, not just the first. A row the user's mask
          // does not permit goes to acksDenied and is shown in the report instead of being sent.
          if (rowId == rows[i].getInt(22))
          {
            // Check that the user has permission to ack the individual
            // alarm.  If not, then add the row to the acksDenied vector
            // and skip to the next row.
            byte permissions = (byte)rows[i].getInt(20);
            if (!umask.checkPermission(permissions, 32))
            {
              acksDenied.addElement(rows[i]);
              continue;
            }

            // get the station name
            Swid stnSwid = new Swid(rows[i].getString(0));
            // Rows are grouped by station so that one set goes to each station. Rows with column 7
            // true go to acks and the rest to dspyAcks, so one station may appear in both tables.
            String stationName = stnSwid.getStationName();

            // check if the sticky bit is set (i.e., we need to ack these)
            if (rows[i].getBoolean(7))
            {
              // get the vector for this station and create a new one if
              // necessary
              Vector rowsForStation = (Vector)acks.get(stationName);
              if (rowsForStation == null)
              {
                rowsForStation = new Vector(50);
                acks.put(stationName, rowsForStation);
              }

              // add this row to it
              rowsForStation.addElement(
                buildAlarmAckRow(rows[i], acker, ackTime));
            }
            // else it's a display ack
            else
            {
              // get the vector for this station and create a new one if
              // necessary
              Vector rowsForStation = (Vector)dspyAcks.get(stationName);
              if (rowsForStation == null)
              {
                rowsForStation = new Vector(50);
                dspyAcks.put(stationName, rowsForStation);
              }

              // add this row to it
              rowsForStation.addElement(
                buildAlarmDisplayAckRow(rows[i], acker, ackTime));
            }
          }
        }
      }
      // do nothing - add no row if there's a mismatch
      catch (DxTypeMismatchException dte)
      {
      }
    }


  /**
   * Convenience method to build a single row for an alarm ack.
   */
  private final DxSetRow buildAlarmAckRow(DxSetRow row,
                                      DxString acker,
                                      DxTimestamp ackTime)
    {
      // Column 22, the value acknowledge matched on, is carried over as the last argument along
      // with the new acker and ack time.
      return (DxSetRow)new DxAlarmAckSetRow
        (
          row.getDxObject(0),
          row.getDxObject(1),
          row.getDxObject(9),
          acker,
          ackTime,
          row.getDxObject(17),
          row.getDxObject(21),
          row.getDxObject(22)
        );
    }


  /**
   * Build an alarm ack set from an array of rows and a station name.
   */
  private final DxSet buildAlarmAckSet(String stationName, DxSetRow[] rows)
    {
      DxAlarmAckSetRow[] dAlarmRows = new DxAlarmAckSetRow[rows.length];
      // System.arraycopy throws ArrayStoreException if an element is not a DxAlarmAckSetRow. Rows
      // here come only from buildAlarmAckRow, which keeps that true.
      System.arraycopy(rows, 0, dAlarmRows, 0, rows.length);
      DxNotificationSet set         = new DxAlarmAckSet(dAlarmRows);
      set.setStation(stationName);
      return (DxSet)set;
    }


  /**
   * Convenience method to build a single row for an alarm display
   * ack.
   */
  private final DxSetRow buildAlarmDisplayAckRow(DxSetRow row,
                                             DxString acker,
                                             DxTimestamp ackTime)
  {
    // Column 22 is carried over last, as in buildAlarmAckRow, with the acker and ack time placed
    // before it.
    return (DxSetRow)DxEventSetRow.newDisplayAckRow
      (
        row.getDxObject(0),
        row.getDxObject(1),
        row.getDxObject(2),
        row.getDxObject(3),
        row.getDxObject(4),
        row.getDxObject(9),
        row.getDxObject(16),
        acker,
        ackTime,
        row.getDxObject(21),
        row.getDxObject(22)
      );
  }


  /**
   * Build an alarm display ack set from an array of rows and a station name.
   */
  protected DxSet buildAlarmDisplayAckSet(String stationName, DxSetRow[] rows)
    {
      DxEventSetRow[] dEvtRows  = new DxEventSetRow[rows.length];
      // Every element must be a DxEventSetRow for this copy; acknowledge fills these tables only
      // from buildAlarmDisplayAckRow.
      System.arraycopy(rows, 0, dEvtRows, 0, rows.length);
      DxNotificationSet set    = new DxEventSet(dEvtRows);
      set.setStation(stationName);
      return (DxSet)set;
    }



  /**
   * Add a single checked ack row to the alert display ack table.  Unlike
   * alarms, alerts are only acknowledged to the display.
   */
  private final void addAlertAckRow(int rowId, Hashtable acks, Hashtable dspyAcks, DxSetRow[] rows,
                                    DxString acker, DxTimestamp ackTime,
                                    DsUserSecurityMask umask, Vector acksDenied)
    {
      try
      {
        for (int i = 0; i < rows.length; i++)
        {
          // Alerts only ever go into dspyAcks. For alerts, acks therefore stays empty, and the
          // object handle branch of acknowledge, including buildAlertAckSet, is not reached.
          if (rowId == rows[i].getInt(11))
          {
            // Check that the user has permission to ack the individual
            // alert.  If not, then add the row to the acksDenied vector
            // and skip to the next row.
            byte permissions = (byte)rows[i].getInt(10);
            if (!umask.checkPermission(permissions, 32))
            {
              acksDenied.addElement(rows[i]);
              continue;
            }
            // get the station name
            Swid stnSwid = new Swid(rows[i].getString(0));
            String stationName = stnSwid.getStationName();

            // get the vector for this station and create a new one if necessary
            Vector rowsForStation = (Vector)dspyAcks.get(stationName);
            if (rowsForStation == null)
            {
              rowsForStation = new Vector(50);
              dspyAcks.put(stationName, rowsForStation);
            }

            // add this row to it
            rowsForStation.addElement(
              buildAlertDisplayAckRow(rows[i], acker, ackTime));
          }
        }
      }
      // do nothing - add no row if there's a mismatch
      catch (DxTypeMismatchException dte)
      {
      }
    }


  /**
   * Alerts have no object handle ack rows; always returns null.
   */
  private final DxSetRow buildAlertAckRow(DxSetRow row,
                                           DxString acker,
                                           DxTimestamp ackTime)
    {
      return null;
    }


  /**
   * Alerts have no object handle ack sets; always returns null.
   */
  private final DxSet buildAlertAckSet(String stationName, DxSetRow[] rows)
    {
      return null;
    }


  /**
   * Convenience method to build a single DxAlertSetRow for an alert
   * display ack.
   */
  private final DxSetRow buildAlertDisplayAckRow(DxSetRow row,
                                              DxString acker, DxTimestamp ackTime)
  {
    // Column 11, the value addAlertAckRow matched on, is carried over as the last argument.
    return (DxSetRow)DxAlertSetRow.newDisplayAckRow
      (
        row.getDxObject(0),
        row.getDxObject(1),
        row.getDxObject(2),
        row.getDxObject(3),
        row.getDxObject(4),
        row.getDxObject(5),
        acker,
        ackTime,
        row.getDxObject(11)
      );
  }

  /**
   * Build an alert display ack set from an array of rows and a station name.
   */
  protected DxSet buildAlertDisplayAckSet(String stationName, DxSetRow[] rows)
    {
      DxAlertSetRow[] dsplyRows          = new DxAlertSetRow[rows.length];
      // Every element must be a DxAlertSetRow for this copy; acknowledge fills these tables only
      // from buildAlertDisplayAckRow.
      System.arraycopy(rows, 0, dsplyRows, 0, rows.length);
      DxNotificationSet set       = new DxAlertSet(dsplyRows);
      set.setStation(stationName);
      return (DxSet)set;
    }



  private final DxSet getAllUnackedAlarms(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    // Get a table of all the unacked alarms (schema Event, table
    // UnackedAlarms) from the notification service.
    return doQuery(req, resp, "Event", "UnackedAlarms");
  }

  private final DxSet getAllUnackedAlerts(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    return doQuery(req, resp, "Alert", "UnackedAlerts");
  }

  /**
   * Perform the query on the database, using the given schema and table
   * name.  Return the result set when successful, and return null if not.
   *
   * @param    schema   The schema on the database we want to query.
   * @param    table    The table in the database we want to query.
   * @param    resp     The HttpServletResponse we want to send back to if an error occurs.
   *
   * @return  A DXSet of rows from the query on success, null on failure.
   */
  private final DxSet doQuery(HttpServletRequest req, HttpServletResponse resp, String schema, String table)
    throws IOException
    {
      DxSet all  = null;
      NotificationService notif = null;

      // retrieve the NotificationService
      try
      {
        notif = (NotificationService)Sys.service(2);
      }
      catch (Exception e)
      {
        // if the response object is not null, send the error message.
        if (resp != null)
        {
          Lexicon lex = Lexicon.merge( Lexicon.make(req, null !=alarmServletClass ? alarmServletClass : (alarmServletClass =loadClass("tridium.web.alarm.AlarmServlet")), "alarmServlet.properties"),
                                       Lexicon.make(req, null !=alarmServletClass ? alarmServletClass : (alarmServletClass =loadClass("tridium.web.alarm.AlarmServlet")), "calendar.properties"));

          sendError(req, resp, NOTIFICATION_SERVICE_MISSING, lex);
        }
        return null;
      }

      // Now get the table based on the specified settings.
      try
      {
        // Any exception from getTable becomes QUERY_FAILED. With a null response the caller only
        // sees null.
        all = notif.getTable(schema, table);
      }
      catch (Exception e)
      {
        // if the response object is not null, send the error message.
        if (resp != null)
        {
          Lexicon lex = Lexicon.merge( Lexicon.make(req, null !=alarmServletClass ? alarmServletClass : (alarmServletClass =loadClass("tridium.web.alarm.AlarmServlet")), "alarmServlet.properties"),
                                       Lexicon.make(req, null !=alarmServletClass ? alarmServletClass : (alarmServletClass =loadClass("tridium.web.alarm.AlarmServlet")), "calendar.properties"));

          sendError(req, resp, QUERY_FAILED, lex);
        }
        return null;
      }

      // Return the table if possible
      return all;
    }

  ///////////////////////////////////////////////////////////////
  // Convenience methods
  ///////////////////////////////////////////////////////////////

  /**
   * Create a DateTimeFormat for formatting dates and times, accepting a timeFormat property if one is 
   * available, and defaulting otherwise.
   */
  private final DateTimeFormat makeDateTimeFormat(Lexicon lex)
  {
    // The lexicon may supply timeFormat. If WebDateTimeFormat rejects that pattern, the built-in
    // pattern is used, so a bad pattern never fails a page.
    String format = lex.get("timeFormat", "HH:mm:ss dd-MMM-yyyy z");
 
    DateTimeFormat retVal = null;

    try
    {
      retVal = new WebDateTimeFormat(format, lex);
    }
    catch (Exception e)
    {
      retVal = new WebDateTimeFormat("HH:mm:ss dd-MMM-yyyy z", lex);
    }

    return retVal;
  }

  /**
   * Return a string with a formatted time from the given time stamp and
   * the given formatter.
   */
  private final String getTimeString(DateTimeFormat formatter, long timestamp)
    {
      return formatter.format(new DsDateTime(timestamp));
    }

  /**
   * Get the maximum priority (remember, the lower value, the higher
   * the priority) from an DxSet.  If first is true, then we only
   * check the topmost row.  If the priority cannot be retrieved, we
   * just return -1 instead of throwing an exception back to the user.
   */
  private final int getMaxPriority(DxSet set, int priorityNdx,
                                   boolean first)
    {
      int  min;
      DxObject[] rowElements;

      int numRows = set.getRowCount();
      // An empty set gives -1, and so does a priority that cannot be read in any row.
      if (numRows == 0)
        return -1;

      DxSetRow[] rows  = set.getRows();

      // If first is true - used only with sorted sets - just get the
      // value in question of the first row.
      if (first)
      {
        // Row 0 is the highest priority only after sort. getSummaryData passes false because its
        // data is not sorted.
        rowElements = rows[0].getElements();
        try
        {
          return rowElements[priorityNdx].getInt();
        }
        catch (Exception e)
        {
          return -1;
        }
      }
      // We got here if first == false.  Cycle through the set,
      // returning the minimum value of the priority.
      min = Integer.MAX_VALUE;
      // Lower values mean higher priority, so the minimum is returned; for example, 5, 2 and 9
      // give 2.
      for (int i = 0; i < numRows; i++)
      {
        rowElements      = rows[i].getElements();
        try
        {
          int curPriority = rowElements[priorityNdx].getInt();
          if (curPriority < min)
            min = curPriority;
        }
        catch (Exception e)
        {
          // Just return -1 if it fails for some reason.
          return -1;
        }
      }
      return min;
    }


  /**
   * Sort an alarm or alert table based on priority and original
   * timestamp.  This method sorts on priority first, and then on
   * time (newest first) within the same priority.
   */
  private final void sort(DxSet set, int priorityNdx, int timeNdx)
    {
      // Variable declarations and initializations
      DxSetRow temp;
      boolean sorted;
      int numRows = set.getRowCount();
      DxSetRow[] rows  = set.getRows();

      // We need at least two rows to sort
      if (numRows < 2)
        return;

      // Reverse the rows first.
      int i, k;
      // Reversing first matters because the bubble sort below is stable. Rows whose priority and
      // time compare equal, or whose time cannot be read, end up in the reverse of the order the
      // table returned them.
      for (i = 0, k = rows.length - 1; i < k; i++, k--)
      {
        temp = rows[i];
        rows[i] = rows[k];
        rows[k] = temp;
      }

      // Brute force bubble sort.
      do
      {
        // Each pass swaps adjacent rows that are out of order and clears sorted; the loop ends
        // after a pass with no swap. Example: (priority 2, 10:00), (1, 09:00), (2, 11:00) ends as
        // (1, 09:00), (2, 11:00), (2, 10:00).
        sorted = true;

        for (i = 0; i < numRows-1; i++)
        {
          // Compare the priorities of this row and the next one; if
          // they match, use the timeNdx to decide whether to reorder
          // them based on the time.
          boolean swap           = false;
          DxObject[] currentRow      = rows[i].getElements();
          DxObject[] nextRow         = rows[i+1].getElements();
          int        currentPriority = 0;
          int        nextPriority    = 0;

          // Try to get priorities.
          try
          {
            // If a read fails, any priority not yet read stays 0, which sorts as the highest
            // priority.
            currentPriority = currentRow[priorityNdx].getInt();
            nextPriority    = nextRow[priorityNdx].getInt();
          }
          catch (Exception e)
          {
            // Just let the priorities be zero
          }

          // Compare priorities (note that lower value is
          // a *higher* priority!).
          if (currentPriority > nextPriority)
          {
            swap = true;
          }
          // with equal priorities, the newer row goes first
          else
          {
            try
            {
              // The older row moves down, so within one priority newer rows come first. An
              // unreadable time leaves the pair where it is.
              if ((currentPriority == nextPriority)
                  && (currentRow[timeNdx].getTimestamp()
                      < nextRow[timeNdx].getTimestamp()))
              {
                swap = true;
              }
            }
            catch (Exception e)
            {
              // do nothing, allow false to stand
            }
          }

          // Swap the two rows if necessary.
          if (swap)
          {
            DxSetRow t = rows[i];
            rows[i]      = rows[i+1];
            rows[i+1]      = t;
            sorted    = false;
          }
        }
      }
      // Loop back around again if necessary.
      while (!sorted);
    }

  ///////////////////////////////////////////////////////////////
  // Write table headers and rows
  ///////////////////////////////////////////////////////////////

  /**
   * Write an alarm table header.
   */
  private final void writeAlarmTableHeader(HtmlWriter writer, Lexicon lex, boolean showAcks)
    {
      // set up the table rows
      writer.beginTableRow(null);

      // Write the header if the user can check ack boxes.
      if (showAcks)
        writer.tableHeader(1, 1, lex.getText("ack"));

      // write the rest of the headers
      writer.tableHeader(1, 1, lex.getText("priority"));
      writer.tableHeader(1, 1, lex.getText("time"));
      writer.tableHeader(1, 1, lex.getText("node"));
      writer.tableHeader(1, 1, lex.getText("type"));
      writer.tableHeader(1, 1, lex.getText("value"));
      writer.tableHeader(1, 1, lex.getText("fromState"));
      writer.tableHeader(1, 1, lex.getText("toState"));
      writer.tableHeader(1, 1, "align=\"left\"", lex.getText("text"));
      writer.endTableRow();
    }

  /**
   * Write an alarm table row.
   */
  private final void writeAlarmRow(HtmlWriter writer, Lexicon lex, DxSetRow row, int rowNum, boolean showAcks,
                              DateTimeFormat formatter)
    {
      // Any exception stops the row where it is and is dropped, so one unreadable row does not
      // stop the page.
      try
      {
        writer.print("<tr nowrap>\n");

        if (showAcks)
        {
          // Checkbox names use the row's position on this page, as in ack0 and ack1. The value
          // carries column 22, which acknowledge matches after querying again.
          writer.beginTableData(1, 1);
          writer.print("<input type=checkbox name=ack");
          writer.print(rowNum);
          writer.print(" value=\"");
          writer.print(row.getInt(22));
          writer.print("\"></input>");
          writer.endTableData();
        }

        writer.tableData( 1, 1, "nowrap", lex.getText(row.getString( 3 )) );
        writer.tableData( 1, 1, "nowrap", getTimeString(formatter, row.getTimestamp(1)) );
        writer.tableData( 1, 1, "nowrap", lex.getText(row.getString( 0 )) );
        writer.tableData( 1, 1, "nowrap", lex.getText(row.getString( 4 )) );
        writer.tableData( 1, 1, "nowrap", lex.getText(row.getString( 11 )) );
        writer.tableData( 1, 1, "nowrap", lex.getText(row.getString( 8 )) );
        writer.tableData( 1, 1, "nowrap", lex.getText(row.getString( 9 )) );
        // A null or empty message is shown as "-" so the cell is not left blank.
        String message = row.getString( 5 );
        if (message == null || message.length() == 0)
          message = "-";
        writer.tableData( 1, 1, "nowrap", message );
        writer.endTableRow();
      }
      catch (Exception e)
      {
      }
    }

  /**
   * Write an alert table header.
   */
  private final void writeAlertTableHeader(HtmlWriter writer, Lexicon lex, boolean showAcks)
    {

      // set up the table rows
      writer.beginTableRow(null);

      // Write the header if the user can check ack boxes.
      if (showAcks)
        writer.tableHeader(1, 1, lex.getText("ack"));

      // write the rest of the headers
      writer.tableHeader(1, 1, lex.getText("priority"));
      writer.tableHeader(1, 1, lex.getText("time"));
      writer.tableHeader(1, 1, lex.getText("node"));
      writer.tableHeader(1, 1, lex.getText("type"));
      writer.tableHeader(1, 1, lex.getText("limit"));
      writer.tableHeader(1, 1, "align=\"left\"", lex.getText("description"));
      writer.endTableRow();
    }

  /**
   * Write an alert table row.
   */
  private final void writeAlertRow(HtmlWriter writer, Lexicon lex, DxSetRow row, int rowNum, boolean showAcks,
                              DateTimeFormat formatter)
    {
      try
      {
        writer.print("<tr nowrap>\n");

        if (showAcks)
        {
          writer.beginTableData(1, 1);
          writer.print("<input type=checkbox name=ack");
          writer.print(rowNum);
          writer.print(" value=\"");
          // The alert checkbox value comes from column 11, the same column addAlertAckRow compares
          // against.
          writer.print(row.getString(11));
          writer.print("\"></input>");
          writer.endTableData();
        }

        writer.tableData( 1, 1, "nowrap", lex.getText(row.getString( 3 )) );
        writer.tableData( 1, 1, "nowrap", getTimeString(formatter, row.getTimestamp(1)) );
        writer.tableData( 1, 1, "nowrap", lex.getText(row.getString( 0 )) );
        writer.tableData( 1, 1, "nowrap", lex.getText(row.getString( 4 )) );
        writer.tableData( 1, 1, "nowrap", lex.getText(row.getString( 7 )) );
        String message = row.getString( 5 );
        if (message == null || message.length() == 0)
          message = "-";
        writer.tableData( 1, 1, "nowrap", message );
        writer.endTableRow();
      }
      catch (Exception e)
      {
      }
    }



  ///////////////////////////////////////////////////////////////
  // Error sending
  ///////////////////////////////////////////////////////////////

  /**
   * Send back an error based on the given problem code.
   */
  private final void sendError(HttpServletRequest req,
                         HttpServletResponse resp, int errorCode, Lexicon lex)
    throws IOException
    {
      // Every error code answers 404, including configuration errors. A code not listed below
      // writes only the heading and footer.
      resp.setStatus(HttpServletResponse.SC_NOT_FOUND);


      // Get the writer and write out the error header - 'Error:' and
      // an appropriate string indicating what went wrong.
      HtmlWriter writer = new HtmlWriter(resp.getWriter());
      writer.writeHeader( lex.getText("alarmDisplay") );
      writer.writeHeading(3, lex.getText("error") + ":");

      // Print out the specific error.
      if (errorCode == DB_SERVICE_MISSING)
      {
        writer.print(lex.getText("noDbService"));
        writer.print(" ");
        writer.println(lex.getText("serviceRequired"));
      }

      else if (errorCode == NOTIFICATION_SERVICE_MISSING)
      {
        writer.print(lex.getText("noNoficationService"));
        writer.print(" ");
        writer.println(lex.getText("serviceRequired"));
      }

      else if (errorCode == NOTIFICATION_SERVICE_MODE)
        writer.print(lex.getText("notifNotLocalArchive"));

      else if (errorCode == CONNECTION_FAILED)
        writer.println(lex.getText("noDbConnection"));

      else if (errorCode == QUERY_FAILED)
        writer.println(lex.getText("queryFailed"));

      // Write the footer and close out the output stream.
      writer.writeFooter();
      writer.flush();
    }

  /**
   * Loads the class with the given fully qualified name.
   * @param className fully qualified class name in the format "xxx.yyy.zzz"
   * @return The Class object for the loaded class.
   */
  static Class<?> loadClass(String className)
  {
    Class<?> c = null;
    try
    {
      c = Class.forName (className);
    }
    catch (ClassNotFoundException cnfe)
    {
      // ClassNotFoundException becomes the unchecked NoClassDefFoundError, so the inline lookups
      // of alarmServletClass need no try block.
      throw new NoClassDefFoundError(cnfe.getMessage());
    }

    return c;
  }

  /**
   * Loaded on first use through loadClass and reused afterwards. Two threads loading it at once
   * both get the Class that Class.forName returns.
   */
  private static Class<?> alarmServletClass = null;
}
