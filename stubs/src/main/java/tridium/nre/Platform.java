// Stand-in for the platform layer (tridium.nre), written from its callers: the host services
// behind Nre.platform(). Paths come from the home directory: system property nre.home, else the
// environment variable NRE_HOME, else the working directory.
package tridium.nre;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import tridium.nre.drivers.PowerDriver;
import tridium.nre.drivers.SysMonDriver;
import tridium.nre.drivers.WatchdogDriver;

/**
 * Platform gives the station its directories, processes, locks and (absent) hardware. It never
 * changes the host: no clock setting, no reboot.
 */
public class Platform
{
  Platform() { }

////////////////////////////////////////////////////////////////
// Paths
////////////////////////////////////////////////////////////////

  /** The home directory, ending with a separator. */
  public String home()
  {
    String h = System.getProperty("nre.home");
    if (h == null) h = System.getenv("NRE_HOME");
    if (h == null) h = System.getProperty("user.dir");
    h = new File(h).getAbsolutePath();
    return h.endsWith(File.separator) ? h : h + File.separator;
  }

  public void setProject(String name) { project = name; }

  /** <home>stations/<project>/ */
  public String project() { return projectDir(project); }

  public String projectConfigDb() { return project() + "config.db"; }

  public String projectConfigDb(String stationName) { return projectDir(stationName) + "config.db"; }

  public String projectConfigSns() { return project() + "config.sns"; }

  /** The database file of a format (see Nre.parseDatabaseFormat): 0 SNS, 2 XML. */
  public String projectConfig(int format)
  {
    if (format == Nre.FORMAT_SNS) return projectConfigSns();
    if (format == Nre.FORMAT_XML) return project() + "config.xml";
    throw new IllegalArgumentException("Unknown database format " + format);
  }

  public String projectMail() { return project() + "mail" + File.separator; }

  private String projectDir(String name)
  {
    return home() + "stations" + File.separator + name + File.separator;
  }

////////////////////////////////////////////////////////////////
// Host
////////////////////////////////////////////////////////////////

  public InetAddress getLocalHost()
    throws UnknownHostException
  {
    return InetAddress.getLocalHost();
  }

  /**
   * Runs cmd with /bin/sh and waits for it: <home>bin first on PATH, NRE_HOME=<home> and
   * CLASSPATH=this VM's class path. Throws IOException on a non-zero exit.
   */
  public void system(String cmd)
    throws IOException, InterruptedException
  {
    ProcessBuilder pb = new ProcessBuilder(new String[] { "/bin/sh", "-c", cmd });
    Map env = pb.environment();
    String path = (String)env.get("PATH");
    env.put("PATH", home() + "bin" + (path == null ? "" : File.pathSeparator + path));
    env.put("NRE_HOME", home());
    env.put("CLASSPATH", System.getProperty("java.class.path"));
    int rc = pb.inheritIO().start().waitFor();
    if (rc != 0) throw new IOException("'" + cmd + "' exited with " + rc);
  }

  /**
   * Locks f for this process through the sidecar file <f>.lock, which holds the owner's name.
   * Throws IOException if the file is already locked, by this VM or another process.
   */
  public void lock(File f, String owner)
    throws IOException
  {
    String key = f.getAbsolutePath();
    synchronized (locks)
    {
      if (locks.get(key) != null) throw new IOException(f + " is already locked");
      RandomAccessFile raf = new RandomAccessFile(key + ".lock", "rw");
      FileLock l = null;
      try { l = raf.getChannel().tryLock(); }
      catch (OverlappingFileLockException e) { }
      if (l == null)
      {
        raf.close();
        throw new IOException(f + " is locked by another process");
      }
      raf.setLength(0);
      raf.writeBytes(owner + "\n");
      locks.put(key, l);
    }
  }

  public void unlock(File f)
    throws IOException
  {
    String key = f.getAbsolutePath();
    synchronized (locks)
    {
      FileLock l = (FileLock)locks.remove(key);
      if (l == null) return;
      l.release();
      l.channel().close();
      new File(key + ".lock").delete();
    }
  }

  public void dumpThreads()
  {
    Iterator it = Thread.getAllStackTraces().entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry e = (Map.Entry)it.next();
      Thread t = (Thread)e.getKey();
      System.out.println("\"" + t.getName() + "\" " + t.getState() + (t.isDaemon() ? " daemon" : ""));
      StackTraceElement[] st = (StackTraceElement[])e.getValue();
      for (int i = 0; i < st.length; ++i) System.out.println("    at " + st[i]);
    }
  }

  /** Prints the threads with the monitors and locks they hold or wait for, then any deadlock. */
  public void dumpMonitors()
  {
    ThreadInfo[] ti = ManagementFactory.getThreadMXBean().dumpAllThreads(true, true);
    for (int i = 0; i < ti.length; ++i) System.out.print(ti[i]);
    long[] dead = ManagementFactory.getThreadMXBean().findDeadlockedThreads();
    System.out.println(dead == null ? "No deadlocks." : "Deadlocked threads: " + dead.length);
  }

  /** Problems met while loading the modules. */
  public ModuleReport[] getModuleReports()
  {
    ModuleReport[] r = new ModuleReport[reports.size()];
    reports.copyInto(r);
    return r;
  }

  /** No resource limit on this host. */
  public int getLifecycleResourceMargin() { return Integer.MAX_VALUE; }

  public boolean isVxWorks() { return false; }

  public boolean isFlashFileSystem() { return false; }

  /** Nothing here restarts the VM. */
  public boolean isRestartable() { return false; }

  public void restart()
  {
    System.out.println("Platform: restart not available on this host; nothing done.");
  }

  public void reboot()
  {
    System.out.println("Platform: reboot not done; this platform leaves the host running.");
  }

  /** No start-up signal (LED, watchdog) on this host. */
  public void stationStarted() { }

  public void setSystemTime(long millis)
  {
    System.out.println("Platform: system time not set to " + new Date(millis) +
      "; this platform leaves the host clock alone.");
  }

  /** Called every engine cycle for a hardware clock this host does not have. */
  public void setTimeOfDay(int secondsSinceMidnight) { }

  /** Only called on VxWorks. */
  public void setRs485Mode(String port, boolean on) { }

////////////////////////////////////////////////////////////////
// Devices
////////////////////////////////////////////////////////////////

  public WatchdogDriver watchdog() { return watchdog; }

  public PowerDriver power() { return power; }

  public SysMonDriver sysmon() { return sysmon; }

  final Vector reports = new Vector();
  private String project;
  private final Hashtable locks = new Hashtable();
  private final WatchdogDriver watchdog = new WatchdogDriver();
  private final PowerDriver power = new PowerDriver();
  private final SysMonDriver sysmon = new SysMonDriver();
}
