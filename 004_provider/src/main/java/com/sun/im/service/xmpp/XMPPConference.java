/*
 * Keeps one room's state on the client: the nickname once joined, the occupants and moderator
 * nicknames seen in presence, and a pending join that handle completes. The application's calls
 * (join, leave, close, privileges, configuration, messages) send presence, messages or owner
 * queries through the shared session. Meanwhile handle runs on the session's reader thread: it
 * updates the occupant sets, wakes a waiting join and passes events to the listeners through the
 * session's deliver. While joined, getParticipants reads the local set; otherwise it asks the room
 * for its items. Privileges are translated to and from the room's affiliations and its
 * configuration form.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceListener;
import com.sun.im.service.Message;
import com.sun.im.service.TimeoutException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.x.xdata.XDataField;
import org.jabberstudio.jso.x.xdata.XDataForm;

/**
 * A multi-user chat room. The user joins with his uid as nickname; the participants are the
 * addresses the room tells, else their nicknames. Privileges are the room's affiliations (outcast 1, member
 * 4, admin and owner 30); the default privilege is its configuration (members only 1,
 * moderated 2, else 4).
 */
class XMPPConference implements Conference {

    static final NSI OWNER_QUERY = new NSI("query", XMPPConferenceService.NS_MUC + "#owner");
    static final NSI MODERATION = new NSI("x", "sun:xmpp:moderation");
    /**
     * Indexed in step with ACCESS, which gives the privilege for each affiliation here.
     */
    private static final String[] AFFILIATIONS = { "outcast", "member", "admin", "owner" };
    private static final int NONE = 1;
    /**
     * outcast maps to NONE, member to WRITE, and both admin and owner to MANAGE; listPrivileges
     * reads affiliations through this table.
     */
    private static final int[] ACCESS = { NONE, WRITE, MANAGE, MANAGE };

    private final XMPPConferenceService _service;
    private final XMPPSession _session;
    private final String _address;
    private final boolean _public;
    private ConferenceListener _listener;
    /**
     * Non-null only while the user is in the room; several methods test it to choose between local
     * state and a query to the room.
     */
    private String _nick;
    /**
     * The nickname of a join in progress, set under this object's lock so that handle can match
     * the room's answer to it.
     */
    private String _joining;
    private Packet _joinAnswer;
    /**
     * Occupant uids and moderator nicknames, both guarded by the lock on _participants because
     * handle writes them on the reader thread.
     */
    private final Set _participants = new LinkedHashSet();
    private final Set _moderators = new LinkedHashSet();
    /**
     * True after setDefaultPrivilege has sent a moderation start and until it sends stop or the
     * user leaves.
     */
    private boolean _moderating;

    XMPPConference(XMPPConferenceService service, String address, boolean isPublic) {
        _service = service;
        _session = service._session;
        _address = address;
        _public = isPublic;
    }

    public String getDestination() {
        return _address;
    }

    public boolean isPublic() {
        return _public;
    }

    /** Sends presence to room/uid and waits for the room's answer. */
    public void join(ConferenceListener listener) throws CollaborationException {
        // The listener is replaced even when already joined, and close calls join again to get
        // back into a public room.
        _listener = listener;
        if (_nick != null) return;
        String nick = _session._jid.toBareJID().toString();
        Presence p = (Presence)_session._sdf.createPacketNode(XMPPSession.PRESENCE_NAME, Presence.class);
        p.setTo(new JID(_address + "/" + nick));
        p.add(_session._sdf.createElementNode(new NSI("x", XMPPConferenceService.NS_MUC), null));
        Packet answer;
        synchronized (this) {
            // _joining and the reset answer are set before the send, while the lock is held, so an
            // answer that comes back at once can't be missed: handle blocks on the same lock until
            // wait releases it.
            _joining = nick;
            _joinAnswer = null;
            _session.send(p);
            long end = System.currentTimeMillis() + XMPPSession.TIMEOUT;
            try {
                while (_joinAnswer == null && System.currentTimeMillis() < end) wait(1000);
            } catch (InterruptedException e) {
                throw new CollaborationException("interrupted");
            }
            answer = _joinAnswer;
            _joining = null;
        }
        // No answer before the deadline means the room never confirmed the join, so _nick stays
        // null.
        if (answer == null) throw new TimeoutException("no answer from " + _address);
        if (Packet.ERROR.equals(answer.getType())) throw XMPPSession.toException(answer);
        _nick = nick;
    }

    public void leave() throws CollaborationException {
        if (_nick == null) return;
        Presence p = (Presence)_session._sdf.createPacketNode(XMPPSession.PRESENCE_NAME, Presence.class);
        p.setTo(new JID(_address + "/" + _nick));
        p.setType(Presence.UNAVAILABLE);
        // Local state is cleared before the unavailable presence goes out, so a later join starts
        // from an empty occupant list.
        _nick = null;
        _moderating = false;
        synchronized (_participants) {
            _participants.clear();
            _moderators.clear();
        }
        _session.send(p);
    }

    /** A public room is destroyed (the owner must be in it); a private one is left. */
    public void close() throws CollaborationException {
        if (!_public) {
            leave();
            return;
        }
        // Destroying needs the owner inside the room, hence the join first.
        join(_listener);
        StreamElement q = _session._sdf.createElementNode(OWNER_QUERY, null);
        q.addElement("destroy");
        _session.request(_session.iq(InfoQuery.SET, _address, q));
        _nick = null;
        // Once forgotten, a later conference call for this address builds a new object.
        _service.forget(this);
    }

    /** The uids present: those seen in the room, or when not in it, the room's items. */
    public Collection getParticipants() throws CollaborationException {
        if (_nick != null) {
            synchronized (_participants) {
                return new ArrayList(_participants);
            }
        }
        StreamElement q = _session._sdf.createElementNode(new NSI("query", XMPPSession.NS_DISCO_ITEMS), null);
        List l = new ArrayList();
        StreamElement r = _session.request(_session.iq(InfoQuery.GET, _address, q)).getFirstElement("query");
        for (Iterator i = r.listElements("item").iterator(); i.hasNext(); ) {
            StreamElement item = (StreamElement)i.next();
            String jid = item.getAttributeValue("jid");
            l.add(jid != null && jid.indexOf('/') > 0 ? jid.substring(jid.indexOf('/') + 1) : item.getAttributeValue("name"));
        }
        return l;
    }

    public Map listPrivileges() throws CollaborationException {
        StreamElement q = _session._sdf.createElementNode(OWNER_QUERY, null);
        // One query asks for all four affiliation lists together.
        for (int i = 0; i < AFFILIATIONS.length; i++) q.addElement("item").setAttributeValue("affiliation", AFFILIATIONS[i]);
        StreamElement r = _session.request(_session.iq(InfoQuery.GET, _address, q)).getFirstElement("query");
        Map m = new HashMap();
        for (Iterator i = r.listElements("item").iterator(); i.hasNext(); ) {
            StreamElement item = (StreamElement)i.next();
            for (int a = 0; a < AFFILIATIONS.length; a++) {
                // Items with any other affiliation are left out of the map; keys are decoded
                // addresses such as "node@domain".
                if (AFFILIATIONS[a].equals(item.getAttributeValue("affiliation")))
                    m.put(JIDUtil.decodedJID(new JID(item.getAttributeValue("jid"))), Integer.valueOf(ACCESS[a]));
            }
        }
        return m;
    }

    /** Replaces the room's affiliations; the user stays owner unless the map says otherwise. */
    public void setPrivileges(Map privileges) throws CollaborationException {
        StreamElement q = _session._sdf.createElementNode(OWNER_QUERY, null);
        String self = _session._jid.toBareJID().toString();
        // Without this item the replacement list could drop the user's own owner affiliation.
        if (!privileges.containsKey(self)) {
            StreamElement item = q.addElement("item");
            item.setAttributeValue("jid", self);
            item.setAttributeValue("affiliation", "owner");
        }
        for (Iterator i = privileges.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry)i.next();
            int access = ((Integer)e.getValue()).intValue();
            // Checked in order: 14 and above becomes owner, then WRITE and above becomes member,
            // and exactly NONE becomes outcast. Any other value matches none of the three and is
            // left out of the query.
            String aff = access >= 14 ? "owner" : access >= WRITE ? "member" : access == NONE ? "outcast" : null;
            if (aff == null) continue;
            StreamElement item = q.addElement("item");
            item.setAttributeValue("jid", JIDUtil.encodedJID((String)e.getKey()).toString());
            item.setAttributeValue("affiliation", aff);
        }
        _session.request(_session.iq(InfoQuery.SET, _address, q));
    }

    public int getDefaultPrivilege() throws CollaborationException {
        StreamElement r = _session.request(_session.iq(InfoQuery.GET, _address,
                _session._sdf.createElementNode(OWNER_QUERY, null))).getFirstElement("query");
        XDataForm form = r == null ? null : (XDataForm)r.getFirstElement(XDataForm.NAME);
        // Members-only is checked first, so a room that is both members-only and moderated reports
        // NONE; a missing form reports WRITE.
        if (form != null && "1".equals(form.getFieldValue("muc#roomconfig_membersonly"))) return NONE;
        if (form != null && "1".equals(form.getFieldValue("muc#roomconfig_moderatedroom"))) return READ;
        return WRITE;
    }

    /** Made moderated (READ) while in the room, the user becomes its moderator, until it is opened again. */
    public void setDefaultPrivilege(int access) throws CollaborationException {
        configure(access);
        // A start or stop is sent only while the user is in the room. Example: READ while joined
        // sends start and sets _moderating. WRITE after that sends stop. WRITE when not moderating
        // returns here without sending.
        if (_nick == null || (access != READ && !_moderating)) return;
        _moderating = access == READ;
        Presence p = (Presence)_session._sdf.createPacketNode(XMPPSession.PRESENCE_NAME, Presence.class);
        p.setTo(new JID(_address + "/" + _nick));
        p.add(_session._sdf.createElementNode(new NSI(_moderating ? "start" : "stop", "sun:xmpp:moderation"), null));
        _session.send(p);
    }

    /** Submits the room configuration: persistent when public, access as members only / moderated. */
    void configure(int access) throws CollaborationException {
        XDataForm form = (XDataForm)_session._sdf.createElementNode(XDataForm.NAME, XDataForm.class);
        form.setType(XDataForm.SUBMIT);
        form.addField("FORM_TYPE", XDataField.HIDDEN).setValue(XMPPConferenceService.NS_MUC + "#roomconfig");
        form.addField("muc#roomconfig_persistentroom", XDataField.BOOLEAN).setValue(_public ? "1" : "0");
        // NONE or anything below it closes the room to non-members; only exactly READ makes it
        // moderated.
        form.addField("muc#roomconfig_membersonly", XDataField.BOOLEAN).setValue(access <= NONE ? "1" : "0");
        form.addField("muc#roomconfig_moderatedroom", XDataField.BOOLEAN).setValue(access == READ ? "1" : "0");
        form.addField("muc#roomconfig_changesubject", XDataField.BOOLEAN).setValue("0");
        StreamElement q = _session._sdf.createElementNode(OWNER_QUERY, null);
        q.add(form);
        _session.request(_session.iq(InfoQuery.SET, _address, q));
    }

    public Message createMessage() {
        XMPPMessage m = new XMPPMessage(_session);
        // Links the message to this room.
        m._conference = this;
        return m;
    }

    /** A groupchat message to the room. */
    public void addMessage(Message message) throws CollaborationException {
        org.jabberstudio.jso.Message m = ((XMPPMessage)message).toPacket(_address);
        m.setType(org.jabberstudio.jso.Message.GROUPCHAT);
        // The attachment streams go out before the groupchat message because send adds to m the
        // <attach> element that names them.
        _session._attachments.send(_address, true, (XMPPMessage)message, m);
        _session.send(m);
    }

    public void invite(String uid, String reason) throws CollaborationException {
        org.jabberstudio.jso.Message m = XMPPMessage.newPacket(_session._sdf);
        m.setTo(new JID(_address));
        StreamElement x = _session._sdf.createElementNode(XMPPConferenceService.MUC_USER, null);
        StreamElement invite = x.addElement("invite");
        // The invitation goes to the room, which passes it on to uid.
        invite.setAttributeValue("to", uid);
        if (reason != null) invite.addElement("reason").addText(reason);
        m.add(x);
        _session.send(m);
    }

    /** Presence and messages from the room, read on the session's reader thread. */
    boolean handle(Packet p) throws CollaborationException {
        // The resource of a room address is the occupant's nickname; it is null when the packet
        // comes from the bare room.
        final String nick = p.getFrom().getResource();
        final ConferenceListener l = _listener;
        if (p instanceof Presence) {
            final boolean left = Presence.UNAVAILABLE.equals(p.getType());
            boolean changed = false;
            // the occupant's uid is the address the room tells, else the nickname
            StreamElement x = p.getFirstElement(XMPPConferenceService.MUC_USER), item = x == null ? null : x.getFirstElement("item");
            String jid = item == null ? null : item.getAttributeValue("jid");
            final String uid = jid != null ? new JID(jid).toBareJID().toString() : nick;
            if (nick != null && !Packet.ERROR.equals(p.getType())) {
                synchronized (_participants) {
                    // changed is true only when the set really changed, so a repeated presence
                    // from someone already present fires no second join event.
                    changed = left ? _participants.remove(uid) : _participants.add(uid);
                    // Moderators are kept by nickname, while occupants are kept by uid.
                    if (!left && item != null && "moderator".equals(item.getAttributeValue("role"))) _moderators.add(nick);
                    else _moderators.remove(nick);
                }
            }
            // after the participants, so that join returns with the user among them
            synchronized (this) {
                // a refused join may come from the bare room
                if ((nick != null ? nick.equals(_joining) : _joining != null && Packet.ERROR.equals(p.getType()))
                        && (p.getType() == null || Packet.ERROR.equals(p.getType()))) {
                    _joinAnswer = p;
                    notifyAll();
                }
            }
            // Bare-room packets and errors end here, after any join answer has been taken.
            if (nick == null || Packet.ERROR.equals(p.getType())) return true;
            // The room saying the user's own nickname left means the user is out, so later calls
            // query the room instead of the local sets.
            if (left && nick.equals(_nick)) _nick = null;
            if (changed && l != null) {
                _session.deliver(new Runnable() {
                    public void run() {
                        if (left) l.onUserLeft(XMPPConference.this, uid);
                        else l.onUserJoined(XMPPConference.this, uid);
                    }
                });
            }
        } else if (p instanceof org.jabberstudio.jso.Message && !Packet.ERROR.equals(p.getType())) {
            org.jabberstudio.jso.Message m = (org.jabberstudio.jso.Message)p;
            // A message with neither body nor subject gives no event.
            if (!m.hasBody() && !m.hasSubject()) return true;
            final XMPPMessage msg = new XMPPMessage(_session._sdf, m);
            msg._session = _session;
            msg._conference = this;
            msg._originator = nick != null ? nick : _address;
            _session._attachments.addParts(m, msg);
            StreamElement mod = p.getFirstElement(MODERATION);
            StreamElement orig = mod == null ? null : mod.getFirstElement("originator");
            // Another originator is accepted only when the message comes from the bare room or
            // from a nickname seen as moderator.
            if (orig != null && orig.getAttributeValue("from") != null && (nick == null || isModerator(nick)))
                msg._originator = new JID(orig.getAttributeValue("from")).toBareJID().toString();
            // a visitor's message submitted to the moderator goes to the service's listener, from room/nick
            StreamElement action = mod == null ? null : mod.getFirstElement("action");
            final ConferenceListener sl = _service._listener;
            if (action != null && "submit".equals(action.getAttributeValue("type"))) {
                // A submitted message keeps the full room/nick address as originator.
                msg._originator = p.getFrom().toString();
                if (sl != null) _session.deliver(new Runnable() {
                    public void run() {
                        sl.onMessageAdded(XMPPConference.this, msg);
                    }
                });
            } else if (l != null) _session.deliver(new Runnable() {
                public void run() {
                    l.onMessageAdded(XMPPConference.this, msg);
                }
            });
        }
        // Every packet for a known room counts as handled, even when it gives no event.
        return true;
    }

    private boolean isModerator(String nick) {
        synchronized (_participants) {
            return _moderators.contains(nick);
        }
    }

    public boolean equals(Object o) {
        // Equal to any Conference with the same destination, matching hashCode.
        return (o instanceof Conference) && _address.equals(((Conference)o).getDestination());
    }

    public int hashCode() {
        return _address.hashCode();
    }

    public String toString() {
        return new JID(_address).getNode();
    }
}
