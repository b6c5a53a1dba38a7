/*
 * Caches collaboration principals by uid, so repeated lookups do not go back to the session, and
 * builds display strings from them. The single-uid getPrincipal checks the shared static table
 * first and only asks the session on a miss, storing non-null results. The array lookup and
 * getDisplayName go through that method, and addPrincipalToCache writes to the same table.
 * clearCache empties it, so later lookups ask the session again. formatUserGroupDisplay fills a
 * format template from a principal's name, domain and properties.
 */
package com.meltatra.im.client.manager;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;

import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The principals looked up so far, by uid.
 */
public class UserCache extends Manager {
    /**
     * Hashtable rejects null keys, so a null uid makes getPrincipal throw NullPointerException
     * rather than return null.
     */
    private static Hashtable _cache = new Hashtable();
    /**
     * Group 1 captures everything up to the first closing brace: "${attr:mail}" gives "mail", and
     * "${attr:}" gives an empty name.
     */
    private static final Pattern ATTR = Pattern.compile("\\$\\{attr:([^}]*)\\}");

    public static void clearCache() {
        _cache.clear();
    }

    public static CollaborationPrincipal getPrincipal(String uid) throws CollaborationException {
        CollaborationPrincipal p = (CollaborationPrincipal) _cache.get(uid);
        if (p == null) {
            // Only reached on a miss, so a principal that is already cached is still returned
            // after the session is gone.
            if (_session == null) {
                throw new CollaborationException("not connected");
            }
            p = _session.createPrincipal(uid);
            // A null from createPrincipal is not cached, so the next call for that uid asks the
            // session again.
            if (p != null) {
                _cache.put(uid, p);
            }
        }
        return p;
    }

    /**
     * The principals of the uids that can be looked up; null for null.
     */
    public static CollaborationPrincipal[] getPrincipal(String[] uids) {
        if (uids == null) {
            return null;
        }
        Vector v = new Vector();
        for (int i = 0; i < uids.length; i++) {
            try {
                CollaborationPrincipal p = getPrincipal(uids[i]);
                if (p != null) {
                    v.addElement(p);
                }
            } catch (CollaborationException e) {
                Out("UserCache: " + uids[i] + ": " + e);
            }
        }
        // Failed or null lookups are dropped, so the result can be shorter than uids and positions
        // need not line up: three uids with the second failing give two principals.
        return (CollaborationPrincipal[]) v.toArray(new CollaborationPrincipal[v.size()]);
    }

    public static void addPrincipalToCache(CollaborationPrincipal[] p) {
        for (int i = 0; p != null && i < p.length; i++) {
            if (p[i] != null) {
                // Keyed by the principal's own uid, which replaces any entry already held for it.
                _cache.put(p[i].getUID(), p[i]);
            }
        }
    }

    /**
     * The display name of the user, or the uid when it has none or is unknown.
     */
    public static String getDisplayName(String uid) {
        try {
            CollaborationPrincipal p = getPrincipal(uid);
            if (p != null && p.getDisplayName() != null && p.getDisplayName().length() > 0) {
                return p.getDisplayName();
            }
        } catch (CollaborationException e) {
        }
        // A failed lookup and a null or empty display name both fall back to the uid itself.
        return uid;
    }

    public static String[] getUIDsFromUsers(Vector principals) {
        String[] uids = new String[principals.size()];
        for (int i = 0; i < uids.length; i++) {
            uids[i] = ((CollaborationPrincipal) principals.elementAt(i)).getUID();
        }
        return uids;
    }

    /**
     * Fills the user (or, for a group, the group) format: {displayname}, {domainname} and
     * ${attr:name}, e.g. "{displayname} &lt;${attr:uid}@{domainname}&gt;".
     */
    public static String formatUserGroupDisplay(CollaborationPrincipal p, String userFmt, String groupFmt) {
        String fmt = (p instanceof com.sun.im.service.CollaborationGroup) ? groupFmt : userFmt;
        String name = p.getDisplayName();
        // The fixed placeholders are replaced before the attribute pass, so any ${attr:...} text
        // brought in by the display name is expanded as well; a null domain becomes "null".
        String s = fmt.replace("{displayname}", name != null ? name : p.getName())
            .replace("{domainname}", String.valueOf(p.getDomainName()));
        Matcher m = ATTR.matcher(s);
        StringBuffer buf = new StringBuffer();
        while (m.find()) {
            String attr = m.group(1);
            String v = p.getProperty(attr);
            if (v == null) {
                v = "uid".equals(attr) ? p.getName() : "dn".equals(attr) ? p.getDistinguishedName() : "";
            }
            // quoteReplacement keeps any $ or \ in a value literal; appendReplacement would
            // otherwise read them as group references.
            m.appendReplacement(buf, Matcher.quoteReplacement(String.valueOf(v)));
        }
        m.appendTail(buf);
        return buf.toString();
    }
}
