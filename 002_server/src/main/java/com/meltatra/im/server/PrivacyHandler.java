/*
 * Serves privacy-list requests for the session's own local user and decides whether a stanza may
 * pass a given list. process refuses anyone but the owner. A get returns either the names of the
 * active, default and stored lists or a copy of one list. A set must carry exactly one active,
 * default or list element. Edits take the lists with getPrivacy(true); every error path after that
 * calls releasePrivacy(true), and success ends in savePrivacy. evaluate is static: it sorts a
 * list's items by order, and the first item that applies to the stanza and matches the peer
 * decides.
 */
package com.meltatra.im.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.x.core.PrivacyList;
import org.jabberstudio.jso.x.core.PrivacyQuery;

/**
 * Privacy lists (jabber:iq:privacy): listing, editing, active and default list, and evaluation
 * of presence against a list.
 */
public class PrivacyHandler extends AbstractHandler {

    public static final NSI QUERY_NSI = new NSI("query", "jabber:iq:privacy");

    public void process(StreamEndPoint session, Packet packet) {
        Log.debug("[Privacy] new packet");
        if (!session.validate(packet)) return;
        // Only local users may manage lists. A to address must have the session's own bare JID, so
        // the user's own full JID passes and any other account is refused; a missing to means the
        // user's own account.
        if (!(session.getUser() instanceof LocalUser)
                || (packet.getTo() != null && !packet.getTo().toBareJID().equals(session.getJID().toBareJID()))) {
            session.sendError(packet, PacketError.CANCEL, "forbidden", "Only the owner may manage privacy lists");
            return;
        }
        LocalUser u = (LocalUser)session.getUser();
        StreamElement request = packet.getFirstElement("query");
        List children = request.listElements();
        if (InfoQuery.GET.equals(packet.getType())) {
            // Read without the true flag because a get changes nothing; null is treated as having
            // no lists.
            PrivacyQuery pq = u.getPrivacy(false);
            StreamElement reply = session.getDataFactory().createElementNode(QUERY_NSI, null);
            // An empty query asks for names only: the active list comes from this session, the
            // default only when it is non-empty, then every stored list.
            if (children.isEmpty()) {
                PrivacyList active = session.getActivePrivacyList();
                if (active != null) reply.addElement("active").setAttributeValue("name", active.getName());
                if (pq != null && pq.getDefault() != null && pq.getDefault().length() > 0) {
                    reply.addElement("default").setAttributeValue("name", pq.getDefault());
                }
                for (Iterator i = (pq == null ? new ArrayList() : pq.listPrivacyLists()).iterator(); i.hasNext();) {
                    reply.addElement("list").setAttributeValue("name", ((PrivacyList)i.next()).getName());
                }
            } else {
                // Only the first child's name is read. More than one child, or an unknown name,
                // gives item-not-found rather than bad-request.
                String name = ((StreamElement)children.get(0)).getAttributeValue("name");
                PrivacyList pl = (pq == null || name == null) ? null : pq.getPrivacyList(name);
                if (children.size() > 1 || pl == null) {
                    session.sendError(packet, PacketError.CANCEL, "item-not-found", "No list " + name);
                    return;
                }
                // A copy of the stored list is added, not the stored element itself.
                reply.add((StreamElement)pl.copy());
            }
            session.sendResult(packet, reply);
            return;
        }
        // Any type other than get or set also ends here, as does a set with zero or several
        // children.
        if (!InfoQuery.SET.equals(packet.getType()) || children.size() != 1) {
            session.sendError(packet, PacketError.MODIFY, "bad-request", "Exactly one element expected");
            return;
        }
        StreamElement e = (StreamElement)children.get(0);
        String what = e.getLocalName();
        String name = e.getAttributeValue("name");
        // Switching the active list touches no stored list, so the lists are read with false and
        // nothing is saved. A missing or empty name deactivates for this session only.
        if (what.equals("active")) {
            PrivacyQuery pq = u.getPrivacy(false);
            if (name == null || name.length() == 0) {
                u.deactivatePrivacyList(session);
            } else if (pq == null || pq.getPrivacyList(name) == null) {
                session.sendError(packet, PacketError.CANCEL, "item-not-found", "No list " + name);
                return;
            } else {
                u.activatePrivacyList(name, session);
            }
            session.sendResult(packet);
            return;
        }
        // From here on the lists are edited. Each error return must call releasePrivacy(true)
        // before replying, as the branches below do.
        PrivacyQuery pq = u.getPrivacy(true);
        if (pq == null) {
            u.releasePrivacy(true);
            session.sendError(packet, PacketError.CANCEL, "internal-server-error", "Privacy lists not loaded");
            return;
        }
        try {
            if (what.equals("default")) {
                // A missing or empty name passes straight to setDefault and clears the default; a
                // non-empty name must name a stored list.
                if (name != null && name.length() > 0 && pq.getPrivacyList(name) == null) {
                    u.releasePrivacy(true);
                    session.sendError(packet, PacketError.CANCEL, "item-not-found", "No list " + name);
                    return;
                }
                pq.setDefault(name);
            } else if (what.equals("list") && name != null) {
                PrivacyList old = pq.getPrivacyList(name);
                boolean remove = e.listElements().isEmpty();
                if (remove && u.isPrivacyListInUse(name, session)) {
                    u.releasePrivacy(true);
                    session.sendError(packet, PacketError.CANCEL, "conflict", "List " + name + " is in use");
                    return;
                }
                // The old entry is removed before the new one is added, so a name maps to at most
                // one list.
                if (old != null) ((StreamElement)pq).remove(old);
                if (!remove) pq.add((StreamElement)e.copy());
                // Removing the default list also clears the default.
                if (remove && name.equals(pq.getDefault())) pq.setDefault(null);
            } else {
                u.releasePrivacy(true);
                session.sendError(packet, PacketError.MODIFY, "bad-request", "Unknown element " + what);
                return;
            }
            u.savePrivacy();
        } catch (Exception ex) {
            Log.printStackTrace(ex);
            u.releasePrivacy(true);
            session.sendError(packet, PacketError.CANCEL, "internal-server-error", ex.getMessage());
            return;
        }
        // If the edited list is this session's active one, it is activated again after the save.
        // name is non-null here because the list branch required it.
        if (what.equals("list") && session.getActivePrivacyList() != null && name.equals(session.getActivePrivacyList().getName())) {
            u.activatePrivacyList(name, session);
        }
        session.sendResult(packet);
    }

    /**
     * Blank or null text gives null. Otherwise the parsed element is imported into the session and
     * cast, so a root that is not a privacy query throws a ClassCastException.
     */
    public static PrivacyQuery buildQuery(String xml, StreamEndPoint session) throws Exception {
        if (xml == null || xml.trim().length() == 0) return null;
        return (PrivacyQuery)session.importElement(parseXML(xml));
    }

    /**
     * Does the owner's list let this stanza out (incoming false: checked against the
     * recipient) or in (incoming true: checked against the sender)? The items are tried in
     * order; the first that matches decides, and no match allows.
     */
    public static boolean evaluate(Packet p, LocalUser owner, PrivacyList list, boolean incoming) {
        // No list, or no peer address on the stanza, means the stanza is allowed.
        if (list == null) return true;
        JID other = incoming ? p.getFrom() : p.getTo();
        if (other == null) return true;
        // The items are copied into a new list, so sorting leaves the list's own children in their
        // order. Collections.sort is stable, so items with equal order keep document order.
        List items = new ArrayList(((StreamElement)list).listElements("item"));
        Collections.sort(items, new Comparator() {
            public int compare(Object a, Object b) {
                // A missing or unparsable order counts as Integer.MAX_VALUE.
                return order((StreamElement)a) - order((StreamElement)b);
            }
        });
        // Presence is typed by direction; any other stanza uses its element name, such as message
        // or iq, to pick the item children that apply.
        String kind = (p instanceof Presence) ? (incoming ? "presence-in" : "presence-out") : p.getLocalName();
        // The roster entry is looked up by the peer's bare JID and is null for someone not in the
        // roster.
        StreamElement rosterItem = owner.getRosterItem(other.toBareJID().toString());
        for (Iterator i = items.iterator(); i.hasNext();) {
            StreamElement item = (StreamElement)i.next();
            // An item with children applies only to the stanza kinds it names; an item with no
            // children applies to all. For example, an item holding only message is skipped for
            // presence-in.
            if (!item.listElements().isEmpty() && item.getFirstElement(kind) == null) {
                continue;
            }
            if (matches(item, other, rosterItem)) {
                Log.debug("[Privacy] " + owner.getUID() + " list " + list.getName() + " " + item.getAttributeValue("action") + " " + other);
                // Only action deny blocks. allow, or any other value, lets the stanza through.
                return !"deny".equals(item.getAttributeValue("action"));
            }
        }
        return true;
    }

    private static int order(StreamElement item) {
        try {
            return Integer.parseInt(item.getAttributeValue("order"));
        } catch (Exception e) {
            return Integer.MAX_VALUE;
        }
    }

    private static boolean matches(StreamElement item, JID other, StreamElement rosterItem) {
        String type = item.getAttributeValue("type");
        String value = item.getAttributeValue("value");
        // An item without a type matches every peer. An item with a type but no value matches
        // none.
        if (type == null) return true;
        if (value == null) return false;
        if (type.equals("jid")) {
            JID v = new JID(value);
            // With a node, the value compares in full when it has a resource and against the bare
            // JID when it does not. For example, a@x matches a@x/home, while a@x/home matches only
            // that resource. Without a node, the domain compares ignoring case and the resource
            // only if given.
            if (v.hasNode()) {
                return v.hasResource() ? v.equals(other) : v.equals(other.toBareJID());
            }
            return v.getDomain().equalsIgnoreCase(other.getDomain()) && (!v.hasResource() || v.getResource().equals(other.getResource()));
        }
        if (type.equals("subscription")) {
            // A peer outside the roster, or a roster entry without a subscription attribute,
            // counts as none, so value none matches strangers.
            String s = (rosterItem == null) ? null : rosterItem.getAttributeValue("subscription");
            return value.equals(s == null ? "none" : s);
        }
        // A group item matches when one of the roster entry's groups has the same trimmed text. A
        // peer with no roster entry never matches.
        if (type.equals("group") && rosterItem != null) {
            for (Iterator g = rosterItem.listElements("group").iterator(); g.hasNext();) {
                if (value.equals(((StreamElement)g.next()).normalizeTrimText())) return true;
            }
        }
        return false;
    }
}
