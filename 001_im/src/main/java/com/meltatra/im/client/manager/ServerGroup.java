/*
 * A server element for a group; its id is kept without the group prefix and resolved to a
 * principal through UserCache.
 */
package com.meltatra.im.client.manager;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;

class ServerGroup extends ServerElement
{
        public ServerGroup(String id)
		{
                super(id);
                // Overrides the id set by super: "g:team" becomes "team", and any other id is kept
                // as given.
                if (id.startsWith(ServerGroupManager.ID_SERVER_GROUP_PREFIX))
                         _id = id.substring(ServerGroupManager.ID_SERVER_GROUP_PREFIX.length());
                else
                        _id = id;
        }

        public CollaborationPrincipal getServerElement()  throws CollaborationException
        {
                return UserCache.getPrincipal(_id);
        }
}
