package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.ConferenceListener;
import com.sun.im.service.InviteMessage;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.StreamElement;

/**
 * An invitation from a room; the originator is the inviting user, the content the reason.
 */
class XMPPInviteMessage extends XMPPMessage implements InviteMessage {

    XMPPInviteMessage(XMPPSession session, Message invite, XMPPConference conference) throws CollaborationException {
        super(session._sdf, invite);
        _session = session;
        _conference = conference;
    }

    public void accept(ConferenceListener listener) throws CollaborationException {
        _conference.join(listener);
    }

    /** A muc#user &lt;decline&gt; through the room to the inviting user. */
    public void decline(String reason) throws CollaborationException {
        Message m = newPacket(_sdf);
        m.setTo(new JID(_conference.getDestination()));
        StreamElement x = _sdf.createElementNode(XMPPConferenceService.MUC_USER, null);
        StreamElement d = x.addElement("decline");
        d.setAttributeValue("to", _originator);
        if (reason != null) d.addElement("reason").addText(reason);
        m.add(x);
        _session.send(m);
    }
}
