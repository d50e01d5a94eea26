package tridium;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Enumeration;
import java.util.stream.Stream;

import org.junit.Assert;

import tridium.foundation.Handle;
import tridium.foundation.Service;
import tridium.foundation.Station;
import tridium.foundation.Sys;
import tridium.foundation.net.BrowserViewServlet;
import tridium.foundation.net.LoginServlet;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeSet;
import tridium.foundation.prism.NodeTransaction;
import tridium.foundation.prism.Prism;
import tridium.nre.Nre;
import tridium.notification.NotificationClass;
import tridium.pstore.FilePStore;
import tridium.services.TimeSyncService;
import tridium.services.WebUiService;
import tridium.tools.StationMain;
import tridium.web.alarm.AlarmServlet;
import tridium.web.command.CommandServlet;
import tridium.web.cx.ChartServlet;
import tridium.web.gx.GxServlet;
import tridium.web.schedule.ScheduleServlet;
import tridium.web.status.StatusServlet;
import tridium.web.text.TextServlet;
import tridium.web.util.LexiconServlet;
import tridium.web.util.SpecialServlet;

/**
 * Boots a copy of the shipped station (home/stations/demo) in a temporary
 * home, starting behind the licence checks: the services are put in place
 * the way Sys.registerService does after its check, and the web UI servlets
 * the way WebUiService.initService does after its check.  Nothing here makes
 * a check pass.  Each test class runs in a JVM of its own, as Sys is static.
 *
 * Its main makes the shipped station again:
 * java -cp ... tridium.StationFixture home
 */
public class StationFixture
{

////////////////////////////////////////////////////////////////
// Boot
////////////////////////////////////////////////////////////////

  /** Boot the copy from its config.db. */
  public static Station boot()
    throws Exception
  {
    return boot(false);
  }

  /** Boot the copy from its config.sns. */
  public static Station bootSns()
    throws Exception
  {
    return boot(true);
  }

  /** Copy the shipped home to a temporary one and make it the platform's. */
  public static File home()
    throws Exception
  {
    if (home == null)
    {
      Path from = new File("home").toPath();
      Path to = Files.createTempDirectory("station");
      try (Stream<Path> s = Files.walk(from))
      {
        for (Path p : (Iterable<Path>)s::iterator)
          Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.COPY_ATTRIBUTES);
      }
      home = to.toFile();
      System.setProperty("nre.home", home.getPath());
      // the project, as StationMain sets it from its command line
      Field project = StationMain.class.getDeclaredField("project");
      project.setAccessible(true);
      project.set(null, NAME);
      Nre.platform().setProject(NAME);
    }
    return home;
  }

  /** The station's HTTP port, a free one on this machine. */
  public static int port()
  {
    return port;
  }

  private static Station boot(boolean sns)
    throws Exception
  {
    home();
    Sys.init(0);
    Prism prism = Sys.sm().createMasterSession().prism();
    Station station;
    if (sns)
    {
      station = prism.loadFromSns();
    }
    else
    {
      FilePStore p = new FilePStore(Nre.platform().projectConfigDb());
      p.openPStore();
      station = prism.loadFromPStore(p);
    }
    port = freePort();
    station.setInt(Station.HTTP_PORT, port, station.getHandle());

    // as Sys.bootLocalLoad and Sys.registerService do after the licence check
    set("station", station);
    Service[] services = new Service[32];
    for (Enumeration e = prism.getAllNodes(); e.hasMoreElements(); )
    {
      Node n = (Node)e.nextElement();
      if (n instanceof Service && n.isMaster())
      {
        int type = ((Service)n).getServiceType();
        if (type >= services.length)
          services = java.util.Arrays.copyOf(services, type+1);
        Service.checkSpec((Service)n);
        services[type] = (Service)n;
      }
    }
    set("services", services);
    // the time server too answers on a free port, not the fixed time port
    Node timeSync = services[Service.TIME_SYNC];
    timeSync.setInt(TimeSyncService.SERVER_PORT, freePort(), timeSync.getHandle());
    station.startStation();

    // as WebUiService.initService does after its check
    WebUiService ui = (WebUiService)Sys.service(Service.WEB_UI);
    BrowserViewServlet[] views = { new TextServlet(ui), new GxServlet(ui), new ChartServlet(ui), new ScheduleServlet(ui) };
    String[] viewNames = { "text", "gx", "chart", "sched" };
    for (int i=0; i<views.length; ++i)
    {
      Sys.net().registerServlet(viewNames[i], (javax.servlet.Servlet)views[i], false);
      Sys.net().registerBrowserViewServlet(views[i]);
    }
    Sys.net().registerServlet("status", new StatusServlet("status", ui), false);
    Sys.net().registerServlet("alarm", new AlarmServlet(ui), false);
    Sys.net().registerServlet("command", new CommandServlet(ui), false);
    Sys.net().registerServlet("lexicon", new LexiconServlet(ui), false);
    Sys.net().registerServlet("_special_", new SpecialServlet(ui), false);
    Sys.net().registerServlet("login", new LoginServlet(), false);
    return station;
  }

  private static int freePort()
    throws Exception
  {
    try (ServerSocket s = new ServerSocket(0))
    {
      return s.getLocalPort();
    }
  }

  private static void set(String field, Object value)
    throws Exception
  {
    Field f = Sys.class.getDeclaredField(field);
    f.setAccessible(true);
    f.set(null, value);
  }

////////////////////////////////////////////////////////////////
// HTTP
////////////////////////////////////////////////////////////////

  /**
   * Send a request to the station on 127.0.0.1 as user ("name:password",
   * null for none), with extra header lines and a body (null for none);
   * the socket to read the response from.
   */
  public static Socket open(String method, String path, String user, String headers, byte[] body)
    throws Exception
  {
    Socket s = null;
    // the server loop opens its socket in its own thread; wait for it
    for (int i = 0; s == null; ++i)
    {
      try { s = new Socket("127.0.0.1", port); }
      catch (IOException e) { if (i == 50) throw e; Thread.sleep(100); }
    }
    s.setSoTimeout(20000);
    if (user != null)
      headers += "Authorization: Basic " + Base64.getEncoder().encodeToString(user.getBytes()) + "\r\n";
    if (body != null)
      headers += "Content-Length: " + body.length + "\r\n";
    OutputStream out = s.getOutputStream();
    out.write((method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n" + headers
      + "Connection: close\r\n\r\n").getBytes("ISO-8859-1"));
    if (body != null) out.write(body);
    out.flush();
    return s;
  }

  /** The whole response to a request: status line, headers and body, as ISO-8859-1 text. */
  public static String http(String method, String path, String user, String headers, byte[] body)
    throws Exception
  {
    try (Socket s = open(method, path, user, headers, body))
    {
      String r = new String(s.getInputStream().readAllBytes(), "ISO-8859-1");
      // an interim 100 (the DataX server sends one) is passed over, as HTTP clients do
      while (r.startsWith("HTTP/1.1 100")) r = body(r);
      return r;
    }
  }

  /** GET as admin: the whole response. */
  public static String get(String path)
    throws Exception
  {
    return http("GET", path, "admin:admin", "", null);
  }

  /** An empty POST as admin: the whole response. */
  public static String post(String path)
    throws Exception
  {
    return http("POST", path, "admin:admin", "", new byte[0]);
  }

  /** GET as admin, which must answer 200: the body. */
  public static String text(String path)
    throws Exception
  {
    return text(path, "", null);
  }

  /** A request as admin (a POST when it has a body) which must answer 200: the body. */
  public static String text(String path, String headers, byte[] body)
    throws Exception
  {
    String r = http(body == null ? "GET" : "POST", path, "admin:admin", headers, body);
    Assert.assertEquals(path, 200, status(r));
    return body(r);
  }

  /** The status code of a response. */
  public static int status(String response)
  {
    return Integer.parseInt(response.substring(9, 12));
  }

  /** The body of a response. */
  public static String body(String response)
  {
    return response.substring(response.indexOf("\r\n\r\n") + 4);
  }

////////////////////////////////////////////////////////////////
// Nodes
////////////////////////////////////////////////////////////////

  /** Paste the node, named name, under parent as the tools do; the station's copy. */
  public static Node paste(Prism p, int parent, Node node, String name)
    throws Exception
  {
    node.setName(name);
    node.setHandle(1);
    NodeTransaction tx = p.beginTransaction(parent, Handle.FACTORY);
    int key = p.paste(tx, parent, NodeSet.create(new Node[] { node }, true), false, false);
    return p.lookup(p.commitTransaction(tx).getPasteResult(key)[0]);
  }

////////////////////////////////////////////////////////////////
// Make the shipped station
////////////////////////////////////////////////////////////////

  /**
   * Write stations/demo/config.db and config.sns under the home given as
   * the argument: a Station holding the services the code expects, stored
   * node by node in a new PStore, then loaded and backed up as SNS.
   */
  public static void main(String[] args)
    throws Exception
  {
    System.setProperty("nre.home", new File(args[0]).getAbsolutePath());
    Nre.platform().setProject(NAME);
    new File(Nre.platform().project()).mkdirs();
    Sys.init(0);

    NodeSet ns = NodeSet.create(TYPES);
    Node station = ns.lookup(0);
    station.setName(NAME);
    station.setInt(Station.HTTP_PORT, 8080, 0);
    // handles the station gives new nodes start past the ones used here
    station.setInt(Station.NEXT_HANDLE, TYPES.length, 0);
    ns.lookup(TYPES.length-1).setInt(NotificationClass.NOTIFICATION_CLASS, 0, 0);
    for (int i=1; i<TYPES.length; ++i)
    {
      Node node = ns.lookup(i);
      node.setName(TYPES[i].substring(TYPES[i].lastIndexOf('.') + 1));
      ns.lookup(PARENTS[i]).addChild(node);
    }
    FilePStore p = new FilePStore(Nre.platform().projectConfigDb());
    p.createPStore();
    for (int i=0; i<TYPES.length; ++i)
      p.create(i, ns.lookup(i));
    p.sync();
    p.closePStore();

    p = new FilePStore(Nre.platform().projectConfigDb());
    p.openPStore();
    Prism prism = Sys.sm().createMasterSession().prism();
    prism.loadFromPStore(p);
    prism.backup(0, null);
    p.closePStore();
    System.exit(0);
  }

  static final String NAME = "demo";
  static final String[] TYPES =
  {
    "tridium.foundation.Station",
    "tridium.services.ControlEngineService",
    "tridium.services.UiEngineService",
    "tridium.notification.NotificationService",
    "tridium.services.LogService",
    "tridium.services.DatabaseService",
    "tridium.services.AuditLogService",
    "tridium.services.ErrorLogService",
    "tridium.services.WebUiService",
    "tridium.services.TimeSyncService",
    "tridium.services.MailService",
    "tridium.services.BackupService",
    "tridium.notification.NotificationClass",
  };
  // index in TYPES of each node's parent: the notification class that
  // alarms use by default (id 0) stands under the notification service
  static final int[] PARENTS = { -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3 };

  private static File home;
  private static int port;
}
