/*
 * Answers membership and member-list questions for groups held in the personal store, expanding
 * each group through the store session. Group ids may carry the "g:" prefix, which formatGroupID
 * strips before any lookup or cache access. getUsersInGroupFromServer fetches the members,
 * registers their principals in UserCache and stores the contact array in a static table by group
 * id. getUsersInGroup only reads that table, so it returns null until the group has been fetched;
 * clearCache and reload empty it.
 */
package com.meltatra.im.client.manager;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.PersonalContact;
import com.sun.im.service.PersonalGroup;
import com.sun.im.service.PersonalStoreEntry;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Looks up server-side groups and their members.
 */
public class ServerGroupManager extends Manager {

    /**
     * Maps a group id without prefix to its member contacts; only getUsersInGroupFromServer writes
     * to it.
     */
    private static Hashtable _htServerGroup = new Hashtable();

    public final static String ID_SERVER_GROUP_PREFIX = "g:";

    public static void reload() {
        clearCache();
    }

    public final static void clearCache() {
        _htServerGroup.clear();
    }

    public final static void refreshStorageFromServer() {
    }

    public final static String[] getServerList() {
        // Always a single entry: the current user's server.
        String[] servers = new String[1];
        servers[0] = CurrentUserManager.getCurrentUserServer();
        return servers;
    }

    public final static boolean isMember(PersonalContact nu, PersonalGroup ng) {
        try {
            // The principal is built from the contact's entry id and looked for among the group's
            // expanded members; a lookup error gives false.
            CollaborationPrincipal prin = _session.createPrincipal(nu.getEntryId());
            return ng.expand().contains(prin);
        } catch (CollaborationException ne) {
            System.out.println(ne.getMessage());
        }
        return false;
    }

    public final static boolean isMember(String uid, String group) {
        try {
            CollaborationPrincipal prin = UserCache.getPrincipal(uid);
            PersonalGroup ng = (PersonalGroup) _personalStoreSession.getEntry("group", group);
            // A group missing from the store gives false rather than an error.
            if (ng == null) return false;
            return ng.expand().contains(prin);
        } catch (CollaborationException ne) {
            System.out.println(ne.getMessage());
        }
        return false;
    }

    public static String formatGroupID(String id) {
        // For example, "g:devs" becomes "devs"; ids without the prefix pass through unchanged.
        if (id.startsWith(ID_SERVER_GROUP_PREFIX)) {
            id = id.substring(ID_SERVER_GROUP_PREFIX.length());
        }
        return id;
    }

    public final static PersonalContact[] getUsersInGroupFromServer(PersonalGroup ng) {
        return getUsersInGroupFromServer(ng.getEntryId());
    }

    public final static PersonalContact[] getUsersInGroupFromServer(String uid) {
        uid = formatGroupID(uid);

        try {
            PersonalGroup ng = (PersonalGroup) _personalStoreSession.getEntry("group", uid);
            Collection c = ng.expand();
            PersonalContact[] nu = new PersonalContact[c.size()];
            CollaborationPrincipal[] principal = new CollaborationPrincipal[c.size()];
            int j = 0;
            for (Iterator i = c.iterator(); i.hasNext(); ) {
                // Each expanded member is cast to a contact; a missing group or a non-contact
                // member throws, and the catch then returns null without touching the cache.
                nu[j] = (PersonalContact) i.next();
                // Each member's principal is resolved from its "im" address so that the whole
                // batch can be cached in one call.
                principal[j] = UserCache.getPrincipal(nu[j].getAddress("im"));

                j++;
            }
            UserCache.addPrincipalToCache(principal);
            _htServerGroup.put(uid, nu);

            return nu;
        } catch (Exception e) {
            System.out.println(e);
        }
        return null;
    }

    /**
     * uses a server call to the get the actual users group
     */
    public final static CollaborationPrincipal[] getCollaborationPrincipalsInGroupFromServer(String uid) {
        uid = formatGroupID(uid);
        try {
            PersonalGroup ng = (PersonalGroup) _personalStoreSession.getEntry("group", uid);
            // When the direct lookup misses, a search by the id is tried, and its result is used
            // only if exactly one group matches.
            if (ng == null) {
                PersonalStoreEntry[] pses =
                    (PersonalStoreEntry[])
                        _personalStoreSession.search( 0, uid, "group");
                if( pses!=null && pses.length==1    )
                {
                    ng = (PersonalGroup)pses[0];
                }
            }
            if (ng == null)
                return null;
            Collection c = ng.expand();
            // toArray throws if a member is not a principal; like every other failure here, this
            // returns null.
            CollaborationPrincipal[] principal = (CollaborationPrincipal[]) c.toArray(new CollaborationPrincipal[c.size()]);
            UserCache.addPrincipalToCache(principal);
            return principal;
        } catch (Exception e) {
            e.printStackTrace();
            Out(e);
        }
        return null;
    }

    public final static PersonalContact[] getUsersInGroup(String uid) {
        // The server is the text after the first "@": "team@host" gives "host", and with no "@"
        // indexOf returns -1, so the whole id is used. The server value is only logged.
        return getUsersInGroup(uid, uid.substring(uid.indexOf("@") + 1));
    }

    public final static PersonalContact[] getUsersInGroup(PersonalGroup group) {
        return getUsersInGroup(group.getEntryId(), null);
    }

    public final static PersonalContact[] getUsersInGroup(String uid, String server) {
        uid = formatGroupID(uid);
        Out("ServerGroupManager.getUsersInGroup(): uid: >" + uid + "< - server: >" + server + "<");
        // Reads only the cache, so the result is null unless getUsersInGroupFromServer already
        // stored this group.
        return (PersonalContact[]) _htServerGroup.get(uid);
    }
}
