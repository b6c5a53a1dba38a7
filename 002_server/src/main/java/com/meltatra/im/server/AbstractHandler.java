/*
 * Base class that packet handlers share for XML parsing, recipient lookup and delivery. getUser
 * resolves a recipient JID, first through remote sessions (server-to-server or other remote
 * endpoints) and then through the local realm. Every public deliver overload resolves the
 * recipient or takes one given, then ends in the private five-argument deliver. Each failure
 * becomes an error stanza sent back on the sender's stream s, and a monitor transaction is
 * attached when one is given. Each handler also holds the process-wide archive dispatcher.
 */
package com.meltatra.im.server;

import com.sun.im.provider.RealmException;
import com.sun.im.service.util.Worker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamException;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Base of the packet handlers: user lookup, delivery and XML parsing.
 */
public abstract class AbstractHandler {

    public static final NSI IQ_NAME = new NSI("iq", null);
    public static final NSI MESSAGE_NAME = new NSI("message", null);

    /**
     * Every handler instance gets the same ArchiveProviders singleton. Creating the first handler
     * loads the configured plug-ins.
     */
    ArchiveProviders _archive = ArchiveProviders.getArchiveProvider();

    public static Element parseXML(String xml) throws SAXException, IOException, ParserConfigurationException {
        // The string is encoded as UTF-8 bytes, and the parser then decodes those bytes itself.
        return parseXML(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    public static Element parseXML(InputStream is) throws SAXException, IOException, ParserConfigurationException {
        // A new factory is made on every call. Namespace awareness gives elements their namespace
        // URIs, and entity references are not expanded. With the disallow-doctype-decl feature
        // set, any document that contains a DOCTYPE fails with a SAXException.
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setExpandEntityReferences(false);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(is).getDocumentElement();
    }

    /**
     * A local user, a user of a remote server or component, or null when there is none.
     */
    BaseUser getUser(JID jid) throws RealmException {
        // A JID with no node, such as a bare domain, resolves to no user.
        if (jid == null || !jid.hasNode()) return null;
        // A remote session is tried first, so a JID that it serves never reaches the local realm.
        RemoteSession rs = NMS.getRemoteSession(jid);
        if (rs instanceof S2SSession) {
            return ((S2SSession)rs).getPrincipal(jid);
        }
        if (rs != null) {
            StreamEndPoint ep = rs.getEndPoint(jid);
            return (ep != null) ? ep.getUser() : null;
        }
        // The realm is queried with the bare JID, so the resource is dropped: "alice@host/desk" is
        // looked up as "alice@host".
        return RealmManager.getUser(jid.toBareJID().toString());
    }

    /**
     * An unknown recipient gets item-not-found back to the sender. A realm failure gets
     * internal-server-error, carrying the exception's message.
     */
    void deliver(StreamEndPoint s, Packet p) {
        try {
            BaseUser u = getUser(p.getTo());
            if (u != null) {
                deliver(s, p, u, null, null);
            } else {
                s.sendError(p, PacketError.CANCEL, "item-not-found", p.getTo() + " not found");
            }
        } catch (RealmException re) {
            Log.printStackTrace(re);
            s.sendError(p, PacketError.CANCEL, "internal-server-error", re.getMessage());
        }
    }

    void deliver(StreamEndPoint s, Packet p, BaseUser u) {
        deliver(s, p, u, null, null);
    }

    void deliver(StreamEndPoint s, Packet p, BaseUser u, Worker w) {
        deliver(s, p, u, null, w);
    }

    /**
     * The same as deliver(s, p) except that the monitor transaction t travels with the delivery
     * and with any error.
     */
    void deliver(StreamEndPoint s, Packet p, MonitorTransaction t, Worker w) {
        try {
            BaseUser u = getUser(p.getTo());
            if (u != null) {
                deliver(s, p, u, t, w);
            } else {
                s.sendError(p, PacketError.CANCEL, "item-not-found", p.getTo() + " not found", t);
            }
        } catch (RealmException re) {
            Log.printStackTrace(re);
            s.sendError(p, PacketError.CANCEL, "internal-server-error", re.getMessage(), t);
        }
    }

    /**
     * An IQ request that reaches no session is answered with service-unavailable.
     */
    private void deliver(StreamEndPoint s, Packet p, BaseUser u, MonitorTransaction t, Worker w) {
        try {
            // The recipient sends with the sender's user. Only a get or set IQ triggers the error
            // when status is 2, because XMPP forbids answering an IQ result or error, and messages
            // and presence need no reply.
            int status = u.send(p, s.getUser(), t, w);
            if (status == 2 && p instanceof InfoQuery
                    && (InfoQuery.GET.equals(p.getType()) || InfoQuery.SET.equals(p.getType()))) {
                s.sendError(p, PacketError.CANCEL, "service-unavailable", p.getTo() + " is not available");
            }
        } catch (StreamException se) {
            Log.printStackTrace(se);
            // A failure while sending is reported to the sender as recipient-unavailable.
            s.sendError(p, PacketError.CANCEL, "recipient-unavailable", se.getMessage(), t);
        }
    }
}
