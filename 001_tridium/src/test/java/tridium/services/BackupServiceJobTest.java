package tridium.services;

import static org.junit.Assert.*;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.Test;

import tridium.StationFixture;

/**
 * The daily station archive: BackupService zips the station folder into
 * <home>/backups/<station>/backup.zip, keeping the one before as backupOld.zip.
 */
public class BackupServiceJobTest
{
  @Test public void archivesTheStation()
    throws Exception
  {
    StationFixture.boot();
    File dir = new File(StationFixture.home(), "backups/demo");

    // never backed up: the first poll after the scheduled time (00:00) backs up
    File zip = new File(dir, "backup.zip");
    ZipFile z = waitForZip(zip);
    assertNotNull(z.getEntry("stations/demo/config.db"));
    assertNotNull(z.getEntry("stations/demo/config.sns"));
    z.close();

    assertEquals(204, StationFixture.status(StationFixture.post("/command/invoke?swid=/demo/BackupService&command=ForceBackup")));
    new ZipFile(new File(dir, "backupOld.zip")).close();
    new ZipFile(zip).close();
  }

  /** The zip once it is whole (the service polls every 5 s). */
  static ZipFile waitForZip(File f)
    throws Exception
  {
    for (int i = 0; ; ++i)
    {
      try { return new ZipFile(f); }
      catch (Exception e) { if (i == 60) throw e; Thread.sleep(500); }
    }
  }
}
