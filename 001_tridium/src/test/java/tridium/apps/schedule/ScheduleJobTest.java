package tridium.apps.schedule;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

import tridium.StationFixture;
import tridium.apps.CalendarNode;
import tridium.apps.ScheduleNode;
import tridium.foundation.Handle;
import tridium.foundation.dataspecies.DsDate;
import tridium.foundation.dataspecies.DsExecutionParameters;
import tridium.foundation.node.Link;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeConst;
import tridium.foundation.node.NodeSet;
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

  static Node paste(Node n)
    throws Exception
  {
    n.setHandle(1);
    NodeTransaction tx = prism.beginTransaction(0, Handle.FACTORY);
    int key = prism.paste(tx, 0, NodeSet.create(new Node[] { n }, true), false, false);
    return prism.lookup(prism.commitTransaction(tx).getPasteResult(key)[0]);
  }

  /** GET (body null) or POST to the station as admin; returns the response body. */
  static byte[] http(String uri, byte[] body)
    throws Exception
  {
    HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + StationFixture.port() + uri).openConnection();
    c.setConnectTimeout(5000);
    c.setReadTimeout(10000);
    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes()));
    if (body != null)
    {
      c.setDoOutput(true);
      c.getOutputStream().write(body);
    }
    assertEquals(uri, 200, c.getResponseCode());
    InputStream in = c.getInputStream();
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    byte[] buf = new byte[1024];
    for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
    return b.toByteArray();
  }

  @Test
  public void postedWeekAndHolidayDriveTheOutput()
    throws Exception
  {
    ScheduleNode s = new ScheduleNode();
    s.setName("lights");
    s = (ScheduleNode)paste(s);
    // every engine cycle rather than once a minute
    s.set(5, new DsExecutionParameters(NodeConst.EXECUTE_NORMAL), s.getHandle());
    CalendarNode cal = new CalendarNode();
    cal.setName("holidays");
    cal = (CalendarNode)paste(cal);
    NodeTransaction tx = prism.beginTransaction(0, Handle.FACTORY);
    prism.addLink(tx, s.getHandle(), new Link(1, 0, ScheduleNode.HOLIDAY_OVERRIDE, cal.getHandle(), CalendarNode.STATUS_VALUE));
    prism.commitTransaction(tx);

    // every day on from 00:00
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(b);
    WebDailySchedule day = WebDailySchedule.create();
    day.addEvent(new WebTimeValue(new WebTime(0, 0, 0), true));
    for (int i = 0; i < 7; ++i) day.writeToDataOutputStream(out);
    assertTrue(new String(http("/sched" + s.getSwidString() + "?weeklyData", b.toByteArray())).contains("saved"));
    assertTrue(s.getBoolean(ScheduleNode.STATUS_VALUE));

    DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(http("/sched" + s.getSwidString() + "?weeklyData", null)));
    assertTrue(in.readBoolean());
    WebDailySchedule got = WebDailySchedule.readFromDataInputStream(in);
    assertEquals(1, got.getEvents().size());
    assertTrue(((WebTimeValue)got.getEvents().elementAt(0)).getValue());
    assertTrue(new String(http("/sched" + s.getSwidString() + "?weekly", null)).contains("WeeklyScheduleApplet"));

    // holidays off from 00:00; today a holiday: the holiday schedule takes over
    b.reset();
    day = WebDailySchedule.create();
    day.addEvent(new WebTimeValue(new WebTime(0, 0, 0), false));
    day.writeToDataOutputStream(out);
    http("/sched" + s.getSwidString() + "?holidayData", b.toByteArray());
    assertTrue(s.getBoolean(ScheduleNode.STATUS_VALUE));
    b.reset();
    out.writeInt(1);
    CalendarSupport.toWeb(DsDate.currentDate()).writeToDataOutputStream(out);
    assertTrue(new String(http("/sched" + cal.getSwidString(), b.toByteArray())).contains("saved"));
    assertTrue(cal.getBoolean(CalendarNode.PRESENT_VALUE));
    for (int i = 0; i < 50 && s.getBoolean(ScheduleNode.STATUS_VALUE); ++i) Thread.sleep(100);
    assertFalse(s.getBoolean(ScheduleNode.STATUS_VALUE));
    assertEquals(ScheduleNode.HOLIDAY_SCHEDULE, ((tridium.apps.schedule.dataspecies.DsDailyRef)s.get(ScheduleNode.ACTIVE_SCHEDULE)).getPropIndex());
  }
}
