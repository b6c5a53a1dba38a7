package com.meltatra.im.server;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;

public interface EndPointListener {
	void send(Packet packet);
	void send(Packet packet, MonitorTransaction txn);
	JID getJID();
	boolean isAvailable();
        /**
         * May return null; EndPoint then skips this listener.
         */
        public Packet duplicate(Packet packet);
        /**
         * fast way for a listener to be
         * notified of new subscribed users.
	 */
        public void addSubscribedUser(BaseUser u);
}
