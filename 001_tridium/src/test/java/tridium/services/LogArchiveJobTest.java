package tridium.services;

import static org.junit.Assert.*;
import static tridium.StationFixture.text;

import org.junit.Test;

import tridium.StationFixture;
import tridium.apps.AnalogLogNode;
import tridium.foundation.Handle;
import tridium.foundation.Service;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.enum_.ArchiveModeEnum;
import tridium.log.LogJobTest;

/**
 * Log archiving to the station's Derby database: with the log service in
 * local archive mode, its archiveAll command has the archive daemon copy
 * each log's records into a table of the archive schema, served again at
 * /archive/index and /archive/fetch.
 */
public class LogArchiveJobTest
{
  @Test
  public void archiveAllStoresLogRecordsServedAtArchiveFetch() throws Exception
  {
    AnalogLogNode log = LogJobTest.collectingLog(StationFixture.boot().prism());
    LogService ls = (LogService)Sys.service(Service.LOG_SERVICE);
    ls.set(LogService.ARCHIVE_MODE, new DsEnum(ArchiveModeEnum.ARCHIVE_LOCAL), Handle.FACTORY);
    ls.invokeCommand(LogService.CMD_ARCHIVE_ALL, null, Handle.FACTORY);
    // Archiving runs in the daemon. This waits up to 10 s (100 × 100 ms) for the log's last
    // archive timestamp to leave 0.
    for (int i = 0; i < 100 && log.getSupport().getLastArchiveTimestamp() == 0; ++i) Thread.sleep(100);
    assertTrue(log.getSupport().getLastArchiveTimestamp() > 0);

    // Derby keeps table names in upper case, which the index shows
    String index = text("/archive/index");
    assertTrue(index, index.contains("/archive/fetch?swid=/DEMO/TEMP&"));
    // The fetch uses the lower-case swid and still finds the table that the index lists in upper
    // case.
    String csv = text("/archive/fetch?swid=/demo/temp&content-type=text%2Fcomma-separated-values&after=2000-01-01");
    // The dot is escaped so it matches literally. More than two pieces means "7.0" occurs at least
    // twice, so at least two records were archived.
    assertTrue(csv, csv.split("7\\.0").length > 2);
  }
}
