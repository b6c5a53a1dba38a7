/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso;

import java.util.Locale;

/** An XMPP address node@domain/resource; node and domain compare case-insensitively. */
public class JID {
    private final String node, domain, resource;

    public JID(String jid) {
        if (jid == null) throw new JIDFormatException("null JID");
        int slash = jid.indexOf('/');
        String res = slash < 0 ? null : jid.substring(slash + 1);
        String bare = slash < 0 ? jid : jid.substring(0, slash);
        int at = bare.indexOf('@');
        node = norm(at < 0 ? null : bare.substring(0, at), true);
        domain = norm(at < 0 ? bare : bare.substring(at + 1), true);
        resource = norm(res, false);
        check();
    }

    public JID(String node, String domain, String resource) {
        this.node = norm(node, true);
        this.domain = norm(domain, true);
        this.resource = norm(resource, false);
        check();
    }

    /**
     * Node and domain are only lower-cased here with the root locale, and check() rejects only a
     * missing domain or a stray '@' or '/'; the stringprep profiles and the length limit of XMPP
     * addressing are not applied.
     */
    private static String norm(String s, boolean lower) {
        if (s == null || s.length() == 0) return null;
        return lower ? s.toLowerCase(Locale.ROOT) : s;
    }

    private void check() {
        if (domain == null) throw new JIDFormatException("JID without domain");
        if (domain.indexOf('@') >= 0 || domain.indexOf('/') >= 0 || (node != null && (node.indexOf('@') >= 0 || node.indexOf('/') >= 0)))
            throw new JIDFormatException("bad JID: " + this);
    }

    public String getNode() { return node; }
    public String getDomain() { return domain; }
    public String getResource() { return resource; }
    public boolean hasNode() { return node != null; }
    public boolean hasResource() { return resource != null; }

    public JID toBareJID() { return resource == null ? this : new JID(node, domain, null); }

    public String toString() {
        return (node == null ? "" : node + "@") + domain + (resource == null ? "" : "/" + resource);
    }

    /** Equal to another JID with the same parts, or to a String that reads the same. */
    public boolean equals(Object o) {
        if (o instanceof JID || o instanceof String) return toString().equals(o.toString());
        return false;
    }

    public int hashCode() { return toString().hashCode(); }
}
