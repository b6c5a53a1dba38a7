package com.meltatra.im.client.manager;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;

/**
 *
 * @ingroup Manager User Services
 * @brief Obtains information about different types of users
 */
class ServerUser extends ServerElement
{
	/**
	 * The id is kept as given, unlike ServerGroup, which strips the group prefix.
	 */
	public ServerUser(String id)
	{
		super(id);
	}

	/**
	 * Resolved through UserCache on every call.
	 */
	public CollaborationPrincipal getServerElement()  throws CollaborationException
	{
			return UserCache.getPrincipal(_id);
	}

}
