/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jabberstudio.jso.dialback.DialbackResult;
import org.jabberstudio.jso.dialback.DialbackVerify;
import org.jabberstudio.jso.sasl.SASLPacket;
import org.jabberstudio.jso.tls.StartTLSPacket;
import org.jabberstudio.jso.x.core.*;
import org.jabberstudio.jso.x.disco.*;
import org.jabberstudio.jso.x.info.VersionQuery;
import org.jabberstudio.jso.x.muc.MUCUserQuery;
import org.jabberstudio.jso.x.pubsub.*;
import org.jabberstudio.jso.x.si.SIQuery;
import org.jabberstudio.jso.x.sift.FileTransferProfile;
import org.jabberstudio.jso.x.xdata.*;

/** Builds typed elements; the class of an element follows from its name and namespace. */
public class StreamDataFactory {
    static final int ELEMENT = 0, PACKET = 1, EXTENSION = 2, IMPORTED = 3;
    static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl", TLS = "urn:ietf:params:xml:ns:xmpp-tls",
            DIALBACK = "jabber:server:dialback", STREAMS_ERR = "urn:ietf:params:xml:ns:xmpp-streams";
    private static final List<String> STANZA_NS = Arrays.asList(null, "jabber:client", "jabber:server",
            "jabber:component:accept", "jabber:component:connect");
    private static final Map<String, Class<?>> TYPES = new HashMap<>();

    private static void reg(String ns, String name, Class<?> c) { TYPES.put(name + " " + ns, c); }

    static {
        for (String ns : STANZA_NS) reg(ns, "error", PacketError.class);
        reg("jabber:iq:roster", "query", RosterQuery.class);
        reg("jabber:iq:roster", "item", RosterItem.class);
        reg("jabber:iq:privacy", "query", PrivacyQuery.class);
        reg("jabber:iq:privacy", "list", PrivacyList.class);
        reg("jabber:iq:auth", "query", AuthQuery.class);
        reg("urn:ietf:params:xml:ns:xmpp-bind", "bind", BindQuery.class);
        reg("jabber:iq:version", "query", VersionQuery.class);
        reg("http://jabber.org/protocol/disco#info", "query", DiscoInfoQuery.class);
        reg("http://jabber.org/protocol/disco#info", "identity", DiscoIdentity.class);
        reg("http://jabber.org/protocol/disco#items", "query", DiscoItemsQuery.class);
        reg("jabber:x:data", "x", XDataForm.class);
        reg("jabber:x:data", "field", XDataField.class);
        reg("http://jabber.org/protocol/muc#user", "x", MUCUserQuery.class);
        for (String ns : new String[] {"http://jabber.org/protocol/pubsub", "http://jabber.org/protocol/pubsub#owner"}) {
            reg(ns, "pubsub", PubSubQuery.class);
            reg(ns, "entity", PubSubEntityElement.class);
            reg(ns, "affiliations", EntityContainer.class);
        }
        reg("http://jabber.org/protocol/pubsub#event", "event", PubSubEvent.class);
        reg("http://jabber.org/protocol/pubsub#event", "items", PubSubItems.class);
        reg("http://jabber.org/protocol/si", "si", SIQuery.class);
        reg("http://jabber.org/protocol/si/profile/file-transfer", "file", FileTransferProfile.class);
    }

    /** The class for a name: an explicit concrete class wins, otherwise the table, otherwise a generic one. */
    static Class<?> classFor(String name, String ns, String ens, Class<?> c, int kind) {
        if (c != null && !c.isInterface() && !Modifier.isAbstract(c.getModifiers())) return c;
        if (kind == PACKET || kind == IMPORTED) {
            if (STANZA_NS.contains(ens)) {
                if ("iq".equals(name)) return InfoQuery.class;
                if ("message".equals(name)) return Message.class;
                if ("presence".equals(name)) return Presence.class;
            }
            if (DIALBACK.equals(ens) && "result".equals(name)) return DialbackResult.class;
            if (DIALBACK.equals(ens) && "verify".equals(name)) return DialbackVerify.class;
            if (SASL.equals(ens)) return SASLPacket.class;
            if (TLS.equals(ens)) return StartTLSPacket.class;
            if (kind == PACKET) return Packet.class;
        }
        Class<?> t = TYPES.get(name + " " + ens);
        if (kind == EXTENSION) return t != null && Extension.class.isAssignableFrom(t) ? t : Extension.class;
        if (t != null) return t;
        return ns != null ? Extension.class : StreamElement.class;
    }

    /** A new element; ns is its own namespace (null: inherited), ens the effective one used for the type. */
    static StreamElement make(String name, String ns, String ens, Class<?> c, int kind) {
        StreamElement e = instance(classFor(name, ns, ns != null ? ns : ens, c, kind));
        e.nsi = new NSI(name, ns);
        return e;
    }

    static StreamElement instance(Class<?> c) {
        try {
            Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            return (StreamElement) k.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + c.getName(), e);
        }
    }

    public Packet createPacketNode(NSI name) { return createPacketNode(name, null); }

    public Packet createPacketNode(NSI name, Class cls) { return (Packet) make(name.name, name.ns, name.ns, cls, PACKET); }

    public StreamElement createElementNode(NSI name) { return createElementNode(name, null); }

    public StreamElement createElementNode(NSI name, Class cls) { return make(name.name, name.ns, name.ns, cls, ELEMENT); }

    public Extension createExtensionNode(NSI name) { return createExtensionNode(name, null); }

    public Extension createExtensionNode(NSI name, Class cls) { return (Extension) make(name.name, name.ns, name.ns, cls, EXTENSION); }

    public PacketError createPacketError(PacketError.Type type, String condition) {
        PacketError e = (PacketError) make("error", null, null, PacketError.class, ELEMENT);
        if (type != null) e.setAttributeValue("type", type.toString());
        if (condition != null) e.add(make(condition, PacketError.STANZAS, PacketError.STANZAS, null, ELEMENT));
        return e;
    }

    public StreamError createStreamError(String condition) {
        StreamError e = (StreamError) make("error", StreamContext.STREAMS, StreamContext.STREAMS, StreamError.class, ELEMENT);
        e.prefix = "stream";
        if (condition != null) e.add(make(condition, STREAMS_ERR, STREAMS_ERR, null, ELEMENT));
        return e;
    }

    public NSI createNSI(String localName, String nsUri) { return new NSI(localName, nsUri); }

    public StreamText createText(String text) { return new StreamText(text); }
}
