package tridium.control;

import tridium.api.User;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsUser;

/**
 * An override node java extension for multistate properties.
 */

public class MultistateOverrideNodeApi extends OverrideNodeApi
{

    public void setOverrideValue(int value, User user) throws Exception
    {
        ((OverrideNode)getNode()).doSetOverrideValue(new DsInteger(value), DsUser.toHandle(user));
    }

    /**
     *  Constructor.
     *  @param node a multistate override node
     */
    public MultistateOverrideNodeApi(MultistateOverrideNode node)
    {
        super(node);
    }
}
