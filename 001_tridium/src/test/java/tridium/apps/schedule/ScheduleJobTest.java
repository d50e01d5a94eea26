package tridium.apps.schedule;

import static org.junit.Assert.*;
import static tridium.StationFixture.text;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import tridium.StationFixture;
import tridium.apps.CalendarNode;
import tridium.apps.ScheduleNode;
import tridium.foundation.Handle;
import tridium.foundation.dataspecies.DsDate;
import tridium.foundation.dataspecies.DsExecutionParameters;
import tridium.foundation.node.Link;
import tridium.foundation.node.NodeConst;
import tridium.foundation.prism.NodeTransaction;
import tridium.foundation.prism.Prism;
import tridium.web.calendar.CalendarSupport;
import tridium.web.schedule.pub.WebDailySchedule;
import tridium.web.schedule.pub.WebTime;
import tridium.web.schedule.pub.WebTimeValue;

/**
 * Schedules and calendars: a weekly schedule and a holiday calendar posted
 * to /sched/<swid> over HTTP are saved, and the ScheduleNode's output
 * follows them (on from midnight every day, off on a calendar holiday).
 */
public class ScheduleJobTest
{
  static Prism prism;

  @BeforeClass
  public static void boot()
    throws Exception
  {
    prism = StationFixture.boot().prism();
  }

  @Test
  public void postedWeekAndHolidayDriveTheOutput()
    throws Exception
  {
    ScheduleNode s = (ScheduleNode)StationFixture.paste(prism, 0, new ScheduleNode(), "lights");
    // every engine cycle rather than once a minute
    s.set(5, new DsExecutionParameters(NodeConst.EXECUTE_NORMAL), s.getHandle());
    CalendarNode cal = (CalendarNode)StationFixture.paste(prism, 0, new CalendarNode(), "holidays");
    NodeTransaction tx = prism.beginTransaction(0, Handle.FACTORY);
    prism.addLink(tx, s.getHandle(), new Link(1, 0, ScheduleNode.HOLIDAY_OVERRIDE, cal.getHandle(), CalendarNode.STATUS_VALUE));
    prism.commitTransaction(tx);
    // the special events page of a schedule never given one
    String r = text("/sched" + s.getSwidString() + "?specialEvents");
    assertTrue(r, r.contains("<th>Priority</th>\n\n    </tr>\n\n</table>"));

    // every day on from 00:00
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(b);
    WebDailySchedule day = WebDailySchedule.create();
    day.addEvent(new WebTimeValue(new WebTime(0, 0, 0), true));
    for (int i = 0; i < 7; ++i) day.writeToDataOutputStream(out);
    assertTrue(text("/sched" + s.getSwidString() + "?weeklyData", "", b.toByteArray()).contains("saved"));
    assertTrue(s.getBoolean(ScheduleNode.STATUS_VALUE));

    DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(text("/sched" + s.getSwidString() + "?weeklyData").getBytes("ISO-8859-1")));
    assertTrue(in.readBoolean());
    WebDailySchedule got = WebDailySchedule.readFromDataInputStream(in);
    assertEquals(1, got.getEvents().size());
    assertTrue(((WebTimeValue)got.getEvents().elementAt(0)).getValue());
    assertTrue(text("/sched" + s.getSwidString() + "?weekly").contains("WeeklyScheduleApplet"));

    // holidays off from 00:00; today a holiday: the holiday schedule takes over
    b.reset();
    day = WebDailySchedule.create();
    day.addEvent(new WebTimeValue(new WebTime(0, 0, 0), false));
    day.writeToDataOutputStream(out);
    text("/sched" + s.getSwidString() + "?holidayData", "", b.toByteArray());
    assertTrue(s.getBoolean(ScheduleNode.STATUS_VALUE));
    b.reset();
    out.writeInt(1);
    CalendarSupport.toWeb(DsDate.currentDate()).writeToDataOutputStream(out);
    assertTrue(text("/sched" + cal.getSwidString(), "", b.toByteArray()).contains("saved"));
    assertTrue(cal.getBoolean(CalendarNode.PRESENT_VALUE));
    for (int i = 0; i < 50 && s.getBoolean(ScheduleNode.STATUS_VALUE); ++i) Thread.sleep(100);
    assertFalse(s.getBoolean(ScheduleNode.STATUS_VALUE));
    assertEquals(ScheduleNode.HOLIDAY_SCHEDULE, ((tridium.apps.schedule.dataspecies.DsDailyRef)s.get(ScheduleNode.ACTIVE_SCHEDULE)).getPropIndex());
  }

  /** A plain GET names no view of the schedule, so it is not found. */
  @Test
  public void plainGetOfAScheduleIsNotFound()
    throws Exception
  {
    ScheduleNode s = (ScheduleNode)StationFixture.paste(prism, 0, new ScheduleNode(), "plain");
    String r = StationFixture.get("/sched" + s.getSwidString());
    assertTrue(r, r.startsWith("HTTP/1.1 404"));
  }

  /** A special event whose description is taken is refused, and the user is not told it was saved. */
  @Test
  public void refusedSpecialEventIsNotReportedSaved()
    throws Exception
  {
    ScheduleNode s = (ScheduleNode)StationFixture.paste(prism, 0, new ScheduleNode(), "events");
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(b);
    out.writeUTF("Open day");
    out.writeInt(8);
    CalendarSupport.toWeb(DsDate.currentDate()).writeToDataOutputStream(out);
    WebDailySchedule.create().writeToDataOutputStream(out);
    String path = "/sched" + s.getSwidString() + "?eventData";
    assertTrue(text(path, "", b.toByteArray()).contains("saved"));
    String r = StationFixture.http("POST", path, "admin:admin", "", b.toByteArray());
    assertEquals(r, 400, StationFixture.status(r));
  }

  /** Moving an event onto a time another event has fails and keeps the event. */
  @Test
  public void eventMovedOntoATakenTimeIsKept()
  {
    WebDailySchedule day = WebDailySchedule.create();
    day.addEvent(new WebTimeValue(new WebTime(8, 0, 0), true));
    day.addEvent(new WebTimeValue(new WebTime(17, 0, 0), false));
    assertFalse(day.changeEvent(new WebTime(8, 0, 0), new WebTimeValue(new WebTime(17, 0, 0), true)));
    assertEquals(2, day.getEvents().size());
    assertEquals(new WebTime(8, 0, 0), ((WebTimeValue)day.getEvents().elementAt(0)).getTime());
  }

  /** A day before the first counts back through the previous month's days: May -1 is 29 April. */
  @Test
  public void dayBeforeTheFirstFallsInThePreviousMonth()
  {
    DsDate d = new DsDate(2024, 4, -1);
    assertEquals(3, d.getMonthOfYear());
    assertEquals(29, d.getDayOfMonth());
  }
}
