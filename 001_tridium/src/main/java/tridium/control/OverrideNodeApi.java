/*
 * Forwards override and cancel requests to its OverrideNode, passing minutes as a DsInteger and
 * the user as a DsUser handle, and casts getNode() back to OverrideNode on each call.
 */
package tridium.control;

import tridium.api.ControlNodeApi;
import tridium.api.User;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsUser;

public class OverrideNodeApi
    extends ControlNodeApi
{
    public void override(int minutes, User u) throws Exception {
        ((OverrideNode)getNode()).doOverride(new DsInteger(minutes), DsUser.toHandle(u));
    }
    
    public void cancel() throws Exception {
        ((OverrideNode)getNode()).doCancel();
    }
    
    public OverrideNodeApi(OverrideNode node)
    {
        super(node);
    }
}
