/* Stand-in for the identity server SDK's AMUser, written from this project's calls: a user entry of the directory stand-in. */
package com.meltatra.am.sdk;

import com.meltatra.sso.SSOException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AMUser {
    private final String dn;
    private final Map<String, Set<String>> changes = new HashMap<>();

    AMUser(String dn) { this.dn = dn; }

    public String getDN() { return dn; }

    /** The nearest organization above the user. */
    public String getOrganizationDN() throws AMException, SSOException {
        Directory.need(dn);
        for (String p = Directory.parent(dn); p != null; p = Directory.parent(p)) {
            Directory.Entry e = Directory.get(p);
            if (e != null && e.has("objectclass", "organization")) return e.dn;
        }
        throw new AMException("No organization above " + dn);
    }

    public String getStringAttribute(String name) throws AMException, SSOException {
        String v = Directory.need(dn).first(name);
        return v == null ? "" : v;
    }

    public Set getAttribute(String name) throws AMException, SSOException {
        return new HashSet<>(Directory.need(dn).get(name));
    }

    public Map getAttributes(Set names) throws AMException, SSOException {
        Directory.Entry e = Directory.need(dn);
        Map<String, Set<String>> map = new HashMap<>();
        for (Object n : names) {
            if (e.attrs.containsKey((String) n)) map.put((String) n, new HashSet<>(e.get((String) n)));
        }
        return map;
    }

    public Set getRoleDNs() throws AMException, SSOException {
        return getAttribute("nsRoleDN");
    }

    public void setAttributes(Map attributes) throws AMException, SSOException {
        for (Object k : attributes.keySet()) changes.put((String) k, new HashSet<String>((Set) attributes.get(k)));
    }

    public void store() throws AMException, SSOException {
        Directory.Entry e = Directory.need(dn);
        e.attrs.putAll(changes);
        Directory.put(e);
        changes.clear();
    }

    /**
     * The recursive argument is ignored in this stub, which always removes the user entry together
     * with every entry below it; the SDK's delete removes entries below only when recursive is
     * true.
     */
    public void delete(boolean recursive) throws AMException, SSOException {
        Directory.need(dn);
        Directory.remove(dn);
    }
}
