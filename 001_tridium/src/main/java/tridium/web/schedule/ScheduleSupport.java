/*
 * Renders a schedule node's web pages and exchanges schedule data with the schedule applets. The
 * summary and view pages are built by WebUiService from templates. A ScheduleTemplateCallback
 * fills in each server tag: links, current and next values, the special events form, or an applet
 * tag. Binary data goes out through sendScheduleData and sendEventData. Uploads come back through
 * postData, which checks permission and dispatches to a reader or to the special events form
 * handler. Each reader uses getContent and readDailySchedules, converts web types to Ds types and
 * stores them with sched.set. The Lexicon lookups share a lazily cached Class reference for this
 * class.
 */
package tridium.web.schedule;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

import tridium.apps.ScheduleNode;
import tridium.apps.schedule.ScheduleException;
import tridium.apps.schedule.dataspecies.DsBooleanTimeValue;
import tridium.apps.schedule.dataspecies.DsDailyRef;
import tridium.apps.schedule.dataspecies.DsDailySchedule;
import tridium.apps.schedule.dataspecies.DsSpecialEvent;
import tridium.apps.schedule.dataspecies.DsSpecialEventList;
import tridium.foundation.Alert;
import tridium.foundation.DataSpecies;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsBooleanStatus;
import tridium.foundation.dataspecies.DsCalendarEntry;
import tridium.foundation.dataspecies.DsColor;
import tridium.foundation.dataspecies.DsDateTime;
import tridium.foundation.dataspecies.DsTime;
import tridium.foundation.dataspecies.DsUserSecurityMask;
import tridium.foundation.net.TServlet;
import tridium.foundation.node.Node;
import tridium.foundation.tags.DsBooleanEnumTags;
import tridium.nre.util.Base64Encoder;
import tridium.nre.util.MimeConst;
import tridium.services.WebUiService;
import tridium.web.calendar.CalendarSupport;
import tridium.web.calendar.pub.WebCalendarEntry;
import tridium.web.html.HtmlWriter;
import tridium.web.html.ServerTagData;
import tridium.web.html.TemplateCallback;
import tridium.web.schedule.pub.WebDailySchedule;
import tridium.web.schedule.pub.WebTime;
import tridium.web.schedule.pub.WebTimeValue;
import tridium.web.util.Lexicon;
import tridium.web.util.LexiconServlet;

public class ScheduleSupport 
{
  /**
   * Jar named in every applet tag written by writeApplet and writeSpecialEventApplet, so the
   * browser loads the applet classes from it.
   */
  public static final String SCHEDULE_ARCHIVE = "/tridium/web/schedpub.jar";
  /**
   * Checkbox names in the special events form are this prefix plus a running number. deleteEvents
   * matches any key that starts with the prefix, while displayEvent looks up exact names from
   * prefix0 upward.
   */
  public static final String EVENT_SELECT_PREFIX = "eventSelect";
  
// /////////////////////////////////////////////////////////////////////////////
// Public Methods
// /////////////////////////////////////////////////////////////////////////////

  public static void sendSchedule(ScheduleServlet servlet, Node sched, 
    String title, HttpServletRequest req, HttpServletResponse resp, 
    WebUiService uiService)
    throws IOException
  {
    String language = LexiconServlet.getLanguage(req);
    
    resp.setContentType("text/html; charset=UTF-8");
    // The content type with its UTF-8 charset is set before getWriter is called, because the
    // servlet API fixes the writer's encoding at that call.
    HtmlWriter out = new HtmlWriter(resp.getWriter(), language);

    // Merges the schedule servlet texts with calendar.properties, both loaded relative to this
    // class, so templates can use keys from either file.
    Lexicon lex = Lexicon.merge(
      Lexicon.make(req, (scheduleSupportClass != null) ? scheduleSupportClass : (scheduleSupportClass = loadClass("tridium.web.schedule.ScheduleSupport")), LEXICON), 
      Lexicon.make(req, (scheduleSupportClass != null) ? scheduleSupportClass : (scheduleSupportClass = loadClass("tridium.web.schedule.ScheduleSupport")), "calendar.properties")

      );

    try
    {
      // No tagArg is passed here, so insert prints nothing for "applet" or "content" tags on the
      // summary page.
      uiService.writeFromTemplate(out, servlet.getSummaryLoc(), 
        new ScheduleSupport.ScheduleTemplateCallback((ScheduleNode) sched,
        title, lex), null);
        
      out.flush();
    }
    catch (Exception e)
    {
      // Any failure while rendering the template is reported through Sys.alert and answered with a
      // 500 status.
      Sys.alert(
        new Alert(2, "ScheduleSupport.sendSummary", 
        "Error writing summary page.", 
        e));
      resp.sendError(resp.SC_INTERNAL_SERVER_ERROR);
    }
  }

  public static void sendView(ScheduleServlet servlet, String which, 
    Node sched, HttpServletRequest req, HttpServletResponse resp, 
    WebUiService uiService, boolean editable)
    throws IOException
  {
    // The merged lexicon is needed before anything is written because the page title depends on
    // which view was asked for.
    Lexicon lex = Lexicon.merge(
      Lexicon.make(req, (scheduleSupportClass != null) ? scheduleSupportClass : (scheduleSupportClass = loadClass("tridium.web.schedule.ScheduleSupport")), LEXICON), 
      Lexicon.make(req, (scheduleSupportClass != null) ? scheduleSupportClass : (scheduleSupportClass = loadClass("tridium.web.schedule.ScheduleSupport")), "calendar.properties")

      );

    String title = null;
    
    // The view word picks the title. For example, "weekly" gives the weeklySchedule text plus ": "
    // plus the swid. The same word is later handed to insert as tagArg to choose the applet.
    if ("weekly".equals(which))
      title = lex.getText("weeklySchedule") + ": " + sched.getSwidString();
    else if ("holiday".equals(which))
      title = lex.getText("holidaySchedule") + ": "+ sched.getSwidString();
    else if ("specialEvents".equals(which))
    {
      title = lex.getText("specialEvents") + ": " + sched.getSwidString();
      
      // The special events list changes after new or delete posts, so browsers and proxies are
      // told not to cache or store it.
      resp.setHeader("Pragma", "no-cache");
      resp.setHeader("Cache-Control", "no-store");
    }
    else
    {
      // Any other view word is answered with 404 before any body is written.
      resp.sendError(resp.SC_NOT_FOUND);
      return;
    }

    String language = LexiconServlet.getLanguage(req);
    
    resp.setContentType("text/html; charset=UTF-8");
    HtmlWriter out = new HtmlWriter(resp.getWriter(), language);
                                                                
    try
    {
      // The template location comes from the servlet for this node. editable is passed so a
      // read-only caller gets the list without form controls.
      uiService.writeFromTemplate(out, 
        servlet.getViewLoc((ScheduleNode) sched),
        new ScheduleSupport.ScheduleTemplateCallback((ScheduleNode) sched, title, lex, editable), 
        which);
        
      out.flush();

    }
    catch (Exception e)
    {
      Sys.alert(
        new Alert(2, "ScheduleSupport.sendView", 
        "Error writing view.", 
        e));
      resp.sendError(resp.SC_INTERNAL_SERVER_ERROR);
    }
  }   
  
  public static void sendSpecialEventView(ScheduleServlet servlet, 
    Node sched, boolean exists, String description,
    HttpServletRequest req, HttpServletResponse resp, 
    WebUiService uiService)
    throws IOException
  {
    // The fixed view word "specialEvent" makes insert emit the SpecialEventApplet instead of a
    // weekly or holiday applet.
    String which = "specialEvent";
    
    // The description is user-entered text that reaches the page through the title tag, so it is
    // HTML-escaped here.
    String title = sched.getSwidString() + ": " + escapeHtml(description);
    String language = LexiconServlet.getLanguage(req);
    
    resp.setContentType("text/html; charset=UTF-8");
    // The single-event page is marked uncacheable, like the special events list, because the event
    // it shows can be changed or deleted.
    resp.setHeader("Pragma", "no-cache");
    resp.setHeader("Cache-Control", "no-store");
    HtmlWriter out = new HtmlWriter(resp.getWriter(), language);

    Lexicon lex = Lexicon.merge(
      Lexicon.make(req, (scheduleSupportClass != null) ? scheduleSupportClass : (scheduleSupportClass = loadClass("tridium.web.schedule.ScheduleSupport")), LEXICON), 
      Lexicon.make(req, (scheduleSupportClass != null) ? scheduleSupportClass : (scheduleSupportClass = loadClass("tridium.web.schedule.ScheduleSupport")), "calendar.properties")

      );

    try
    {
      // This constructor stores description and exists for writeSpecialEventApplet and always
      // makes the callback editable.
      uiService.writeFromTemplate(out, 
        servlet.getViewLoc((ScheduleNode) sched),
        new ScheduleSupport.ScheduleTemplateCallback((ScheduleNode) sched,
        title, lex, description, exists), 
        which);
        
      out.flush();                    
    }
    catch (Exception e)
    {
      Sys.alert(
        new Alert(2, "ScheduleSupport.sendView", 
        "Error writing view.", 
        e));
      resp.sendError(resp.SC_INTERNAL_SERVER_ERROR);
    }
  }   
  
  public static void sendScheduleData(ScheduleNode sched, 
    HttpServletRequest req, HttpServletResponse resp, int[] indexes, 
    boolean newSched)
    throws IOException
  {
    // The binary stream begins with the newSched flag. It is followed by one WebDailySchedule
    // record for each index that holds a daily schedule or a special event. Indexes holding any
    // other type add nothing, so the client must know which indexes it asked for. For example,
    // indexes 24..30 yield the flag and then seven records, Sunday first.
    resp.setContentType(MimeConst.SCHEDULE.getBaseType());
    
    DataOutputStream out = new DataOutputStream(resp.getOutputStream());
    out.writeBoolean(newSched);
    
    for(int i=0; i<indexes.length; i++)
    {
      DataSpecies val = sched.get(indexes[i]);
      
      if (val instanceof DsDailySchedule)
        toWeb((DsDailySchedule) val).writeToDataOutputStream(out);
      else if (val instanceof DsSpecialEvent)
        toWeb(((DsSpecialEvent) val).getDailySchedule()).writeToDataOutputStream(out);
    }
    
    out.flush();
    // Closing the stream ends the response body.
    out.close();
  }
  
  public static void sendEventData(ScheduleNode sched, 
    ScheduleServlet servlet, HttpServletRequest req, 
    HttpServletResponse resp, String descString)
    throws IOException
  {
    // The event description arrives in the encodeDesc form and is turned back into text before it
    // is looked up.
    String description = decodeDesc(descString);

    // 31: special event list
    DsSpecialEventList seList = (DsSpecialEventList)
      sched.get(31);
    DsSpecialEvent se = seList.getEventByDescription(description);
    
    if (se == null)
    {
      // No event with that description gives 404 before any binary output.
      resp.sendError(resp.SC_NOT_FOUND);
      return;
    }

    resp.setContentType(MimeConst.SCHEDULE.getBaseType());
    DataOutputStream out = new DataOutputStream(resp.getOutputStream());
    // The leading false takes the place of the newSched flag written by sendScheduleData, so both
    // responses start the same way.
    out.writeBoolean(false);

    // Record order is: flag, daily schedule, int priority, calendar entry. The reader on the
    // applet side has to follow the same order.
    toWeb(se.getDailySchedule()).writeToDataOutputStream(out);

    out.writeInt(se.getPriority());
    CalendarSupport.toWeb((DsCalendarEntry) se.getPeriodAsEntry()).
      writeToDataOutputStream(out);
    
    out.flush();
    out.close();
  }  
  
// /////////////////////////////////////////////////////////////////////////////
// Misc Methods
// /////////////////////////////////////////////////////////////////////////////

  private static final void writeApplet(HtmlWriter out, Node sched, 
    String title, String className, int width, int height, Lexicon lex)
  {
    // Every applet gets the swid, the active and inactive colours and the localized tag words. The
    // colours are written as hex RGB without zero padding. For example, 0xFF0000 becomes "ff0000"
    // and 0x0000FF becomes "ff".
    out.beginApplet(title, className, "/", width, height, SCHEDULE_ARCHIVE);

    // 40/41: active and inactive colors, 23: boolean tags
    out.writeParam("swid", sched.getSwidString());  
    out.writeParam("activeColor", 
      Integer.toString(((DsColor) sched.get(40)).
        getRgb(), 16));
    out.writeParam("inactiveColor", 
      Integer.toString(((DsColor) sched.get(41)).
        getRgb(), 16));    
    
    DsBooleanEnumTags tags = 
      (DsBooleanEnumTags) sched.get(23);

    // The boolean tag names go through the lexicon so the applet shows localized words for the two
    // states.
    out.writeParam("activeTag", lex.getText(tags.getActive()));
    out.writeParam("inactiveTag", lex.getText(tags.getInactive()));        
    
    out.endApplet();
  }
  
  private static final void writeSpecialEventApplet(HtmlWriter out, 
    Node sched, int width, int height, String description, boolean exists, String relTarget, Lexicon lex)
  {
    // Same parameters as writeApplet, plus the encoded description, the exists flag and an
    // optional relative target.
    out.beginApplet("specialEvent", 
      "tridium.web.schedule.pub.SpecialEventApplet",
      "/", width, height, SCHEDULE_ARCHIVE);

    out.writeParam("swid", sched.getSwidString());  
    out.writeParam("activeColor", 
      Integer.toString(((DsColor) sched.get(40)).
        getRgb(), 16));
    out.writeParam("inactiveColor", 
      Integer.toString(((DsColor) sched.get(41)).
        getRgb(), 16));  
        
    // The description is passed in encodeDesc form so the applet can send it back unchanged in
    // requests that sendEventData decodes.
    out.writeParam("description", encodeDesc(description));        
    // Concatenating with an empty string writes "true" or "false".
    out.writeParam("exists", exists + "");        
    
    DsBooleanEnumTags tags = 
      (DsBooleanEnumTags) sched.get(23);

    out.writeParam("activeTag", lex.getText(tags.getActive()));
    out.writeParam("inactiveTag", lex.getText(tags.getInactive()));        
    
    // relativeTarget is written only when the template tag carries one. Otherwise the applet gets
    // no such parameter.
    if (relTarget != null)
      out.writeParam("relativeTarget", relTarget);      
              
    out.endApplet();
  }

  private static final void writeViewLinks(ScheduleNode sched, 
    HtmlWriter out, int width, Lexicon lex)
    throws IOException
  {
    String swidStr = sched.getSwidString();
    
    // One table row of links follows. The summary link goes to "/db" plus the swid. The three view
    // links go to "/sched" plus the swid plus "?weekly", "?holiday" or "?specialEvents", which are
    // the words sendView accepts.
    out.print("<table width=" + width + ">\n");
    out.print("  <tr align=left>\n");
    out.print("    <td nowrap><a href=\"" + "/db" + swidStr + "\">" + 
      lex.getText("summary") + "</a></td>\n");
    out.print("    <td nowrap><a href=\"" + "/sched" + swidStr + "?" + "weekly" + 
      "\">" + lex.getText("weekly") + "</a></td>\n");
    out.print("    <td nowrap><a href=\"" + "/sched" + swidStr + "?" + "holiday" + 
      "\">" + lex.getText("holiday") + "</a></td>\n");
    out.print("    <td nowrap><a href=\"" + "/sched" + swidStr + "?" + "specialEvents" + 
      "\">" + lex.getText("specialEvents") + "</a></td>\n");      
    Node cal = sched.getCalendar();
    
    // The calendar link appears only when the schedule has a calendar node.
    if (cal != null)
    {
      out.print("    <td nowrap><a href=\"" + "/db" + 
        cal.getSwidString() + "\">" + lex.getText("calendar") + "</a></td>\n");
    }
    
    out.print("  </tr>\n");
    out.print("</table>\n");
  }
  
  private static final void writeCurrentValue(ScheduleNode sched, 
    HtmlWriter out, Lexicon lex)
    throws IOException
  {
    // 19: current value
    DsBooleanStatus val = (DsBooleanStatus) sched.get(19); 
    DsBooleanEnumTags tags = 
      (DsBooleanEnumTags) sched.get(23);
    // The current boolean is turned into a tag name by the node's boolean tags, and that name is
    // then localized.
    out.print(lex.getText(tags.format(val.getBoolean()))); 
  }
  
  private static final void writeActiveSchedule(ScheduleNode sched, 
    HtmlWriter out, Lexicon lex)
    throws IOException
  {
    // 32: reference to the currently active daily schedule
    DsDailyRef daily = (DsDailyRef) sched.get(32);
    // The property index of the active daily schedule decides the text printed. An index matching
    // none of the branches prints nothing.
    int propInd = daily.getPropIndex();

    // 16: override
    if (propInd == 16)
      out.print(lex.getText("override"));
    // 24..30: Sunday through Saturday
    else if (propInd >= 24 && 
      propInd <= 30)
    {
      String day = null;
      
      // Subtracting 24 maps Sunday through Saturday to 0..6. For example, index 26 gives 2, so the
      // output is the weeklySchedule text, " - ", and the tuesday text.
      switch(propInd-24)
      {
        case 0:
          day = lex.getText("sunday");
          break;
        case 1:
          day = lex.getText("monday");
          break;
        case 2:
          day = lex.getText("tuesday");
          break;
        case 3:
          day = lex.getText("wednesday");
          break;
        case 4:
          day = lex.getText("thursday");
          break;
        case 5:
          day = lex.getText("friday");
          break;
        case 6:
          day = lex.getText("saturday");
          break;
        default:
          day = "error";
      }

      out.print(lex.getText("weeklySchedule") + " - " + day);
    }        
    // 33: holiday
    else if (propInd == 33)
      out.print(lex.getText("holidaySchedule"));
    // 31: special events
    else if (propInd == 31)
    {
      // For a special event, the reference also carries the event's position, which picks the
      // event out of list 31. Its escaped description is printed.
      int seInd = daily.getSeIndex();
      DsSpecialEventList seList = (DsSpecialEventList)
        sched.get(31);
      DsSpecialEvent se = seList.getEvent(seInd);
      out.print(escapeHtml(se.getDescription()));
    }
  }

  private static final void writeNextValue(ScheduleNode sched, 
    HtmlWriter out, Lexicon lex)
    throws IOException
  {
    // 22: next value, 21: time of next value
    DsBooleanStatus val = (DsBooleanStatus) sched.get(22);
    DsBooleanEnumTags tags = 
      (DsBooleanEnumTags) sched.get(23);
    // Output is the localized next value, " @ ", and the time of that value in the lexicon's time
    // format.
    out.print(lex.getText(tags.format(val.getBoolean()))); 
    out.print(" @ ");
    out.print(makeDateFormat(lex).format(((DsDateTime) sched.get(21)).date()));
  }
  
// /////////////////////////////////////////////////////////////////////////////
// postData
// /////////////////////////////////////////////////////////////////////////////

  public static void postData( ScheduleServlet servlet, ScheduleNode sched,
    HttpServletRequest req, HttpServletResponse resp, String cmd,
    WebUiService uiService)
    throws IOException
  {
    // Anonymous requests skip the permission check, and their changes are recorded under the
    // schedule's own handle. A named user must have a security mask that passes checkPermission
    // against the schedule's groups. Their user handle is then recorded with each set.
    String username = req.getRemoteUser();      // if null anon
    DsUserSecurityMask usersmask = null;

    boolean success = true;
    int user = sched.getHandle();
    if (username != null)
    {
      usersmask = sched.session().security().getSecurityMask( username );
      // A user with no security mask counts as refused and gets 401.
      success = usersmask != null &&
        usersmask.checkPermission(sched.getSecurityGroups(), 
          1);
      user = sched.session().security().getUserHandle(username);
    }
    
    if (!success)
    {
      resp.sendError(resp.SC_UNAUTHORIZED);
      return;
    }
    
    boolean saved = true;
    // Three commands carry binary uploads from the applets, and "eventForm" carries the special
    // events HTML form. Anything else is 400.
    if ("weeklyData".equals(cmd))
      saved = readWeeklyData(sched, req, resp, user);
    else if ("holidayData".equals(cmd))
      saved = readHolidayData(sched, req, resp, user);
    else if ("eventData".equals(cmd))
      saved = readEventData(sched, req, resp, user);
    else if ("eventForm".equals(cmd))
    {
      // The form handler writes its own response, so the success page below is skipped.
      processEventForm(servlet, sched, req, resp, uiService, user, usersmask);
      return;
    }
    else
    {
      resp.sendError(resp.SC_BAD_REQUEST);
      return;
    }

    if (!saved)
    {
      // A reader returns false when the body is missing, short or rejected. getContent may already
      // have sent 411, so a second error is sent only if the response is not yet committed.
      if (!resp.isCommitted())
        resp.sendError(resp.SC_BAD_REQUEST);
      return;
    }

    resp.setContentType("text/html; charset=UTF-8");
    
    Lexicon lex = Lexicon.merge(
      Lexicon.make(req, (scheduleSupportClass != null) ? scheduleSupportClass : (scheduleSupportClass = loadClass("tridium.web.schedule.ScheduleSupport")), LEXICON), 
      Lexicon.make(req, (scheduleSupportClass != null) ? scheduleSupportClass : (scheduleSupportClass = loadClass("tridium.web.schedule.ScheduleSupport")), "calendar.properties")

      );

    // The success page is written only after every set for the command has been made.
    HtmlWriter out = new HtmlWriter(resp.getWriter());
    out.writeHeader(lex.getText("success"));
    out.print(lex.getText("yourChangesTo"));
    out.print(" ");
    out.print(sched.getSwidString());
    out.print(" ");
    out.print(lex.getText("haveBeenSaved"));
    out.println(".");
    out.writeFooter();
    
    out.flush();
  }
  
  protected static byte[] getContent( HttpServletRequest req, 
    HttpServletResponse resp )
    throws IOException
  {
    // Reads exactly Content-Length bytes. read may return fewer than asked, so the loop repeats.
    // For example, with len 100, reads of 60 and then 40 fill the array. A stream that ends first
    // gives -1 and raises an IOException, which the catch below turns into an alert and null.
    int len = req.getContentLength();
    // getContentLength returns -1 when the length is unknown, and Math.max keeps the array size at
    // 0 in that case.
    byte[] content = new byte[Math.max(len, 0)];
    int curLen;
    
    if (len > 0)
      try
      {
        DataInputStream in = new DataInputStream(req.getInputStream());
    
        int totalRead = 0;
        while( totalRead < len )
        {
          curLen = in.read( content, totalRead, len-totalRead );
          if ( curLen == -1 )
          {
            // The stream is closed before the throw, and any error from close is ignored.
            try { in.close(); } catch(Exception ex) {}
            throw new IOException( "Incomplete content.");
          }
          totalRead += curLen;
        }
      }
      catch (Exception ex)
      {
        Sys.alert(
          new Alert(2, "CalendarSupport.postData", 
          "Post interrupted.", 
          ex));
        return null;
      }
    else
    {
      // An unknown or zero length is answered with 411 and null. postData then sees the committed
      // response and sends nothing more.
      resp.sendError(resp.SC_LENGTH_REQUIRED);
      return null;
    }    
    return content;
  }
  
  protected static boolean readWeeklyData( ScheduleNode sched, 
    HttpServletRequest req, HttpServletResponse resp, int user )
    throws IOException
  {
    byte[] content = getContent(req, resp);
    if (content == null)
      return false;
      
    // The body must hold seven daily schedule records, Sunday first. They are stored one per day
    // property, each stamped with the user. Bytes after the seventh record are ignored.
    DsDailySchedule[] scheds = readDailySchedules(content, 7);
  
    // 24..30: Sunday through Saturday
    sched.set(24, scheds[0], user);
    sched.set(25, scheds[1], user);    
    sched.set(26, scheds[2], user);    
    sched.set(27, scheds[3], user);    
    sched.set(28, scheds[4], user);    
    sched.set(29, scheds[5], user);    
    sched.set(30, scheds[6], user);    
    
    return true;
  }

  
  protected static boolean readHolidayData( ScheduleNode sched, 
    HttpServletRequest req, HttpServletResponse resp, int user )
    throws IOException
  {
    byte[] content = getContent(req, resp);
    if (content == null)
      return false;    

    // The holiday property holds a special event. A clone is made and only its daily schedule is
    // replaced, so the other fields are kept and the stored object is not changed before set.
    DsDailySchedule[] scheds = readDailySchedules(content, 1);    
    // 33: holiday
    DsSpecialEvent eventHoliday = 
      (DsSpecialEvent) ((DsSpecialEvent) 
        sched.get(33)).clone();

    eventHoliday.setDailySchedule(scheds[0]);
  
    sched.set(33, eventHoliday, user);

    return true;
  }
  
  protected static boolean readEventData( ScheduleNode sched, 
    HttpServletRequest req, HttpServletResponse resp, int user )
    throws IOException
  {
    byte[] content = getContent(req, resp);
    if (content == null)
      return false;

    // The body layout is: UTF description, int priority, calendar entry, then one daily schedule
    // record. Fields are read in that order.
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(content));
    
    String description = in.readUTF();
    int priority = in.readInt();

    WebCalendarEntry periodAsEntry = null;
    // If reading the calendar entry throws an IOException, periodAsEntry stays null and reading
    // continues with the daily schedule.
    try
    {
      periodAsEntry = WebCalendarEntry.readFromDataInputStream(in);
    }
    catch (IOException e)
    {
    }

    DsDailySchedule[] scheds = readDailySchedules(in, 1);    
    
    // The new event is added to a clone of list 31. The clone replaces the stored list only when
    // addEvent succeeds, so a rejected event leaves the node unchanged.
    DsSpecialEventList seList = (DsSpecialEventList) 
      ((DsSpecialEventList) 
        sched.get(31)).clone();
        
    DsSpecialEvent se = new DsSpecialEvent(CalendarSupport.fromWeb(periodAsEntry), 
      description, scheds[0], priority);
    try
    {
      seList.addEvent(se);
    }
    catch (ScheduleException ex)
    {
      // A ScheduleException from addEvent makes the upload fail, and postData answers with 400.
      return false;
    }
    
    sched.set(31, seList, user);

    return true;
  }
  
  public static DsDailySchedule[] readDailySchedules( byte[] content, int num )
    throws IOException
  {
    // Wraps the uploaded bytes so the stream-based overload can read the records.
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(content));
    
    return readDailySchedules(in, num);
  }
  
  public static DsDailySchedule[] readDailySchedules( DataInputStream in, int num)
    throws IOException
  {
    // All num records are read in sequence before any is converted, so a stream error stops the
    // method before any conversion. A num of 0 returns an empty array.
    WebDailySchedule[] webScheds = new WebDailySchedule[num];
    
    for(int i=0; i<num; i++)
      webScheds[i] = WebDailySchedule.readFromDataInputStream(in);

    DsDailySchedule[] scheds = 
      new DsDailySchedule[webScheds.length];
      
    for(int i=0; i<scheds.length; i++)
      scheds[i] = fromWeb(webScheds[i]);

    return scheds;
  }

// /////////////////////////////////////////////////////////////////////////////
// Special Events
// /////////////////////////////////////////////////////////////////////////////

  private static final void writeSpecialEventForm(HtmlWriter out, 
    ScheduleNode sched, Lexicon lex, String which, int width,
    boolean editable)
  {
    // The script's setCommand puts the pressed button's word into the hidden command field and
    // submits the form named by which. This lets the three buttons share one POST.
    out.print("\n<script language=\"JavaScript\">\n");
    out.print("<!--\n");
    out.print("function setCommand(command)\n");
    out.print("{\n");
    out.print("  document." + which + ".command.value=command;\n");
    out.print("  document." + which + ".submit();\n");
    out.print("}\n");
    out.print("-->\n");
    out.print("</script>\n\n");
    
    // The form posts to "/sched" plus the swid plus "?eventForm", which postData sends to
    // processEventForm.
    String action = "/sched" + sched.getSwid() + "?" + "eventForm";
    // In read-only mode no form, checkboxes or buttons are written, only the table.
    if (editable) out.print("<form method=POST name=" + which + " action=\"" + action + "\">\n");

    out.beginTable(true, null, null, null, width);
    
    // header row
    out.beginTableRow(null);
    out.tableHeader(1, 1, lex.getText("description"));
    out.print("\n");
    
    out.tableHeader(1, 1, lex.getText("period"));
    out.print("\n");
    
    out.tableHeader(1, 1, lex.getText("priority"));
    out.print("\n");
    out.print("  ");
    out.endTableRow();
    out.print("\n");
    
    // getSeList may return null, and the array may have null slots. The loop skips both.
    DsSpecialEvent[] seList = 
      ((DsSpecialEventList) 
        sched.get(31)).getSeList();
    
    // data rows (a list never given an event is null)
    for(int i=0, cnt=0; seList != null && i<seList.length; i++)
      if (seList[i] != null)
      {
        // cnt counts only the rows actually printed, so checkbox names run eventSelect0,
        // eventSelect1 and so on without gaps even when the array has null slots. displayEvent
        // depends on that dense numbering.
        out.beginTableRow(null);
        if (editable)
        {
          out.beginTableData(1, 1);
          // The checkbox value carries the encoded description, so any text comes back intact
          // through the form. The visible label is escaped separately.
          out.print("<input type=checkbox value=\"");  
          out.print(encodeDesc(seList[i].getDescription()));        
          out.print("\" name=\"");
          out.print(EVENT_SELECT_PREFIX);
          out.print(cnt);
          out.print("\">");
          out.print(escapeHtml(seList[i].getDescription()));
          out.endTableData();
        }
        else
          out.tableData(1, 1, escapeHtml(seList[i].getDescription()));
        
        // The period column shows the referenced calendar's swid when there is one. Otherwise it
        // shows the event's own entry formatted by EntryFormat.
        if (seList[i].getPeriodAsRef() != null)
          out.tableData(1, 1, seList[i].getPeriodAsRef().getSwid());
        else  
          out.tableData(1, 1, EntryFormat.format(
            (DsCalendarEntry) seList[i].getPeriodAsEntry(), lex));
      
        out.tableData(1, 1, Integer.toString(seList[i].getPriority()));                        
        
        out.print("  ");
        out.endTableRow();
        out.print("\n");      
        cnt++;
      }
    
    // end of table        
    out.endTable();
    out.lineBreak();
    out.print("\n");
    
    // buttons at bottom
    if (editable)
    {
      out.print("<input type=button value=\"" + lex.getText("new") + 
        "\" onClick=setCommand(\"new\")>\n");
      
      out.print("<input type=button value=\"" + lex.getText("delete") + 
        "\" onClick=setCommand(\"delete\")>\n");

      out.print("<input type=button value=\"" + lex.getText("display") + 
        "\" onClick=setCommand(\"display\")>\n");

      // The hidden field starts as "none". A submit without a button press sends that value, and
      // processEventForm answers it with 404.
      out.print("<input type=hidden name=\"command\" value=\"none\">\n");
      out.print("</form>\n");
    }
  }  
  
  private static final void processEventForm(ScheduleServlet servlet, 
    ScheduleNode sched, HttpServletRequest req, HttpServletResponse resp,
    WebUiService uiService, int user, DsUserSecurityMask mask)
    throws IOException
  {
    // A zero-length body is refused with 400. Otherwise parsePostData decodes the URL-encoded
    // fields into a Hashtable keyed by field name.
    int dataLen = req.getContentLength();
    if (dataLen == 0)
    {
      resp.sendError(resp.SC_BAD_REQUEST, "Invalid form data.");
      return;
    }
    Hashtable formData = HttpUtils.parsePostData(dataLen, req.getInputStream());

    String command = TServlet.getPostField("command", formData);
    // Only the schedule servlet lexicon is loaded here, since the delete result page is the only
    // text this handler writes itself.
    Lexicon lex = Lexicon.make(req, (scheduleSupportClass != null) ? scheduleSupportClass : (scheduleSupportClass = loadClass("tridium.web.schedule.ScheduleSupport")), LEXICON);

    // "new" opens the event editor with exists false and the schedule's default description.
    // "delete" removes every checked event. "display" opens the first checked event.
    if (command.equals("new"))
    {
      sendSpecialEventView(servlet, sched, false, 
        sched.getDefaultEventDescription(), req, resp, uiService);
    }
    else if (command.equals("delete"))
      deleteEvents(servlet, sched, req, resp, user, formData, lex);      
    else if (command.equals("display"))
    {
      displayEvent( uiService, servlet, sched, req, resp, user, formData);
    }
    else
      resp.sendError(resp.SC_NOT_FOUND);
  }
  
  public static String decodeDesc(String descString)
  {
    String description = null;
    try
    {
      // Reverses encodeDesc: each '-' is turned back into '=', the text is Base64-decoded, and the
      // bytes are read as ISO-8859-1, one character per byte. Any failure, including null input,
      // prints the stack trace and returns null.
      byte[] decoded = Base64Encoder.decode(descString.replace('-', '='));
      description = 
        new String(decoded,
        0, decoded.length, "ISO8859_1");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return null;
    }
    
    return description;
  }
  
  public static String encodeDesc(String description)
  {
    String encDesc = null;

    try
    {
      // The text becomes ISO-8859-1 bytes, is Base64-encoded, and has each '=' padding character
      // turned into '-'. For example, "Hi" has bytes 0x48 0x69, which encode to "SGk=" and become
      // "SGk-". Characters outside Latin-1 are turned into '?' by getBytes.
      encDesc = Base64Encoder.encode(description.getBytes("ISO8859_1")).
        replace('=', '-');
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return null;
    }
    return encDesc;
  }     
  
  private static String escapeHtml(String s)
  {
    // Null comes back as null. Otherwise the five HTML-special characters are replaced by
    // entities, so "a<b" becomes "a&lt;b".
    if (s == null)
      return null;
    StringBuffer buf = new StringBuffer(s.length());
    for(int i=0; i<s.length(); i++)
    {
      char c = s.charAt(i);
      switch(c)
      {
        case '&': buf.append("&amp;"); break;
        case '<': buf.append("&lt;"); break;
        case '>': buf.append("&gt;"); break;
        case '"': buf.append("&quot;"); break;
        case '\'': buf.append("&#39;"); break;
        default: buf.append(c);
      }
    }
    return buf.toString();
  }
  
  public static void deleteEvents(ScheduleServlet servlet, ScheduleNode sched, 
    HttpServletRequest req, HttpServletResponse resp, int user, Hashtable formData,
    Lexicon lex)
    throws IOException
  {
    // Deletions are made on a clone of list 31. The clone is stored with a single set, so the node
    // changes once per request.
    DsSpecialEventList seList = (DsSpecialEventList) 
      ((DsSpecialEventList) sched.get(31)).clone();
      
    Enumeration keys = formData.keys();
    Vector deletedDescs = new Vector(formData.size()-1);
    while (keys.hasMoreElements())
    {
      String key = (String) keys.nextElement();
      // Any field named with the checkbox prefix counts as a selection. The command field and
      // other fields are skipped.
      if (key.startsWith(EVENT_SELECT_PREFIX))
      {
        String val = decodeDesc(TServlet.getPostField(key, formData));
        // Only descriptions actually found and removed are listed. One already gone since the page
        // was drawn is dropped silently.
        if (seList.removeEventByDescription(val))
          deletedDescs.addElement(val);
      }
    }
    
    // The clone is stored even when nothing was removed.
    sched.set(31, seList, user);
      
    resp.setContentType("text/html; charset=UTF-8");
    HtmlWriter out = new HtmlWriter(resp.getWriter());
    out.writeHeader(lex.getText("success"));
    out.println(lex.getText("deletedFrom") + " " + sched.getSwidString() + ":");      
    
    out.beginList(false);    
    for(int i=0; i<deletedDescs.size(); i++)
      out.listItem(escapeHtml((String) deletedDescs.elementAt(i)));    
    out.endList(false);
      
    out.writeFooter();
    out.flush();
  }
  
  public static void displayEvent(WebUiService uiService, 
    ScheduleServlet servlet, ScheduleNode sched, HttpServletRequest req,
    HttpServletResponse resp, int user, Hashtable formData)
    throws IOException
  {
    String descEnc = null;

    // Scans eventSelect0 up to one less than the current event count and stops at the first
    // checked box. This matches the dense numbering from writeSpecialEventForm as long as the list
    // has not grown or shrunk since the page was drawn.
    int numInputs = 
      ((DsSpecialEventList) sched.get(31)).
        getEventCount();

    for(int i=0; i<numInputs; i++)
    {
      descEnc = 
        TServlet.getPostField(EVENT_SELECT_PREFIX + i, formData);
      if (descEnc != null) break;
    }
    
    // The chosen event opens with exists true. No box checked gives 404.
    if (descEnc != null)
      sendSpecialEventView(servlet, sched, true, decodeDesc(descEnc), 
        req, resp, uiService);
    else
      resp.sendError(resp.SC_NOT_FOUND);
  }  
     
// /////////////////////////////////////////////////////////////////////////////
// Conversions
// /////////////////////////////////////////////////////////////////////////////
  
  public static WebDailySchedule toWeb(DsDailySchedule sched)
  {
    // Events are copied in order until the first null slot. The event array is filled from the
    // front, so any entry after a null is not sent.
    WebDailySchedule rc = WebDailySchedule.create();

    DsBooleanTimeValue[] eventList = sched.getEventList();
    
    for(int i=0; i<eventList.length; i++)
    {
      if (eventList[i] != null)
        rc.addEvent(toWeb(eventList[i]));
      else
        break;
    }
    
    return rc;
  }
  
  public static DsDailySchedule fromWeb(WebDailySchedule sched)
  {
    // Starts from the default daily schedule and adds each web event in turn. An event that
    // addEvent rejects with a ScheduleException is dropped, so the result can hold fewer events
    // than were uploaded.
    DsDailySchedule rc = DsDailySchedule.def();
    
    Vector events = sched.getEvents();
    WebTimeValue wtv;
    for(int i=0; i<events.size(); i++)
    {
      wtv = (WebTimeValue) events.elementAt(i);

      try { rc.addEvent(fromWeb(wtv)); } catch (ScheduleException e) {}
    }
    
    return rc;
  }
  
  public static WebTimeValue toWeb(DsBooleanTimeValue btv)
  {
    // Converts the time part and keeps the boolean value as it is.
    return new WebTimeValue(toWeb(btv.getTime()), btv.getValue());
  }

  public static DsBooleanTimeValue fromWeb(WebTimeValue wtv)
  {
    return new DsBooleanTimeValue(fromWeb(wtv.getTime()), wtv.getValue());
  }
  
  public static WebTime toWeb(DsTime val)
  {
    // The web time carries hour, minute and second, so these three fields survive a round trip
    // through fromWeb.
    return new WebTime(val.getHour(), val.getMinute(), val.getSecond());
  }
  
  public static DsTime fromWeb(WebTime val)
  {
    return new DsTime(val.getHour(), val.getMinute(), val.getSecond(), 0);
  }    
  
  private static final DateFormat makeDateFormat(Lexicon lex)
  {
    // The pattern comes from the lexicon's time.format, with "HH:mm dd-MMM-yyyy" as default. The
    // locale uses only the lexicon's language.
    String format = lex.get("time.format", "HH:mm dd-MMM-yyyy");
    Locale locale = new Locale(lex.getLanguage(), "");
    DateFormat df = null;
    
    try
    {
      df = new SimpleDateFormat(format, locale);
    }
    catch (Exception ex)
    {
      // A pattern that SimpleDateFormat rejects falls back to the default pattern instead of
      // failing the page.
      df = new SimpleDateFormat("HH:mm dd-MMM-yyyy", locale);
    }
    
    // Times are shown in Sys.getTimeZone() rather than the JVM default zone.
    df.setTimeZone(Sys.getTimeZone());
    return df;
  }
  
// /////////////////////////////////////////////////////////////////////////////
// ScheduleTemplateCallback
// /////////////////////////////////////////////////////////////////////////////
  
  public static class ScheduleTemplateCallback implements TemplateCallback
  {
    /**
     * Set by every constructor. insert reads it for almost every tag.
     */
    private ScheduleNode sched;
    private String title;
    private Lexicon lex;
    /**
     * Set only by the special event constructor, and used only for the specialEvent applet.
     */
    private String description;
    private boolean exists;
    /**
     * Controls whether the special events list is drawn as an editable form.
     */
    private boolean editable;
    
    /**
     * Called by the template writer once per server tag. The tag text is parsed and matched
     * case-insensitively, and a tag name matching none of the branches prints nothing. tagArg is
     * the view word passed to writeFromTemplate.
     */
    public void insert(HtmlWriter out, String tagString, Object tagArg)
      throws IOException
    {
      ServerTagData tag = new ServerTagData(tagString);

      if (tag.tag.equalsIgnoreCase("swid"))
      {
        out.print(sched.getSwidString());
      }
      else if (tag.tag.equalsIgnoreCase("summaryTitle"))
      {
        // The lexicon setting summaryTitleType picks "swid" or "description" for the summary
        // title. Any other value prints nothing.
        String summTitle = lex.get("summaryTitleType", "swid");
        if (summTitle.equals("swid"))
        {
          out.print(sched.getSwidString());
        }
        else if (summTitle.equals("description"))
        {
          // A blank description falls back to the swid, both here and for the description tag.
          String s = sched.getDescription().trim();
          if (s.length() != 0)
            out.print(s);
          else out.print(sched.getSwidString());
        }
      }
      else if (tag.tag.equalsIgnoreCase("description"))
      {
        String s = sched.getDescription().trim();
        if (s.length() != 0)
          out.print(s);
        else out.print(sched.getSwidString());
      }
      else if (tag.tag.equalsIgnoreCase("name"))
      {
        out.print(sched.getName());
      }   
      else if (tag.tag.equalsIgnoreCase("title"))
      {
        out.print(title);
      }
      else if (tag.tag.equalsIgnoreCase("applet")||
        tag.tag.equalsIgnoreCase("content"))
      {
        // A null tagArg comes from the summary page, so applet and content tags there produce
        // nothing.
        if (tagArg == null)
          return;
        else if (tagArg.equals("specialEvents"))
          writeSpecialEventForm(out, sched, lex, 
            (String) tagArg, tag.getParameterInt("width", 500), editable);
        else if (tagArg.equals("specialEvent"))
        {
          // Width and height default to 335 by 450 unless the template tag overrides them.
          int width = tag.getParameterInt("width", 335);
          int height = tag.getParameterInt("height", 450);      
          String relTarget = tag.getParameter("relativeTarget");
          writeSpecialEventApplet(out, sched, 
            width, height, description, exists, relTarget, lex);
        }
        else
        {
          Object which = tagArg;
          String title = null;
          String className = null;
          
          int width = tag.getParameterInt("width", 335);
          int height = tag.getParameterInt("height", 450);
          
          // sendView answers unknown words with 404, so only "weekly" or "holiday" reach this
          // branch. Each picks its own applet class and lexicon title key.
          if (which.equals("weekly"))
          {
            title = "weeklySchedule";
            className = "tridium.web.schedule.pub.WeeklyScheduleApplet";
          }
          else if (which.equals("holiday"))
          {
            title = "holidaySchedule";
            className = "tridium.web.schedule.pub.HolidayScheduleApplet";
          }
          
          writeApplet(out, sched, title, className, 
            width, height, lex);
        }
      }
      else if (tag.tag.equalsIgnoreCase("viewLinks"))
        writeViewLinks(sched, out, tag.getParameterInt("width", 350), lex);
      else if (tag.tag.equalsIgnoreCase("currentValue"))
        writeCurrentValue(sched, out, lex);
      else if (tag.tag.equalsIgnoreCase("activeSchedule"))
        writeActiveSchedule(sched, out, lex);
      else if (tag.tag.equalsIgnoreCase("nextValue"))
        writeNextValue(sched, out, lex);
      else if (tag.tag.equalsIgnoreCase("lex"))
      {
        // Prints any lexicon text named by the tag's key parameter. A missing key prints a visible
        // placeholder.
        String key = tag.getParameter("key");
        if (key == null)
          out.print("<error: missing lexicon key>");
        else
          out.print(lex.getText(key));
      }
    }    
    
    public ScheduleTemplateCallback(ScheduleNode sched, String title, Lexicon lex)
    {
      // Summary pages use this constructor, which defaults editable to true.
      this(sched, title, lex, true);
    }
    
    public ScheduleTemplateCallback(ScheduleNode sched, String title, Lexicon lex,
      boolean editable)
    {
      this.sched = sched;
      this.title = title;
      this.lex = lex;
      this.editable = editable;
    }
    
    public ScheduleTemplateCallback(ScheduleNode sched, 
      String title, Lexicon lex, 
      String description, boolean exists)
    {
      this.sched = sched;
      this.title = title;
      this.lex = lex;      
      this.description = description;
      this.exists = exists;
      // The single-event editor is always editable, whatever the caller's view mode.
      this.editable = true;
    }
  }
  
  /**
   * Properties file with the schedule servlet texts. It is loaded relative to this class and
   * merged with the calendar texts in most handlers.
   */
  public static final String LEXICON = "scheduleServlet.properties";
  /**
   * Cached Class for this class, filled on first use by the inline conditional expressions. A
   * thread that still sees null simply loads it again.
   */
  private static Class scheduleSupportClass = null;
  static Class loadClass(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException ex)
    {
      // The checked ClassNotFoundException is turned into an Error, so the inline expressions that
      // call this need no try block.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
