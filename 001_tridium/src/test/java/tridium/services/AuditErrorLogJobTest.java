package tridium.services;

import static org.junit.Assert.*;
import static tridium.StationFixture.text;

import org.junit.Test;

import tridium.StationFixture;
import tridium.foundation.Alert;
import tridium.foundation.Service;
import tridium.foundation.Station;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsString;
import tridium.log.dataspecies.DsAuditLogRecord;
import tridium.log.dataspecies.DsErrorLogRecord;
import tridium.log.dataspecies.DsLogRecordBuffer;

/**
 * Audit and error logs: a change made by a user is audited by the prism
 * into the audit log service; an alert lands in the error log service
 * through its error handler.
 * Both are served as logs.
 */
public class AuditErrorLogJobTest
{
  @Test
  public void userChangesAndAlertsAreLogged() throws Exception
  {
    Station station = StationFixture.boot();
    AuditLogService audit = (AuditLogService)Sys.service(Service.AUDIT_LOG);
    ErrorLogService errors = (ErrorLogService)Sys.service(Service.ERROR_LOG);

    // a change by the admin user, committed by the station's prism
    int admin = Sys.sm().session(0).security().getUser("admin").getUserHandle();
    // The third argument is the admin's user handle. The audit record is expected to name that
    // user and the swid of the changed service.
    audit.set(audit.getDescriptionProperty(), new DsString("who changed what"), admin);
    DsAuditLogRecord a = (DsAuditLogRecord)last(audit.getBuffer());
    assertEquals("admin", a.getUserName());
    assertEquals("/demo/AuditLogService", a.getSource());
    assertEquals("Changed description to \"who changed what\"", a.getAuditAction());

    // The alert's source is the station itself, so the error record's source is the station swid
    // "/demo".
    Sys.alert(new Alert(Alert.WARNING, station, "disk nearly full"));
    DsErrorLogRecord e = (DsErrorLogRecord)last(errors.getBuffer());
    assertEquals("disk nearly full", e.getMessage());
    assertEquals("/demo", e.getSource());

    // The content type is URL-encoded ("%2F" for "/") so the slash survives in the query string.
    String csv = text("/log/fetch?swid=/demo/AuditLogService&content-type=text%2Fcomma-separated-values");
    assertTrue(csv, csv.contains("who changed what"));
    csv = text("/log/fetch?swid=/demo/ErrorLogService&content-type=text%2Fcomma-separated-values");
    assertTrue(csv, csv.contains("disk nearly full"));
  }

  /**
   * The final record of the buffer, which the tests take as the one just written. An empty buffer
   * throws ArrayIndexOutOfBoundsException here.
   */
  static Object last(DsLogRecordBuffer buf)
  {
    Object[] recs = buf.getLogRecords();
    return recs[recs.length - 1];
  }
}
