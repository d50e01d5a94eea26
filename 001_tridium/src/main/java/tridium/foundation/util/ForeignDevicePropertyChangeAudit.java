package tridium.foundation.util;

import tridium.foundation.DataSpecies;

/**
 * The audit PropAuditTable keeps for one property of a node that mirrors a foreign device: the
 * last value read from the device and a download to it that is still pending.
 */
public class ForeignDevicePropertyChangeAudit
{

  /**
   * Start from the property's current value, with no download pending.
   */
  public ForeignDevicePropertyChangeAudit(DataSpecies value)
  {
    mostRecentInputValue = value;
  }

  public DataSpecies mostRecentInputValue;
  /**
   * Null when no download is pending; the constructor leaves it null and pendingDownloadTime 0.
   */
  public DataSpecies pendingDownloadValue;
  public long pendingDownloadTime;
}
