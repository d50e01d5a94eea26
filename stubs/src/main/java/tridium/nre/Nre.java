// Stand-in for the platform layer (tridium.nre), written from its callers: the static entry points
// of the runtime (Sys extends it). Properties are the JVM's system properties; the modules are
// created and initialised here, on first use, since nothing in the code does it.
package tridium.nre;

import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import tridium.nre.drivers.DialUpDriver;
import tridium.nre.drivers.PrintDriver;
import tridium.nre.drivers.SocketDriver;
import tridium.nre.drivers.TCommDriver;
import tridium.nre.drivers.TimerDriver;
import tridium.nre.util.MimeConst;
import tridium.nre.util.MimeType;

/**
 * Nre holds the platform singletons.
 */
public class Nre
{
  /** Database formats of backups (parseDatabaseFormat). */
  static final int FORMAT_SNS = 0;
  static final int FORMAT_XML = 2;

  /** The module classes of the code base, created in this order. */
  private static final String[] MODULE_CLASSES = { "tridium.foundation.FoundationSubsystem" };

  public static StdOut stdout;
  public static StdOut stderr;

  static
  {
    stdout = new StdOut(System.out);
    stderr = new StdOut(System.err);
    System.setOut(stdout);
    System.setErr(stderr);
  }

////////////////////////////////////////////////////////////////
// Services
////////////////////////////////////////////////////////////////

  /** Milliseconds, monotonic (not moved by clock changes), never 0; starts at the wall clock. */
  public static long ticks()
  {
    return System.nanoTime() / 1000000L + TICKS_OFFSET;
  }

  public static Platform platform() { return platform; }

  public static TimerDriver timers() { return timers; }

  public static License license() { return license; }

  public static SocketDriver socket() { return socket; }

  /** The driver "dialup", "lineprt" or "comm"; DriverException for any other name. */
  public static synchronized Object driver(String name)
  {
    Object d = drivers.get(name);
    if (d != null) return d;
    if (name.equals("dialup")) d = new DialUpDriver();
    else if (name.equals("lineprt")) d = new PrintDriver();
    else if (name.equals("comm")) d = new TCommDriver();
    else throw new DriverException("No driver '" + name + "'", null);
    drivers.put(name, d);
    return d;
  }

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  public static String getProperty(String key, String def)
  {
    return System.getProperty(key, def);
  }

  public static int getPropertyInt(String key, int def)
  {
    try { return Integer.parseInt(System.getProperty(key, "").trim()); }
    catch (NumberFormatException e) { return def; }
  }

  public static boolean getPropertyBoolean(String key, boolean def)
  {
    String s = System.getProperty(key, "").trim();
    if (s.equalsIgnoreCase("true")) return true;
    if (s.equalsIgnoreCase("false")) return false;
    return def;
  }

////////////////////////////////////////////////////////////////
// Classes and modules
////////////////////////////////////////////////////////////////

  /** Loads and initialises the class (JDK classes too). */
  public static Class loadClass(String name)
    throws ClassNotFoundException
  {
    return Class.forName(name, true, Nre.class.getClassLoader());
  }

  /**
   * The modules, created and init()-ed on the first call. A module whose init calls back here gets
   * the modules created so far; a module that fails to load is left out and reported
   * (Platform.getModuleReports).
   */
  public static synchronized Module[] modules()
  {
    if (modules != null) return modules;
    if (loading != null) return toArray(loading);
    loading = new Vector();
    for (int i = 0; i < MODULE_CLASSES.length; ++i)
    {
      try { loading.addElement((Module)loadClass(MODULE_CLASSES[i]).getConstructor().newInstance()); }
      catch (Throwable e) { platform.reports.addElement(new ModuleReport(MODULE_CLASSES[i], e)); }
    }
    for (int i = 0; i < loading.size(); ++i)
    {
      Module m = (Module)loading.elementAt(i);
      try { m.init(); }
      catch (Throwable e) { platform.reports.addElement(new ModuleReport(m.getName(), e)); }
    }
    return modules = toArray(loading);
  }

  public static Module module(String name)
  {
    Module[] m = modules();
    for (int i = 0; i < m.length; ++i)
      if (m[i].getName().equals(name)) return m[i];
    return null;
  }

  /** The module whose namespace ("/tridium") covers the class's package ("tridium."). */
  public static Module getModuleForClassName(String className)
  {
    Module[] m = modules();
    for (int i = 0; i < m.length; ++i)
      if (className.startsWith(m[i].getNamespace().substring(1).replace('/', '.') + "."))
        return m[i];
    return null;
  }

  /** The release of the "coreRuntime" module. */
  public static Release getCoreRelease()
  {
    return module("coreRuntime").getRelease();
  }

  private static Module[] toArray(Vector v)
  {
    Module[] r = new Module[v.size()];
    v.copyInto(r);
    return r;
  }

////////////////////////////////////////////////////////////////
// Repositories
////////////////////////////////////////////////////////////////

  public static Repository getBootRepository() { return bootRepository; }

  /** The repository of the station at url, shared by all openers until each has closed it. */
  public static synchronized Repository openRepository(URL url)
    throws IOException
  {
    URL root = new URL(url, "/");
    Repository r = (Repository)repositories.get(root.toString());
    if (r == null) repositories.put(root.toString(), r = new Repository(root));
    r.refs++;
    return r;
  }

  public static synchronized void closeRepository(Repository r)
  {
    if (--r.refs <= 0) repositories.remove(r.url.toString());
  }

////////////////////////////////////////////////////////////////
// Database formats
////////////////////////////////////////////////////////////////

  public static MimeType getDatabaseFormatMimeType(int format)
  {
    if (format == FORMAT_SNS) return MimeConst.SNS;
    if (format == FORMAT_XML) return MimeConst.TEXT_XML;
    throw new IllegalArgumentException("Unknown database format " + format);
  }

  /** "sns" (or "0") and "xml" (or "2"); IllegalArgumentException otherwise. */
  public static int parseDatabaseFormat(String s)
  {
    if (s.equalsIgnoreCase("sns") || s.equals("0")) return FORMAT_SNS;
    if (s.equalsIgnoreCase("xml") || s.equals("2")) return FORMAT_XML;
    throw new IllegalArgumentException("Unknown database format '" + s + "'");
  }

  private static final long TICKS_OFFSET = System.currentTimeMillis() - System.nanoTime() / 1000000L;
  private static final Platform platform = new Platform();
  private static final TimerDriver timers = new TimerDriver();
  private static final License license = new License();
  private static final SocketDriver socket = new SocketDriver();
  private static final Repository bootRepository = new Repository(null);
  private static final Hashtable drivers = new Hashtable();
  private static final Hashtable repositories = new Hashtable();
  private static Vector loading;
  private static Module[] modules;
}
