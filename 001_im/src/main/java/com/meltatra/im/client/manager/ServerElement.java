/*
 * Base type for server-side users and groups identified by a string id, which subclasses resolve
 * to a principal. Elements are equal only when their classes match exactly and their ids are
 * equal.
 */
package com.meltatra.im.client.manager;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;

abstract class ServerElement
{
        protected String _id = null;

        public ServerElement(String id)
		{
                _id = id;
        }

        public String getUID()
		{
                return _id;
        }

        public boolean equals(Object o)
		{
                return   (o instanceof ServerElement) &&
                         (o.getClass() == this.getClass()) &&
                         _id.equals( ((ServerElement) o).getUID());
        }

        public abstract CollaborationPrincipal getServerElement()  throws CollaborationException ;
}
