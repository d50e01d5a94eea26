/*
 * Serves three remote data-exchange actions for log archiving on behalf of a LogService: storing
 * an archive pushed from another host, listing archivable logs with a last timestamp, and
 * returning one log's records after a given time. The constructor registers this single instance
 * under all three action names, and handleAction routes each call by name to a private method. The
 * list is built from in-memory Log nodes when the archive mode is remote, and from database
 * archive tables for any other enabled mode. Failures are printed and rethrown to the caller.
 */
package tridium.log.service;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

import tridium.datax.DxConst;
import tridium.datax.DxObject;
import tridium.datax.DxSet;
import tridium.datax.DxSetRow;
import tridium.datax.net.DxExchange;
import tridium.datax.net.DxHandler;
import tridium.datax.types.DxString;
import tridium.datax.types.DxTimestamp;
import tridium.foundation.Sys;
import tridium.foundation.enum_.ArchiveModeEnum;
import tridium.foundation.enum_.DatabaseTypeEnum;
import tridium.foundation.node.Node;
import tridium.foundation.util.TextUtil;
import tridium.log.Log;
import tridium.log.dataspecies.DsLogArchiveSetup;
import tridium.log.dataspecies.DsLogRecord;
import tridium.services.DatabaseService;
import tridium.services.LogService;
import tridium.util.MSSqlServer;
import tridium.util.SqlUtil;

public class RemoteArchiveHandler extends Object implements DxConst, DxHandler {

    /**
     * Column type codes for the list result, paired by index with getListNames, so column 0 is
     * swid and column 1 is last; both list builders must put their values in this same order.
     */
    private static int[] getListTypes = { 9, 10 };
    private static String[] getListNames = { "swid", "last" };

    private LogService service;

    public RemoteArchiveHandler(LogService service) {

        this.service = service;

        // Install ArchiveRemote related actions
        Sys.sm().dxServer().installHandler("archiveLog", this);
        Sys.sm().dxServer().installHandler("getLogArchiveList", this);
        Sys.sm().dxServer().installHandler("getLogArchive", this);
    }

    // DxHandler
    public DxSet handleAction(DxExchange exchange, String action, DxSet arg) throws Exception {

        try {
            if (action.equals("archiveLog")) {
                return handleArchiveLog(exchange, arg);

            } else if (action.equals("getLogArchiveList")) {
                return handleGetLogArchiveList(exchange, arg);

            } else if (action.equals("getLogArchive")) {
                return handleGetLogArchive(exchange, arg);
            } else {
                // An action name outside the three registered ones ends here, and the catch below
                // prints and rethrows it like any other failure.
                throw new IllegalStateException("Unexpected action: " + action);
            }
        } catch (Exception e) {
            // The original exception is rethrown unchanged, so printing only adds a local trace
            // and the caller still sees the failure.
            e.printStackTrace();
            throw e;
        }
    }

    ////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////
    // archiveLog
    ////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////

    private final DxSet handleArchiveLog(DxExchange exchange, DxSet arg) throws Exception {

        LogService.trace("archiveFromRemote " + exchange.getRemoteHostName());

        // The whole request set is handed to the service to store locally, and no result set is
        // sent back.
        service.archiveLocal(arg);
        return null;
    }

    ////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////
    // getLogArchiveList
    ////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////

    private final DxSet handleGetLogArchiveList(DxExchange exchange, DxSet arg) throws Exception {

        ArchiveModeEnum mode = service.getArchiveMode();
        LogService.trace("handleGetLogArchiveList " + mode);

        // When archiving is disabled the caller receives null rather than an empty set.
        if (mode == ArchiveModeEnum.ARCHIVE_DISABLED)
            return null;

        Vector rows;
        // Only ARCHIVE_REMOTE reads memory; every other enabled mode goes to the database.
        if (mode == ArchiveModeEnum.ARCHIVE_REMOTE) // if settings are set to ArchiveRemote, get this from memory
            rows = getMemoryList();
        else // if archive mode is one of other options, get this from db
            rows = getDatabaseList();

        return new DxSet(getListTypes, getListNames, rows);
    }

    /**
     * Builds one row per Log node whose archive setup is polled, holding the node's swid string
     * and the timestamp of its last buffered record. Non-Log nodes and unpolled logs are skipped,
     * so the result may be empty.
     */
    private final Vector getMemoryList() {
    	Vector rows = new Vector();
    	
        // iterate all Logs in Prism
        Enumeration n = service.session().prism().getAllNodes();
        while (n.hasMoreElements()) {
        	Node node = (Node) n.nextElement();
            if (node instanceof Log) {
            	Log log = (Log) node;
            	// The setup is read through the property the log itself names as its archive
            	// setup, then cast to DsLogArchiveSetup.
            	DsLogArchiveSetup setup = (DsLogArchiveSetup)node.get(log.getArchiveSetupProperty());
                if (setup.isPolled()) {
                    String swidString = node.getSwidString();
                    DsLogRecord lastRecord = log.getBuffer().getLastRecord();
                    DxTimestamp lastTime;
                    // A log with an empty buffer still gets a row, with timestamp 0 in place of a
                    // last record.
                    if (lastRecord != null)
                        lastTime = lastRecord.getDxTimestamp();
                    else
                        lastTime = new DxTimestamp(0L);
                    DxObject[] values = { new DxString(swidString), lastTime };
                    rows.addElement(new DxSetRow(values));
                }
            }
        }
        return rows;
    }
    
    /**
     * Builds one row per archive table, deriving each swid from the table name. Table contents are
     * not read, so every row carries -1 as its last time, unlike the 0 used for an empty in-memory
     * buffer.
     */
    private final Vector getDatabaseList() throws InterruptedException, SQLException { // get log list from database

        // get DatabaseService
        DatabaseService db = (DatabaseService) Sys.service(4);
        
        // build rows to return
        Vector rows = new Vector();
        
        // get remote archives from db
        Connection c = db.getConnection();
        try {
            String[] tables;
            // MS SQL Server and MSDE tables are looked up by the name ARCHIVE through MSSqlServer;
            // other databases use SqlUtil with LogService.ARCHIVE_SCHEMA.
            if (SqlUtil.databaseType == DatabaseTypeEnum.DATABASE_MSSQLSERVER || SqlUtil.databaseType == DatabaseTypeEnum.DATABASE_MSDE)
                tables = MSSqlServer.getTables(c, "ARCHIVE");
            else
                tables = SqlUtil.getTables(c, LogService.ARCHIVE_SCHEMA);
            c.createStatement();

            // add rows
            for (int i = 0; i < tables.length; i++) {
                DxString swidValue = new DxString(SqlUtil.tableToSwid(tables[i]));
                DxTimestamp lastTime = new DxTimestamp(-1L);
                DxObject[] values = { swidValue, lastTime };
                rows.addElement(new DxSetRow(values));
            }

            return rows;

        } finally {
            // The connection is handed back in finally, so it is released even when the table
            // lookup throws.
            db.freeConnection(c);
        }
        
    }


    ////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////
    // getLogArchive
    ////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////

    private final DxSet handleGetLogArchive(DxExchange exchange, DxSet arg) throws Exception {

        // The request must carry swid and after columns; only its first row is read, and any
        // further rows are ignored.
        int recordPosSwid = arg.getMetaData().getRequiredColumnIndex("swid");
        int recordPosAfter = arg.getMetaData().getRequiredColumnIndex("after");
        String swid = arg.getRow(0).getString(recordPosSwid);
        long d = arg.getRow(0).getTimestamp(recordPosAfter);
        LogService.trace("handleGetLogArchive " + swid + " after " + TextUtil.formatDateTime(d));

        // The after time is passed on as a raw long, and the service's result set is returned
        // unchanged.
        return service.getRecords(swid, d);
    }
}
