/*
 * Exposes setOverrideValue to API callers, wrapping the boolean in a DsBoolean and the caller as a
 * handle before passing both to the node.
 */
package tridium.control;

import tridium.api.User;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsUser;

public class BinaryOverrideNodeApi extends OverrideNodeApi
{
    public void setOverrideValue(boolean value, User caller) throws Exception {
	((OverrideNode)(getNode())).doSetOverrideValue(new DsBoolean(value), DsUser.toHandle(caller));
    }

    public BinaryOverrideNodeApi (BinaryOverrideNode node) {
	super(node);
    }
}
