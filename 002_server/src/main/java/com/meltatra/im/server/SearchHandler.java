/*
 * Answers jabber:iq:search for authenticated users only. A get returns the empty search form. A
 * set takes the first non-empty field, checked in the order nick, first, last, email, turns it
 * into a wildcard pattern and asks RealmManager.search with a type code tied to that field. A
 * failed status becomes an XMPP error; otherwise each principal found becomes an item. The disco
 * and agent methods advertise the directory only for the bare server address with no node.
 */
package com.meltatra.im.server;

import com.sun.im.service.CollaborationGroup;
import com.sun.im.service.CollaborationPrincipal;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.x.disco.DiscoInfoQuery;
import org.jabberstudio.jso.x.disco.DiscoItemsQuery;

/**
 * The user directory (jabber:iq:search) over the realm: nick searches user ids, first or last
 * the display names, email the mail addresses. '*' is a wildcard; a value without one matches
 * anywhere.
 */
public class SearchHandler extends AbstractHandler implements Discoverable {

    static final String NAMESPACE = "jabber:iq:search";

    public void process(StreamEndPoint session, Packet packet) {
        Log.debug("[Search] new packet");
        if (!session.validate(packet)) return;
        if (session.getUser() == null) {
            session.sendError(packet, PacketError.AUTH, "forbidden", "Not authenticated");
            return;
        }
        StreamElement request = packet.getFirstElement("query");
        StreamElement reply = session.getDataFactory().createElementNode(new NSI("query", NAMESPACE), null);
        // A get builds the form with one empty element per searchable field, so the client knows
        // which fields it may fill in.
        if (InfoQuery.GET.equals(packet.getType())) {
            reply.addElement("instructions").addText("Fill in a field to search the user directory; * is a wildcard.");
            reply.addElement("nick");
            reply.addElement("first");
            reply.addElement("last");
            reply.addElement("email");
            session.sendResult(packet, reply, packet.getTo(), packet.getFrom());
            return;
        }
        // The two arrays are read by the same index: the type code passed to the realm search is
        // the one at the position of the first field that has text.
        String[] fields = { "nick", "first", "last", "email" };
        int[] types = { 2, 1, 1, 4 };
        String pattern = null;
        int type = 0;
        // The loop stops at the first non-empty field, so any later fields are ignored. A value
        // holding a '*' is used as given, and any other value is wrapped for a substring match:
        // "bob" becomes "*bob*", while "bo*" stays "bo*".
        for (int i = 0; i < fields.length && pattern == null; i++) {
            StreamElement f = request.getFirstElement(fields[i]);
            String v = (f == null) ? null : f.normalizeTrimText();
            if (v != null && v.length() > 0) {
                pattern = (v.indexOf('*') >= 0) ? v : "*" + v + "*";
                type = types[i];
            }
        }
        if (pattern == null) {
            session.sendError(packet, PacketError.MODIFY, "bad-request", "No search field given");
            return;
        }
        try {
            SearchReply res = RealmManager.search(session.getUser(), pattern, type, null);
            int status = res.getSearchStatus();
            // These statuses are the failures listed on SearchReply. 3 maps to modify/bad-request,
            // 4 to modify/not-allowed and 5 to cancel/internal-server-error. Statuses 1 and 2 both
            // fall through and send whatever results came back.
            if (status == 3 || status == 4 || status == 5) {
                session.sendError(packet, status == 5 ? PacketError.CANCEL : PacketError.MODIFY,
                        status == 3 ? "bad-request" : (status == 4 ? "not-allowed" : "internal-server-error"), "Search failed");
                return;
            }
            CollaborationPrincipal[] found = res.get();
            for (int i = 0; found != null && i < found.length; i++) {
                CollaborationPrincipal p = found[i];
                if (p == null) continue;
                StreamElement item = reply.addElement("item");
                // A principal with a JID is listed by that JID, and any other principal by its
                // UID. "last" is always sent empty, and a group never shows an email address.
                item.setAttributeValue("jid", (p instanceof IMPrincipal) ? ((IMPrincipal)p).getJID().toString() : p.getUID());
                item.addElement("nick").addText(p.getName() == null ? "" : p.getName());
                item.addElement("first").addText(p.getDisplayName() == null ? "" : p.getDisplayName());
                item.addElement("last");
                item.addElement("email").addText(p.getEmailAddress() == null || p instanceof CollaborationGroup ? "" : p.getEmailAddress());
            }
            session.sendResult(packet, reply, packet.getTo(), packet.getFrom());
        } catch (Exception e) {
            Log.printStackTrace(e);
            session.sendError(packet, PacketError.CANCEL, "internal-server-error", e.getMessage());
        }
    }

    public PacketError.Type fillInfo(DiscoInfoQuery query, JID jid, String node, StreamEndPoint session) {
        // Only the server's bare address with no node describes the directory; anything else gets
        // a cancel error.
        if (jid.hasNode() || node != null) return PacketError.CANCEL;
        query.addIdentity(getCategory(), getType(), getName());
        query.addFeature(NAMESPACE);
        return null;
    }

    public PacketError.Type fillItems(DiscoItemsQuery query, JID jid, String node, StreamEndPoint session) {
        return (jid.hasNode() || node != null) ? PacketError.CANCEL : null;
    }

    /**
     * The directory has no items that can be changed, so every update is refused with a modify
     * error.
     */
    public PacketError.Type updateItems(DiscoItemsQuery query, JID jid, StreamEndPoint session) {
        return PacketError.MODIFY;
    }

    public PacketError.Type fillAgentInfo(StreamElement agent, StreamEndPoint session) {
        agent.addElement("service").addText("jud");
        agent.addElement("search");
        return null;
    }

    public PacketError.Type fillBrowseInfo(JID jid, StreamElement query, StreamEndPoint session) {
        return null;
    }

    public String getName() {
        return "User Directory";
    }

    public String getCategory() {
        return "directory";
    }

    public String getType() {
        return "user";
    }

    public String[] getNamespaces() {
        return new String[] { NAMESPACE };
    }
}
