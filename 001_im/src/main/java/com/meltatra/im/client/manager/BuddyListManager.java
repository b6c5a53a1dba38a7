package com.meltatra.im.client.manager;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.PersonalContact;
import com.sun.im.service.PersonalGateway;
import com.sun.im.service.PersonalGroup;
import com.sun.im.service.PersonalStoreEntry;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * The contact list: contacts and their groups from the personal store, the presence last heard
 * of each contact, and the users asking to watch the user.
 */
public class BuddyListManager extends Manager {
    private static Vector _watchers = new Vector();
    private static Hashtable _presence = new Hashtable();

    private static Collection getEntries(String type) {
        try {
            Collection c = (_personalStoreSession == null) ? null : _personalStoreSession.getEntries(type);
            if (c != null) {
                return c;
            }
        } catch (CollaborationException e) {
            Out("BuddyListManager: " + type + ": " + e);
        }
        return new Vector();
    }

    /**
     * Every contact, as principals.
     */
    public static CollaborationPrincipal[] getAllElements() {
        return UserCache.getPrincipal(getAllElementsIDs());
    }

    public static String[] getAllElementsIDs() {
        Vector v = new Vector();
        for (Iterator i = getEntries("contact").iterator(); i.hasNext();) {
            String addr = ((PersonalContact) i.next()).getAddress("im");
            if (addr != null && !v.contains(addr)) {
                v.addElement(addr);
            }
        }
        return (String[]) v.toArray(new String[v.size()]);
    }

    /**
     * The contacts and server groups of the list: both can be filed in contact groups.
     */
    private static Vector getFiledEntries() {
        Vector v = new Vector(getEntries("contact"));
        v.addAll(getEntries("group"));
        return v;
    }

    /**
     * The names of the contact groups, and the folder of the entries filed in none.
     */
    public static String[] getBuddyListGroups() {
        Vector v = new Vector();
        for (Iterator i = getFiledEntries().iterator(); i.hasNext();) {
            Object e = i.next();
            Collection groups = (e instanceof PersonalContact) ? ((PersonalContact) e).getGroups() : null;
            for (Iterator g = (groups == null) ? null : groups.iterator(); g != null && g.hasNext();) {
                String name = ((PersonalGroup) g.next()).getEntryId();
                if (!v.contains(name)) {
                    v.addElement(name);
                }
            }
        }
        if (!v.contains(getDummyFolderName())) {
            v.addElement(getDummyFolderName());
        }
        return (String[]) v.toArray(new String[v.size()]);
    }

    /** The folder of the entries that are in no group. */
    public static String getDummyFolderName() {
        return managerBundle.getString("dummy_folder_name");
    }

    public static int getGroupMemberCount(String group) {
        boolean dummy = getDummyFolderName().equals(group);
        int n = 0;
        for (Iterator i = getFiledEntries().iterator(); i.hasNext();) {
            Object e = i.next();
            Collection groups = (e instanceof PersonalContact) ? ((PersonalContact) e).getGroups() : null;
            if (groups == null || groups.isEmpty()) {
                n += dummy ? 1 : 0;
                continue;
            }
            for (Iterator g = groups.iterator(); g.hasNext();) {
                if (group.equals(((PersonalGroup) g.next()).getEntryId())) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }

    public static PersonalGateway[] getGateways() {
        Collection c = getEntries("gateway");
        return (PersonalGateway[]) c.toArray(new PersonalGateway[c.size()]);
    }

    /**
     * The users waiting to watch the user, as PersonalStoreEntry; the live list.
     */
    public static Vector getWatchers() {
        return _watchers;
    }

    static void addWatcher(String address) {
        synchronized (_watchers) {
            for (Iterator i = _watchers.iterator(); i.hasNext();) {
                if (((PersonalStoreEntry) i.next()).getEntryId().equals(address)) {
                    return;
                }
            }
            _watchers.addElement(new Watcher(address));
        }
    }

    /**
     * Refuses the user the watch.
     */
    public static void removeWatcher(String entryId) {
        synchronized (_watchers) {
            for (Iterator i = _watchers.iterator(); i.hasNext();) {
                if (((PersonalStoreEntry) i.next()).getEntryId().equals(entryId)) {
                    i.remove();
                }
            }
        }
        try {
            _presenceSession.unsubscribe(entryId);
        } catch (Exception e) {
            Out("BuddyListManager.removeWatcher: " + e);
        }
    }

    static void setPresence(String address, String status) {
        _presence.put(address.toLowerCase(), status);
    }

    /**
     * The presence last heard of the contact ("OPEN", ...), "CLOSED" if none.
     */
    public static String getPresence(String address) {
        String s = (address == null) ? null : (String) _presence.get(address.toLowerCase());
        return (s == null) ? "CLOSED" : s;
    }

    /**
     * A user asking to watch: an entry that is not stored.
     */
    private static class Watcher implements PersonalStoreEntry {
        private String _id;

        Watcher(String id) {
            _id = id;
        }

        public String getEntryId() {
            return _id;
        }

        public String getDisplayName() {
            return _id;
        }

        public void save() {
        }

        public void remove() {
            removeWatcher(_id);
        }

        public String toString() {
            return _id;
        }
    }
}
