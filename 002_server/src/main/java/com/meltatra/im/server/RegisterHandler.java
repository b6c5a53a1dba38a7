/*
 * Handles in-band registration. The session counts as authenticated when session.getUser() is
 * non-null. A get returns a form that is filled for an authenticated user and blank for a
 * newcomer. A set either removes the current account and closes the session, changes its password,
 * or creates a new account. Creation is allowed only when the iim.register.enable setting is true.
 */
package com.meltatra.im.server;

import com.sun.im.service.util.StringUtility;

import java.util.HashMap;
import java.util.Map;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamElement;

/**
 * In-band registration (jabber:iq:register): new accounts before authentication (when
 * iim.register.enable is true), password change and account removal after it.
 */
public class RegisterHandler extends AbstractHandler {

    public void process(StreamEndPoint session, Packet packet) {
        Log.debug("[Register] new packet");
        // Requests addressed to a user node are refused; registration is addressed to the server
        // itself.
        if (packet.getTo() != null && packet.getTo().hasNode()) {
            session.sendError(packet, PacketError.CANCEL, "service-unavailable", "Registration is with the server");
            return;
        }
        BaseUser u = session.getUser();
        // The setting is read on each packet, and it defaults to false when absent or unparsable.
        boolean enabled = StringUtility.getBoolean(ServerConfig.getServerConfig().getSetting("iim.register.enable", "false"), false);
        StreamElement request = packet.getFirstElement("query");
        if (InfoQuery.GET.equals(packet.getType())) {
            // An authenticated user gets the form even when registration is disabled.
            if (u == null && !enabled) {
                session.sendError(packet, PacketError.CANCEL, "not-allowed", "Registration is disabled");
                return;
            }
            StreamElement q = session.getDataFactory().createElementNode(new NSI("query", "jabber:iq:register"), null);
            if (u != null) {
                q.addElement("registered");
                q.addElement("username").addText(u.getName());
            } else {
                q.addElement("instructions").addText("Choose a user name and password.");
                q.addElement("username");
            }
            q.addElement("password");
            q.addElement("name");
            q.addElement("email");
            session.sendResult(packet, q);
            return;
        }
        if (!InfoQuery.SET.equals(packet.getType())) {
            session.sendError(packet, PacketError.MODIFY, "bad-request", "Unsupported request");
            return;
        }
        // text gives the trimmed text of a child, or null when the child or the query is missing.
        String uid = text(request, "username");
        String password = text(request, "password");
        try {
            if (u != null) {
                // A remove request takes precedence over a password. The result is sent before the
                // session is closed.
                if (request.getFirstElement("remove") != null) {
                    RealmManager.removeUser(u.getName());
                    session.sendResult(packet);
                    Log.info("[Register] removed " + u.getUID());
                    session.close();
                } else if (password != null && (uid == null || uid.equalsIgnoreCase(u.getName()))) {
                    // A false return is reported as an unsupported password change.
                    if (RealmManager.changeUserPassword(u.getName(), password)) {
                        session.sendResult(packet);
                    } else {
                        session.sendError(packet, PacketError.CANCEL, "not-allowed", "Password change is not supported");
                    }
                } else {
                    session.sendError(packet, PacketError.MODIFY, "bad-request", "Password expected");
                }
                return;
            }
            if (!enabled) {
                session.sendError(packet, PacketError.CANCEL, "not-allowed", "Registration is disabled");
                return;
            }
            // Names containing @, /, colon or comma are refused, as are empty names and empty
            // passwords. For example, a@b gets not-acceptable.
            if (uid == null || password == null || uid.length() == 0 || password.length() == 0
                    || uid.indexOf('@') >= 0 || uid.indexOf('/') >= 0 || uid.indexOf(':') >= 0 || uid.indexOf(',') >= 0) {
                session.sendError(packet, PacketError.MODIFY, "not-acceptable", "User name and password are required");
                return;
            }
            // Existence is checked on the lowercased name, but the account is created with the
            // name as given.
            if (RealmManager.getUser(uid.toLowerCase()) != null) {
                session.sendError(packet, PacketError.CANCEL, "conflict", uid + " exists");
                return;
            }
            Map attrs = new HashMap();
            String name = text(request, "name");
            // cn falls back to the user name; mail is set only when an email is given.
            attrs.put("cn", name == null || name.length() == 0 ? uid : name);
            String email = text(request, "email");
            if (email != null && email.length() > 0) attrs.put("mail", email);
            // A null result from createUser means the realm refused the account.
            if (RealmManager.createUser(uid, password, attrs) == null) {
                session.sendError(packet, PacketError.CANCEL, "not-allowed", "Registration refused");
            } else {
                Log.info("[Register] created " + uid);
                session.sendResult(packet);
            }
        } catch (Exception e) {
            Log.printStackTrace(e);
            session.sendError(packet, PacketError.CANCEL, "internal-server-error", e.getMessage());
        }
    }

    private static String text(StreamElement query, String name) {
        StreamElement e = (query == null) ? null : query.getFirstElement(name);
        return (e == null) ? null : e.normalizeTrimText();
    }
}
