/*
 * Maps news channels onto the nodes of the publish-subscribe service at pubsub.<domain>. It sends
 * create, affiliations and disco item queries through the session and caches one XMPPNewsChannel
 * per plain node name. Every lookup goes through channel(), which first strips any "service/"
 * prefix, so a plain name, a news roster entry and an event's node attribute all reach the same
 * cached object. Inbound pubsub events reach handle(), which turns each item into an
 * XMPPNewsMessage and passes it to its channel's received(). The channel map is guarded by this
 * object's lock.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.ConferenceListener;
import com.sun.im.service.NewsChannel;
import com.sun.im.service.NewsService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamElement;

/**
 * News channels: the nodes of the publish-subscribe service pubsub.&lt;domain&gt;. New items
 * arrive as pubsub events and go to the listener of their channel.
 */
class XMPPNewsService implements NewsService {

    static final String NS_PUBSUB = "http://jabber.org/protocol/pubsub";
    static final NSI PUBSUB = new NSI("pubsub", NS_PUBSUB);
    static final NSI EVENT = new NSI("event", NS_PUBSUB + "#event");

    final XMPPSession _session;
    /**
     * Maps a plain node name to its channel. channel() adds entries and forget() drops them, and
     * both are synchronized.
     */
    private final Map _channels = new HashMap();

    XMPPNewsService(XMPPSession session) {
        _session = session;
    }

    String service() {
        return "pubsub." + _session.getDomain();
    }

    /** The node as the server keeps it in news rosters: "pubsub.domain/name". */
    String node(String name) {
        // nodeName strips any prefix first, so with domain d.org both "sports" and
        // "pubsub.d.org/sports" give "pubsub.d.org/sports".
        return service() + "/" + nodeName(name);
    }

    /** A node name as the server may write it ("pubsub.domain/name") made plain. */
    static String nodeName(String node) {
        // Keeps everything after the first '/'. With no '/', indexOf gives -1 and substring(0)
        // returns the name unchanged. With several slashes, everything after the first is kept, so
        // "a/b/c" gives "b/c".
        return node.substring(node.indexOf('/') + 1);
    }

    /**
     * Returns the cached channel for the plain name and creates and caches one on first use, so
     * repeated calls and events for one node share a single object.
     */
    synchronized XMPPNewsChannel channel(String name) {
        name = nodeName(name);
        XMPPNewsChannel c = (XMPPNewsChannel)_channels.get(name);
        if (c == null) {
            c = new XMPPNewsChannel(this, name);
            _channels.put(name, c);
        }
        return c;
    }

    synchronized void forget(XMPPNewsChannel c) {
        _channels.remove(c.getDestination());
    }

    /** Sends &lt;pubsub xmlns=ns&gt;&lt;op node=.../&gt;&lt;/pubsub&gt; with extra children of op. */
    Packet request(Packet.Type type, String ns, String op, String node, StreamElement child) throws CollaborationException {
        // The namespace is a parameter, but every call in this file passes NS_PUBSUB.
        StreamElement ps = _session._sdf.createElementNode(new NSI("pubsub", ns), null);
        StreamElement e = ps.addElement(op);
        if (node != null) e.setAttributeValue("node", node);
        if (child != null) e.add(child);
        // Goes to the pubsub service address through request(). getNewsChannel instead uses
        // answer() and inspects the reply type itself.
        return _session.request(_session.iq(type, service(), ps));
    }

    /** @throws ConflictException when the channel exists */
    public NewsChannel newNewsChannel(String name, ConferenceListener listener, int defaultAccess)
            throws CollaborationException {
        // The create is sent before the channel is cached, so if the request throws, no channel
        // object is left in the map.
        request(InfoQuery.SET, NS_PUBSUB, "create", node(name), null);
        XMPPNewsChannel c = channel(name);
        // The listener is set on the cached object. If a channel of that name was already cached,
        // its listener is replaced.
        c._listener = listener;
        // A defaultAccess of 0 leaves the node's privilege as the server set it. Any other value
        // is applied with a further call.
        if (defaultAccess != 0) c.setDefaultPrivilege(defaultAccess);
        return c;
    }

    public NewsChannel getNewsChannel(String name) throws CollaborationException {
        StreamElement q = _session._sdf.createElementNode(new NSI("query", XMPPSession.NS_DISCO_ITEMS), null);
        q.setAttributeValue("node", node(name));
        // answer() returns the reply even when it is an error, so an unknown node yields null here
        // instead of an exception. Any other reply yields the cached channel.
        Packet r = _session.answer(_session.iq(InfoQuery.GET, service(), q));
        return InfoQuery.ERROR.equals(r.getType()) ? null : channel(name);
    }

    public Collection getNewsChannels() throws CollaborationException {
        StreamElement q = _session._sdf.createElementNode(new NSI("query", XMPPSession.NS_DISCO_ITEMS), null);
        StreamElement r = _session.request(_session.iq(InfoQuery.GET, service(), q)).getFirstElement("query");
        List l = new ArrayList();
        // Items without a node attribute are skipped. Each node goes through channel(), which
        // strips the service prefix.
        for (Iterator i = r.listElements("item").iterator(); i.hasNext(); ) {
            String node = ((StreamElement)i.next()).getAttributeValue("node");
            if (node != null) l.add(channel(node));
        }
        return l;
    }

    /** The channels of the user's news roster (pubsub &lt;affiliations/&gt;) he subscribed to. */
    public Collection getSubscribedNewsChannels() throws CollaborationException {
        // No node is given, so the affiliations asked for cover the whole service.
        Packet r = request(InfoQuery.GET, NS_PUBSUB, "affiliations", null, null);
        List l = new ArrayList();
        // find() searches the whole reply tree for entity elements, so their depth below pubsub
        // does not matter. Only entities with subscription="subscribed" and a node become
        // channels.
        for (Iterator i = find(r, "entity", new ArrayList()).iterator(); i.hasNext(); ) {
            StreamElement e = (StreamElement)i.next();
            if ("subscribed".equals(e.getAttributeValue("subscription")) && e.getAttributeValue("node") != null)
                l.add(channel(e.getAttributeValue("node")));
        }
        return l;
    }

    /** The elements of this name anywhere below e. */
    static List find(StreamElement e, String name, List found) {
        // Depth-first search. A matching element is collected but not searched further, so an
        // entity nested inside another entity is not found.
        for (Iterator i = e.listElements().iterator(); i.hasNext(); ) {
            StreamElement c = (StreamElement)i.next();
            if (name.equals(c.getLocalName())) found.add(c);
            else find(c, name, found);
        }
        return found;
    }

    /** Pubsub events: each item goes to its channel's listener. */
    boolean handle(Packet p) throws CollaborationException {
        StreamElement event = p.getFirstElement(EVENT);
        // false tells the caller the packet is not a news event and must be routed elsewhere.
        if (event == null) return false;
        for (Iterator i = event.listElements("items").iterator(); i.hasNext(); ) {
            StreamElement items = (StreamElement)i.next();
            // Each items element names its node. The channel is created in the cache if it is not
            // yet known.
            XMPPNewsChannel c = channel(items.getAttributeValue("node"));
            for (Iterator j = items.listElements("item").iterator(); j.hasNext(); ) {
                // Each item becomes a message built from its id attribute and its inner message
                // element.
                c.received(new XMPPNewsMessage(_session._sdf, (StreamElement)j.next()));
            }
        }
        return true;
    }
}
