/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso;

public class NSI {
    final String name, ns;

    public NSI(String localName, String nsUri) { name = localName; ns = nsUri; }

    public boolean equals(Object o) {
        return o instanceof NSI && eq(name, ((NSI) o).name) && eq(ns, ((NSI) o).ns);
    }

    public int hashCode() { return (name == null ? 0 : name.hashCode()) * 31 + (ns == null ? 0 : ns.hashCode()); }

    public String toString() { return ns == null ? name : "{" + ns + "}" + name; }

    static boolean eq(Object a, Object b) { return a == null ? b == null : a.equals(b); }
}
