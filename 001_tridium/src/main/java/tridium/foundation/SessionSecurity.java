package tridium.foundation;

import tridium.foundation.dataspecies.DsUser;
import tridium.foundation.dataspecies.DsUserSecurityMask;
import tridium.foundation.node.Node;

// SessionSecurity
public abstract class SessionSecurity implements SecurityConst
{
	// The session to which this security object is attached.
	private Session session;

	//////////////////////////////////////////////////////////////
	// Public Query API
	//////////////////////////////////////////////////////////////

	protected Session getSession() { return session; }

	// For this security we check the permission mask against the nodes security groups.
	public final boolean check(String maskName, Node node, VidSpec spec)
	{
		// getSecurityMask must return non-null for the name, or checkPermission throws.
		return check(getSecurityMask(maskName), node, spec);
	}

	public final boolean check(DsUserSecurityMask mask, Node node, VidSpec spec)
	{
		int perm;
		byte groups = node.getSecurityGroups();
		// Edit views need permission 1 and all other views permission 8.
		if (spec.isEditView())
			perm = 1;
		else
			perm = 8;
		return mask.checkPermission(groups, perm);
	}

	/**
	 * Action is passed straight through as the permission value, unlike the view-based overload.
	 */
	public final boolean check(DsUserSecurityMask mask, Node node, int action)
	{
		return mask.checkPermission(node.getSecurityGroups(), action);
	}

	public final boolean check(String maskName, Node node, int action)
	{
		return check(maskName, node.getSecurityGroups(), action);
	}

	public final boolean check(String maskName, byte groups, int action)
	{
		return getSecurityMask(maskName).checkPermission(groups, action);
	}

	//////////////////////////////////////////////////////////////
	// API implementation
	//////////////////////////////////////////////////////////////

	// Get the security handle for the user name that you give.
	public abstract int getUserHandle(String name);

	// Get the user that this session is operating on behalf of.
	public abstract DsUser getUser(String name);

	// Get a security mask for this user.
	public abstract DsUserSecurityMask getSecurityMask(String name);

	//////////////////////////////////////////////////////////////
	// Constructor
	//////////////////////////////////////////////////////////////

	public SessionSecurity(Session session)
	{
		this.session = session;
	}
}
