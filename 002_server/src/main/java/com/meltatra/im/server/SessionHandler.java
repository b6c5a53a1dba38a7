/*
 * Answers session establishment: a set from a session with a user gets an empty result, and every
 * other request gets an auth/forbidden error.
 */
package com.meltatra.im.server;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;

/**
 * Session establishment (urn:ietf:params:xml:ns:xmpp-session): nothing left to do but answer.
 */
public class SessionHandler extends AbstractHandler {

    public void process(StreamEndPoint session, Packet packet) {
        if (InfoQuery.SET.equals(packet.getType()) && session.getUser() != null) {
            session.sendResult(packet);
        } else {
            session.sendError(packet, PacketError.AUTH, "forbidden", "Not authenticated");
        }
    }
}
