/*
 * Log service that, while initialized, installs a system-wide error handler. The handler writes
 * each reported alert as an error log record. Init installs the handler and raises an
 * informational alert, and cleanup installs null in its place. No properties are added, since
 * LAST_INDEX is below FIRST_INDEX. Only two inherited defaults change.
 */
package tridium.services;

import tridium.foundation.Alert;
import tridium.foundation.ErrorHandler;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.node.NodeInfo;
import tridium.log.LogServiceNode;
import tridium.log.dataspecies.DsErrorLogRecord;

public class ErrorLogService extends LogServiceNode
{
    public static final int FIRST_INDEX = 14;
    
    public static final int LAST_INDEX  = FIRST_INDEX - 1;
    
//-----------------------------------------------------------------------------
// NodeInfo
//-----------------------------------------------------------------------------
        
    public NodeInfo getStaticInfo()
    {  
        return nodeInfo; 
    }

    protected static final NodeInfo nodeInfo =
                                new NodeInfo(LogServiceNode.nodeInfo, LAST_INDEX);

    static
    {
        // Changes the inherited defaults of properties 4 and 6, the first to this service's
        // description text.
        nodeInfo.property(4).setDefaultValue(new DsString("Logs configuration and software errors."));
        nodeInfo.property(
            6).setDefaultValue(new DsInteger(25));
    }
    
    public int getServiceType() 
    { 
        return 6; 
    }

    public void doInitService()
    {
        Sys.install(new LogErrorHandler());
        Sys.alert(new Alert(1, this, "ErrorLogService installed"));
    }

    public void doCleanupService()
    {
        Sys.install(null);
    }

    class LogErrorHandler extends ErrorHandler 
    {
        public void report(Alert alert)
        {
            // The standard reporting runs first, so an alert is still handled even when logging
            // fails.
            super.report(alert);
            
            try
            {
                // Alerts flagged as no-log are reported but not recorded.
                if(!alert.isNoLog())
                {
                    appendRecord(new DsErrorLogRecord(alert));
                }
            }
            catch(Exception e)
            {
                // A failed append is only printed, so reporting an alert never throws back to its
                // sender.
                e.printStackTrace();
            }
        }
    }
}
