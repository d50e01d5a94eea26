package tridium.services;

import tridium.foundation.dataspecies.DsString;
import tridium.foundation.node.NodeInfo;

/**
 * UiEngineService is the engine which executes all rate limited
 * processing for user interface.  At this point the basic engine
 * behavior is the same as SimpleEngineService other than category
 * so we just subclass and handle that case.
 */
public class UiEngineService
  extends SimpleEngineService
  implements Runnable
{

/**
 * This value differs from the parent engine service and identifies this service's type.
 */
public int getServiceType()  { return 1; }

//////////////////////////////////////////////////////////////////////////////////////
// SimpleEngineService
//////////////////////////////////////////////////////////////////////////////////////


/**
 * Get lexicon category.
 *
 * OVERRIDE
 */
  protected char dotChar() { return '~'; }


/**
 * Get run thread name.
 *
 * OVERRIDE
 */
  public String getThreadName() { return "uiEngine"; }


/**
 * Get static info.
 *
 * OVERRIDE
 */
  public NodeInfo getStaticInfo() { return nodeInfo;}


/////////////////////////////////////////////////////////////////
// Attributes
/////////////////////////////////////////////////////////////////

public static final int LAST_INDEX = 14;

/**
 * Nothing is added past the parent's properties. Only the description default changes.
 */
protected static final NodeInfo nodeInfo = new NodeInfo(SimpleEngineService.nodeInfo, LAST_INDEX);

static
{
  nodeInfo.property(4).setDefaultValue(new DsString("Execution engine for user interface objects."));
}

}
