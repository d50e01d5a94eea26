package tridium.webadmin;

import static org.junit.Assert.*;
import static tridium.web.pub.AppletJobTest.await;
import static tridium.web.pub.AppletJobTest.tee;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import browser.AppletHost;
import tridium.nre.AdminServer;

/**
 * The web administration applet, opened by the example host from the admin server stand-in's page,
 * shows this machine's network settings, time and zones; Apply and Reboot reach the stand-in; and
 * nothing is thrown. The applet comes from its archive, so its panels are read as plain AWT
 * components. Needs a display (Xvfb).
 */
public class WebAdminAppletTest
{
  HttpServer server;
  String base;
  final List<Throwable> uncaught = new ArrayList<Throwable>();
  final ByteArrayOutputStream out = new ByteArrayOutputStream();
  final ByteArrayOutputStream err = new ByteArrayOutputStream();

  @Before
  public void start()
    throws Exception
  {
    // the stand-in serves the archive the build writes into home/tridium/web/
    System.setProperty("nre.home", new File("home").getAbsolutePath());
    // Exceptions on any thread, the event thread too, are collected here so that the check at the
    // end fails the test even when the applet swallows nothing visibly.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> { uncaught.add(e); e.printStackTrace(); });
    System.setOut(tee(System.out, out));
    System.setErr(tee(System.err, err));
    // Port 0 takes a free port, so base must be built from the port actually bound.
    server = AdminServer.start(0);
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stop()
  {
    // Disposes the host's window and any frame the applet opened, so no window outlives the test.
    for (Frame f : Frame.getFrames()) f.dispose();
    server.stop(0);
  }

  @Test
  public void showsThisMachineAndReachesTheStandIn()
    throws Exception
  {
    Frame f = AppletHost.open(base + "/", null, null);
    Applet a = (Applet)f.getComponent(0);
    assertEquals("tridium.webadmin.WebAdminApplet", a.getClass().getName());
    Map<String, Component> rows = new HashMap<String, Component>();
    String zone = TimeZone.getDefault().getID();
    // rows is refilled on every try, so once the machine's zone is selected it holds the
    // components as they are then; every lookup below relies on that.
    await(() ->
    {
      rows(a, rows);
      return rows.get("Time Zone") instanceof Choice && zone.equals(((Choice)rows.get("Time Zone")).getSelectedItem());
    });

    // network: what the stand-in served, which is this machine's
    Map<String, String> net = new HashMap<String, String>();
    // Each line is key=value, split at the first '=' so a value may itself contain '='.
    for (String line : get("/system/getNetwork").split("\n"))
      net.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
    assertEquals(InetAddress.getLocalHost().getHostName(), net.get("hostName"));
    // The address is empty when no interface other than loopback is up; there is then nothing to
    // look up.
    if (!net.get("ipAddress").isEmpty())
      assertNotNull(NetworkInterface.getByInetAddress(InetAddress.getByName(net.get("ipAddress"))));
    String[][] fields = { { "Host Name*", "hostName" }, { "DNS Domain*", "tcpIpDomain" },
      { "IP Address*", "ipAddress" }, { "Subnet Mask*", "subnetMask" },
      { "Default Gateway*", "defaultGateway" }, { "DNS Servers*", "dnsServers" } };
    // The labels keep their trailing '*' as the panels show them; row[0] names the field that
    // failed.
    for (String[] row : fields)
      assertEquals(row[0], net.get(row[1]), ((TextField)rows.get(row[0])).getText());
    Choice dhcp = (Choice)rows.get("Enable DHCP*");
    assertEquals("no", dhcp.getSelectedItem());
    // the ping's platform is not NT, so DHCP can be changed
    assertTrue(dhcp.isEnabled());

    // time: Java's zones, this machine's zone and clock (to the minute, seconds are not shown)
    Choice zones = (Choice)rows.get("Time Zone");
    List<String> items = new ArrayList<String>();
    for (int i = 0; i < zones.getItemCount(); ++i) items.add(zones.getItem(i));
    assertEquals(Arrays.asList(TimeZone.getAvailableIDs()), items);
    Container time = (Container)rows.get("Current Time");
    Calendar shown = Calendar.getInstance(TimeZone.getTimeZone(zone));
    // Components 0, 1, 2, 4 and 6 are day, month, year, hour and minute. The month index counts
    // from 0 as Calendar.MONTH does, and the day index from 0, hence the +1. Seconds keep the
    // current ones.
    shown.set(Integer.parseInt(((TextField)time.getComponent(2)).getText()),
      ((Choice)time.getComponent(1)).getSelectedIndex(), ((Choice)time.getComponent(0)).getSelectedIndex() + 1,
      ((Choice)time.getComponent(4)).getSelectedIndex(), ((Choice)time.getComponent(6)).getSelectedIndex());
    // Two minutes leave room for a minute boundary passing between the read and now. For example,
    // 10:05 read at 10:05:59 and checked at 10:06:01 is about 60 s off.
    assertTrue(shown.getTime().toString(), Math.abs(shown.getTimeInMillis() - System.currentTimeMillis()) < 120000);

    // Apply sends the changed host name and zone; the stand-in changes nothing, so the reload
    // shows the machine's again
    String other = zone.equals("Europe/Paris") ? "Asia/Tokyo" : "Europe/Paris";
    // invokeAndWait returns after Apply's handler. The checks below read its output and the
    // reloaded fields without waiting, so they hold only while Apply sends and reloads on the
    // event thread.
    EventQueue.invokeAndWait(() ->
    {
      ((TextField)rows.get("Host Name*")).setText("renamed");
      zones.select(other);
      click(button(a, "Apply"));
    });
    assertTrue(out.toString(), out.toString().contains("AdminServer: network settings not changed (hostName=renamed)"));
    assertTrue(out.toString(), out.toString().contains(other + "; this stand-in leaves the machine's"));
    assertEquals(net.get("hostName"), ((TextField)rows.get("Host Name*")).getText());
    assertEquals(zone, zones.getSelectedItem());

    // Reboot asks first (a modal dialog), then sends the command
    EventQueue.invokeLater(() -> click(button(a, "Reboot")));
    Dialog[] confirm = new Dialog[1];
    await(() ->
    {
      for (Window w : Window.getWindows())
        if (w instanceof Dialog && w.isShowing() && "Confirm Reboot".equals(((Dialog)w).getTitle())) confirm[0] = (Dialog)w;
      return confirm[0] != null;
    });
    EventQueue.invokeLater(() -> click(button(confirm[0], "Yes")));
    await(() -> out.toString().contains("AdminServer: reboot not done; this stand-in leaves the machine running."));

    // Compared as a string, so a failure shows the exceptions themselves.
    assertEquals("[]", uncaught.toString());
    // The applet may catch and print; stack traces leave these words on stderr.
    assertFalse(err.toString(), err.toString().contains("Exception") || err.toString().contains("Error"));
  }

////////////////////////////////////////////////////////////////
// Helpers
////////////////////////////////////////////////////////////////

  String get(String path)
    throws Exception
  {
    return new String(new URL(base + path).openStream().readAllBytes(), "UTF-8");
  }

  /** Each label's text to the component after it: the panels lay out label, field rows. */
  static void rows(Container c, Map<String, Component> rows)
  {
    Component[] k = c.getComponents();
    for (int i = 0; i < k.length; ++i)
    {
      // A label that is last in its container has no field. A repeated label keeps the last one
      // found.
      if (k[i] instanceof Label && i + 1 < k.length) rows.put(((Label)k[i]).getText(), k[i + 1]);
      if (k[i] instanceof Container) rows((Container)k[i], rows);
    }
  }

  static Button button(Container c, String label)
  {
    for (Component k : c.getComponents())
    {
      if (k instanceof Button && label.equals(((Button)k).getLabel())) return (Button)k;
      // Depth-first in component order, so the first match wins. Null when there is none, which
      // click would fail on.
      Button b = k instanceof Container ? button((Container)k, label) : null;
      if (b != null) return b;
    }
    return null;
  }

  static void click(Button b)
  {
    // The ActionEvent goes straight to the button's listeners, with no mouse press.
    b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
  }
}
