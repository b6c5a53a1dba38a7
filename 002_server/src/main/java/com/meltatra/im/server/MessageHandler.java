/*
 * Routes a message stanza from a session to one user. It checks the stanza, applies the sender's
 * chat or alert policy, and hands in-band data messages to the IBB handler. It then checks the
 * privacy list of the recipient's session and either delivers the message or answers with an
 * error. Error stanzas follow the same path but never trigger an error reply. honorAMPRule is a
 * separate static entry point that builds the AMP notice or error for a stored message and sends
 * it to that message's sender.
 */
package com.meltatra.im.server;

import com.sun.im.provider.RealmException;

import org.jabberstudio.jso.Extension;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;

/**
 * Normal and chat messages between users. Offline storage and forwarding are done by the
 * recipient (LocalUser.forward); messages carrying in-band data go to the IBB handler.
 */
public class MessageHandler extends AbstractHandler {

    public static final String AMP_NAMESPACE = "http://jabber.org/protocol/amp";

    private IBBHandler _ibbHandler;

    public MessageHandler(IBBHandler ibbHandler) {
        _ibbHandler = ibbHandler;
    }

    public void process(StreamEndPoint session, Packet packet) {
        Log.debug("[Message] new packet");
        if (!session.validate(packet)) {
            return;
        }
        // Error replies are suppressed for error stanzas throughout, so two endpoints never bounce
        // errors back and forth.
        boolean isError = Packet.ERROR.equals(packet.getType());
        JID to = packet.getTo();
        // A message addressed to a domain alone, with no user node, is refused here.
        if (to == null || !to.hasNode()) {
            if (!isError) {
                session.sendError(packet, PacketError.CANCEL, "service-unavailable", "Messages to the server are not handled");
            }
            return;
        }
        BaseUser sender = session.getUser();
        // Only local senders are checked against policy: a chat-type message needs chat
        // permission, and any other type needs alert permission.
        if (!isError && sender != null && sender instanceof LocalUser) {
            boolean allowed = Message.CHAT.equals(packet.getType()) ? IMPolicyManager.canChat(sender) : IMPolicyManager.canSendAlerts(sender);
            if (!allowed) {
                session.sendError(packet, PacketError.AUTH, "forbidden", "Not allowed to send this message");
                return;
            }
        }
        // In-band data leaves here, before the recipient lookup and the privacy check below.
        if (packet.getExtension(IBBHandler.NAMESPACE) != null) {
            _ibbHandler.processMessage(session, packet, null);
            return;
        }
        try {
            BaseUser u = getUser(to.toBareJID());
            // A session is looked up only for a local user and the addressed resource. For a
            // remote user or a missing session rs stays null, the privacy list is not consulted,
            // and the message goes to deliver.
            StreamEndPoint rs = (u instanceof LocalUser) ? u.getSession(to.getResource()) : null;
            if (rs != null && !PrivacyHandler.evaluate(packet, (LocalUser)u, rs.getActivePrivacyList(), true)) {
                // A blocked message is dropped without any error to the sender.
                Log.debug("[Message] blocked by the privacy list of " + rs.getJID());
            } else if (u != null) {
                deliver(session, packet, u);
            } else if (!isError) {
                session.sendError(packet, PacketError.CANCEL, "item-not-found", to + " not found");
            }
        } catch (RealmException re) {
            Log.printStackTrace(re);
            session.sendError(packet, PacketError.CANCEL, "internal-server-error", re.getMessage());
        }
    }

    /**
     * Applies the action of an AMP rule that matched a stored message: drop, or tell the sender
     * (notify, alert) or send it an error (error).
     */
    static void honorAMPRule(StreamEndPoint session, Packet p, Extension amp, StreamElement rule) {
        String action = rule.getAttributeValue("action");
        Log.debug("[Message] AMP rule " + rule.getAttributeValue("condition") + " action " + action + " for " + p.getID());
        // Nothing is sent for drop, for a rule without an action, or when the original message has
        // no sender to notify.
        if (action == null || action.equals("drop") || p.getFrom() == null) {
            return;
        }
        try {
            StreamDataFactory sdf = session.getDataFactory();
            Message m = (Message)sdf.createPacketNode(MESSAGE_NAME, Message.class);
            // Keeping the original id lets the sender match the notice to the message it sent.
            m.setID(p.getID());
            m.setTo(p.getFrom());
            m.setFrom(NMS.getJID());
            StreamElement reply = sdf.createElementNode(new NSI("amp", AMP_NAMESPACE), null);
            reply.setAttributeValue("status", action);
            reply.setAttributeValue("from", p.getFrom().toString());
            reply.setAttributeValue("to", p.getTo().toString());
            reply.add((StreamElement)rule.copy());
            m.add(reply);
            if (action.equals("error")) {
                m.setType(Packet.ERROR);
                m.add(sdf.createPacketError(PacketError.MODIFY, "undefined-condition"));
            }
            // The reply goes to the sender's user, found by bare JID; if no user is found, the
            // reply is dropped without notice, and any exception while building it is only logged.
            BaseUser sender = RealmManager.getUser(p.getFrom().toBareJID().toString());
            if (sender != null) {
                sender.send(m);
            }
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
    }
}
