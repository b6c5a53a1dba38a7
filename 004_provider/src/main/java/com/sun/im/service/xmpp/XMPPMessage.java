/*
 * Wraps one jso message packet as a collaboration message: _packet holds headers and extra
 * elements, and the inherited part fields hold the body text and content type. A message is either
 * built from a received packet or created empty for a session. toPacket() turns it into a packet
 * for each recipient by writing the current body and content-type element into a copy. Recipients,
 * originator, expiration and extra parts are kept only in this object and are not written by
 * toPacket(). Replies and moderation answers go back through the conference or session the message
 * is attached to.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.Conference;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;

/**
 * A message over an XMPP &lt;message&gt;: the body is the content of the message itself (its
 * first part), "subject" and "thread" are headers, any other header is an attribute. A content
 * type other than text/plain (e.g. text/calendar) travels as &lt;x xmlns="sun:xmpp:content"
 * type="..."/&gt;.
 */
public class XMPPMessage extends XMPPMessagePart implements Message {

    static final NSI CONTENT_TYPE = new NSI("x", "sun:xmpp:content");

    /**
     * Set for messages created for a session or attached to one later; a message built by the
     * public constructor has none, and sendReply() and sendStatus() then cannot send.
     */
    XMPPSession _session;
    /**
     * When set, sendReply() posts to this conference instead of to the originator.
     */
    Conference _conference;
    StreamDataFactory _sdf;
    /**
     * The template packet: headers are read from it and written to it, and toPacket() copies it.
     */
    org.jabberstudio.jso.Message _packet;
    String _messageId;
    String _originator;
    private Date _expires;
    private List _recipients = new ArrayList();
    private List _parts = new ArrayList();

    /** Wraps a message that was received (or, in the server, routed). */
    public XMPPMessage(StreamDataFactory sdf, org.jabberstudio.jso.Message message) throws CollaborationException {
        _sdf = sdf;
        _packet = message;
        setContent(message.getBody());
        StreamElement ct = message.getFirstElement(CONTENT_TYPE);
        // The element replaces the text/plain default only when it carries a type attribute.
        if (ct != null && ct.getAttributeValue("type") != null) _contentType = ct.getAttributeValue("type");
        _messageId = message.getID();
        if (message.getTo() != null) _recipients.add(message.getTo().toString());
        // Only the bare JID is kept, so the resource part after the slash is dropped.
        if (message.getFrom() != null) _originator = message.getFrom().toBareJID().toString();
    }

    /** A new message to be sent through the session. */
    XMPPMessage(XMPPSession session) {
        _session = session;
        _sdf = session._sdf;
        _packet = newPacket(_sdf);
    }

    static org.jabberstudio.jso.Message newPacket(StreamDataFactory sdf) {
        return (org.jabberstudio.jso.Message)sdf.createPacketNode(XMPPSession.MESSAGE_NAME, org.jabberstudio.jso.Message.class);
    }

    /** The packet to send to one recipient (null: no to). */
    org.jabberstudio.jso.Message toPacket(String to) throws CollaborationException {
        // Copying leaves the template untouched, so the method can be called once for each
        // recipient.
        org.jabberstudio.jso.Message m = (org.jabberstudio.jso.Message)_packet.copy();
        m.setTo(to == null ? null : new JID(to));
        m.setBody(getContent());
        // Any content-type element from the template is removed first, so the packet carries at
        // most one, and none when the type is text/plain or null.
        for (Iterator i = m.listElements(CONTENT_TYPE).iterator(); i.hasNext(); ) m.remove((StreamElement)i.next());
        if (_contentType != null && !"text/plain".equals(_contentType)) {
            StreamElement x = _sdf.createElementNode(CONTENT_TYPE, null);
            x.setAttributeValue("type", _contentType);
            m.add(x);
        }
        return m;
    }

    public String getHeader(String name) {
        if ("subject".equalsIgnoreCase(name)) return _packet.getSubject();
        if ("thread".equalsIgnoreCase(name)) return _packet.getThread();
        // Any other name is read and written as an attribute of the packet element, e.g. "type".
        return _packet.getAttributeValue(name);
    }

    public void setHeader(String name, String value) throws CollaborationException {
        if ("subject".equalsIgnoreCase(name)) _packet.setSubject(value);
        else if ("thread".equalsIgnoreCase(name)) _packet.setThread(value);
        else _packet.setAttributeValue(name, value);
    }

    public String getOriginator() {
        return _originator;
    }

    public void setOriginator(String originator) throws CollaborationException {
        _originator = originator;
    }

    public String getMessageId() {
        return _messageId;
    }

    public Date getExpirationDate() {
        return _expires;
    }

    public void setExpirationDate(Date expireAt) throws CollaborationException {
        _expires = expireAt;
    }

    public String[] getRecipients() throws CollaborationException {
        return (String[])_recipients.toArray(new String[_recipients.size()]);
    }

    public void addRecipient(String destination) throws CollaborationException {
        _recipients.add(destination);
    }

    public void removeRecipient(String destination) throws CollaborationException {
        _recipients.remove(destination);
    }

    public MessagePart[] getParts() {
        // Index 0 is always this message itself; with two added parts the array has three entries.
        MessagePart[] p = new MessagePart[_parts.size() + 1];
        p[0] = this;
        for (int i = 1; i < p.length; i++) p[i] = (MessagePart)_parts.get(i - 1);
        return p;
    }

    public MessagePart newPart() throws CollaborationException {
        // The new part is not attached; addPart() must be called before it appears in getParts().
        return new XMPPMessagePart();
    }

    public void addPart(MessagePart part) throws CollaborationException {
        _parts.add(part);
    }

    public void removePart(MessagePart part) throws CollaborationException {
        _parts.remove(part);
    }

    /** Posts the reply where this message came from: the conference, or the originator. */
    public void sendReply(Message message) throws CollaborationException {
        // A conference takes the reply as a new message of its own; otherwise the reply is
        // addressed to the originator's bare JID and sent through the session.
        if (_conference != null) {
            _conference.addMessage(message);
        } else if (_session != null) {
            message.addRecipient(_originator);
            _session.getNotificationServiceImpl().sendMessage(message);
        } else {
            throw new CollaborationException("no session");
        }
    }

    /** A moderator's answer to a moderated message: back to the room/nick it came from, with the action. */
    public void sendStatus(int status) throws CollaborationException {
        // Only a message that carries the moderation element can be answered, and only when a
        // session exists to send the answer.
        if (_session == null || _packet.getFirstElement(XMPPConference.MODERATION) == null)
            throw new CollaborationException("delivery status is not supported");
        org.jabberstudio.jso.Message m = toPacket(_originator);
        // Clearing from keeps the sender address copied from the received packet off the outgoing
        // one.
        m.setFrom(null);
        StreamElement x = m.getFirstElement(XMPPConference.MODERATION);
        // The moderation element is emptied and given a single action: ACCEPTED yields "accepted",
        // and every other status yields "rejected".
        x.clear();
        x.addElement("action").setAttributeValue("type", status == ACCEPTED ? "accepted" : "rejected");
        _session.send(m);
    }

    public String toString() {
        // Reads only the text field, so content set as bytes prints as an empty string.
        return _content != null ? _content : "";
    }
}
