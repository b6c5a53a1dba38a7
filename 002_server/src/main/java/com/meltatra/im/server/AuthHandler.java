/*
 * Handles jabber:iq:auth requests on client streams. A get returns the template of fields the
 * client may fill. A set checks that the stream is not yet logged in and that a username and
 * resource are present. It then authenticates through the realm, by password or by digest. On
 * success it binds the user and full JID to the session, marks the session authenticated, replies
 * with a result and registers the session with the user.
 */
package com.meltatra.im.server;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.x.core.AuthQuery;

/**
 * Non-SASL authentication (jabber:iq:auth), plain or digest.
 */
public class AuthHandler extends AbstractHandler {

    public void process(StreamEndPoint sep, Packet packet) {
        Log.debug("[Auth] new packet");
        // Only a ClientSession carries the authentication state that this handler sets.
        if (!(sep instanceof ClientSession)) {
            sep.sendError(packet, PacketError.CANCEL, "not-allowed", "Authentication is only done on client streams");
            return;
        }
        ClientSession session = (ClientSession)sep;
        AuthQuery aq = (AuthQuery)packet.getExtension("jabber:iq:auth");
        if (InfoQuery.GET.equals(packet.getType())) {
            // The template offers both password and digest, echoing the username when the client
            // sent one.
            StreamElement q = session.getDataFactory().createElementNode(new NSI("query", "jabber:iq:auth"), null);
            StreamElement user = q.addElement("username");
            if (aq != null && aq.getUsername() != null) {
                user.addText(aq.getUsername());
            }
            q.addElement("password");
            q.addElement("digest");
            q.addElement("resource");
            session.sendResult(packet, q);
            return;
        }
        // Anything other than a get, or a set without the auth query, is a bad request.
        if (!InfoQuery.SET.equals(packet.getType()) || aq == null) {
            session.sendError(packet, PacketError.MODIFY, "bad-request", "Unsupported request");
            return;
        }
        // A stream may log in only once.
        if (session.authenticated()) {
            session.sendError(packet, PacketError.CANCEL, "not-allowed", "Already authenticated");
            return;
        }
        String uid = aq.getUsername();
        String password = aq.getField("password");
        String digest = aq.getField("digest");
        String resource = aq.getResource();
        if (uid == null || uid.length() == 0 || resource == null || resource.length() == 0) {
            session.sendError(packet, PacketError.MODIFY, "not-acceptable", "Username and resource are required");
            return;
        }
        LocalUser u = null;
        try {
            // The password wins when both are sent. The digest is checked against the server name
            // and the ID of the stream header we sent. When neither is present, u stays null and
            // the client gets not-authorized.
            if (password != null) {
                u = RealmManager.auth(uid, password);
            } else if (digest != null) {
                u = RealmManager.digestAuth(uid, NMS.getName(), digest, session.getStream().getOutboundContext().getID());
            }
        } catch (Exception e) {
            Log.printStackTrace(e);
            u = null;
        }
        if (u == null) {
            Log.info("[Auth] authentication failed for " + uid);
            session.sendError(packet, PacketError.AUTH, "not-authorized", "Authentication failed");
            return;
        }
        session.setUser(u);
        // The full JID is the user's JID, "/" and the resource, e.g. "alice@host" and "desk" give
        // "alice@host/desk".
        session.setJID(new JID(u.getJID() + "/" + resource));
        session.setAuthenticated(true);
        Log.info("[Auth] " + session.getJID() + " authenticated");
        session.sendResult(packet);
        // The session joins the user's sessions only after the client has been sent its result.
        u.addSession(session);
    }
}
