package tridium.control;

import tridium.api.NodeApi;
import tridium.api.User;
import tridium.foundation.dataspecies.DsDuration;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsUser;

/**
 * DiscreteNodeApi is the node API for DiscreteNode.
 */
public class DiscreteNodeApi
    extends NodeApi
{
///////////////////////////////////////////////////////////////
// Methods
///////////////////////////////////////////////////////////////

    /**
     * Set the active time alert limit of the node.
     *
     * @param time the new active time alert limit
     * @param user the user issuing the command
     */
    public void resetRuntime(int time, User user)
        throws Exception
    {
        // Despite the name, this sets the active time alert limit. It does not reset elapsed time.
        // DiscreteNode builds its DsDuration values from whole seconds.
        DsDuration arg = new DsDuration(time);
        // The change goes through the node's command handling, with the user's handle as who.
        getNode().invokeCommand(DiscreteNode.CMD_ID_SET_ACTIVE_TIME_ALERT_LIMIT,
                                arg,
                                DsUser.toHandle(user));
    }

    /**
     * Set the change of state alert limit of the node.
     *
     * @param cosLimit the new change of state limit
     * @param user the user issuing the command
     */
    public void resetChangeOfState(int cosLimit, User user)
        throws Exception
    {
        // Sets the change-of-state alert limit. It does not reset the count.
        DsInteger arg = new DsInteger(cosLimit);
        getNode().invokeCommand(DiscreteNode.CMD_ID_SET_CHANGE_OF_STATE_ALERT_LIMIT,
                                arg,
                                DsUser.toHandle(user));
    }

///////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////

    /**
     * Constructor.
     */
    public DiscreteNodeApi(DiscreteNode d)
    {
        super(d);
    }
}
