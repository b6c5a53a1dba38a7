package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;

/**
 * A news item: &lt;item id=...&gt; holding the posted &lt;message&gt; (from, subject, body,
 * content type), read from a pubsub publish request, a pubsub result or an event.
 */
public class XMPPNewsMessage extends XMPPMessage {

    /** The message a pubsub publish request carries. */
    public XMPPNewsMessage(StreamDataFactory sdf, InfoQuery publish) throws CollaborationException {
        this(sdf, publish.getFirstElement("pubsub").getFirstElement("publish").getFirstElement("item"));
        if (_originator == null && publish.getFrom() != null) _originator = publish.getFrom().toBareJID().toString();
    }

    XMPPNewsMessage(StreamDataFactory sdf, StreamElement item) throws CollaborationException {
        super(sdf, toMessage(sdf, item.getFirstElement("message")));
        _messageId = item.getAttributeValue("id");
    }

    private static org.jabberstudio.jso.Message toMessage(StreamDataFactory sdf, StreamElement posted) {
        org.jabberstudio.jso.Message m = newPacket(sdf);
        if (posted != null) {
            m.setAttributeValue("from", posted.getAttributeValue("from"));
            StreamElement[] e = { posted.getFirstElement("subject"), posted.getFirstElement("body"),
                    posted.getFirstElement(CONTENT_TYPE) };
            for (int i = 0; i < e.length; i++) if (e[i] != null) m.add((StreamElement)e[i].copy());
        }
        return m;
    }
}
