/*
 * Audit log service that keeps every property of its parent log service and changes only the
 * default description. It reports service type 5.
 */
package tridium.services;

import tridium.foundation.dataspecies.DsString;
import tridium.foundation.node.NodeInfo;
import tridium.log.LogServiceNode;

public class AuditLogService extends LogServiceNode
{
    public static final int FIRST_INDEX = 14;
    
    /**
     * LAST_INDEX is one below FIRST_INDEX, so this class declares no properties of its own.
     */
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
        nodeInfo.property(4).setDefaultValue(new DsString("Logs records of user modifications."));
    }
    
    public int getServiceType() 
    { 
        return 5; 
    }

    public void doInitService() {}
}
