/*
 * Finds and creates chat rooms for one session and keeps a single XMPPConference per bare room
 * address. That object is what callers and incoming packets share. handle sorts incoming packets:
 * invitations become XMPPInviteMessages for the service's listener, declines are dropped, and
 * everything else from a known room goes to that room's handle. Public rooms are checked by a
 * disco#info query, and a new room is created by joining it.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceListener;
import com.sun.im.service.ConferenceService;

import java.util.HashMap;
import java.util.Map;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamElement;

/**
 * Multi-user chat rooms at muc.&lt;domain&gt;. Invitations arrive from the room as a message
 * with a muc#user &lt;invite&gt; and go to the listener given to initialize.
 */
class XMPPConferenceService implements ConferenceService {

    static final String NS_MUC = "http://jabber.org/protocol/muc";
    static final NSI MUC_USER = new NSI("x", NS_MUC + "#user");

    final XMPPSession _session;
    /**
     * Also receives a room's submitted messages for moderation.
     */
    ConferenceListener _listener;
    private final Map _rooms = new HashMap();

    XMPPConferenceService(XMPPSession session) {
        _session = session;
    }

    public void initialize(ConferenceListener listener) {
        _listener = listener;
    }

    /** room@muc.domain for a bare room name. */
    String address(String name) {
        // A name without '@' gets the room domain, so "team" becomes team@muc.<domain>; toBareJID
        // drops any resource from either form.
        return new JID(name.indexOf('@') >= 0 ? name : name + "@muc." + _session.getDomain()).toBareJID().toString();
    }

    synchronized XMPPConference conference(String address, boolean isPublic) {
        // isPublic counts only when the object is first made. A room first seen through an
        // invitation stays non-public even if later fetched by getPublicConference.
        XMPPConference c = (XMPPConference)_rooms.get(address);
        if (c == null) {
            c = new XMPPConference(this, address, isPublic);
            _rooms.put(address, c);
        }
        return c;
    }

    synchronized void forget(XMPPConference c) {
        _rooms.remove(c.getDestination());
    }

    public Conference getPublicConference(String address) throws CollaborationException {
        address = address(address);
        StreamElement q = _session._sdf.createElementNode(new NSI("query", XMPPSession.NS_DISCO_INFO), null);
        Packet r = _session.answer(_session.iq(InfoQuery.GET, address, q));
        // An error answer to the info query means the room is absent, and null is returned.
        return InfoQuery.ERROR.equals(r.getType()) ? null : conference(address, true);
    }

    /** Creates the room by joining it, then makes it persistent with the default access. */
    public Conference setupPublicConference(String name, ConferenceListener listener, int defaultAccess)
            throws CollaborationException {
        XMPPConference c = conference(address(name), true);
        // Joining creates the room, and the user must be in it before configure can submit the
        // form.
        c.join(listener);
        c.configure(defaultAccess);
        return c;
    }

    /** A temporary room with a generated name; access is not stored for such rooms. */
    public Conference setupConference(ConferenceListener listener, int access) throws CollaborationException {
        String name = "private-" + Long.toHexString(System.currentTimeMillis()) + "-"
                + Integer.toHexString((int)(Math.random() * 0xffff));
        // Non-public, so close leaves this room instead of destroying it.
        XMPPConference c = conference(address(name), false);
        c.join(listener);
        return c;
    }

    /** Invitations, and the packets of known rooms; false for anything else. */
    boolean handle(Packet p) throws CollaborationException {
        JID from = p.getFrom();
        if (from == null) return false;
        StreamElement x = p.getFirstElement(MUC_USER);
        StreamElement invite = x == null ? null : x.getFirstElement("invite");
        if (p instanceof Message && invite != null) {
            // The inviting room is the bare sender address.
            XMPPConference c = conference(from.toBareJID().toString(), false);
            XMPPInviteMessage m = new XMPPInviteMessage(_session, (Message)p, c);
            m._originator = invite.getAttributeValue("from");
            StreamElement reason = invite.getFirstElement("reason");
            m.setContent(reason == null ? "" : reason.normalizeText());
            final ConferenceListener l = _listener;
            if (l != null) _session.deliver(new Runnable() {
                public void run() {
                    l.onInvite(c, m);
                }
            });
            return true;
        }
        // Declines are consumed without an event.
        if (p instanceof Message && x != null && x.getFirstElement("decline") != null) return true;
        XMPPConference c;
        synchronized (this) {
            c = (XMPPConference)_rooms.get(from.toBareJID().toString());
        }
        // Packets from rooms not in the map are left for other handlers.
        return c != null && c.handle(p);
    }
}
