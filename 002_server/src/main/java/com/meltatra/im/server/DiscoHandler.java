/*
 * Answers discovery queries by checking the target address in a fixed order. A registered service
 * whose JID matches the target's domain answers through its Discoverable. The bare server domain
 * answers with its own identity, features and service list, and a local user's bare JID gets an
 * account identity. Anything else gets an error. The service registry is a static,
 * insertion-ordered map shared by every handler instance and locked for each lookup and listing,
 * and a query for a user's full JID that no service claims is delivered on instead of answered.
 */
package com.meltatra.im.server;

import com.sun.im.provider.RealmException;
import com.sun.im.service.xmpp.JIDUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.x.disco.DiscoInfoQuery;
import org.jabberstudio.jso.x.disco.DiscoItemsQuery;

/**
 * Service discovery for the server and its services (disco#info, disco#items, jabber:iq:agents,
 * jabber:iq:browse). A service registered under a short key ("muc") lives at key.<domain>; one
 * registered under a JID (a component) lives at that JID.
 */
public class DiscoHandler extends AbstractHandler {

    public static final NSI NAME_AGENTS = new NSI("query", "jabber:iq:agents");
    public static final NSI NAME_BROWSE = new NSI("query", "jabber:iq:browse");
    static final String INFO_NS = "http://jabber.org/protocol/disco#info";
    static final String ITEMS_NS = "http://jabber.org/protocol/disco#items";

    private static final String[] SERVER_FEATURES = { INFO_NS, ITEMS_NS, "jabber:iq:agents", "jabber:iq:browse",
        "jabber:iq:auth", "jabber:iq:register", "jabber:iq:roster", "jabber:iq:privacy", "jabber:iq:private",
        "jabber:iq:version", "jabber:iq:time", "http://jabber.org/protocol/ibb", "http://jabber.org/protocol/si",
        "http://jabber.org/protocol/amp" };

    /**
     * One list for the client and the component dispatcher, each of which has its own handler: the
     * client dispatcher's services come first and stay; components add themselves when they connect.
     */
    private static final Map _discoverables = new LinkedHashMap();

    /**
     * The first registration of a key wins and later ones are dropped; the map keeps registration
     * order, which is the order of every listing below.
     */
    public void addDiscoverable(String key, Discoverable d) {
        synchronized (_discoverables) { if (!_discoverables.containsKey(key)) _discoverables.put(key, d); }
    }

    /**
     * A key containing a dot is already a JID; otherwise it is a subdomain, so "muc" on server
     * "im.corp" becomes "muc.im.corp".
     */
    private String jidOf(String key) {
        return (key.indexOf('.') >= 0) ? key : key + "." + NMS.getName();
    }

    private Discoverable find(JID to) {
        if (to == null) return null;
        synchronized (_discoverables) {
            for (Iterator i = _discoverables.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry)i.next();
                if (jidOf((String)e.getKey()).equalsIgnoreCase(to.getDomain())) return (Discoverable)e.getValue();
            }
        }
        return null;
    }

    /**
     * A missing to address means the packet was sent to the server itself.
     */
    private boolean isServer(JID to) {
        return to == null || (!to.hasNode() && !to.hasResource() && NMS.getName().equalsIgnoreCase(to.getDomain()));
    }

    /**
     * A query to a user's full JID is for the user's client.
     */
    private boolean passedOn(StreamEndPoint session, Packet packet) {
        JID to = packet.getTo();
        // Bare JIDs, JIDs without a node and addresses inside a service stay here, so a user's
        // bare JID is answered by the server.
        if (to == null || !to.hasNode() || !to.hasResource() || find(to) != null) return false;
        deliver(session, packet);
        return true;
    }

    private void error(StreamEndPoint session, Packet packet, PacketError.Type type) {
        // Only an auth error maps to the forbidden condition; every other type is sent as
        // item-not-found.
        session.sendError(packet, type, PacketError.AUTH.equals(type) ? "forbidden" : "item-not-found", null);
    }

    public void processInfoQuery(StreamEndPoint session, Packet packet) {
        if (!session.validate(packet) || passedOn(session, packet)) return;
        JID to = packet.getTo();
        // The requested node is echoed on the answer, and any node asked of the server or of a
        // user makes the query fail with cancel.
        String node = packet.getFirstElement("query").getAttributeValue("node");
        DiscoInfoQuery q = (DiscoInfoQuery)session.getDataFactory().createElementNode(new NSI("query", INFO_NS), null);
        if (node != null) q.setAttributeValue("node", node);
        PacketError.Type err = null;
        Discoverable d = find(to);
        if (d != null) {
            err = d.fillInfo(q, to, node, session);
        } else if (isServer(to) && node == null) {
            q.addIdentity("server", "im", "Instant Messaging Server");
            for (int i = 0; i < SERVER_FEATURES.length; i++) q.addFeature(SERVER_FEATURES[i]);
        } else if (to != null && to.hasNode() && node == null && isLocalUser(to)) {
            // The identity is named by the user part of the address; the user must exist in the
            // realm and belong to this server.
            q.addIdentity("account", "registered", to.getNode());
        } else {
            err = PacketError.CANCEL;
        }
        if (err != null) error(session, packet, err);
        else session.sendResult(packet, q, to, packet.getFrom());
    }

    public void processItemsQuery(StreamEndPoint session, Packet packet) {
        if (!session.validate(packet) || passedOn(session, packet)) return;
        JID to = packet.getTo();
        String node = packet.getFirstElement("query").getAttributeValue("node");
        DiscoItemsQuery q = (DiscoItemsQuery)session.getDataFactory().createElementNode(new NSI("query", ITEMS_NS), null);
        if (node != null) q.setAttributeValue("node", node);
        PacketError.Type err = null;
        Discoverable d = find(to);
        if (d != null) {
            err = d.fillItems(q, to, node, session);
        } else if (isServer(to) && node == null) {
            // Each registered service becomes one item, named by its Discoverable and addressed by
            // its derived JID.
            synchronized (_discoverables) {
                for (Iterator i = _discoverables.entrySet().iterator(); i.hasNext();) {
                    Map.Entry e = (Map.Entry)i.next();
                    StreamElement item = q.addElement("item");
                    item.setAttributeValue("jid", jidOf((String)e.getKey()));
                    item.setAttributeValue("name", ((Discoverable)e.getValue()).getName());
                }
            }
        } else if (to != null && !to.hasNode() && to.hasResource() && node == null && NMS.getName().equalsIgnoreCase(to.getDomain())) {
            err = fillGroupItems(q, to, session);
        } else if (!(to != null && to.hasNode() && node == null && isLocalUser(to))) {
            err = PacketError.CANCEL;
        }
        if (err != null) error(session, packet, err);
        else session.sendResult(packet, q, to, packet.getFrom());
    }

    /**
     * A server group, "domain/group id" as the user search gives it: its members.
     */
    private PacketError.Type fillGroupItems(DiscoItemsQuery q, JID to, StreamEndPoint session) {
        try {
            // The resource is decoded before the lookup, and the group is looked up on behalf of
            // the asking user.
            NMSGroup g = RealmManager.getGroup(session.getUser(), JIDUtil.decodedResource(to), false);
            IMPrincipal[] m = (g == null) ? new IMPrincipal[0] : g.getMembers();
            for (int i = 0; i < m.length; i++) {
                StreamElement item = q.addElement("item");
                item.setAttributeValue("jid", m[i].getJID().toString());
                item.setAttributeValue("name", m[i].getDisplayName());
            }
            // A missing group and a realm failure both end as cancel, which the caller sends as
            // item-not-found; members are added only when the group exists.
            return (g == null) ? PacketError.CANCEL : null;
        } catch (RealmException e) {
            return PacketError.CANCEL;
        }
    }

    public void processAgentInfoRequest(StreamEndPoint session, Packet packet) {
        if (!session.validate(packet)) return;
        StreamElement q = session.getDataFactory().createElementNode(NAME_AGENTS, null);
        // A target that matches a service limits the list to that one; any other target, even an
        // unknown one, lists every service, and the result of fillAgentInfo is not checked.
        Discoverable only = find(packet.getTo());
        synchronized (_discoverables) {
            for (Iterator i = _discoverables.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry)i.next();
                Discoverable d = (Discoverable)e.getValue();
                if (only != null && only != d) continue;
                StreamElement agent = q.addElement("agent");
                agent.setAttributeValue("jid", jidOf((String)e.getKey()));
                agent.addElement("name").addText(d.getName());
                d.fillAgentInfo(agent, session);
            }
        }
        session.sendResult(packet, q, packet.getTo(), packet.getFrom());
    }

    public void processBrowseRequest(StreamEndPoint session, Packet packet) {
        if (!session.validate(packet)) return;
        JID to = packet.getTo();
        StreamElement q = session.getDataFactory().createElementNode(NAME_BROWSE, null);
        Discoverable only = find(to);
        // For one service the answer carries the target address as given and its browse error is
        // sent back; in the server listing each service's browse result is ignored.
        if (only != null) {
            describe(q, to.toString(), only);
            PacketError.Type err = only.fillBrowseInfo(to, q, session);
            if (err != null) {
                error(session, packet, err);
                return;
            }
        } else if (isServer(to)) {
            q.setAttributeValue("jid", NMS.getName());
            q.setAttributeValue("category", "service");
            q.setAttributeValue("type", "jabber");
            q.setAttributeValue("name", "Instant Messaging Server");
            synchronized (_discoverables) {
                for (Iterator i = _discoverables.entrySet().iterator(); i.hasNext();) {
                    Map.Entry e = (Map.Entry)i.next();
                    Discoverable d = (Discoverable)e.getValue();
                    StreamElement item = q.addElement("item");
                    describe(item, jidOf((String)e.getKey()), d);
                    // Each service fills its own item, addressed by its derived JID rather than by
                    // the query's target.
                    d.fillBrowseInfo(new JID(jidOf((String)e.getKey())), item, session);
                }
            }
        } else {
            error(session, packet, PacketError.CANCEL);
            return;
        }
        session.sendResult(packet, q, to, packet.getFrom());
    }

    private void describe(StreamElement e, String jid, Discoverable d) {
        e.setAttributeValue("jid", jid);
        e.setAttributeValue("category", d.getCategory());
        e.setAttributeValue("type", d.getType());
        e.setAttributeValue("name", d.getName());
        String[] ns = d.getNamespaces();
        // A null namespace array adds no ns elements.
        for (int i = 0; ns != null && i < ns.length; i++) e.addElement("ns").addText(ns[i]);
    }

    private boolean isLocalUser(JID to) {
        try {
            // A realm failure counts as no such user, so the query falls through to the cancel
            // branch.
            return NMS.getName().equalsIgnoreCase(to.getDomain()) && RealmManager.getUser(to.toBareJID().toString()) != null;
        } catch (RealmException e) {
            return false;
        }
    }
}
