/*
 * Serves a calendar node to a browser applet and takes the applet's edits back. sendCalendar sends
 * mode 7 to an editor page built from a template, whose callback embeds the applet. getData
 * streams a write-permission flag, an entry count and the converted entries as binary data.
 * postData reads the posted body, decodes the entries, converts them back and replaces the node's
 * stored list. Conversion maps stored type codes 30, 31 and 68 to web types 0, 1 and 2. It turns
 * the stored 255 into -1 and back, and shifts the day of week by one.
 */
package tridium.web.calendar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tridium.apps.CalendarNode;
import tridium.apps.calendar.dataspecies.DsCalendarEntryList;
import tridium.foundation.Alert;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsCalendarEntry;
import tridium.foundation.dataspecies.DsDate;
import tridium.foundation.dataspecies.DsDateRange;
import tridium.foundation.dataspecies.DsUserSecurityMask;
import tridium.foundation.dataspecies.DsWeekNDay;
import tridium.foundation.node.Node;
import tridium.nre.util.MimeConst;
import tridium.services.WebUiService;
import tridium.web.calendar.pub.WebCalendarEntry;
import tridium.web.calendar.pub.WebDate;
import tridium.web.calendar.pub.WebDateRange;
import tridium.web.calendar.pub.WebWeekNDay;
import tridium.web.html.HtmlWriter;
import tridium.web.html.ServerTagData;
import tridium.web.html.TemplateCallback;

public class CalendarSupport {

///////////////////////////////////////////////////////////////////////////
// web daemon
///////////////////////////////////////////////////////////////////////////

    public static void sendCalendar(Node n, int mode, int httpCode, String page,
        HttpServletRequest in, HttpServletResponse out, WebUiService service)
        throws IOException
    {
        // Only mode 7 produces a page; every other mode answers 404.
        if (mode == 7) { sendCalendarEditor(n, page, in, out, service); }
        else { out.sendError(HttpServletResponse.SC_NOT_FOUND); }
    }

    public static void sendCalendarEditor(Node node, String page,
        HttpServletRequest in, HttpServletResponse out, WebUiService service)
        throws IOException
    {
            // Any failure here, including the cast when the node is not a CalendarNode, is caught
            // below. It raises an alert and sends a 500.
            try { service.writeTemplate(in, out, new CalTemplateCallback((CalendarNode)node),
                  node, 22, 9); }
            catch(Exception e) {
                Sys.alert(new Alert(2, "CalendarSupport.sendCalendarEditor",
                    "Error writing calendar from template.", e));
                out.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
    }

    public static void writeCalendarApplet(HtmlWriter html, Node node, int width, int height)
        throws IOException
    {
        // The applet's only parameter is the node's swid string, written between beginApplet and
        // endApplet.
        html.beginApplet("calendar", "tridium.web.calendar.pub.CalendarApplet",
            "/", width, height, CALENDAR_ARCHIVE);
        html.writeParam("swid", node.getSwidString());
        html.endApplet();
    }

    /////////////////////////////////////////////////////////////////////////
    // Get Calendar
    /////////////////////////////////////////////////////////////////////////

    public static void getData(CalendarNode cal, HttpServletRequest in, HttpServletResponse out)
        throws IOException
    {

        // get security info
        boolean write = true;
        // Write access starts true, so a request with no remote user keeps it. A user with no
        // security mask also keeps it. This differs from postData, where a missing mask denies
        // writing. The next line also forces the flag to false for a slaved node.
        String user = in.getRemoteUser();
        if (user != null) {
            DsUserSecurityMask sm = cal.session().security().getSecurityMask(user);
            if (sm != null) { write = sm.checkPermission(cal.getSecurityGroups(), 1); }
        }

        // set type and create output stream
        write = write && !cal.isSlaved();
        out.setContentType(MimeConst.CALENDAR.getBaseType());
        DataOutputStream sos = new DataOutputStream(out.getOutputStream());

        // get and convert data
        int size;
        DsCalendarEntry[] l;
        DsCalendarEntryList i = (DsCalendarEntryList)cal.get(16);
        // Size and array are both read while holding the list's lock, so they describe the same
        // state. Conversion and writing happen after the lock is released.
        synchronized(i) {
            size = i.getSize();
            l = i.getList();
        }

        // send data to applet
        sos.writeBoolean(write);
        // The header count comes from getSize(). An entry is written only for each array element
        // whose conversion is non-null, so the reader is given the count as the list reports it.
        sos.writeInt(size);
        for(int j = 0; j < l.length; j++) {
            WebCalendarEntry e = toWeb(l[j]);
            if (e != null) { e.writeToDataOutputStream(sos); }
        }
        sos.flush();
        sos.close();
    }

    /**
     * Returns null for a null entry and for any type code other than 30, 31 or 68; getData skips
     * such results.
     */
    public static WebCalendarEntry toWeb(DsCalendarEntry e) {
        WebCalendarEntry ret = null;
        if (e == null) { return null; }
        int t = e.getTypeCode();
        switch(t) {
            case 30: {
                DsDate dse = (DsDate)e;
                // Each field goes through intToWeb, so a stored month of 255 and day 5 become a
                // WebDate with month -1 and day 5.
                ret = new WebDate(intToWeb(t, dse.getYear()),
                    intToWeb(t, dse.getMonthOfYear()),
                    intToWeb(t, dse.getDayOfMonth()));
                break;
            }
            case 31: {
                DsDateRange dse = (DsDateRange)e;
                // Each endpoint is converted by recursion and cast to WebDate.
                ret = new WebDateRange(
                    (WebDate)toWeb(dse.getStartDate()),
                    (WebDate)toWeb(dse.getEndDate()));
                break;
            }
            case 68: {
                DsWeekNDay dse = (DsWeekNDay)e;
                // The web day of week is one higher than the stored one: stored 0 gives 1 and 6
                // gives 7. A stored 255 becomes -1 and is left at -1.
                int day = intToWeb(t, dse.getDayOfWeek());
                if (day != -1) { day++; }
                ret = new WebWeekNDay(
                    intToWeb(t, dse.getMonth()),
                    intToWeb(t, dse.getWeek()),
                    day);
                break;
            }
            default: {

            }
        }
        return ret;
    }


    // handle well known invalid value conversions: 255 <-> -1
    private static final int intToWeb(int type, int value) {
        // All three cases apply the same rule: only exactly 255 changes, to -1. Every other value,
        // and every other type, passes through.
        switch(type) {
            case 30:
            case 31:
                // 255 = -1
                if (value == 0x0FF) { return -1; }
                return value;
            case 68:
                // 255 = -1
                if (value == 0x0FF) { return -1; }
                return value;
            default:
                return value;
        }
    }


    /////////////////////////////////////////////////////////////////////////
    // Post Calendar
    /////////////////////////////////////////////////////////////////////////

    public static void postData(CalendarNode node, HttpServletRequest in, HttpServletResponse out)
        throws IOException
    {

        // get security info
        String user = in.getRemoteUser();
        boolean write = true;
        // An anonymous post is stored under the node's own handle. A named user needs a non-null
        // mask granting permission 1 on the node's groups, and their own handle is used.
        int userHandle = node.getHandle();
        if (user != null) {
            DsUserSecurityMask sm = node.session().security().getSecurityMask(user);
            write = sm != null && sm.checkPermission(node.getSecurityGroups(), 1);
            userHandle = node.session().security().getUserHandle(user);
        }

        // if no permission, return
        if (!write) {
            // Without permission nothing is read or stored.
            out.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }

        // writer setup
        out.setContentType("text/html; charset=UTF-8");

        // gather event data array
        int len = in.getContentLength();
        // With a content length of zero or -1 the body stays empty. getEntryList's first readInt
        // then throws EOFException, which leaves this method as an IOException.
        byte[] b = new byte[0];
        if (len > 0) {
            try {
                DataInputStream in1 = new DataInputStream(in.getInputStream());
                byte[] chunk = new byte[8192];
                // Each pass reads at most the bytes still owed, so nothing past the declared
                // length is consumed. For example, 20000 bytes arrive as reads of 8192, 8192 and
                // 3616 when every read fills its chunk.
                ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(len, chunk.length));
                for(int offset = 0; offset < len;) {
                    int bytesRead = in1.read(chunk, 0, Math.min(chunk.length, len - offset));
                    // If the stream ends before the declared length, the input is closed and the
                    // catch below raises an alert. The method then returns with no success page
                    // and no error status.
                    if (bytesRead == -1) {
                        try { in1.close(); } catch(Exception ignorable) {}
                        throw new IOException("Incomplete content.");
                     }
                     buf.write(chunk, 0, bytesRead);
                     offset += bytesRead;
                }
                b = buf.toByteArray();
            } catch (Exception e) {
                Sys.alert(new Alert(2, "CalendarSupport.postData",
                    "Post interrupted.", e));
                return;
            }
        }

        // convert to db format
        WebCalendarEntry[] wce = getEntryList(b);
        DsCalendarEntry[] e1 = new DsCalendarEntry[wce.length];
        for(int i = 0; i < wce.length; i++) {
            e1[i] = fromWeb(wce[i]);
        }
        // The whole list in slot 16, the same slot getData reads, is replaced in one set call,
        // recorded under userHandle.
        node.set(16, new DsCalendarEntryList(e1), userHandle);

        // send success
        HtmlWriter html = new HtmlWriter(out.getWriter());
        // The success page is written only after set returns normally.
        html.writeHeader("Success");
        html.println("Your changes to " + node.getSwidString() + " have been saved.");
        html.writeFooter();
        html.flush();
    }

    /**
     * This is the inverse of toWeb: web types 0, 1 and 2 become DsDate, DsDateRange and
     * DsWeekNDay, and any other type gives null.
     */
    public static DsCalendarEntry fromWeb(WebCalendarEntry e) {
        DsCalendarEntry ret = null;
        int t = e.getType();
        switch(t) {
            case 0: {
                WebDate dse = (WebDate)e;
                ret = new DsDate(intFromWeb(t, dse.getYear()),
                    intFromWeb(t, dse.getMonth()),
                    intFromWeb(t, dse.getDayOfMonth()));
                break;
            }
            case 1: {
                WebDateRange dse = (WebDateRange)e;
                ret = new DsDateRange(
                    (DsDate)fromWeb(dse.getStartDate()),
                    (DsDate)fromWeb(dse.getEndDate()));
                break;
            }
            case 2: {
                WebWeekNDay dse = (WebWeekNDay)e;
                int day = intFromWeb(t, dse.getDayOfWeek());
                // This undoes toWeb's shift, so web day 1 becomes 0 and 7 becomes 6. A web -1 has
                // already become 255 through intFromWeb and is left at 255.
                if (day != 0x0FF) { day--; }
                ret = new DsWeekNDay(
                    intFromWeb(t, dse.getMonth()),
                    intFromWeb(t, dse.getWeek()), day);
                break;
            }
        }
        return ret;
    }

    // handle well known invalid value conversions: -1 <-> 255
    public static int intFromWeb(int type, int value) {
        // Only -1 is changed, and every type maps it to 255. A stored 255 therefore round-trips as
        // 255, -1, 255.
        if (value != -1) { return value; }
        switch(type) {
            case 0:
            case 1: {
                return 0x0FF;
            }
            case 2: {
                return 0x0FF;
            }
            default: {
                return 0x0FF;
            }
        }
    }

    /**
     * The leading int is the entry count. It is rejected when negative or larger than the bytes
     * left, which bounds the array allocation. A count of 1000000 with 40 bytes remaining fails
     * before any array is made.
     */
    private static final WebCalendarEntry[] getEntryList(byte[] b) throws IOException {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
        int len = dis.readInt();
        if (len < 0 || len > dis.available()) {
            dis.close();
            throw new IOException("Invalid entry count: " + len);
        }
        WebCalendarEntry[] wce = new WebCalendarEntry[len];
        for(int i = 0; i < len; i++) {
            // A failed read leaves that slot null. Reading continues from wherever the stream
            // stopped, so later entries may also fail.
            try { wce[i] = WebCalendarEntry.readFromDataInputStream(dis); }
            // bad data, leave null -- what else can we do?
            catch(Exception ignorable) {}
        }
        dis.close();
        return wce;
    }

    //////////////////////////////////////////////////////////////////////////
    //  Template callback
    //////////////////////////////////////////////////////////////////////////

    public static class CalTemplateCallback
        implements TemplateCallback
    {

        /**
         * Each callback is bound to the one calendar node whose fields it inserts into the
         * template.
         */
        public CalTemplateCallback(CalendarNode n)
        {
            cal = n;
        }

        public void insert(HtmlWriter html, String tag, Object context)
            throws IOException
        {
            // Tag names match without regard to case. "applet" and "content" both embed the
            // applet, with width and height parameters defaulting to 500 and 400. Unrecognised
            // tags write nothing.
            ServerTagData std = new ServerTagData(tag);
            if ( std.tag.equalsIgnoreCase("applet") ||
                 std.tag.equalsIgnoreCase("content") )
            {
                int width = std.getParameterInt("width", DEF_CAL_WIDTH);
                int height = std.getParameterInt("height", DEF_CAL_HEIGHT);
                writeCalendarApplet(html, cal, width, height);
            }
            else if (std.tag.equalsIgnoreCase("swid")) { html.print(cal.getSwidString()); }
            else if (std.tag.equalsIgnoreCase("description")) { html.print(cal.getDescription()); }
            else if (std.tag.equalsIgnoreCase("name")) { html.print(cal.getName()); }
        }

        private CalendarNode cal;

    }

    //////////////////////////////////////////////////////////////////////////
    // Constants
    //////////////////////////////////////////////////////////////////////////

    public static final String CALENDAR_ARCHIVE = "/tridium/web/calpub.jar";
    /**
     * These are the applet's size when a template tag gives no width or height.
     */
    public static final int DEF_CAL_WIDTH = 500;
    public static final int DEF_CAL_HEIGHT = 400;

}
