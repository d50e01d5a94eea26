package tridium.control;

import tridium.api.User;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsUser;

/**
 * AnalogOverrideNodeApi is public api for AnalogOverride components
 *
 */
public class AnalogOverrideNodeApi extends OverrideNodeApi
{
  
  /**
   * Takes only an AnalogOverrideNode, so the cast in setOverrideValue holds for nodes built this
   * way.
   */
  public AnalogOverrideNodeApi(AnalogOverrideNode node)
  {
    super(node);
  }
  
  /**
   * Set the analog override value
   */
  public void setOverrideValue(float value, User who)
    throws Exception
  {
    ((OverrideNode)getNode()).doSetOverrideValue(new DsFloat(value), DsUser.toHandle(who));
  }

}
