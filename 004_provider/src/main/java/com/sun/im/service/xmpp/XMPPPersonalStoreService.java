/*
 * Serves the user's stored entries by type. The contact and roster-group lists come from the
 * roster, which is fetched once and then kept current by roster pushes and saves. Server groups
 * and bookmarks are each read from private storage once and written back whole after any change.
 * Entries save and remove themselves through the inner classes, which call back into this
 * service's caches under its lock. Gateways and searches are not cached, so each call queries the
 * server afresh. Entries compare by id ignoring case, which lets save() replace a stored entry in
 * place.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.PersonalConference;
import com.sun.im.service.PersonalContact;
import com.sun.im.service.PersonalGateway;
import com.sun.im.service.PersonalGroup;
import com.sun.im.service.PersonalStoreEntry;
import com.sun.im.service.PersonalStoreService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamElement;

/**
 * The user's stored entries: contacts and their groups are the roster (jabber:iq:roster),
 * server groups the private &lt;sunldapgrp xmlns="sun:xmpp:ldapgroups"&gt;, favourite rooms the
 * private &lt;storage xmlns="storage:bookmarks"&gt;, gateways the server's services whose
 * identity category is "gateway", settings the private &lt;sunmsgr xmlns="sun:xmpp:properties"&gt;.
 */
class XMPPPersonalStoreService implements PersonalStoreService {

    static final String NS_ROSTER = "jabber:iq:roster";

    private final XMPPSession _session;
    /**
     * Roster contacts keyed by the JID string, in roster order. The map is null until the first
     * contacts() call, and while it is null, update() and saveContact() leave the cache alone.
     */
    private Map _contacts;
    /**
     * Null until first read. Each save rewrites the whole list to private storage.
     */
    private List _serverGroups;
    /**
     * Null until first read. Each save rewrites the whole list to private storage.
     */
    private List _bookmarks;

    XMPPPersonalStoreService(XMPPSession session) {
        _session = session;
    }

    public Collection getEntries(String type) throws CollaborationException {
        if ("contact".equals(type)) {
            synchronized (this) {
                // Returns a copy, so callers can iterate while pushes change the roster.
                return new ArrayList(contacts().values());
            }
        }
        if ("group".equals(type)) {
            // Roster groups are derived from the group names on contacts. Because equality is by
            // id ignoring case, a group named by two contacts, even with different case, appears
            // once.
            List l = new ArrayList();
            synchronized (this) {
                for (Iterator i = contacts().values().iterator(); i.hasNext(); ) {
                    for (Iterator g = ((XMPPContact)i.next())._groups.iterator(); g.hasNext(); ) {
                        Group group = group((String)g.next());
                        if (!l.contains(group)) l.add(group);
                    }
                }
            }
            // Server groups follow the roster groups. serverGroups() takes the service lock
            // itself.
            l.addAll(serverGroups());
            return l;
        }
        // Bookmarks are returned as a copy. Gateways are queried on every call.
        if ("conference".equals(type)) return new ArrayList(bookmarks());
        if ("gateway".equals(type)) return gateways();
        throw new CollaborationException("unknown entry type " + type);
    }

    public PersonalStoreEntry getEntry(String type, String id) throws CollaborationException {
        // Linear search over a fresh getEntries result, matching ids ignoring case. Unknown types
        // throw through getEntries, and no match gives null.
        for (Iterator i = getEntries(type).iterator(); i.hasNext(); ) {
            PersonalStoreEntry e = (PersonalStoreEntry)i.next();
            if (e.getEntryId().equalsIgnoreCase(id)) return e;
        }
        return null;
    }

    /** A new entry, stored by its save(); a group name holding '/' is a server group (domain/DN). */
    public PersonalStoreEntry createEntry(String type, String name) throws CollaborationException {
        if ("contact".equals(type)) return new XMPPContact(this, name, null);
        // The '/' must come after the first character. "dom/cn=staff" gives a server group whose
        // name is its id, while "Friends" or "/x" give a roster group.
        if ("group".equals(type)) return name.indexOf('/') > 0 ? new ServerGroup(name, name) : group(name);
        if ("conference".equals(type)) return new Bookmark(name, null);
        throw new CollaborationException("cannot create entries of type " + type);
    }

    /**
     * Rooms: the rooms of muc.domain matching the pattern. Contacts and groups: the user
     * directory (jabber:iq:search), searchType 1 by name, 4 by mail, else by id.
     */
    public PersonalStoreEntry[] search(int searchType, String pattern, String type) throws CollaborationException {
        List l = new ArrayList();
        if ("conference".equals(type)) {
            StreamElement q = _session._sdf.createElementNode(new NSI("query", XMPPSession.NS_DISCO_ITEMS), null);
            q.setAttributeValue("node", pattern);
            // The pattern is sent as the disco node to the room service and is not matched
            // locally. Each returned item becomes a bookmark whose id is the room's jid.
            StreamElement r = _session.request(_session.iq(InfoQuery.GET, "muc." + _session.getDomain(), q)).getFirstElement("query");
            for (Iterator i = r.listElements("item").iterator(); i.hasNext(); ) {
                StreamElement item = (StreamElement)i.next();
                l.add(new Bookmark(item.getAttributeValue("jid"), item.getAttributeValue("name")));
            }
        } else {
            StreamElement q = _session._sdf.createElementNode(new NSI("query", "jabber:iq:search"), null);
            // searchType 1 fills the first field and 4 fills email. Any other value fills nick, so
            // 2 searches by nick.
            q.addElement(searchType == 1 ? "first" : searchType == 4 ? "email" : "nick").addText(pattern);
            StreamElement r = _session.request(_session.iq(InfoQuery.SET, _session.getDomain(), q)).getFirstElement("query");
            for (Iterator i = r.listElements("item").iterator(); i.hasNext(); ) {
                StreamElement item = (StreamElement)i.next();
                JID jid = new JID(item.getAttributeValue("jid"));
                StreamElement first = item.getFirstElement("first");
                String name = first == null ? null : first.normalizeTrimText();
                // Results with a node part are users and are kept only for contact searches.
                // Results without one are server groups, converted with JIDUtil.decodedJID and
                // kept only for group searches.
                if (jid.hasNode() && "contact".equals(type)) l.add(new XMPPContact(this, jid.toString(), name));
                if (!jid.hasNode() && "group".equals(type)) l.add(new ServerGroup(JIDUtil.decodedJID(jid), name));
            }
        }
        // No matches give null, not an empty array, so callers must check for null.
        return l.isEmpty() ? null : (PersonalStoreEntry[])l.toArray(new PersonalStoreEntry[l.size()]);
    }

    // ---- roster

    private Map contacts() throws CollaborationException {
        if (_contacts == null) {
            // No to address is given, so the roster is requested from the user's own server.
            Packet r = _session.request(_session.iq(InfoQuery.GET, null,
                    _session._sdf.createElementNode(new NSI("query", NS_ROSTER), null)));
            // The map is created before update() runs, because update() ignores queries while
            // _contacts is null.
            _contacts = new LinkedHashMap();
            update(r.getFirstElement("query"));
        }
        return _contacts;
    }

    /** Takes the items of a roster result or push. */
    private synchronized void update(StreamElement query) {
        // Pushes that arrive before the roster's first fetch are dropped, and that later full
        // fetch brings their items in.
        if (_contacts == null || query == null) return;
        for (Iterator i = query.listElements("item").iterator(); i.hasNext(); ) {
            StreamElement item = (StreamElement)i.next();
            String jid = new JID(item.getAttributeValue("jid")).toString();
            // A remove item deletes the contact and carries no other data.
            if ("remove".equals(item.getAttributeValue("subscription"))) {
                _contacts.remove(jid);
                continue;
            }
            // Each item replaces any earlier contact object for the jid. A push therefore rebuilds
            // the name, subscription and groups rather than merging them.
            XMPPContact c = new XMPPContact(this, jid, item.getAttributeValue("name"));
            c._subscription = item.getAttributeValue("subscription");
            for (Iterator g = item.listElements("group").iterator(); g.hasNext(); )
                c._groups.add(((StreamElement)g.next()).normalizeTrimText());
            _contacts.put(jid, c);
        }
    }

    void handlePush(Packet p) {
        // Roster pushes from the server feed the same update path as the initial fetch.
        update(p.getFirstElement("query"));
    }

    /** Writes (or removes) a roster item. */
    void saveContact(XMPPContact c, boolean remove) throws CollaborationException {
        StreamElement q = _session._sdf.createElementNode(new NSI("query", NS_ROSTER), null);
        StreamElement item = q.addElement("item");
        item.setAttributeValue("jid", c.getUID());
        if (remove) {
            // A roster item with subscription="remove" deletes it, so no name or groups are sent.
            item.setAttributeValue("subscription", "remove");
        } else {
            if (c._displayName != null) item.setAttributeValue("name", c._displayName);
            for (Iterator i = c._groups.iterator(); i.hasNext(); ) item.addElement("group").addText((String)i.next());
        }
        // the server answers a removal only once the contact's presence is cancelled
        if (remove) _session.send(_session.iq(InfoQuery.SET, null, q));
        else _session.request(_session.iq(InfoQuery.SET, null, q));
        // The cache is updated after the server exchange. For a removal that happens right after
        // sending, without waiting for a reply.
        synchronized (this) {
            if (_contacts == null) return;
            if (remove) _contacts.remove(c.getUID());
            else _contacts.put(c.getUID(), c);
        }
    }

    Group group(String name) {
        // A roster group has no stored state: it is just its name, built fresh each time and equal
        // to any other group with that name ignoring case.
        return new Group(name, name, false);
    }

    // ---- settings

    public Properties getProperties() throws CollaborationException {
        // Missing storage gives empty properties. A property without a value element maps to the
        // empty string.
        Properties p = new Properties();
        StreamElement s = _session.getPrivate("sunmsgr", "sun:xmpp:properties");
        // The iterator is null when nothing is stored, and the loop condition checks for null
        // before calling hasNext.
        for (Iterator i = s == null ? null : s.listElements("property").iterator(); i != null && i.hasNext(); ) {
            StreamElement e = (StreamElement)i.next();
            StreamElement v = e.getFirstElement("value");
            p.setProperty(e.getAttributeValue("name"), v == null ? "" : v.normalizeTrimText());
        }
        return p;
    }

    /**
     * The whole element is rebuilt from p, so keys absent from p are dropped from storage.
     * stringPropertyNames also includes p's defaults that have string keys and values.
     */
    public void setProperties(Properties p) throws CollaborationException {
        StreamElement s = _session._sdf.createElementNode(new NSI("sunmsgr", "sun:xmpp:properties"), null);
        for (Iterator i = p.stringPropertyNames().iterator(); i.hasNext(); ) {
            String name = (String)i.next();
            StreamElement e = s.addElement("property");
            e.setAttributeValue("name", name);
            e.addElement("value").addText(p.getProperty(name));
        }
        _session.setPrivate(s);
    }

    // ---- server groups

    private synchronized List serverGroups() throws CollaborationException {
        // The list is created before reading, so missing storage is cached as an empty list and is
        // not fetched again.
        if (_serverGroups == null) {
            _serverGroups = new ArrayList();
            StreamElement s = _session.getPrivate("sunldapgrp", "sun:xmpp:ldapgroups");
            for (Iterator i = s == null ? null : s.listElements("ldapgroup").iterator(); i != null && i.hasNext(); ) {
                StreamElement g = (StreamElement)i.next();
                // Each stored jid becomes the group id through JIDUtil.decodedJID. The nested
                // group elements name the contact groups this server group is filed under.
                Group group = new ServerGroup(JIDUtil.decodedJID(new JID(g.getAttributeValue("jid"))), g.getAttributeValue("name"));
                for (Iterator c = g.listElements("group").iterator(); c.hasNext(); )
                    group._custom.add(((StreamElement)c.next()).normalizeTrimText());
                _serverGroups.add(group);
            }
        }
        return _serverGroups;
    }

    /**
     * Reads _serverGroups without a null check, so callers call serverGroups() first and hold the
     * service lock, as save() and remove() do.
     */
    private void saveServerGroups() throws CollaborationException {
        StreamElement s = _session._sdf.createElementNode(new NSI("sunldapgrp", "sun:xmpp:ldapgroups"), null);
        for (Iterator i = _serverGroups.iterator(); i.hasNext(); ) {
            Group g = (Group)i.next();
            StreamElement e = s.addElement("ldapgroup");
            e.setAttributeValue("name", g._name);
            // The id goes back through JIDUtil.encodedJID, mirroring the decodedJID call used when
            // reading.
            e.setAttributeValue("jid", JIDUtil.encodedJID(g._id).toString());
            for (Iterator c = g._custom.iterator(); c.hasNext(); ) e.addElement("group").addText((String)c.next());
        }
        _session.setPrivate(s);
    }

    // ---- bookmarks

    private synchronized List bookmarks() throws CollaborationException {
        // Loaded lazily, like server groups. Missing storage is cached as an empty list.
        if (_bookmarks == null) {
            _bookmarks = new ArrayList();
            StreamElement s = _session.getPrivate("storage", "storage:bookmarks");
            for (Iterator i = s == null ? null : s.listElements("conference").iterator(); i != null && i.hasNext(); ) {
                StreamElement c = (StreamElement)i.next();
                Bookmark b = new Bookmark(c.getAttributeValue("jid"), c.getAttributeValue("name"));
                StreamElement nick = c.getFirstElement("nick");
                b._nick = nick == null ? null : nick.normalizeTrimText();
                _bookmarks.add(b);
            }
        }
        return _bookmarks;
    }

    /**
     * Reads _bookmarks without a null check. Bookmark.save() and remove() call bookmarks() first
     * under the service lock.
     */
    private void saveBookmarks() throws CollaborationException {
        StreamElement s = _session._sdf.createElementNode(new NSI("storage", "storage:bookmarks"), null);
        for (Iterator i = _bookmarks.iterator(); i.hasNext(); ) {
            Bookmark b = (Bookmark)i.next();
            StreamElement c = s.addElement("conference");
            c.setAttributeValue("jid", b._address);
            if (b._name != null) c.setAttributeValue("name", b._name);
            // A bookmark without a nick is stored with the user's bare JID as nick, so after a
            // reload its _nick is no longer null.
            c.addElement("nick").addText(b._nick != null ? b._nick : _session._jid.toBareJID().toString());
        }
        _session.setPrivate(s);
    }

    // ---- gateways

    private List gateways() throws CollaborationException {
        List l = new ArrayList();
        StreamElement q = _session._sdf.createElementNode(new NSI("query", XMPPSession.NS_DISCO_ITEMS), null);
        // Each item of the server's disco#items gets its own disco#info query, one after another,
        // so the cost grows with the number of services.
        StreamElement r = _session.request(_session.iq(InfoQuery.GET, _session.getDomain(), q)).getFirstElement("query");
        for (Iterator i = r.listElements("item").iterator(); i.hasNext(); ) {
            StreamElement item = (StreamElement)i.next();
            String jid = item.getAttributeValue("jid");
            // answer() returns error replies too, so one failing service does not stop the scan.
            // Only the first identity is checked, and it must have category gateway.
            Packet info = _session.answer(_session.iq(InfoQuery.GET, jid,
                    _session._sdf.createElementNode(new NSI("query", XMPPSession.NS_DISCO_INFO), null)));
            StreamElement iq = info.getFirstElement("query");
            StreamElement id = iq == null ? null : iq.getFirstElement("identity");
            if (id != null && "gateway".equals(id.getAttributeValue("category")))
                l.add(new Gateway(jid, id.getAttributeValue("name")));
        }
        return l;
    }

    /** Base of the entries: id, display name, equal by id. */
    abstract static class Entry implements PersonalStoreEntry {
        /**
         * Mutable: ServerGroup.setAddress and Bookmark.setAddress change it, which also changes
         * equality and hashCode.
         */
        String _id;
        String _name;

        Entry(String id, String name) {
            _id = id;
            _name = name;
        }

        public String getEntryId() {
            return _id;
        }

        public String getDisplayName() {
            return _name != null ? _name : _id;
        }

        public boolean equals(Object o) {
            // Requires the same class and ids equal ignoring case. A Group never equals a
            // ServerGroup with the same id, since the classes differ.
            return o != null && o.getClass() == getClass() && _id.equalsIgnoreCase(((Entry)o)._id);
        }

        public int hashCode() {
            // Lowercased so that ids that are equal ignoring case give the same hash.
            return _id.toLowerCase().hashCode();
        }

        public String toString() {
            return getDisplayName();
        }
    }

    /** A roster group (named by its contacts) or a server group (id domain/DN). */
    class Group extends Entry implements PersonalGroup {
        /**
         * Chooses which branch expand, save and remove take.
         */
        final boolean _server;
        /**
         * For a server group, the names of the contact groups it is filed under. Roster groups
         * leave it empty.
         */
        final List _custom = new ArrayList();

        Group(String id, String name, boolean server) {
            super(id, name);
            _server = server;
        }

        /** Roster group: its contacts. Server group: the items the server lists for it. */
        public Collection expand() throws CollaborationException {
            List l = new ArrayList();
            if (!_server) {
                synchronized (XMPPPersonalStoreService.this) {
                    for (Iterator i = contacts().values().iterator(); i.hasNext(); ) {
                        XMPPContact c = (XMPPContact)i.next();
                        // Membership is read from the cached roster. List.contains is
                        // case-sensitive, so a contact must hold exactly this id, unlike equals,
                        // which ignores case.
                        if (c._groups.contains(_id)) l.add(c);
                    }
                }
                return l;
            }
            StreamElement q = _session._sdf.createElementNode(new NSI("query", XMPPSession.NS_DISCO_ITEMS), null);
            // Members come from a disco items query to the group's encoded address. Each item
            // becomes a new contact object, not one taken from the roster.
            StreamElement r = _session.request(_session.iq(InfoQuery.GET, JIDUtil.encodedJID(_id).toString(), q)).getFirstElement("query");
            for (Iterator i = r.listElements("item").iterator(); i.hasNext(); ) {
                StreamElement item = (StreamElement)i.next();
                l.add(new XMPPContact(XMPPPersonalStoreService.this, item.getAttributeValue("jid"), item.getAttributeValue("name")));
            }
            return l;
        }

        /** A server group is kept in the list of server groups; a roster group needs no saving. */
        public void save() throws CollaborationException {
            if (!_server) return;
            synchronized (XMPPPersonalStoreService.this) {
                // indexOf uses equals, so a stored group with the same id ignoring case is
                // replaced by this object rather than added twice.
                int stored = serverGroups().indexOf(this);
                if (stored >= 0) _serverGroups.set(stored, this);
                else _serverGroups.add(this);
                saveServerGroups();
            }
        }

        /** A roster group is taken off its contacts. */
        public void remove() throws CollaborationException {
            if (_server) {
                synchronized (XMPPPersonalStoreService.this) {
                    serverGroups().remove(this);
                    saveServerGroups();
                }
                return;
            }
            // expand() yields the contacts filed under this name, and each is taken out of the
            // group. The group no longer appears once no contact names it.
            for (Iterator i = expand().iterator(); i.hasNext(); ) ((XMPPContact)i.next()).removeFromGroup(this);
        }
    }

    /** A server group in the contact list: filed in contact groups as a contact is. */
    class ServerGroup extends Group implements PersonalContact {
        ServerGroup(String id, String name) {
            super(id, name, true);
        }

        /**
         * Every address type gives the id. Setting an address replaces the id, which changes
         * equality and hash.
         */
        public String getAddress(String type) {
            return _id;
        }

        public void setAddress(String type, String address) {
            _id = address;
        }

        public Collection getGroups() {
            List l = new ArrayList();
            // Each stored name becomes a roster group object.
            for (Iterator i = _custom.iterator(); i.hasNext(); ) l.add(group((String)i.next()));
            return l;
        }

        public void addToGroup(PersonalGroup group) throws CollaborationException {
            // The group id is added only once. save() then rewrites all server groups.
            if (!_custom.contains(group.getEntryId())) _custom.add(group.getEntryId());
            save();
        }
    }

    /** A favourite room; its id is the room's address. */
    class Bookmark extends Entry implements PersonalConference {
        /**
         * The constructor and setAddress set both fields, so _address always equals _id.
         */
        String _address;
        String _nick;

        Bookmark(String address, String name) {
            super(address, name);
            _address = address;
        }

        public String getAddress() {
            return _address;
        }

        public void setAddress(String address) throws CollaborationException {
            _address = address;
            _id = address;
        }

        public void save() throws CollaborationException {
            synchronized (XMPPPersonalStoreService.this) {
                List l = bookmarks();
                // contains and indexOf use equals, so a bookmark for the same room address
                // ignoring case is replaced in place.
                if (l.contains(this)) l.set(l.indexOf(this), this);
                else l.add(this);
                saveBookmarks();
            }
        }

        public void remove() throws CollaborationException {
            synchronized (XMPPPersonalStoreService.this) {
                bookmarks().remove(this);
                saveBookmarks();
            }
        }
    }

    /** A gateway service of the server. */
    static class Gateway extends Entry implements PersonalGateway {
        Gateway(String jid, String name) {
            super(jid, name);
        }

        public String getAddress() {
            return _id;
        }

        /**
         * Gateways come from server discovery, so saving or removing one always fails.
         */
        public void save() throws CollaborationException {
            throw new CollaborationException("gateways are the server's");
        }

        public void remove() throws CollaborationException {
            throw new CollaborationException("gateways are the server's");
        }
    }
}
