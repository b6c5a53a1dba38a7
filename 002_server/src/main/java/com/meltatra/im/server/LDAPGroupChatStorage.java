/*
 * Stores each persistent room's affiliations and configuration XML as attributes of one directory
 * entry, named by the escaped room id under a configurable base. Every operation borrows a context
 * from the default LDAPPool and returns it in a finally block. Saving creates a missing entry on
 * demand, and creating an entry can also create a missing "ou" parent one level up. Destroying
 * removes one level of child entries before the room. Search either checks one exact id or lists
 * every entry under the base and filters by domain and wildcard.
 */
package com.meltatra.im.server;

import com.meltatra.im.server.util.WildCardPattern;
import com.sun.im.provider.ConferenceStorageProvider;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.util.StringUtility;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Keeps persistent rooms in the directory, one entry per room: "cn=<room id>" under
 * iim_ldap.muc.basedn (default "ou=muc," + iim_ldap.searchbase), with the affiliations and the
 * configuration as XML in the attributes imaffiliations and imconfiguration. The entries are
 * applicationProcess + extensibleObject, so the directory must know those attribute types.
 */
public class LDAPGroupChatStorage implements ConferenceStorageProvider {
    static final String AFFILIATIONS_ATTRIBUTE = "imaffiliations";
    static final String CONFIGURATION_ATTRIBUTE = "imconfiguration";

    LDAPPool ldap = LDAPPool.getDefault();
    String _base;
    String _subDomain;
    String _domain;

    public LDAPGroupChatStorage() {
        this("muc");
    }

    public LDAPGroupChatStorage(String name) {
        ServerConfig sc = ServerConfig.getServerConfig();
        // With name "muc", search base "o=corp" and no explicit setting, the base becomes
        // "ou=muc,o=corp" and the service domain "muc." plus the server name.
        _base = sc.getSetting("iim_ldap." + name + ".basedn",
                "ou=" + name + "," + sc.getSetting("iim_ldap.searchbase", ""));
        _subDomain = name + ".";
        _domain = _subDomain + NMS.getName();
        Log.debug("[LDAPGroupChatStorage] base = " + _base);
    }

    String dn(String id) {
        // Escaping lets ids containing commas, plus signs or equals signs form a single RDN.
        return "cn=" + Rdn.escapeValue(id) + "," + _base;
    }

    public String loadAffiliations(String id) throws Exception {
        return read(dn(id), AFFILIATIONS_ATTRIBUTE);
    }

    public void saveAffiliations(String id, String xml) throws Exception {
        write(dn(id), id, AFFILIATIONS_ATTRIBUTE, xml);
    }

    public String loadConfiguration(String id) throws Exception {
        return read(dn(id), CONFIGURATION_ATTRIBUTE);
    }

    public void saveConfiguration(String id, String xml) throws Exception {
        write(dn(id), id, CONFIGURATION_ATTRIBUTE, xml);
    }

    public synchronized void create(String id) throws Exception {
        // The method is synchronized so that the existence check and the creation do not
        // interleave with another create on this object.
        if (exists(id)) {
            Log.debug("[LDAPGroupChatStorage] adding " + id + " twice");
            return;
        }
        DirContext dc = ldap.getContext();
        try {
            createEntry(dc, dn(id), id);
        } finally {
            ldap.recycleContext(dc);
        }
    }

    /**
     * The entry goes with everything below it (news messages).
     */
    public void destroy(String id) throws Exception {
        DirContext dc = ldap.getContext();
        try {
            String dn = dn(id);
            // A directory entry that still has children cannot be deleted, so the entries one
            // level below go first; deeper entries are not handled.
            String[] children = list(dc, dn);
            for (int i = 0; i < children.length; i++) {
                dc.destroySubcontext("cn=" + Rdn.escapeValue(children[i]) + "," + dn);
            }
            dc.destroySubcontext(dn);
        } catch (NameNotFoundException e) {
        } finally {
            ldap.recycleContext(dc);
        }
    }

    public boolean exists(String id) {
        try {
            // Reading cn tells whether the entry exists; a directory failure is logged and counts
            // as missing.
            return read(dn(id), "cn") != null;
        } catch (Exception e) {
            Log.warning("[LDAPGroupChatStorage] exists(" + id + "): " + e);
            return false;
        }
    }

    /**
     * Same rules as FileGroupChatStorage.search: only ids in the service domain of the user (or of
     * the server) match; a pattern without wildcards must name an existing id; null when none.
     */
    public String[] search(CollaborationPrincipal u, String pattern, boolean useDefaultDomain) {
        String service = _subDomain + (useDefaultDomain ? NMS.getName() : u.getDomainName());
        WildCardPattern wcp = new WildCardPattern(pattern);
        List found = new ArrayList();
        try {
            // This branch treats the pattern as one complete id, which must exist and lie in the
            // service domain.
            if (wcp.getFilterType() == 4) {
                if (exists(pattern)
                        && StringUtility.getDomainFromAddress(pattern, _domain).equalsIgnoreCase(service)) {
                    found.add(pattern);
                }
            } else {
                DirContext dc = ldap.getContext();
                String[] ids;
                try {
                    // The context is returned before the ids are matched, so it is held only for
                    // the listing.
                    ids = list(dc, _base);
                } finally {
                    ldap.recycleContext(dc);
                }
                for (int i = 0; i < ids.length; i++) {
                    if (StringUtility.getDomainFromAddress(ids[i], _domain).equalsIgnoreCase(service)
                            && wcp.match(StringUtility.getLocalPartFromAddress(ids[i]))) {
                        found.add(ids[i]);
                    }
                }
            }
        } catch (Exception e) {
            Log.error("[LDAPGroupChatStorage] search " + pattern + ": " + e);
        }
        // No match gives null, not an empty array.
        return found.isEmpty() ? null : (String[]) found.toArray(new String[found.size()]);
    }

    /**
     * Null when the entry or the attribute is missing.
     */
    String read(String dn, String attr) throws Exception {
        DirContext dc = ldap.getContext();
        try {
            Attribute a = dc.getAttributes(dn, new String[] { attr }).get(attr);
            if (a == null || a.size() == 0) return null;
            Object v = a.get();
            // Binary attribute values are decoded as UTF-8; only the first value is read.
            return (v instanceof byte[]) ? new String((byte[]) v, "UTF-8") : v.toString();
        } catch (NameNotFoundException e) {
            return null;
        } finally {
            ldap.recycleContext(dc);
        }
    }

    /**
     * Replaces the attribute; a missing entry is created first (its cn is given).
     */
    void write(String dn, String cn, String attr, String value) throws Exception {
        DirContext dc = ldap.getContext();
        try {
            BasicAttributes a = new BasicAttributes(attr, value, true);
            try {
                // Replace sets the value whether or not the attribute existed; a missing entry is
                // created and the replace is tried once more.
                dc.modifyAttributes(dn, DirContext.REPLACE_ATTRIBUTE, a);
            } catch (NameNotFoundException e) {
                createEntry(dc, dn, cn);
                dc.modifyAttributes(dn, DirContext.REPLACE_ATTRIBUTE, a);
            }
        } finally {
            ldap.recycleContext(dc);
        }
    }

    /**
     * When the parent is missing too and is an "ou" entry (like the default base), it is made.
     */
    private void createEntry(DirContext dc, String dn, String cn) throws Exception {
        BasicAttributes a = new BasicAttributes(true);
        Attribute oc = new BasicAttribute("objectclass");
        oc.add("top");
        oc.add("applicationProcess");
        oc.add("extensibleObject");
        a.put(oc);
        a.put("cn", cn);
        try {
            // createSubcontext returns a context for the new entry, which is closed at once.
            dc.createSubcontext(dn, a).close();
        } catch (NameNotFoundException e) {
            LdapName parent = new LdapName(dn);
            // For "cn=r,ou=muc,o=corp" the leftmost RDN is dropped, leaving "ou=muc,o=corp", whose
            // leftmost RDN "ou=muc" is then checked; only that one missing level is created.
            parent.remove(parent.size() - 1);
            Rdn rdn = parent.getRdn(parent.size() - 1);
            // A missing parent that is not an ou entry is reported as the original error.
            if (!"ou".equalsIgnoreCase(rdn.getType())) throw e;
            BasicAttributes pa = new BasicAttributes(true);
            Attribute poc = new BasicAttribute("objectclass");
            poc.add("top");
            poc.add("organizationalUnit");
            pa.put(poc);
            pa.put("ou", rdn.getValue().toString());
            dc.createSubcontext(parent, pa).close();
            Log.info("[LDAPGroupChatStorage] created " + parent);
            dc.createSubcontext(dn, a).close();
        }
    }

    /**
     * The cn values of the entries right below dn; empty when dn is missing.
     */
    String[] list(DirContext dc, String dn) throws Exception {
        List l = new ArrayList();
        // Direct children only, with no count or time limit, and only cn is returned.
        SearchControls sc = new SearchControls(SearchControls.ONELEVEL_SCOPE, 0, 0, new String[] { "cn" }, false, false);
        try {
            NamingEnumeration e = dc.search(dn, "(cn=*)", sc);
            while (e.hasMore()) {
                Attribute cn = ((SearchResult) e.next()).getAttributes().get("cn");
                // Only the first cn value of each entry is taken.
                if (cn != null) l.add(cn.get().toString());
            }
        } catch (NameNotFoundException e) {
        }
        return (String[]) l.toArray(new String[l.size()]);
    }
}
