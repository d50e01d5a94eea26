/*
 * Runs a background thread that checks every 5 seconds whether a station backup is due. It then
 * zips the station directory into a per-station backups folder. The previous zip is kept as
 * backupOld.zip. For MSSQL or MSDE databases, a database backup file is produced first and handed
 * to the zip writer. Commands let a user force a backup at once or set the SQL Server cancel flag.
 */
package tridium.services;

import java.io.File;
import java.util.Vector;

import tridium.foundation.Alert;
import tridium.foundation.Service;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsDateTime;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.dataspecies.DsTime;
import tridium.foundation.dataspecies.DsTimestamp;
import tridium.foundation.enum_.DatabaseTypeEnum;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeCommand;
import tridium.foundation.node.NodeInfo;
import tridium.nre.Nre;
import tridium.nre.jar.JarOutput;
import tridium.tools.StationMain;
import tridium.util.MSSqlServer;
import tridium.util.SqlUtil;

/**
 * This is the backup service.
 */
public class BackupService
    extends Service
    implements Runnable
{

//------------------------------------------------------------------------
// Services
//------------------------------------------------------------------------

  public int getServiceType() { return 72; }

  public void startService()
  {
    // isAlive must be set before the thread starts, or run would see false and exit at once.
    isAlive = true;
    thread = new Thread(this, "BackupService");
    thread.start();
  }

  public void stopService()
  {
    isAlive = false;
    // The interrupt wakes the 5-second sleep early. The resulting exception is printed, and the
    // loop then sees isAlive false and ends.
    if (thread != null) thread.interrupt();
  }

  public String getType() { return "BackupService"; }

//------------------------------------------------------------------------
// Commands
//------------------------------------------------------------------------

  public static final int CMD_FORCE_BACKUP  = 1001;
  /**
   * The cancel command only sets a shared static flag in MSSqlServer and does not touch the zip
   * step.
   */
  public static final int CMD_CANCEL_BACKUP = 1002;
  
  protected void getCommands(Vector cmds)
  {
    cmds.addElement(new NodeCommand(CMD_FORCE_BACKUP, "ForceBackup", 0x01));
    cmds.addElement(new NodeCommand(CMD_CANCEL_BACKUP, "CancelBackup", 0x01));
    super.getCommands(cmds);
  }

  protected boolean doCommand(NodeCommandEvent event)
  {
    switch(event.getCommandId())
    {
      case CMD_FORCE_BACKUP:
        // The forced backup runs on whatever thread delivers the command, not on the service's
        // background thread.
        backup();
        return true;

      case CMD_CANCEL_BACKUP:
        MSSqlServer.cancelBackup = true;
        return true;
            
      default:
        return super.doCommand(event);
    }
  }

//------------------------------------------------------------------------
// Backup
//------------------------------------------------------------------------

  /**
   * Main background algorithm
   */
  public void run()
  {
    while(isAlive)
    {
      try
      {
        // Polling pauses 5 seconds between checks, so a scheduled backup may start up to about 5
        // seconds after its time.
        Thread.sleep(5000);
        if (getBoolean(BACKUP_ENABLED))
        {
          if (isTimeForBackup()) backup();
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Determine if we need to perform a backup based on time of day schedule.
   */
  public boolean isTimeForBackup()
  {
    // A zero timestamp means no backup has run yet. Such a station skips the 24-hour rule and
    // waits for the scheduled time.
    DsTimestamp lastTime = (DsTimestamp)get(LAST_BACKUP_TIME);
    
    // back up if the last backup is more than 24 hours old; an unset time skips this check
    if(lastTime.getMillis() != 0)
      if (System.currentTimeMillis() - lastTime.getMillis() > 86400000) return true;

        // now see if its time to backup
        DsTime whenTime = (DsTime)get(SCHEDULED_BACKUP_TIME);
        DsDateTime last = new DsDateTime(lastTime.getMillis());
        DsDateTime now = DsDateTime.currentDateTime();
        // The scheduled time is combined with today's date. For example, with a schedule of 02:00,
        // a last backup yesterday at 02:00:03 and now at 02:00:04, last is before when and now is
        // after it, so this returns true. The backup then stamps a new last time, which keeps this
        // false until tomorrow.
        DsDateTime when = new DsDateTime(now.getDate(), whenTime);
        return last.isBefore(when) && now.isAfter(when);
  }

  /**
   * Perform the backup based on zip engine
   */
  public void backup()
  {
    try
    {
      // The last-backup time is stamped before any file work, so a failed attempt still counts as
      // the day's backup for the schedule check.
      System.out.print("Backup...");
      System.out.flush();
      set(LAST_BACKUP_TIME, new DsTimestamp(System.currentTimeMillis()), getHandle());

      // The folder sits under the platform home, in backups and then the station's name, and is
      // created on first use.
      File backupDir = new File(Nre.platform().home(), "backups"+File.separator+((Node)Sys.station()).getName());
      if (!backupDir.exists()) backupDir.mkdirs();  
      File file = new File(backupDir, "backup.zip");
      // The existing zip becomes backupOld.zip after any older one is deleted, so at most two
      // generations are kept.
      if (file.exists())
      {
        File oldFile = new File(backupDir,"backupOld.zip");
                if (oldFile.exists())
                  oldFile.delete();
        file.renameTo(oldFile);
      }
      String path = "/stations/"+StationMain.getProject();
          
      File msdatabaseFile = null;
          
      // only back up the database if mssql or msde
      if(SqlUtil.databaseType == DatabaseTypeEnum.DATABASE_MSSQLSERVER
            || SqlUtil.databaseType == DatabaseTypeEnum.DATABASE_MSDE)
        msdatabaseFile = MSSqlServer.backupDatabase();

      // The zip writer receives the database file, which stays null for other database types.
      JarOutput z = new JarOutput(file);
      z.setVerbose(false);
      z.MSSqlDatabaseBackupFile = msdatabaseFile;
      z.zip(path);
      z.close();
      System.out.println("Backed up!");
    }
    catch(Exception e)
    {
      // Any failure is raised as an alert rather than thrown, so the polling loop keeps running.
      Sys.alert(new Alert(4, this, "Backup failed", e));
    }
  }

//-----------------------------------------------------------------------------
// NodeInfo
//-----------------------------------------------------------------------------
        
  /**
   * @return nodeInfo
   */
  public NodeInfo getStaticInfo() { return nodeInfo; }

  /**
   * @exclude
   */
  protected static final NodeInfo nodeInfo =
    new NodeInfo(Service.nodeInfo, BackupService.LAST_INDEX);
  /**
   * Property indexes start at 5. BACKUP_ENABLED, SCHEDULED_BACKUP_TIME and LAST_BACKUP_TIME take
   * 5, 6 and 7.
   */
  public static final int FIRST_INDEX = 5;

//------------------------------------------------------------------------
// Properties
//------------------------------------------------------------------------

  /**
   * The backupEnabled property is backup enable/disable. True by default.
   */
  public static final int BACKUP_ENABLED = FIRST_INDEX;
  
  /**
   * The scheduledBackupTime property is used to schedule daily (24 hour) backups of the station.
   */
  public static final int SCHEDULED_BACKUP_TIME = FIRST_INDEX + 1;
  
  /**
   * The lastBackupTime is the time the most recent backup was started.
   */
  public static final int LAST_BACKUP_TIME = FIRST_INDEX + 2;
  
  static {
    // Replaces the inherited default of property 4 with this service's description text.
    nodeInfo.property(4).setDefaultValue(new DsString("Backup Support."));
    nodeInfo.add(BACKUP_ENABLED, "backupEnabled", 1, 4, 4, new DsBoolean(true));
    nodeInfo.add(LAST_BACKUP_TIME, "lastBackupTime", 62, 0, 6, new DsTimestamp());
    nodeInfo.add(SCHEDULED_BACKUP_TIME, "scheduledBackupTime", 60, 4, 4, new DsTime());
  }

  /**
   * LAST_INDEX is a compile-time constant, so using it in the nodeInfo initializer above is valid
   * despite its later position.
   */
  public static final int LAST_INDEX  = LAST_BACKUP_TIME;

//------------------------------------------------------------------------
// Fields
//------------------------------------------------------------------------

  private boolean isAlive;
  private Thread thread;

}
