package tridium.log.service;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Random;

import tridium.datax.DxSet;
import tridium.datax.types.DxString;
import tridium.foundation.Alert;
import tridium.foundation.ClientSession;
import tridium.foundation.FacetValues;
import tridium.foundation.Session;
import tridium.foundation.SessionEvent;
import tridium.foundation.SessionListener;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsAddress;
import tridium.foundation.dataspecies.DsAddresses;
import tridium.foundation.dataspecies.DsDateTime;
import tridium.foundation.dataspecies.DsTime;
import tridium.foundation.dataspecies.DsTimestamp;
import tridium.foundation.enum_.ArchiveModeEnum;
import tridium.foundation.node.Node;
import tridium.foundation.util.TLinkedList;
import tridium.log.Log;
import tridium.log.dataspecies.DsLogArchiveSetup;
import tridium.log.dataspecies.DsLogRecordBuffer;
import tridium.services.LogService;

/**
 *  Daemon which sequentially works through a list of
 *  Logs which need to be archived.
 */

public class ArchiveDaemon
  extends Thread
  implements SessionListener
{ 
  
  public void addToArchiveList(Log log) 
  { 
    list.addToTail(log); 
  }
  
  /**
   *  Process a log's buffer for archiving.  This can
   *  be a potentially long running block if we need
   *  wait for a successful retry.
   */
  public void archive(Log log) 
  {
  	Node node = (Node)log;
    LogService.trace("archive " + node.getSwid());
    // Starts at 0, so the first failure of each archive() call always alerts. Later failures of
    // the same call alert only after 24 hours (86400000 ms).
    long lastError = 0;
    int retryCount = 0;
    while(true)
    {
      try
      {
        doArchive(log);
        successCount++;
        lastSuccessTime = System.currentTimeMillis();
        LogService.trace("  success!");
        return;
      }
      catch(Exception e)
      {
      	LogService.trace("  failure: " + e);
        retryCount++;
        lastFailureTime = System.currentTimeMillis();
        lastFailureReason = e.toString();
        // alert at most once a day
        if (System.currentTimeMillis() - lastError > 86400000L)
        {
          lastError = System.currentTimeMillis();
          Sys.alert(new Alert(2, "ArchiveDaemon", "Failed to archive (" + retryCount + "): " + e));
        }
        try
        {
          nextAttemptPeriod = generateRandomRetry();
          nextAttemptTime = System.currentTimeMillis() + nextAttemptPeriod;
          // Local mode sleeps the full period, while remote mode waits on retryBlock so that
          // sessionConnected can end the wait early when the archive host reconnects. Either way
          // an interrupt lands in the catch below.
          if (service.getArchiveMode() == ArchiveModeEnum.ARCHIVE_LOCAL)
          {
            sleep(nextAttemptPeriod);
          }
          else
          {
          	synchronized(retryBlock)
          	{
          	  retryBlock.wait(nextAttemptPeriod);
          	}
          }
        }
        catch(InterruptedException ie) 
        { 
          // An interrupt, as from kill(), abandons this log without moving its last-archive
          // timestamp, so its records stay pending.
          return;
        } 
      }
    }
  }
  
  /**
   *  Generate a random retry time in milliseconds.
   */
  public long generateRandomRetry()
  {
    // Slots 11 and 12 are read as minutes. Example: min 5 and max 15 give 5 plus a random fraction
    // of 10, so 300000 to 900000 ms. With max below min the span still adds to min. The span and
    // the result are each at least 1 minute.
    int min   = service.getInt(11);
    int max   = service.getInt(12);
    float minutes = Math.abs(max - min);
    if (minutes < 1) minutes = 1f;
    minutes = min + Math.abs(rand.nextFloat()) * minutes;
    if (minutes < 1) minutes = 1f;
    return (long)(minutes*60f*1000f);
  }

  /**
   *  Do the actual processing of exporting
   *  a Log's buffer to its proper destination.
   */
  public void doArchive(Log log)
    throws Exception
  {
    ArchiveModeEnum archiveMode = service.getArchiveMode();
    if (archiveMode == ArchiveModeEnum.ARCHIVE_DISABLED) return;
    Node node = (Node)log;
    String swid = node.getSwidString();

    // get the last success timestamp and buffer facets
    DsTimestamp lastArchiveTimestamp;
    int lastSlot = log.getLastArchiveTimestampProperty();
    lastArchiveTimestamp = (DsTimestamp)node.get(lastSlot);
    
    // get current snapshot of log buffer
    DxSet buf;
    long now;
    synchronized(node)
    {
      // Taken inside the lock and before the snapshot, so the next archive starts no later than
      // this snapshot's cutoff, and records appended after the lock are picked up next time.
      now = System.currentTimeMillis();
      FacetValues facets = log.getBufferFacets();
      buf = log.getBuffer().toDxSet(facets, lastArchiveTimestamp.getMillis(), Long.MAX_VALUE);
    }
    
    // add swid as dx attribute
    buf.putAttribute("swid", new DxString(swid));
    
    // if no snapshot
    if (buf.getRowCount() == 0) return;
    
    // archive locally or remote
    if (archiveMode == ArchiveModeEnum.ARCHIVE_LOCAL)
      archiveLocal(buf);
    else
      archiveRemote(buf);
    
    // update the last archive time
    node.set(lastSlot, new DsTimestamp(now), node.getHandle());
    // Reached only when the export returned normally and the last-archive timestamp moved to now.
    // A failed export throws before both, so the retry resends the same records.
    log.getSupport().fireArchivedTrigger();
  }
  
  private final void archiveLocal(DxSet buf)
    throws Exception
  {
    service.archiveLocal(buf);
  }
  
  private final void archiveRemote(DxSet buf)
    throws Exception
  {
    // lookup the archive address and client session
  	DsAddress addr = null;
  	try
  	{
  		// Any failure looking up the address is treated like a missing address: alert and throw,
  		// which archive() retries.
  		addr = ((DsAddresses)service.get(8)).getAddress(service.getSessionId());
  	}
  	catch(Exception e)
  	{}
    if (addr == null)
    {
    	Sys.alert(new Alert(4, "ArchiveDaemon", "Invalid archive address"));
    	throw new IllegalStateException("Invalid archive address");
    }
    ClientSession clientSess = Sys.sm().createClientSession(1, addr);
    
    // verify that the connection is available and connect
    if (!clientSess.connect(this, -1))
    {
      // Disconnect even though the connect failed, so the session is released before the retry.
      clientSess.disconnect(this);
      throw new IOException("Connection not available.");
    }
    
    // try to archive via datax
    Exception err = null;
    try
    {
      clientSess.datax.sendSync("archiveLog", buf);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      err = e;
    }
    finally
    {
      // whatever is successful we must disconnect
      clientSess.disconnect(this);
    }
    
    // if there is any error at all, we must rethrow
    if (err != null) throw err;
  }
  
  /**
   *  Return true if it is time to perform the daily
   *  archive (ie every 24hrs).
   */
  public boolean isTimeForDailyArchive()
  {
    // get and check the time which the last daily 
    // archive was completed relative to the System Time
    
    DsTimestamp lastDaily = (DsTimestamp)service.get(10);
    // A value of 0 means no daily archive has run, so the 24-hour overdue check is skipped.
    if (lastDaily.getMillis() != 0)
    {
      long delta = System.currentTimeMillis() - lastDaily.getMillis();
      if (delta > 86400000L) return true;
    }
    
    // get daily archive time, which is a Time in
    // the current station's timezone, then get
    // the last daily archive datetime and the current
    // datetime; then assemble a datetime of when the
    // daily archive is scheduled for today; if the last
    // daily is before the scheduled time and the current
    // time is after it, then it is time
    
    DsTime archiveTime = (DsTime)service.get(9);
    // Example: archive time 02:00, last daily yesterday at 02:01, now today at 02:05. Last is
    // before today's 02:00 and now is after it, so this returns true. Once dailyArchive stores a
    // later time, this stays false until tomorrow.
    DsDateTime last = new DsDateTime(lastDaily.getMillis());
    DsDateTime now = DsDateTime.currentDateTime();
    DsDateTime daily = new DsDateTime(now.getDate(), archiveTime);
    if (last.isBefore(daily) && now.isAfter(daily)) return true;
    
    // no dice
    return false;
  }
  
  /**
   *  Run the daily archive for each Log.
   */
  public void dailyArchive()
  {
    Enumeration e = service.session().prism().getAllNodes();
    while(e.hasMoreElements())
    {
      Node node = (Node)e.nextElement();
      if (!(node instanceof Log)) continue;
      Log log = (Log)node;
      DsLogArchiveSetup setup = (DsLogArchiveSetup)node.get(log.getArchiveSetupProperty());
      if (!setup.isDaily()) continue;
      // archive() blocks while it retries, so one failing log delays the rest and the completion
      // time written below.
      archive(log);
    }
    
    // add a record saying we done
    DsTimestamp now = new DsTimestamp(System.currentTimeMillis());
    service.set(10, now, service.getHandle());    
  }
  
  /**
   *  When the archive Hostname is reconnected, then
   *  wakeup the archive daemon.
   */
  public void sessionConnected(SessionEvent e) 
  { 
  	Session session = e.getSession();
  	if (!(session instanceof ClientSession))  
  	  return;
  	// Only a reconnect to the configured archive address wakes waiting retries.
  	if (session.asClient().getRemoteAddress().equals(((DsAddresses)service.get(8)).getAddress(service.getSessionId())))
  	{
	  	synchronized (retryBlock) {
	  		retryBlock.notifyAll(); 
	  	}
  	}
  }
  public void sessionCreated(SessionEvent e) { }
  public void sessionDisconnected(SessionEvent e) { }
  public void sessionDestroyed(SessionEvent e) { } 
  
  /**
   *  Kill the daemon.
   */
  public void kill() { isAlive = false; interrupt(); }

  /**
   *  This is the main thread loop that waits to
   *  archive any logs on the list or runs the 
   *  daily archive.
   */
  public void run() 
  {
    while(isAlive) 
    { 
      Sys.sm().addSessionListener(this);
      try 
      {       	
        // Waits up to 5 s for a queued log. While logs keep arriving, continue skips the daily
        // check.
        Log log = (Log)list.removeFromHeadBlocking(5000L);
        if (log != null) 
        {
          archive(log); 
          continue;
        }
        if (isTimeForDailyArchive()) 
        {
          dailyArchive();
        }
      } 
      catch (InterruptedException e) { }
      catch (Throwable e)
      {
        // Any other throwable is alerted and the loop keeps running.
        Sys.alert(new Alert(4, "ArchiveDaemon", "run()", e));
      }
    }
    Sys.sm().removeSessionListener(this);
  }
  
  ///////////////////////////////////////////////////////////////////
  // Diagnostics
  ///////////////////////////////////////////////////////////////////

  public void htmlStatus(PrintWriter out)
  {
    out.println("<pre>");
    out.println("archiveMode:        " + service.getArchiveMode());
    out.println("currentTime:        " + str(System.currentTimeMillis()));
    out.println("lastSuccessTime:    " + str(lastSuccessTime));
    out.println("successCount:       " + successCount);
    out.println("lastFailureTime:    " + str(lastFailureTime));
    out.println("lastFailureReason:  " + lastFailureReason);
    out.println("nextAttempTime:     " + str(nextAttemptTime));
    out.println("nextAttemptPeriod:  " + nextAttemptPeriod/1000 + " sec");
    out.println("backlogCount:       " + list.size());
    out.println("</pre>");
  }

  /**
   *  Here we show the Logs which need to be archived
   *  (which should be empty if we are working correctly).
   */
  public void htmlOutgoing(PrintWriter out)
  {
    // make snapshot
    Log[] logs = new Log[list.size()];
    list.copyInto(logs);

    // write out HTML    
    out.println("<table border='1'>");
    out.println("<tr><th colspan='3'>Archive Backlog [" + logs.length + "]</th><th>");    
    out.println("<tr><th align='left'>Swid</th><th>Last Archive</th><th>Percent Unarchived</th></tr>");
    for(int i = 0; i<logs.length; ++i)
    {
      Log log = logs[i];
      Node node = (Node)log;
      DsTimestamp last = (DsTimestamp)node.get(log.getLastArchiveTimestampProperty());
      DsLogRecordBuffer buf = log.getBuffer();
      out.print("<tr><td align='left'><a href='/db");
      out.print(node.getSwid());
      out.print("$Properties'>");
      out.print(node.getSwid());
      out.print("</a></td><td>");
      out.print(last);
      out.print("</td><td>");
      out.print(buf.getPercentageUnarchived(last.getMillis()));
      out.println("%</td></tr>");
    }
    out.println("</table>");
  }
  
  /**
   *  Convenience for formatting milliseconds.
   */
  static String str(long millis) { return new DsTimestamp(millis).toString(facets); }
  static FacetValues facets = new FacetValues(4);

  /**
   *  Constructor.
   */
  public ArchiveDaemon(LogService service)
  {
    super("ArchiveDaemon");
    this.service = service;
  }

  /////////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////////

  private LogService service;
  private boolean isAlive = true;
  
  // list of logs which require to be archived
  private TLinkedList list = new TLinkedList(false);
  private Random rand = new Random();
  
  // statuses
  private long nextAttemptTime;
  private long nextAttemptPeriod;
  private long lastSuccessTime;
  private int successCount;
  private long lastFailureTime;
  private String lastFailureReason;
  private Object retryBlock = new Object();
}
