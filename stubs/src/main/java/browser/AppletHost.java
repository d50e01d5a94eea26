// Stand-in for a web browser's Java plug-in, an example host for the station's applets: it does a
// browser's part and no more. Given a page URL (and a user and password to log in with), it reads
// the page's <applet> tag, loads the code from the archive the tag names, gives the applet a stub
// and a context, puts it in a window and calls init and start. Like a browser, it keeps the cookies
// the server sets (the station's "ducat" login cookie) and sends them with every request, the
// applet's own too; the applets send no credentials themselves. A page that answers a form (the
// special-event page) is opened by posting the form to it.
//   java -cp target/classes browser.AppletHost <pageUrl> [<user> <password> [<form>]]
package browser;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * AppletHost runs the applet of one page in a window of its own.
 */
public class AppletHost
  implements AppletStub, AppletContext
{

////////////////////////////////////////////////////////////////
// Main
////////////////////////////////////////////////////////////////

  public static void main(String[] args)
    throws Exception
  {
    if (args.length != 1 && args.length != 3 && args.length != 4)
    {
      System.out.println("usage: AppletHost <pageUrl> [<user> <password> [<form>]]");
      System.exit(-1);
    }
    Frame f = open(args[0], args.length > 1 ? args[1] : null, args.length > 1 ? args[2] : null,
      args.length > 3 ? args[3] : null);
    f.addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e) { System.exit(0); }
    });
  }

  /**
   * Log in as user (none when null), open the page and start its applet
   * in a new window; the applet is the window's only component.
   */
  public static Frame open(String page, String user, String password)
    throws Exception
  {
    return open(page, user, password, null);
  }

  /**
   * As open, where the page is the answer to a form: the url-encoded
   * form is posted to it, as a browser submits one.
   */
  public static Frame open(String page, String user, String password, String form)
    throws Exception
  {
    // one cookie store for the page, the archive and the applet's connections
    if (CookieHandler.getDefault() == null)
      CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
    URL doc = new URL(page);
    if (user != null) login(doc, user, password);

    HttpURLConnection c = (HttpURLConnection)doc.openConnection();
    if (form != null) post(c, form);
    if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode() + " for " + doc);
    String html = read(c.getInputStream());
    Matcher tag = APPLET.matcher(html);
    // Only the first applet tag is run; a browser runs every applet on the page.
    if (!tag.find()) throw new IOException("No applet on " + doc);

    AppletHost host = new AppletHost(doc, attributes(tag.group(1)));
    Matcher param = PARAM.matcher(tag.group(2));
    while (param.find())
    {
      Map p = attributes(param.group(1));
      host.params.put(((String)p.get("name")).toLowerCase(), p.get("value"));
    }
    return host.start();
  }

////////////////////////////////////////////////////////////////
// AppletStub
////////////////////////////////////////////////////////////////

  public boolean isActive() { return active; }

  public URL getDocumentBase() { return doc; }

  public URL getCodeBase() { return codeBase; }

  /** Parameter names are not case sensitive, as in a browser. */
  public String getParameter(String name) { return (String)params.get(name.toLowerCase()); }

  public AppletContext getAppletContext() { return this; }

  public void appletResize(int width, int height)
  {
    applet.setPreferredSize(new Dimension(width, height));
    frame.pack();
  }

////////////////////////////////////////////////////////////////
// AppletContext
////////////////////////////////////////////////////////////////

  public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }

  public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }

  public Applet getApplet(String name) { return name.equals(attrs.get("name")) ? applet : null; }

  public Enumeration getApplets() { return Collections.enumeration(Collections.singleton(applet)); }

  /** Where a browser would open the page, the host prints it. */
  public void showDocument(URL url) { showDocument(url, "_self"); }

  public void showDocument(URL url, String target)
  {
    document = url;
    System.out.println("showDocument " + url + " " + target);
  }

  public void showStatus(String text)
  {
    status = text;
    // The text becomes the window's title; a browser shows it in its status bar.
    frame.setTitle(text);
  }

  public void setStream(String key, InputStream stream) { streams.put(key, stream); }

  public InputStream getStream(String key) { return (InputStream)streams.get(key); }

  public Iterator getStreamKeys() { return streams.keySet().iterator(); }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  private AppletHost(URL doc, Map attrs)
    throws IOException
  {
    this.doc = doc;
    this.attrs = attrs;
    String base = (String)attrs.get("codebase");
    codeBase = new URL(doc, base == null ? "." : base.endsWith("/") ? base : base + "/");
  }

  /** Load the applet from its archive (none: the code base), then show and start it. */
  private Frame start()
    throws Exception
  {
    String archive = (String)attrs.get("archive");
    URL code = archive == null ? codeBase : new URL(codeBase, archive);
    // only the archive and the Java platform, as in a browser's plug-in
    ClassLoader loader = new URLClassLoader(new URL[] { code }, ClassLoader.getPlatformClassLoader());
    String name = ((String)attrs.get("code")).replaceAll("\\.class$", "");
    applet = (Applet)loader.loadClass(name).getDeclaredConstructor().newInstance();

    frame = new Frame(name);
    applet.setStub(this);
    applet.setPreferredSize(new Dimension(size("width", 800), size("height", 600)));
    frame.add(applet, BorderLayout.CENTER);
    frame.pack();
    applet.init();
    active = true;
    frame.setVisible(true);
    applet.start();
    frame.validate();
    return frame;
  }

  /** A size attribute; a percentage is that share of the page's size. */
  private int size(String name, int page)
  {
    String s = (String)attrs.get(name);
    // The page counts as 800 by 600 here, where a browser takes the real page size: width="50%"
    // gives 400.
    if (s.endsWith("%")) return page * Integer.parseInt(s.substring(0, s.length()-1)) / 100;
    return Integer.parseInt(s);
  }

  /** Post the station's login form; its answer leaves the login cookie. */
  private static void login(URL doc, String user, String password)
    throws IOException
  {
    HttpURLConnection c = (HttpURLConnection)new URL(doc, "/login").openConnection();
    c.setInstanceFollowRedirects(false);
    post(c, "user=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"));
    // success redirects to the root
    if (c.getResponseCode() != HttpURLConnection.HTTP_MOVED_TEMP)
      throw new IOException("Login failed: HTTP " + c.getResponseCode());
  }

  private static void post(HttpURLConnection c, String form)
    throws IOException
  {
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    OutputStream out = c.getOutputStream();
    out.write(form.getBytes("ISO-8859-1"));
    out.close();
  }

  private static String read(InputStream in)
    throws IOException
  {
    try { return new String(in.readAllBytes(), "ISO-8859-1"); }
    finally { in.close(); }
  }

  /** The name="value" attributes of a tag, names in lower case. */
  private static Map attributes(String s)
  {
    Map map = new HashMap();
    Matcher m = ATTRIBUTE.matcher(s);
    while (m.find())
      map.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4));
    return map;
  }

  static final Pattern APPLET = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
  static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

  /** The last status text and the last document the applet asked to show. */
  public static String status;
  public static URL document;

  private final URL doc;
  private final URL codeBase;
  private final Map attrs;
  private final Map params = new HashMap();
  private final Map streams = new HashMap();
  private Applet applet;
  private Frame frame;
  private boolean active;
}
