/*
 * Delivers a packet to the local user named by the node of its recipient JID, or answers the
 * sender with an XMPP error. The session's validate check runs first and can stop processing
 * silently. A recipient with no node gets bad-request unless the packet is itself an error, an
 * unknown user gets item-not-found, and a realm failure gets internal-server-error.
 */
package com.meltatra.im.server;

import com.sun.im.provider.RealmException;
import com.sun.im.service.util.Worker;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;

/**
 * Passes packets through to the addressed local user.
 */
public class PassThruHandler extends AbstractHandler {

    public void process(StreamEndPoint session, Packet packet) {
        // Delegates with a null worker, which is passed on to deliver unchanged.
        process(session, packet, null);
    }

    public void process(final StreamEndPoint session, final Packet packet,
            Worker worker) {
        String errorText = null;
        PacketError.Type errorType = null;
        Log.debug("[PassThru] new packet received");

        if (!session.validate(packet)) {
            return;
        }

        final JID to = packet.getTo();

        // No node means the packet is not addressed to a user; error packets are only logged so an
        // error never draws another error in reply.
        if ((to == null) || (to.getNode() == null)
                || (to.getNode().length() == 0)) {
            if (Packet.ERROR.equals(packet.getType())) {
                Log.info("[PassThru] server received error packet: " + packet);
            } else {
                session.sendError(packet, PacketError.MODIFY, "bad-request", "[PassThru] Missing recipient JID.");
            }
        } else {
            try {
                // Lookup uses the bare JID, so any resource is ignored: a@host/home resolves to
                // the user a@host.
                BaseUser u = getUser(packet.getTo().toBareJID());
                if (u != null) {
                    deliver(session, packet, u, worker);
                } else {
                    session.sendError(packet, PacketError.CANCEL, "item-not-found", to.toString() + " not found");
                }
            } catch (RealmException re) {
                Log.printStackTrace(re);
                session.sendError(packet, PacketError.CANCEL, "internal-server-error", re.getMessage());
            }
        }
    }
}
