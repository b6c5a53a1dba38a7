/*
 * Handles resource binding. An authenticated set request gets a full JID made from the user's JID
 * plus the requested resource, or a random UUID if none is given. The session is then added to the
 * user and a copy of the bind element carrying that JID is returned. Other types get bad-request,
 * and unauthenticated sets get unexpected-request.
 */
package com.meltatra.im.server;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.x.core.BindQuery;

import java.util.UUID;

public class BindHandler
extends AbstractHandler {
	
    public void process(StreamEndPoint sep, Packet packet) {
		ClientSession session = (ClientSession) sep;
		String errorText = null;
		String errorCondition = "forbidden";

		Log.debug("[Bind] new packet");
		session.getDataFactory();
		// Uses the first bind extension; the dispatcher routes a packet here only when that
		// extension is present.
		BindQuery bq = (BindQuery)packet.listExtensions("urn:ietf:params:xml:ns:xmpp-bind").get(0);
		if (packet.getType().equals(InfoQuery.SET)) {
			if (session.authenticated()) {
				BaseUser u = session.getUser();
				String newRes = bq.getResource();
				if (newRes == null || newRes.length() == 0) {
					newRes = UUID.randomUUID().toString();
				}
				Log.debug("[Bind] new resource "+newRes);
				JID newJID = new JID(u.getJID() + "/" + newRes);
				session.setJID(newJID);
				u.addSession(session);
				// The reply is built from a copy with its children cleared, so it carries only the
				// assigned JID.
				BindQuery qn = (BindQuery)bq.copy();
				qn.clearElements();
				qn.setJID(newJID);
				session.sendResult(packet,qn);
			} else {
				// cause error
				Log.debug("[Bind] not yet authenticated");
				errorText = "Not yet authenticated.  No bind allowed.";
				session.sendError(packet,
					PacketError.AUTH,"unexpected-request",errorText);
			}
		} else {
			Log.debug("[Bind] unsupported request: type="+packet.getType());
			session.sendError(packet,
				PacketError.MODIFY,
				"bad-request",
				"[Bind] unsupported request: type="+packet.getType());
		}
	}
}
