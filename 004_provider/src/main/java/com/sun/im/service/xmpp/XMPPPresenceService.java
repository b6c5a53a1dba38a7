/*
 * Publishes the user's own presence and turns inbound presence into listener calls. Available
 * presence maps to a status through SHOW, unavailable presence becomes CLOSED, and subscribe
 * requests are recorded by bare JID in _requests. subscribe() and unsubscribe() take the address
 * out of that set, and whether it was there decides if they answer a pending request or start a
 * new one. Listener calls go through the session's deliver().
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.PresenceListener;
import com.sun.im.service.PresenceService;

import java.util.HashSet;
import java.util.Set;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Presence;

/**
 * Presence: a status string maps to &lt;show&gt; (OPEN none, AWAY away, BUSY dnd, IDLE xa,
 * CHAT chat); CLOSED is unavailable presence. Inbound subscription requests are kept until
 * answered with subscribe (allow, and watch back) or unsubscribe (refuse).
 */
class XMPPPresenceService implements PresenceService {

    /**
     * Pairs of status and show value, searched in both directions. An outbound status not in the
     * table, such as OPEN, sends no show, and an inbound show not in the table reads as OPEN.
     */
    private static final String[][] SHOW = { { "AWAY", "away" }, { "BUSY", "dnd" }, { "IDLE", "xa" }, { "CHAT", "chat" } };

    private final XMPPSession _session;
    private PresenceListener _listener;
    /**
     * Bare JIDs of inbound subscribe requests not yet answered, guarded by the set's own monitor.
     */
    private final Set _requests = new HashSet();
    /**
     * Sent with every available presence. It is 0 until setPriority is called.
     */
    private int _priority;

    XMPPPresenceService(XMPPSession session) {
        _session = session;
    }

    public void initialize(PresenceListener listener) {
        _listener = listener;
    }

    public void setPriority(int priority) {
        _priority = priority;
    }

    public void publish(String status, String note) throws CollaborationException {
        Presence p = presence(null, null);
        // CLOSED carries no priority or show. Status is matched ignoring case, so "away" also maps
        // to away.
        if ("CLOSED".equalsIgnoreCase(status)) {
            p.setType(Presence.UNAVAILABLE);
        } else {
            p.setPriority(_priority);
            for (int i = 0; i < SHOW.length; i++) {
                if (SHOW[i][0].equalsIgnoreCase(status)) p.setShow(SHOW[i][1]);
            }
        }
        if (note != null && note.length() > 0) p.setStatus(note);
        _session.send(p);
    }

    public void subscribe(String address) throws CollaborationException {
        boolean asked;
        synchronized (_requests) {
            // Matching is by exact string, so only the bare JID form that handle() stored finds a
            // pending request.
            asked = _requests.remove(address);
        }
        // a watcher is allowed, and watched back
        if (asked) _session.send(presence(address, Presence.SUBSCRIBED));
        _session.send(presence(address, Presence.SUBSCRIBE));
    }

    public void unsubscribe(String address) throws CollaborationException {
        boolean asked;
        synchronized (_requests) {
            asked = _requests.remove(address);
        }
        // With a pending request, this refuses it with unsubscribed. Otherwise it stops watching
        // the address with unsubscribe.
        _session.send(presence(address, asked ? Presence.UNSUBSCRIBED : Presence.UNSUBSCRIBE));
    }

    private Presence presence(String to, Packet.Type type) {
        Presence p = (Presence)_session._sdf.createPacketNode(XMPPSession.PRESENCE_NAME, Presence.class);
        if (to != null) p.setTo(new JID(to));
        // A null type leaves the packet as plain available presence, which is what publish()
        // starts from.
        p.setType(type);
        return p;
    }

    void handle(Packet packet) {
        final Presence p = (Presence)packet;
        final PresenceListener l = _listener;
        // Presence that arrives before initialize, or without a from address, is ignored and not
        // recorded.
        if (l == null || p.getFrom() == null) return;
        final String from = p.getFrom().toBareJID().toString();
        Packet.Type type = p.getType();
        // A null type is available presence.
        if (type == null) {
            String status = "OPEN";
            for (int i = 0; i < SHOW.length; i++) {
                // There is no break, so a later matching row would win, but each show value
                // appears only once in SHOW.
                if (SHOW[i][1].equals(p.getShow())) status = SHOW[i][0];
            }
            final String s = status;
            _session.deliver(new Runnable() {
                public void run() {
                    l.onPresence(from, s, p.getStatus());
                }
            });
        } else if (Presence.UNAVAILABLE.equals(type)) {
            _session.deliver(new Runnable() {
                public void run() {
                    l.onPresence(from, "CLOSED", p.getStatus());
                }
            });
        } else if (Presence.SUBSCRIBE.equals(type)) {
            synchronized (_requests) {
                // The request is stored before the callback is queued, so a subscribe() made from
                // the callback finds it.
                _requests.add(from);
            }
            _session.deliver(new Runnable() {
                public void run() {
                    l.onSubscribeRequest(from);
                }
            });
        }
    }
}
