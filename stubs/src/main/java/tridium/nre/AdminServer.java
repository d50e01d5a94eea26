// Stand-in for the platform's administration server, outside this code base, written from its
// caller, the web administration applet (tridium.webadmin): it answers the applet's paths with this
// machine's host name, network interface, clock, time zone and Java's list of zones, and serves a
// page that embeds the applet. Setting the network, the time or the zone, and reboot, change
// nothing on the machine. Start: java -cp ... tridium.nre.AdminServer <port> (on 127.0.0.1).
package tridium.nre;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.zone.ZoneOffsetTransitionRule;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import tridium.nre.net.HttpDateFormat;

/**
 * AdminServer answers the web administration applet from 127.0.0.1. Every answer carries
 * Content-Length, which the applet sizes its read buffer by.
 */
public class AdminServer
  implements HttpHandler
{
  public static void main(String[] args)
    throws IOException
  {
    HttpServer s = start(Integer.parseInt(args[0]));
    System.out.println("AdminServer: web administration at http://127.0.0.1:" +
      s.getAddress().getPort() + "/");
  }

  /** Serves on 127.0.0.1:port (0 takes a free port) until stopped. */
  public static HttpServer start(int port)
    throws IOException
  {
    HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    s.createContext("/", new AdminServer());
    s.start();
    return s;
  }

////////////////////////////////////////////////////////////////
// Paths
////////////////////////////////////////////////////////////////

  public void handle(HttpExchange x)
    throws IOException
  {
    String path = x.getRequestURI().getPath();
    boolean post = x.getRequestMethod().equals("POST");
    // the applet posts plain text: a time, a zone id, or both on two lines
    String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
    if (path.equals("/"))
      answer(x, 200, "text/html", PAGE.getBytes(StandardCharsets.UTF_8));
    else if (path.equals("/tridium/web/webadmin.jar"))
    {
      File f = new File(Nre.platform().home() + "tridium/web/webadmin.jar");
      if (f.isFile()) answer(x, 200, "application/java-archive", Files.readAllBytes(f.toPath()));
      else text(x, 404, "Not found: " + f + " (the build writes it)\n");
    }
    else if (path.equals("/status/ping"))
    {
      // the applet takes a platform that does not start with "NT" for one that can change DHCP
      x.getResponseHeaders().set("Niagara-Platform", System.getProperty("os.name"));
      text(x, 200, "ok\n");
    }
    else if (path.equals("/system/getNetwork"))
      text(x, 200, network());
    else if (path.equals("/system/setNetwork"))
      unchanged(x, "network settings not changed (" + x.getRequestURI().getRawQuery() +
        "); this stand-in leaves the machine's network alone.");
    else if (path.equals("/system/timeZoneList"))
      text(x, 200, String.join("\n", TimeZone.getAvailableIDs()) + "\n");
    else if (path.equals("/system/timeInfo") && !post)
      text(x, 200, HttpDateFormat.format(System.currentTimeMillis()) + "\n" +
        TimeZone.getDefault().getID() + "\n");
    else if (path.equals("/system/timeInfo"))
      unchanged(x, "time and zone not set to " + body.replace('\n', ' ') +
        "; this stand-in leaves the machine's clock and zone alone.");
    else if (path.equals("/system/currentTime") && post)
      unchanged(x, "time not set to " + body + "; this stand-in leaves the machine's clock alone.");
    else if (path.equals("/system/timeZone") && post)
      unchanged(x, "zone not set to " + body + "; this stand-in leaves the machine's zone alone.");
    else if (path.equals("/rel/nre/lib/timezones.txt"))
      text(x, 200, zoneRules());
    else if (path.equals("/command/reboot"))
      unchanged(x, "reboot not done; this stand-in leaves the machine running.");
    else
      text(x, 404, "Not found: " + path + "\n");
  }

  /** A command this stand-in does not carry out: said on the console and in the answer. */
  private static void unchanged(HttpExchange x, String msg)
    throws IOException
  {
    System.out.println("AdminServer: " + msg);
    text(x, 200, msg + "\n");
  }

  private static void text(HttpExchange x, int status, String s)
    throws IOException
  {
    answer(x, status, "text/plain", s.getBytes(StandardCharsets.UTF_8));
  }

  /** Every body here has bytes, so sendResponseHeaders sets Content-Length (0 would chunk). */
  private static void answer(HttpExchange x, int status, String type, byte[] b)
    throws IOException
  {
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(status, b.length);
    OutputStream out = x.getResponseBody();
    out.write(b);
    out.close();
  }

  private static final String PAGE =
    "<html><head><title>Web Administration</title></head><body>\n" +
    "<applet code=\"tridium.webadmin.WebAdminApplet\" codebase=\"/\" " +
    "archive=\"/tridium/web/webadmin.jar\" width=\"520\" height=\"520\"></applet>\n" +
    "</body></html>\n";

////////////////////////////////////////////////////////////////
// Network
////////////////////////////////////////////////////////////////

  /** The settings NetworkSettings shows, one key=value a line; every key, empty if unknown. */
  static String network()
    throws IOException
  {
    // Java has no call for the default route: Linux lists it in /proc/net/route (destination 0,
    // gateway in little-endian hex)
    String routeIf = null, gateway = "";
    File route = new File("/proc/net/route");
    if (route.canRead())
    {
      Iterator it = Files.readAllLines(route.toPath()).iterator();
      while (it.hasNext() && routeIf == null)
      {
        String[] f = ((String)it.next()).trim().split("\\s+");
        if (f.length < 3 || !f[1].equals("00000000")) continue;
        routeIf = f[0];
        gateway = dotted(Integer.reverseBytes((int)Long.parseLong(f[2], 16)));
      }
    }

    // the IPv4 address of the default route's interface, else of the first one up
    InterfaceAddress addr = null;
    Iterator it = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator();
    while (it.hasNext())
    {
      NetworkInterface n = (NetworkInterface)it.next();
      if (!n.isUp() || n.isLoopback()) continue;
      Iterator a = n.getInterfaceAddresses().iterator();
      while (a.hasNext())
      {
        InterfaceAddress ia = (InterfaceAddress)a.next();
        if (!(ia.getAddress() instanceof Inet4Address)) continue;
        if (addr == null || n.getName().equals(routeIf)) addr = ia;
      }
    }
    String ip = "", mask = "";
    if (addr != null)
    {
      ip = addr.getAddress().getHostAddress();
      int prefix = addr.getNetworkPrefixLength();
      mask = dotted(prefix == 0 ? 0 : -1 << (32 - prefix));
    }

    // nor for the name servers: they are in /etc/resolv.conf
    String dns = "";
    File resolv = new File("/etc/resolv.conf");
    if (resolv.canRead())
    {
      it = Files.readAllLines(resolv.toPath()).iterator();
      while (it.hasNext())
      {
        String[] f = ((String)it.next()).trim().split("\\s+");
        if (f.length > 1 && f[0].equals("nameserver")) dns += (dns.length() > 0 ? "," : "") + f[1];
      }
    }

    InetAddress local = InetAddress.getLocalHost();
    String full = local.getCanonicalHostName();
    int dot = full.indexOf('.');
    return "hostName=" + local.getHostName() + "\n" +
      "tcpIpDomain=" + (dot > 0 && !Character.isDigit(full.charAt(0)) ? full.substring(dot + 1) : "") + "\n" +
      "ipAddress=" + ip + "\n" +
      "subnetMask=" + mask + "\n" +
      "defaultGateway=" + gateway + "\n" +
      "dnsServers=" + dns + "\n" +
      // Java cannot tell how the address was given; the stand-in reports it as fixed
      "enableDHCP=false\n";
  }

  private static String dotted(int a)
  {
    return (a >>> 24) + "." + (a >> 16 & 255) + "." + (a >> 8 & 255) + "." + (a & 255);
  }

////////////////////////////////////////////////////////////////
// Zones
////////////////////////////////////////////////////////////////

  /**
   * Java's zones in TimeZoneDb's lines: id|rawOffset|startMonth|startDay|startDayOfWeek|startTime|
   * endMonth|endDay|endDayOfWeek|endTime, SimpleTimeZone's wall-clock rules; no daylight time
   * gives zeros.
   */
  static String zoneRules()
  {
    StringBuffer b = new StringBuffer("# Java's time zones: id|rawOffset|start month|day|day of week|" +
      "time|end month|day|day of week|time (java.util.SimpleTimeZone)\n");
    String[] ids = TimeZone.getAvailableIDs();
    for (int i = 0; i < ids.length; ++i)
    {
      TimeZone tz = TimeZone.getTimeZone(ids[i]);
      b.append(ids[i]).append('|').append(tz.getRawOffset());
      List rules = tz.toZoneId().getRules().getTransitionRules();
      if (rules.size() != 2)
      {
        b.append("|0|0|0|0|0|0|0|0\n");
        continue;
      }
      ZoneOffsetTransitionRule r0 = (ZoneOffsetTransitionRule)rules.get(0);
      ZoneOffsetTransitionRule r1 = (ZoneOffsetTransitionRule)rules.get(1);
      boolean r0Starts = r0.getOffsetAfter().getTotalSeconds() > r0.getOffsetBefore().getTotalSeconds();
      rule(b, r0Starts ? r0 : r1);
      rule(b, r0Starts ? r1 : r0);
      b.append('\n');
    }
    return b.toString();
  }

  /** |month|day|dayOfWeek|time of one java.time rule, in SimpleTimeZone's encoding. */
  private static void rule(StringBuffer b, ZoneOffsetTransitionRule r)
  {
    int ind = r.getDayOfMonthIndicator();
    // counted back from the month's end (February as in a common year)
    int day = ind > 0 ? ind : r.getMonth().minLength() + 1 + ind;
    int dow = 0;
    if (r.getDayOfWeek() != null)
    {
      dow = r.getDayOfWeek().getValue() % 7 + 1;  // Calendar's SUNDAY is 1
      if (ind == -1) day = -1;                     // the last dow of the month
      else if (ind < 0) { day = -day; dow = -dow; }  // dow on or before day
      else dow = -dow;                             // dow on or after day
    }
    // SimpleTimeZone counts wall-clock time; java.time may count UTC or standard time
    long ms = r.getLocalTime().toSecondOfDay() * 1000L + (r.isMidnightEndOfDay() ? 86400000L : 0);
    int before = r.getOffsetBefore().getTotalSeconds() * 1000;
    if (r.getTimeDefinition() == ZoneOffsetTransitionRule.TimeDefinition.UTC) ms += before;
    else if (r.getTimeDefinition() == ZoneOffsetTransitionRule.TimeDefinition.STANDARD)
      ms += before - r.getStandardOffset().getTotalSeconds() * 1000;
    // SimpleTimeZone takes 0 to 24 h: a change the evening before (America/Nuuk's) goes to midnight
    ms = Math.max(0, Math.min(ms, 86400000L));
    b.append('|').append(r.getMonth().getValue() - 1).append('|').append(day).append('|')
      .append(dow).append('|').append(ms);
  }
}
