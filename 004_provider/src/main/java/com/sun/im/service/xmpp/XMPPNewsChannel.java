/*
 * Acts on one pubsub node through the news service. Each operation builds a pubsub child for the
 * node, sends it as an IQ, and pulls results out of the reply with XMPPNewsService.find. Posting
 * wraps a message's elements in a jabber:client message inside a new item, and reading the node's
 * items turns them back into messages attached to this channel. received() hands event items to
 * the listener set by subscribe(). Privileges map between access numbers and node affiliations in
 * both directions, and the default privilege maps to the publish and subscription models in the
 * node's configuration form.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceListener;
import com.sun.im.service.Message;
import com.sun.im.service.NewsChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.x.xdata.XDataField;
import org.jabberstudio.jso.x.xdata.XDataForm;

/**
 * A news channel, i.e. a pubsub node; its destination is the node name. Posts are items
 * holding a &lt;message&gt;. Privileges are the node's entities (outcast 1, publisher 4, owner
 * 30); the default privilege is its publish and subscription models (publishers/whitelist 1,
 * publishers/open 2, open/open 4).
 */
class XMPPNewsChannel implements NewsChannel {

    /**
     * Parallel to ACCESS: when privileges are listed, the affiliation at each index maps to the
     * access value at the same index.
     */
    private static final String[] AFFILIATIONS = { "outcast", "publisher", "owner" };
    /**
     * The access value for no access; it maps to the outcast affiliation and to the whitelist
     * subscription model.
     */
    private static final int NONE = 1;
    private static final int[] ACCESS = { NONE, WRITE, MANAGE };

    private final XMPPNewsService _service;
    private final XMPPSession _session;
    private final String _name;
    /**
     * Set by subscribe() and read by received(); unsubscribe() leaves it in place.
     */
    ConferenceListener _listener;

    XMPPNewsChannel(XMPPNewsService service, String name) {
        _service = service;
        _session = service._session;
        _name = name;
    }

    public String getDestination() {
        return _name;
    }

    public boolean isPublic() {
        return true;
    }

    public void join(ConferenceListener listener) throws CollaborationException {
        subscribe(listener);
    }

    public void leave() throws CollaborationException {
        unsubscribe();
    }

    /** Deletes the channel. */
    public void close() throws CollaborationException {
        // The node is deleted on the server before the service forgets this object, so a failed
        // request leaves it registered.
        _service.request(InfoQuery.SET, XMPPNewsService.NS_PUBSUB, "delete", _service.node(_name), null);
        _service.forget(this);
    }

    public void subscribe(ConferenceListener listener) throws CollaborationException {
        // The listener is stored before the request, so it stays set even if the request throws.
        _listener = listener;
        subscription("subscribe");
    }

    public void unsubscribe() throws CollaborationException {
        subscription("unsubscribe");
    }

    private void subscription(String op) throws CollaborationException {
        StreamElement ps = _session._sdf.createElementNode(XMPPNewsService.PUBSUB, null);
        StreamElement e = ps.addElement(op);
        e.setAttributeValue("node", _service.node(_name));
        // Subscribes the session's own JID as stored, not the bare JID that addMessage() posts
        // under.
        e.setAttributeValue("jid", _session._jid.toString());
        _session.request(_session.iq(InfoQuery.SET, _service.service(), ps));
    }

    public Collection getMessages() throws CollaborationException {
        Packet r = _service.request(InfoQuery.GET, XMPPNewsService.NS_PUBSUB, "items", _service.node(_name), null);
        List l = new ArrayList();
        // Each item element in the reply becomes a message bound to this channel and session, so
        // replies to it are posted back here.
        for (Iterator i = XMPPNewsService.find(r, "item", new ArrayList()).iterator(); i.hasNext(); ) {
            l.add(message(new XMPPNewsMessage(_session._sdf, (StreamElement)i.next())));
        }
        return l;
    }

    public void removeMessage(String messageId) throws CollaborationException {
        // Retracts one item by id; the ids are the ones addMessage() stores as message ids.
        StreamElement item = _session._sdf.createElementNode(new NSI("item", null), null);
        item.setAttributeValue("id", messageId);
        _service.request(InfoQuery.SET, XMPPNewsService.NS_PUBSUB, "retract", _service.node(_name), item);
    }

    public Message createMessage() {
        XMPPMessage m = new XMPPMessage(_session);
        // Binding the channel makes sendReply() on this message publish to this channel.
        m._conference = this;
        return m;
    }

    /** Publishes an item with a new id holding the message. */
    public void addMessage(Message message) throws CollaborationException {
        // No to address, since the message is stored in the node rather than delivered to anyone.
        org.jabberstudio.jso.Message m = ((XMPPMessage)message).toPacket(null);
        StreamElement posted = _session._sdf.createElementNode(new NSI("message", "jabber:client"), null);
        // The poster's bare JID goes on the wrapper, so readers of the item see who posted it.
        posted.setAttributeValue("from", _session._jid.toBareJID().toString());
        // Copies of every child element of the packet, such as body, subject and content type, go
        // into the wrapper; the packet's own attributes do not.
        for (Iterator i = m.listElements().iterator(); i.hasNext(); ) posted.add((StreamElement)((StreamElement)i.next()).copy());
        StreamElement item = _session._sdf.createElementNode(new NSI("item", null), null);
        // Hex of the time in milliseconds followed by hex of a random number below 0xffff, with no
        // separator; e.g. time 0x1a2 and random 0x3f give "1a23f".
        String id = Long.toHexString(System.currentTimeMillis()) + Integer.toHexString((int)(Math.random() * 0xffff));
        item.setAttributeValue("id", id);
        item.add(posted);
        // The id is recorded on the message only after the publish request returns without an
        // exception.
        _service.request(InfoQuery.SET, XMPPNewsService.NS_PUBSUB, "publish", _service.node(_name), item);
        ((XMPPMessage)message)._messageId = id;
    }

    public void invite(String uid, String reason) throws CollaborationException {
        throw new CollaborationException("news channels take no invitations");
    }

    /** The subscribers. */
    public Collection getParticipants() throws CollaborationException {
        List l = new ArrayList();
        for (Iterator i = entities().iterator(); i.hasNext(); ) {
            StreamElement e = (StreamElement)i.next();
            // Only entities whose subscription is "subscribed" count, and their jid is returned as
            // received, without the decoding that listPrivileges() applies.
            if ("subscribed".equals(e.getAttributeValue("subscription"))) l.add(e.getAttributeValue("jid"));
        }
        return l;
    }

    private List entities() throws CollaborationException {
        Packet r = _service.request(InfoQuery.GET, XMPPNewsService.NS_PUBSUB, "entities", _service.node(_name), null);
        return XMPPNewsService.find(r, "entity", new ArrayList());
    }

    public Map listPrivileges() throws CollaborationException {
        Map m = new HashMap();
        for (Iterator i = entities().iterator(); i.hasNext(); ) {
            StreamElement e = (StreamElement)i.next();
            // An entity whose affiliation is none of the three, such as "none", gets no entry.
            for (int a = 0; a < AFFILIATIONS.length; a++) {
                if (AFFILIATIONS[a].equals(e.getAttributeValue("affiliation")))
                    m.put(JIDUtil.decodedJID(new JID(e.getAttributeValue("jid"))), Integer.valueOf(ACCESS[a]));
            }
        }
        return m;
    }

    public void setPrivileges(Map privileges) throws CollaborationException {
        StreamElement ps = _session._sdf.createElementNode(XMPPNewsService.PUBSUB, null);
        StreamElement entities = ps.addElement("entities");
        entities.setAttributeValue("node", _service.node(_name));
        for (Iterator i = privileges.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry)i.next();
            int access = ((Integer)e.getValue()).intValue();
            StreamElement entity = entities.addElement("entity");
            // Keys are encoded into JID form, the reverse of the decoding in listPrivileges().
            entity.setAttributeValue("jid", JIDUtil.encodedJID((String)e.getKey()).toString());
            // Access of 14 or more becomes owner, else WRITE or more becomes publisher, exactly
            // NONE becomes outcast, and any other value gets affiliation none.
            entity.setAttributeValue("affiliation", access >= 14 ? "owner" : access >= WRITE ? "publisher"
                    : access == NONE ? "outcast" : "none");
        }
        _session.request(_session.iq(InfoQuery.SET, _service.service(), ps));
    }

    public int getDefaultPrivilege() throws CollaborationException {
        Packet r = _service.request(InfoQuery.GET, XMPPNewsService.NS_PUBSUB + "#owner", "configure", _service.node(_name), null);
        List forms = XMPPNewsService.find(r, "x", new ArrayList());
        XDataForm form = forms.isEmpty() || !(forms.get(0) instanceof XDataForm) ? null : (XDataForm)forms.get(0);
        // No form, or an open publish model, means anyone may post and is reported as WRITE;
        // otherwise a whitelist subscription model gives NONE and any other model gives READ.
        if (form == null || "open".equals(form.getFieldValue("publish_model"))) return WRITE;
        return "whitelist".equals(form.getFieldValue("subscription_model")) ? NONE : READ;
    }

    public void setDefaultPrivilege(int access) throws CollaborationException {
        XDataForm form = (XDataForm)_session._sdf.createElementNode(XDataForm.NAME, XDataForm.class);
        form.setType(XDataForm.SUBMIT);
        // WRITE or more opens publishing, and NONE or less makes subscription whitelist-only, so a
        // value between the two yields publishers-only publishing with open subscription.
        form.addField("publish_model", XDataField.TEXT_SINGLE).setValue(access >= WRITE ? "open" : "publishers");
        form.addField("subscription_model", XDataField.TEXT_SINGLE).setValue(access <= NONE ? "whitelist" : "open");
        _service.request(InfoQuery.SET, XMPPNewsService.NS_PUBSUB + "#owner", "configure", _service.node(_name), form);
    }

    private XMPPMessage message(XMPPMessage m) {
        m._session = _session;
        m._conference = this;
        return m;
    }

    /** A new item from an event. */
    void received(XMPPMessage m) {
        // The listener is read once, so a later subscribe() does not change who gets this item;
        // with no listener the item is dropped, and otherwise the call is passed to the session's
        // deliver() rather than run here.
        final ConferenceListener l = _listener;
        final XMPPMessage msg = message(m);
        if (l != null) _session.deliver(new Runnable() {
            public void run() {
                l.onMessageAdded(XMPPNewsChannel.this, msg);
            }
        });
    }

    public boolean equals(Object o) {
        // Matches any NewsChannel with the same destination, which agrees with hashCode() on the
        // name.
        return (o instanceof NewsChannel) && _name.equals(((Conference)o).getDestination());
    }

    public int hashCode() {
        return _name.hashCode();
    }

    public String toString() {
        return _name;
    }
}
