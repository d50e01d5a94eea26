package tridium.web.pub;

import static org.junit.Assert.*;
import static tridium.StationFixture.text;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import browser.AppletHost;
import tridium.StationFixture;
import tridium.apps.CalendarNode;
import tridium.apps.ScheduleNode;
import tridium.containers.GxPageNode;
import tridium.control.AnalogOutputNode;
import tridium.foundation.Handle;
import tridium.foundation.dataspecies.DsDate;
import tridium.foundation.node.Link;
import tridium.foundation.prism.NodeTransaction;
import tridium.foundation.prism.Prism;
import tridium.gx.GxSingleBinding;
import tridium.gx.GxText;
import tridium.log.LogJobTest;
import tridium.web.calendar.CalendarSupport;
import tridium.web.schedule.ScheduleSupport;
import tridium.web.schedule.pub.WebDailySchedule;
import tridium.web.schedule.pub.WebTime;
import tridium.web.schedule.pub.WebTimeValue;

/**
 * The browser side: each page's applet, opened by the example host from
 * the archive the page names, fetches its data from the station and shows
 * its texts from its lexicons, and throws nothing.  Needs a display (Xvfb).
 */
public class AppletJobTest
{
  static GxText text;

  @BeforeClass
  public static void boot()
    throws Exception
  {
    Prism prism = StationFixture.boot().prism();
    // a graphics page bound to a point
    AnalogOutputNode ao = (AnalogOutputNode)StationFixture.paste(prism, 0, new AnalogOutputNode(), "ao");
    GxPageNode page = (GxPageNode)StationFixture.paste(prism, 0, new GxPageNode(), "page");
    text = (GxText)StationFixture.paste(prism, page.getHandle(), new GxText(), "text");
    NodeTransaction tx = prism.beginTransaction(0, Handle.FACTORY);
    prism.addLink(tx, text.getHandle(), new Link(1, 0, GxSingleBinding.BINDING, ao.getHandle(), AnalogOutputNode.STATUS_OUTPUT));
    prism.commitTransaction(tx);
    // a log with records: /demo/temp
    LogJobTest.collectingLog(prism);

    // a schedule: every day on at 08:00, holidays off at 00:00, an event on at 12:00
    StationFixture.paste(prism, 0, new ScheduleNode(), "lights");
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(b);
    // Seven days, each on at 08:00. The weekly applet test waits for day 6, the last one written.
    for (int i = 0; i < 7; ++i) day(8, true).writeToDataOutputStream(out);
    text("/sched/demo/lights?weeklyData", "", b.toByteArray());
    // reset empties the buffer that out still writes into, so the stream is reused for the next
    // body.
    b.reset();
    day(0, false).writeToDataOutputStream(out);
    text("/sched/demo/lights?holidayData", "", b.toByteArray());
    b.reset();
    // "Open day" is the description that the event form selects by encodeDesc further down.
    out.writeUTF("Open day");
    out.writeInt(8);
    CalendarSupport.toWeb(DsDate.currentDate()).writeToDataOutputStream(out);
    day(12, true).writeToDataOutputStream(out);
    text("/sched/demo/lights?eventData", "", b.toByteArray());

    // a calendar with an entry: today
    StationFixture.paste(prism, 0, new CalendarNode(), "holidays");
    b.reset();
    // The count of calendar entries, then the one entry.
    out.writeInt(1);
    CalendarSupport.toWeb(DsDate.currentDate()).writeToDataOutputStream(out);
    text("/sched/demo/holidays", "", b.toByteArray());

    // what the applets throw or print as a trace
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
    // Uncaught exceptions from applet threads print to System.err, and the tee copies them into
    // buf for threwNothing to check.
    System.setErr(tee(System.err, buf));
  }

  static WebDailySchedule day(int hour, boolean value)
  {
    WebDailySchedule day = WebDailySchedule.create();
    day.addEvent(new WebTimeValue(new WebTime(hour, 0, 0), value));
    return day;
  }

  @After
  public void threwNothing()
  {
    // buf is shared by every test, so it is read and emptied after each one. Disposing the frames
    // keeps one test's applets from printing into the next.
    String err = new String(buf.toByteArray());
    buf.reset();
    for (Frame f : Frame.getFrames()) f.dispose();
    // Any printed text with "Exception" or "Error" fails, even a trace that was only printed and
    // not thrown.
    assertFalse(err, err.contains("Exception") || err.contains("Error"));
  }

  @Test
  public void gxPageShowsLiveValues()
    throws Exception
  {
    Applet a = open("/db/demo/page");
    // Read through the applet's fields: the text of the first glyph's data.
    await(() -> "0.00".equals(field(a, "maestro.glyphs.0.data.text")));
    // the point changes: a command through the glyph sets the output
    StationFixture.get("/gx/cmd/" + text.getHandle() + ";12;3;1;42.5");
    await(() -> "42.50".equals(field(a, "maestro.glyphs.0.data.text")));
  }

  @Test
  public void logChartDrawsTheRecords()
    throws Exception
  {
    Applet a = open("/db/demo/temp");
    await(() -> a.getComponentCount() > 0);
    Object chart = a.getComponent(0);
    assertTrue(((Object[])field(chart, "data.series.0.records")).length >= 2);
    // A shown text equal to a lexicon key means the lookup failed and the key itself was
    // displayed.
    noKeys(lexicon("cx/pub/chart"), field(chart, "title.text"), field(chart, "timeLabel.text"), field(chart, "modeTips.0"));
    paints(a);
  }

  @Test
  public void selectorListsTheLogs()
    throws Exception
  {
    Applet a = open("/chart/selector");
    await(() -> a.getComponentCount() > 0);
    assertEquals("/demo/temp", field(a, "logs.0.swid"));
    noKeys(lexicon("cx/selector/selectorApplet"), texts(a).toArray());
  }

  @Test
  public void calendarShowsItsEntry()
    throws Exception
  {
    Applet a = open("/db/demo/holidays");
    // "size()" is called as a method; see field.
    await(() -> Integer.valueOf(1).equals(field(a, "model.entryList.list.size()")));
    noKeys(lexicon("calendar/pub/calendarApplet"), texts(a).toArray());
    paints(a);

    // January 2025 starts on a Wednesday: the blank Tuesday cell before the 1st is on no day
    Object grid = field(a, "web.grid");
    // Month 0 is January. Columns start on Sunday, so the Wednesday the 1st is in column 3 and
    // column 2 (Tuesday) is blank.
    java.lang.reflect.Method set = grid.getClass().getMethod("setMonthAndYear", int.class, int.class);
    // Runs on the event thread like other AWT work. The Runnable cannot throw checked exceptions,
    // so they are wrapped.
    java.awt.EventQueue.invokeAndWait(() -> { try { set.invoke(grid, 0, 2025); } catch (Exception e) { throw new RuntimeException(e); } });
    paints(a);
    // One pixel inside the left edge of column 2, and one pixel below the top of the grid.
    int x = 2 * (Integer)field(grid, "colWidth") + 1;
    int y = (Integer)field(grid, "gridTop") + 1;
    assertEquals(-1, grid.getClass().getMethod("pointToDay", int.class, int.class).invoke(grid, x, y));
  }

  @Test
  public void scheduleAppletsShowTheDays()
    throws Exception
  {
    Applet a = open("/sched/demo/lights?weekly");
    // Day 6 is the seventh and last day written in boot.
    await(() -> Integer.valueOf(8).equals(field(a, "model.days.6.getEvents().0.getTime().getHour()")));
    Properties lex = lexicon("schedule/pub/scheduleApplet");
    noKeys(lex, texts(a).toArray());
    paints(a);

    Applet h = open("/sched/demo/lights?holiday");
    await(() -> Boolean.FALSE.equals(field(h, "model.days.0.getEvents().0.getValue()")));
    noKeys(lex, texts(h).toArray());
    paints(h);

    String form = "command=display&eventSelect0=" + ScheduleSupport.encodeDesc("Open day");
    Applet e = open("/sched/demo/lights?eventForm", form);
    await(() -> Integer.valueOf(12).equals(field(e, "model.days.0.getEvents().0.getTime().getHour()")));
    noKeys(lex, texts(e).toArray());
    paints(e);
  }

  @Test
  public void chartDemoDraws()
    throws Exception
  {
    // The demo opens a frame titled "Test"; it is found among all open frames.
    tridium.web.cx.pub.Test.main(new String[0]);
    for (Frame f : Frame.getFrames())
      if (f.getTitle().equals("Test"))
      {
        await(() -> f.isShowing());
        paints(f);
        return;
      }
    fail("no demo window");
  }

////////////////////////////////////////////////////////////////
// Host
////////////////////////////////////////////////////////////////

  /** The page's applet, opened by the example host as admin. */
  static Applet open(String path)
    throws Exception
  {
    return open(path, null);
  }

  /** The applet of the page that answers the form. */
  static Applet open(String path, String form)
    throws Exception
  {
    Frame f = AppletHost.open("http://127.0.0.1:" + StationFixture.port() + path, "admin", "admin", form);
    Applet a = (Applet)f.getComponent(0);
    // loaded from the archive, not from the test's class path
    assertNotSame(AppletJobTest.class.getClassLoader(), a.getClass().getClassLoader());
    return a;
  }

  /** Wait up to 20 s for the condition. */
  public static void await(Callable<Boolean> c)
    throws Exception
  {
    // Up to 200 tries, 100 ms apart: 20 s. The condition is checked before each sleep.
    for (int i = 0; !Boolean.TRUE.equals(c.call()); ++i)
    {
      assertTrue("timed out", i < 200);
      Thread.sleep(100);
    }
  }

  /** A field by its path of names and array indexes; null where one is null. */
  static Object field(Object o, String path)
    throws Exception
  {
    // The checks run in order: null, array index, "()" method call, List index, then field. A path
    // like "list.size()" therefore calls the method and does not index the list.
    for (String name : path.split("\\."))
    {
      if (o == null) return null;
      if (o.getClass().isArray()) { o = Array.get(o, Integer.parseInt(name)); continue; }
      if (name.endsWith("()"))
      {
        // getMethod finds only public methods. setAccessible is still needed when the method's
        // class is not public.
        java.lang.reflect.Method m = o.getClass().getMethod(name.substring(0, name.length()-2));
        m.setAccessible(true);
        o = m.invoke(o);
        continue;
      }
      if (o instanceof List) { o = ((List)o).get(Integer.parseInt(name)); continue; }

      Class c = o.getClass();
      while (true)
      {
        // getDeclaredField sees only the class's own fields, so the search climbs superclasses.
        // Past Object it rethrows NoSuchFieldException.
        try { java.lang.reflect.Field f = c.getDeclaredField(name); f.setAccessible(true); o = f.get(o); break; }
        catch (NoSuchFieldException e) { c = c.getSuperclass(); if (c == null) throw e; }
      }
    }
    return o;
  }

  /** The applet lexicon of the path under tridium/web/. */
  static Properties lexicon(String path)
    throws Exception
  {
    Properties p = new Properties();
    // A missing lexicon file makes load fail with a NullPointerException.
    p.load(AppletJobTest.class.getResourceAsStream("/tridium/web/" + path + ".properties"));
    return p;
  }

  /** None of the texts shown is a key of the lexicon, or missing. */
  static void noKeys(Properties lex, Object... shown)
  {
    // Finding no texts fails, so an applet that shows nothing cannot pass.
    assertTrue(shown.length > 0);
    // A null text fails, the same as a text that is a key.
    for (Object t : shown)
      assertTrue(String.valueOf(t), t != null && !lex.containsKey(t));
  }

  /** It draws, into an image, without throwing. */
  static void paints(Component c)
    throws Exception
  {
    // The component must already have a size. A zero width or height makes BufferedImage throw
    // IllegalArgumentException.
    java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(c.getWidth(), c.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
    java.awt.EventQueue.invokeAndWait(() -> c.printAll(img.getGraphics()));
  }

  /** The texts of the applet's components. */
  static List<String> texts(Component c)
  {
    List<String> t = new ArrayList<String>();
    if (c instanceof java.awt.Label) t.add(((java.awt.Label)c).getText());
    if (c instanceof java.awt.Button) t.add(((java.awt.Button)c).getLabel());
    if (c instanceof java.awt.Checkbox) t.add(((java.awt.Checkbox)c).getLabel());
    if (c instanceof java.awt.Choice)
      for (int i = 0; i < ((java.awt.Choice)c).getItemCount(); ++i) t.add(((java.awt.Choice)c).getItem(i));
    // Texts are collected depth first through every nested container.
    if (c instanceof Container)
      for (Component k : ((Container)c).getComponents()) t.addAll(texts(k));
    return t;
  }

  /** A stream that writes to the console and keeps a copy. */
  public static PrintStream tee(PrintStream console, ByteArrayOutputStream copy)
  {
    // Autoflush is on. Each byte goes to both the copy and the console.
    return new PrintStream(new java.io.OutputStream()
    {
      public void write(int b) { copy.write(b); console.write(b); }
      public void write(byte[] b, int off, int len) { copy.write(b, off, len); console.write(b, off, len); }
    }, true);
  }

  static final ByteArrayOutputStream buf = new ByteArrayOutputStream();
}
