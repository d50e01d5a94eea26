/*
 * Keeps one property-change audit per property id for a single executable node, creating each
 * audit the first time any accessor asks for it. Every getter and setter goes through get, so even
 * a read such as getPendingDownloadValue leaves an entry in the table, and a new audit starts from
 * the node's clone of that property.
 */
package tridium.foundation.util;

import tridium.foundation.DataSpecies;
import tridium.foundation.node.ExecutableNode;
import tridium.nre.util.IntHashtable;

/**
 * Table of property change audits for an executable node, keyed by
 * property id.  Audits are created on first access.
 *
 */

class PropAuditTable
        extends IntHashtable
{

  public synchronized Object get(int propid)
    {
    ForeignDevicePropertyChangeAudit audit;
    
    // A null here means no audit exists yet for this id; the check and the put below both run
    // under this method's lock, so two callers of get cannot each create an audit for the same id.
    audit = ((ForeignDevicePropertyChangeAudit)super.get(propid));
    if (audit == null)
    {
      audit = new ForeignDevicePropertyChangeAudit( myExeNode.getClone(propid));

      super.put( propid, audit );
    }   

    return(audit);
    }
  
  public ForeignDevicePropertyChangeAudit getPropAudit(int propid)
    {
    return((ForeignDevicePropertyChangeAudit)get(propid));
    }
  
  public DataSpecies getMostRecentInputValue(int propid)
    {
    return(getPropAudit(propid).mostRecentInputValue);
    }
  
  public DataSpecies getPendingDownloadValue(int propid)
    {
    return(getPropAudit(propid).pendingDownloadValue);
    }
  
  public void setPendingDownloadValue(int propid, DataSpecies value)
    {
    getPropAudit(propid).pendingDownloadValue = value;
    }
  
  public void clearPendingDownloadVal(int propid)
    {
    // Clearing only stores null in the audit, so the entry itself stays in the table.
    setPendingDownloadValue(propid, null);
    }
  
  public void setPendingDownloadTime(int propid, long value)
    {
    getPropAudit(propid).pendingDownloadTime = value;
    }
  
  public void setMostRecentInputValue(int propid, DataSpecies value)
    {
    getPropAudit(propid).mostRecentInputValue = value;
    }
  
  public PropAuditTable(ExecutableNode exeNode)
    {
    myExeNode = exeNode;
    }
  
  private ExecutableNode myExeNode;
}
