package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.MessagePart;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamElement;

/**
 * Attachments, the parts of a message after the first: each goes ahead of the message as an
 * in-band bytestream (open, base64 data, close), offered to a user first by stream initiation
 * with its file name; to a room the file element rides in the open. The message names the
 * streams in &lt;attach xmlns="sun:xmpp:attach"&gt;sid,sid&lt;/attach&gt;, and the receiver makes
 * a part of each.
 */
class XMPPAttachments {

    static final String NS_SI = "http://jabber.org/protocol/si";
    static final String NS_IBB = "http://jabber.org/protocol/ibb";
    static final String NS_FILE = NS_SI + "/profile/file-transfer";
    static final NSI ATTACH = new NSI("attach", "sun:xmpp:attach");
    static final NSI DATA = new NSI("data", NS_IBB);
    private static final int BLOCK = 4096;

    private final XMPPSession _session;
    private final Map _names = new HashMap();
    private final Map _streams = new HashMap();

    XMPPAttachments(XMPPSession session) {
        _session = session;
    }

    private StreamElement element(String name, String ns, String sid) {
        StreamElement e = _session._sdf.createElementNode(new NSI(name, ns), null);
        if (sid != null) e.setAttributeValue("sid", sid);
        return e;
    }

    /** The stream-method field of a stream initiation, offered (form) or chosen (submit). */
    private StreamElement feature(String type) {
        StreamElement feature = element("feature", "http://jabber.org/protocol/feature-neg", null);
        StreamElement x = element("x", "jabber:x:data", null);
        feature.add(x);
        x.setAttributeValue("type", type);
        StreamElement f = x.addElement("field");
        f.setAttributeValue("var", "stream-method");
        (type.equals("form") ? f.addElement("option") : f).addElement("value").addText(NS_IBB);
        return feature;
    }

    /** Sends the parts after the first to a user or a room and names them in the packet. */
    void send(String to, boolean room, XMPPMessage message, Packet packet) throws CollaborationException {
        MessagePart[] parts = message.getParts();
        StringBuffer sids = new StringBuffer();
        for (int i = 1; i < parts.length; i++) {
            String sid = "ibb" + Long.toHexString(System.nanoTime());
            byte[] b = parts[i].getBytes(null);
            StreamElement file = element("file", NS_FILE, null);
            file.setAttributeValue("name", parts[i].getContentName());
            file.setAttributeValue("size", String.valueOf(b.length));
            StreamElement open = element("open", NS_IBB, sid);
            open.setAttributeValue("block-size", String.valueOf(BLOCK));
            if (room) {
                open.add(file);
            } else {
                StreamElement si = element("si", NS_SI, null);
                si.setAttributeValue("id", sid);
                si.setAttributeValue("profile", NS_FILE);
                si.add(file);
                si.add(feature("form"));
                _session.request(_session.iq(InfoQuery.SET, to, si));
            }
            _session.request(_session.iq(InfoQuery.SET, to, open));
            for (int off = 0, seq = 0; off < b.length; off += BLOCK, seq++) {
                Message m = XMPPMessage.newPacket(_session._sdf);
                m.setTo(new JID(to));
                StreamElement d = element("data", NS_IBB, sid);
                d.setAttributeValue("seq", String.valueOf(seq));
                d.addText(Base64.getEncoder().encodeToString(Arrays.copyOfRange(b, off, Math.min(b.length, off + BLOCK))));
                m.add(d);
                _session.send(m);
            }
            _session.request(_session.iq(InfoQuery.SET, to, element("close", NS_IBB, sid)));
            sids.append(sids.length() > 0 ? "," : "").append(sid);
        }
        if (sids.length() == 0) return;
        StreamElement attach = _session._sdf.createElementNode(ATTACH, null);
        attach.addText(sids.toString());
        packet.add(attach);
    }

    /** A stream initiation, open or close; r is the result, which takes the chosen method. */
    void request(Packet p, Packet r) {
        StreamElement si = p.getFirstElement("si", NS_SI);
        StreamElement e = si != null ? si : p.getFirstElement(null, NS_IBB);
        String sid = e.getAttributeValue(si != null ? "id" : "sid");
        StreamElement file = e.getFirstElement("file");
        synchronized (_streams) {
            if (file != null) _names.put(sid, file.getAttributeValue("name"));
            if ("open".equals(e.getLocalName())) _streams.put(sid, new ByteArrayOutputStream());
        }
        if (si == null) return;
        StreamElement chosen = element("si", NS_SI, null);
        chosen.add(feature("submit"));
        r.add(chosen);
    }

    void data(Packet p) {
        StreamElement d = p.getFirstElement(DATA);
        synchronized (_streams) {
            ByteArrayOutputStream o = (ByteArrayOutputStream)_streams.get(d.getAttributeValue("sid"));
            if (o != null) o.writeBytes(Base64.getMimeDecoder().decode(d.normalizeTrimText()));
        }
    }

    /** A part for each stream the received message names. */
    void addParts(Packet p, XMPPMessage m) throws CollaborationException {
        StreamElement a = p.getFirstElement(ATTACH);
        String[] sids = a == null ? new String[0] : a.normalizeTrimText().split(",");
        for (int i = 0; i < sids.length; i++) {
            ByteArrayOutputStream o;
            String name;
            synchronized (_streams) {
                o = (ByteArrayOutputStream)_streams.remove(sids[i]);
                name = (String)_names.remove(sids[i]);
            }
            if (o == null) continue;
            XMPPMessagePart part = new XMPPMessagePart();
            part.setContent(o.toByteArray(), null);
            part.setContentName(name);
            m.addPart(part);
        }
    }
}
