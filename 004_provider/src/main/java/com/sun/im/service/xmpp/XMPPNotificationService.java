/*
 * Sends and receives plain one-to-one messages. sendMessage turns an XMPPMessage into one packet
 * per recipient, each preceded by its attachments. handle turns inbound message packets into
 * XMPPMessage objects for the single listener set by initialize. Listener calls are handed to the
 * session's deliver() rather than made on the thread that called handle.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.Message;
import com.sun.im.service.NotificationListener;
import com.sun.im.service.NotificationService;

import org.jabberstudio.jso.Packet;

/**
 * Plain messages (alerts, notifications) to and from single users.
 */
class XMPPNotificationService implements NotificationService {

    private final XMPPSession _session;
    private NotificationListener _listener;

    XMPPNotificationService(XMPPSession session) {
        _session = session;
    }

    public void initialize(NotificationListener listener) {
        _listener = listener;
    }

    public Message createMessage() {
        return new XMPPMessage(_session);
    }

    /** One &lt;message&gt; per recipient, its attachments ahead of it. */
    public void sendMessage(Message message) throws CollaborationException {
        XMPPMessage m = (XMPPMessage)message;
        String[] to = m.getRecipients();
        // An empty recipient list fails before anything is sent. With several recipients, a
        // failure part way through leaves the earlier messages already sent.
        if (to.length == 0) throw new CollaborationException("message without recipient");
        for (int i = 0; i < to.length; i++) {
            org.jabberstudio.jso.Message p = m.toPacket(to[i]);
            _session._attachments.send(to[i], false, m, p);
            _session.send(p);
        }
    }

    /** A message with a subject or a body goes to the listener. */
    void handle(Packet p) throws CollaborationException {
        org.jabberstudio.jso.Message m = (org.jabberstudio.jso.Message)p;
        // Error packets and messages with neither subject nor body are dropped, as is everything
        // that arrives before initialize sets a listener.
        if (_listener == null || Packet.ERROR.equals(p.getType()) || (!m.hasBody() && !m.hasSubject())) return;
        final XMPPMessage msg = new XMPPMessage(_session._sdf, m);
        msg._session = _session;
        // Attachment parts carried by the packet are added to the message before the listener sees
        // it.
        _session._attachments.addParts(m, msg);
        // The listener is read once into a local, so the queued callback uses the listener that
        // was set when the packet arrived, even if initialize replaces it before the callback
        // runs.
        final NotificationListener l = _listener;
        _session.deliver(new Runnable() {
            public void run() {
                l.onMessage(msg);
            }
        });
    }
}
