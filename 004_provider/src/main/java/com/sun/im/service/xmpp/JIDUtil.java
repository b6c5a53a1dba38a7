package com.sun.im.service.xmpp;

import org.jabberstudio.jso.JID;

/**
 * Builds JIDs from names that may hold characters a JID cannot carry (a user handle, an LDAP
 * DN as the resource of a group address) and reads them back. Escaping follows XEP-0106:
 * each such character becomes a backslash and two hex digits, e.g. "@" becomes "\40".
 */
public final class JIDUtil {

    private static final String ESCAPED = " \"&'/:<>@\\";

    private JIDUtil() {
    }

    static String escape(String s) {
        if (s == null) return null;
        StringBuffer b = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (ESCAPED.indexOf(c) >= 0) {
                b.append('\\').append(Integer.toHexString(c));
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    static String unescape(String s) {
        if (s == null || s.indexOf('\\') < 0) return s;
        StringBuffer b = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 2 < s.length()) {
                try {
                    char d = (char)Integer.parseInt(s.substring(i + 1, i + 3), 16);
                    if (ESCAPED.indexOf(d) >= 0) {
                        b.append(d);
                        i += 2;
                        continue;
                    }
                } catch (RuntimeException e) {
                    // not an escape: keep the backslash
                }
            }
            b.append(c);
        }
        return b.toString();
    }

    /** The JID of node@domain/resource, node and resource escaped; any part may be null. */
    public static JID encodedJID(String node, String domain, String resource) {
        return new JID(node == null || node.length() == 0 ? null : escape(node), domain,
                resource == null || resource.length() == 0 ? null : escape(resource));
    }

    /** The JID of an unescaped address "node@domain/resource". */
    public static JID encodedJID(String address) {
        String node = null, resource = null;
        int slash = address.indexOf('/');
        int first = address.indexOf('@');
        if (slash >= 0 && slash < first && address.indexOf('=', slash) < 0) {
            // a slash before the first '@' belongs to the node; a group's resource is a DN and holds '='
            slash = address.indexOf('/', first);
        }
        if (slash >= 0) {
            resource = address.substring(slash + 1);
            address = address.substring(0, slash);
        }
        int at = address.lastIndexOf('@');
        if (at >= 0) {
            node = address.substring(0, at);
            address = address.substring(at + 1);
        }
        return encodedJID(node, address, resource);
    }

    /**
     * The address a JID stands for, unescaped: "node@domain" for a user (the resource is left
     * out), "domain/resource" for a group, whose resource is its DN.
     */
    public static String decodedJID(JID jid) {
        String node = decodedNode(jid);
        String domain = jid.getDomain() == null ? "" : jid.getDomain();
        if (node != null && node.length() > 0) return node + "@" + domain;
        String res = decodedResource(jid);
        return (res != null && res.length() > 0) ? domain + "/" + res : domain;
    }

    public static String decodedNode(JID jid) {
        return unescape(jid.getNode());
    }

    public static String decodedResource(JID jid) {
        return unescape(jid.getResource());
    }
}
