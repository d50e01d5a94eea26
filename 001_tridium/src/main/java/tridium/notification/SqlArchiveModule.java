package tridium.notification;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Hashtable;

import tridium.datax.DxSet;
import tridium.datax.DxSetMetaData;
import tridium.datax.SqlDxConst;
import tridium.datax.sql.DxSqlUtil;
import tridium.datax.types.DxString;
import tridium.foundation.Alert;
import tridium.foundation.Sys;
import tridium.foundation.enum_.DatabaseTypeEnum;
import tridium.notification.datax.DxAlertSet;
import tridium.notification.datax.DxAlertSetRow;
import tridium.notification.datax.DxEventSet;
import tridium.notification.datax.DxEventSetRow;
import tridium.services.DatabaseService;
import tridium.util.SqlUtil;

public class SqlArchiveModule extends NotificationArchiveModule
   implements SqlDxConst
{             
    /**
     * Rows are written one at a time in array order; an exception stops the loop and leaves later
     * rows unprocessed.
     */
    public void processEventSet(DxEventSet eSet) throws Exception
    {               
        DxEventSetRow[] eventRows = eSet.getEventRows();
        for (int i = 0; i < eventRows.length; i++)
            processEvent(eventRows[i]);
    }
    
    /**
     * Same as for events: the loop stops at the first failing alert.
     */
    public void processAlertSet(DxAlertSet aSet) throws Exception
    {   
        DxAlertSetRow[] alertRows = aSet.getAlertRows();
        for (int i = 0; i < alertRows.length; i++)
            processAlert(alertRows[i]);
    }
    
    /**
     * A failure to open is reported as an alert and not thrown further, so the station keeps
     * starting without the archive.
     */
    public void stationReady()
    {
        try
        {
            openDb();
            debug("Alarm database open.");
        }
        catch (Exception e) { Sys.alert(new Alert(4, this, 
            "Unable to open database", e)); }
    } 
    
    protected synchronized void openDb()
        throws Exception
    {
        // The method is synchronized and returns early once a connection exists, so repeated calls
        // do not prepare the statements a second time.
        if (connection != null) return;
        
        connection = ((DatabaseService)Sys.service(4))
            .getConnection();

        // Table checks, statement preparation and id seeding run as one unit: any failure rolls
        // the connection back and rethrows. The connection field stays set, though, so a later
        // call returns early.
        try
        {
            // Make sure the schemas exist.
            if (SqlUtil.databaseType == DatabaseTypeEnum.DATABASE_CLOUDSCAPE)
            {
                SqlUtil.checkSchema(connection, "Event");
                SqlUtil.checkSchema(connection, "Alert");
            }
        
            // Make sure the event history table and unacked alarms table exist, 
            // along with their unique indices.
            DxSqlUtil.checkTable(connection, "Event", "EventHistory", 
                DxEventSet.METADATA);
            // The unacked tables are created with a key on id, which lets acknowledgements delete
            // exactly one row by id.
            DxSqlUtil.checkTableWithKey(connection, "Event", "UnackedAlarms", 
                DxEventSet.METADATA, "id");
        
        // Make sure the alert history table and unacked alerts table exist, 
        // along with their unique indices.
        DxSqlUtil.checkTable(connection, "Alert", "AlertHistory", 
            DxAlertSet.METADATA);
        DxSqlUtil.checkTableWithKey(connection, "Alert", "UnackedAlerts", 
            DxAlertSet.METADATA, "id");
        
        // Cache the full name of these tables.
        String unackedAlarmsTableName   = SqlUtil.getFullName(
            "Event", "UnackedAlarms");
        String eventHistoryTableName    = SqlUtil.getFullName(
            "Event", "EventHistory");
        String alertHistoryTableName    = SqlUtil.getFullName(
            "Alert", "AlertHistory");
        String unackedAlertsTableName   = SqlUtil.getFullName(
            "Alert", "UnackedAlerts");
        
        // Create an insert query for both the event history and unacked
        // alarms tables.
        String insertStringEventHistory = 
            formatInsertString(eventHistoryTableName, DxEventSet.METADATA);
        insertEventStmt = 
            connection.prepareStatement(insertStringEventHistory);
            
        String insertStringUnackedAlarms =
            formatInsertString(unackedAlarmsTableName, DxEventSet.METADATA);
        insertUnackedAlarmStmt = 
            connection.prepareStatement(insertStringUnackedAlarms.toString());
            
        // Create an insert query for both the alert history and unacked
        // alerts tables.
        String insertStringAlertHistory =
            formatInsertString(alertHistoryTableName, DxAlertSet.METADATA);
        insertAlertStmt = 
            connection.prepareStatement(insertStringAlertHistory.toString());
            
        String insertStringUnackedAlerts =
            formatInsertString(unackedAlertsTableName, DxAlertSet.METADATA);
        insertUnackedAlertStmt = 
            connection.prepareStatement(insertStringUnackedAlerts.toString());
                
        // Prepare queries to query and delete event ids. 
        queryEventIdStmt = connection.prepareStatement("SELECT * FROM " + 
            unackedAlarmsTableName + " WHERE eventSwid = ? AND toState = ?");
        
        deleteEventStmt = connection.prepareStatement("DELETE FROM " + 
            unackedAlarmsTableName + " WHERE eventSwid = ? AND toState = ?");
        
        deleteEventStmtWithId = connection.prepareStatement("DELETE FROM " +   
            unackedAlarmsTableName + " WHERE id = ?");
        
        // Prepare queries to delete alerts.
        deleteAlertStmt = connection.prepareStatement("DELETE FROM " + 
            unackedAlertsTableName + " WHERE tstamp = ? AND alertSwid = ?");
        
        deleteAlertStmtWithId = connection.prepareStatement("DELETE FROM " +   
            unackedAlertsTableName + " WHERE id = ?");
        
        // Find the current max ids in the tables.
        String maxEventIdQueryStr = "SELECT MAX (id) FROM " + 
            eventHistoryTableName;
        
        Statement maxEventIdQueryStmt = connection.createStatement();
        ResultSet maxEventIdResultSet = maxEventIdQueryStmt.executeQuery(
            maxEventIdQueryStr);
        maxEventIdResultSet.next();
        // MAX(id) is NULL on an empty table, and getInt returns 0 for SQL NULL, so the first id
        // handed out is 1; if the table holds up to id 41, the next id is 42.
        nextEventId = maxEventIdResultSet.getInt(1) + 1;
        
        // Reusing the same Statement closes the first ResultSet, so the max event id must already
        // be read into nextEventId before this query runs.
        ResultSet maxAlertIdResultSet = maxEventIdQueryStmt.executeQuery(
            "SELECT MAX (id) FROM " + alertHistoryTableName);
        maxAlertIdResultSet.next();
        nextAlertId = maxAlertIdResultSet.getInt(1) + 1;
        
        // The connection is committed by hand here and after each update, so every public update
        // ends in either commit or rollback.
        connection.commit();
            
        }
        catch (Exception e) { e.printStackTrace(); connection.rollback(); throw e; }
    } 
    
    public synchronized void updateEventHistory(DxEventSetRow eRow)
        throws Exception
    {
        try
        {
            formatInsertEventStmt(insertEventStmt, eRow);
            insertEventStmt.executeUpdate();
            // Each history insert commits on its own, so a later failure never undoes a row
            // already archived.
            connection.commit();
        }
        catch (Exception e) { connection.rollback(); throw e; }
    }
    
    public synchronized DxString updateUnackedAlarmTable(DxEventSetRow eRow)
        throws Exception
    {
        try
        {
            DxString dxString;
            // Either a plain ack or a display ack removes the alarm; any other event is treated as
            // new and inserted.
            if(eRow.isAckNotification() || eRow.isDisplayAck())
            {
                // If this is an acknowledge notification or a remote
                // acknowledge notification then delete the alarm from the
                // unacknowledged alarm table.

                // First, get the unique identifier for the row we need to 
                // delete.
                int eventId = eRow.getId();
                // An id of -1 means the row carries no identifier, so the unacked row is found by
                // source swid and target state instead, and the resolved id is written back into
                // the row.
                if (eventId == -1)
                {
                    // If there is no eventId, look it up; if no record
                    // exists we'll just return.
                    queryEventIdStmt.setString(1, eRow.getSwid());
                    queryEventIdStmt.setString(2, eRow.getToStateAsString());
                    DxSet eRows = DxSqlUtil.queryNoClose(queryEventIdStmt, 1);
                    // When nothing is unacknowledged for this swid and state, the method returns
                    // null without committing or deleting, so callers must allow a null result.
                    if (eRows.getRowCount() == 0)
                        return null;
                        
                    // There is a matching eventId. Get it, clear the query 
                    // statement of parameters, and save it in the event row.
                    eventId = eRows.getRow(0).getInt(22);
                    // The parameters are cleared only on the path that finds a match; on the early
                    // return above they stay bound until the next call sets them again.
                    queryEventIdStmt.clearParameters();
                    eRow.setId(eventId);
                }
                            
                // Now use the unique identifier to delete the row from the 
                // Unacked Alarms table.
                deleteEventStmtWithId.setInt(1, eventId);
                deleteEventStmtWithId.executeUpdate();
                // Clearing the parameters keeps an old id from staying bound to the shared
                // statement.
                deleteEventStmtWithId.clearParameters();
                dxString = DX_DELETED;
            }
            else
            {
                // A new event - save to the UnackedAlarms table.
                formatInsertEventStmt(insertUnackedAlarmStmt, eRow);
                insertUnackedAlarmStmt.executeUpdate();
                dxString = DX_INSERTED;
            }


            // A single commit covers either the delete or the insert chosen above; on any
            // exception the catch rolls it back and rethrows.
            connection.commit();
            return dxString;
            
        }
        catch (Exception e) { connection.rollback(); throw e; }
    }
    
    public synchronized void updateAlertHistory(DxAlertSetRow aRow)
        throws Exception
    {
        try
        {
            formatInsertAlertStmt(insertAlertStmt, aRow);
            insertAlertStmt.executeUpdate();
            connection.commit();
        }
        catch (Exception e) { connection.rollback(); throw e; }
    }
    
    public synchronized DxString updateUnackedAlertTable(DxAlertSetRow aRow)
        throws Exception
    {
        try
        {
            DxString dxString;
            // Only a display ack removes an alert, and it relies on the row already carrying its
            // id; no lookup by swid is made here.
            if(aRow.isDisplayAck())
            {
                // If this is an acknowledge notification then delete the 
                // alert from the unacknowledged alert table. 

                // Use the unique identifier to delete the row from the 
                // Unacked Alerts table.
                deleteAlertStmtWithId.setInt(1, aRow.getId());
                deleteAlertStmtWithId.executeUpdate();
                dxString = DX_DELETED;
            }
            else
            {
                // A new alert - save to the UnackedAlerts table.
                formatInsertAlertStmt(insertUnackedAlertStmt, aRow);
                insertUnackedAlertStmt.executeUpdate();
                dxString = DX_INSERTED;                 
            }

            connection.commit();
            return dxString;
            
        }
        catch (Exception e) { connection.rollback(); throw e; }
    }
    
    /**
     * The table name is concatenated into the SQL. The tableExists check that follows only lets
     * names through that the database metadata reports.
     */
    public DxSet getTable(String schemaName, String tableName, int maxRows)
        throws Exception
    {
        // Format the table name using the database product so it will
        // work for MS SQL Server as well as cloudscape and others that
        // use schemas.
        String fq = schemaName + "." + tableName;
        // For SQL Server and MSDE the name is qualified as database.schema.table, and the
        // schemaName argument is not used for the existence check.
        boolean msSql = 
            SqlUtil.databaseType == DatabaseTypeEnum.DATABASE_MSSQLSERVER
            || SqlUtil.databaseType == DatabaseTypeEnum.DATABASE_MSDE;
        if (msSql)
        {
            fq = SqlUtil.databaseName + "." + SqlUtil.databaseSchema
                + "." + tableName;
        }
        
        // Only query tables that the database itself reports.
        if (!tableExists(msSql ? null : schemaName, tableName))
            throw new SQLException("Table not found: " + fq);
        
        // Format the sql query.
        String query = "select * from " + fq;
            
        return DxSqlUtil.query(connection, query, maxRows);
    }
    
    private boolean tableExists(String schemaName, String tableName)
        throws Exception
    {
        if (tableName == null)
            return false;
        // All tables are listed and matched without regard to case, because databases differ in
        // how they fold identifier case.
        ResultSet rs = connection.getMetaData().getTables(null, null, "%", null);
        try
        {
            while (rs.next())
            {
                if (!tableName.equalsIgnoreCase(rs.getString("TABLE_NAME")))
                    continue;
                // The schema may show up as either schema or catalog depending on the driver, so
                // both are checked.
                if (schemaName == null
                    || schemaName.equalsIgnoreCase(rs.getString("TABLE_SCHEM"))
                    || schemaName.equalsIgnoreCase(rs.getString("TABLE_CAT")))
                    return true;
            }
        }
        finally { rs.close(); }
        return false;
    }
    
    /**
     * Post-increment returns the current id and then advances it. This is not synchronized, so
     * callers must serialise access to it.
     */
    protected int getNextEventId() { return nextEventId++; }
    
    protected int getNextAlertId() { return nextAlertId++; }
    
    /**
     * Builds one "?" placeholder per metadata column. With 3 columns a,b,c on table T it gives
     * "INSERT INTO T(a,b,c) values (?,?,?)".
     */
    public static String formatInsertString(String tableName, 
        DxSetMetaData metaData)
    {
        int colCount = metaData.getColumnCount();
            
        StringBuffer insertString = new StringBuffer(100);
        insertString.append("INSERT INTO " + tableName);

        // Rows will be inserted into the database in the following order. 
        // e.g. 
        //      INSERT into EventTable (swid, timestamp, ...) 
        //      values (?,?,....);
        
        // Insert the column names.
        insertString.append('(');
        for (int i = 0; i < colCount; i++)
        {
            // A comma goes before every column except the first, so there is no trailing
            // separator.
            if (i > 0)
                insertString.append(',');
                
            insertString.append(metaData.getColumnName(i));
        }
        
        // Append the value statement.
        insertString.append(") values (");
        for (int i = 0; i < colCount; i++)
        {
            if (i > 0)
                insertString.append(',');
                
            insertString.append('?');
        }
        
        insertString.append(')');
        
        return insertString.toString();
    }
    
    private static final void formatInsertEventStmt(
        PreparedStatement insertStmt, DxEventSetRow eRow)
        throws Exception
    {
        // The parameter positions 1 to 23 must follow the column order of DxEventSet.METADATA,
        // because formatInsertString lists the columns in metadata order. Reordering either side
        // puts values into the wrong columns.
        insertStmt.setString(1, truncateVarchar(eRow.getSwid(), true));
        insertStmt.setTimestamp(2, new Timestamp(eRow.getTimestamp()));
        insertStmt.setInt(3, eRow.getNotificationClassId());
        insertStmt.setInt(4, eRow.getPriority());
        insertStmt.setString(5, 
            truncateVarchar(eRow.getEventTypeAsString(), false));
        insertStmt.setString(6, truncateVarchar(eRow.getMsgText(), false));
        insertStmt.setString(7, 
            truncateVarchar(eRow.getNotifyTypeAsString(), false));
        insertStmt.setBoolean(8, eRow.getAckRequired());
        insertStmt.setString(9, 
            truncateVarchar(eRow.getFromStateAsString(), false));
        insertStmt.setString(10, 
            truncateVarchar(eRow.getToStateAsString(), false));
        insertStmt.setInt(11, eRow.getStatusFlagsAsInt());
        insertStmt.setString(12, 
            truncateVarchar(eRow.getNewValueAsString(), false));
        insertStmt.setString(13, 
            truncateVarchar(eRow.getSetpointValueAsString(), false));
        insertStmt.setString(14, 
            truncateVarchar(eRow.getErrorLimitAsString(), false));
        insertStmt.setString(15, 
            truncateVarchar(eRow.getDeadbandAsString(), false));
        insertStmt.setInt(16, eRow.getCount());
        insertStmt.setString(17, truncateVarchar(eRow.getExtEventType(), false));
        insertStmt.setString(18, truncateVarchar(eRow.getExtEventData(), false));
        insertStmt.setString(19, truncateVarchar(eRow.getAckSource(), false));
        // The time of ack is always written as a Timestamp, even for an unacknowledged row, so
        // whatever getTimeOfAck returns in that case is stored as is.
        insertStmt.setTimestamp(20, new Timestamp(eRow.getTimeOfAck()));
        insertStmt.setInt(21, eRow.getSecurityGroups());
        insertStmt.setString(22, truncateVarchar(eRow.getProxySwid(), true));
        insertStmt.setInt(23, eRow.getId());
    }
    
    private static final void formatInsertAlertStmt(
        PreparedStatement insertStmt, DxAlertSetRow aRow)
        throws Exception
    {
        // The positions 1 to 12 must match the column order of DxAlertSet.METADATA in the same
        // way.
        insertStmt.setString(1, truncateVarchar(aRow.getSwid(), true));
        insertStmt.setTimestamp(2, new Timestamp(aRow.getTimestamp()));
        insertStmt.setInt(3, aRow.getNotificationClassId());
        insertStmt.setInt(4, aRow.getPriority());
        insertStmt.setString(5, 
            truncateVarchar(aRow.getAlertTypeAsString(), false));
        insertStmt.setString(6, truncateVarchar(aRow.getMsgText(), false));
        insertStmt.setString(7, 
            truncateVarchar(aRow.getNotifyTypeAsString(), false));
        insertStmt.setString(8, 
            truncateVarchar(aRow.getAlertLimitAsString(), false));
        insertStmt.setString(9, truncateVarchar(aRow.getAckSource(), false));
        insertStmt.setTimestamp(10, new Timestamp(aRow.getTimeOfAck()));
        insertStmt.setInt(11, aRow.getSecurityGroups());
        insertStmt.setInt(12, aRow.getId());
    }
    
    // Truncates strings longer than 256 characters, optionally raising an
    // alert.
    private static final String truncateVarchar(String text, boolean alertMe)
    {
        // A null value passes through unchanged and is bound as SQL NULL.
        if (text == null)
            return null;
            
        // The cut is at 256 characters. Only swid fields ask for an alert, and that alert shows
        // just the first TRUNCATED_STRING_LEN (238) characters of the already shortened text.
        if (text.length() > 256)
        {
            text = text.substring(0, 256);
            if (alertMe)
            {
                Sys.alert(new Alert(4, SqlArchiveModule.class, 
                    "Truncated string: " + 
                    text.substring(0, TRUNCATED_STRING_LEN)));
            }
        }
        
        return text;
    }
    
    public SqlArchiveModule(NotificationService service) { super(service); }
    
///////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////

    /**
     * The database connection used for the archive tables.
     */
    private Connection connection;
    
    private PreparedStatement queryEventIdStmt;
    
    /**
     * The prepared SQL statement that is used to delete a row from the
     * UnackedAlarms table.
     */
    private PreparedStatement deleteEventStmt;
    
    /**
     * The prepared SQL statement that is used to delete a row from the
     * UnackedAlarms table. This uses a unique identifier.
     */
    private PreparedStatement deleteEventStmtWithId;
    
    /**
     * The prepared SQL statement that is used to insert a row into the
     * EventHistory table.
     */
    private PreparedStatement insertEventStmt;
    
    /**
     * The prepared SQL statement that is used to insert a row into the
     * UnackedAlarms table.
     */
    private PreparedStatement insertUnackedAlarmStmt;

    /**
     * The prepared SQL statement that is used to insert a row into the
     * AlertHistory table.
     */
    private PreparedStatement insertAlertStmt;
    
    private PreparedStatement deleteAlertStmt;
    
    private PreparedStatement deleteAlertStmtWithId;
    
    private PreparedStatement insertUnackedAlertStmt;
    
    private Hashtable pendingAcks;
    
    private int nextEventId;
    
    private int nextAlertId;
    
    /**
     * This must stay at or below 256, because it is a substring bound applied to text already cut
     * to 256 characters.
     */
    private static final int TRUNCATED_STRING_LEN = 238;
}
