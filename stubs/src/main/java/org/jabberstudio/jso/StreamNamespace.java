/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso;

/** A namespace declaration in scope: prefix ("" for the default) and URI. */
public class StreamNamespace {
    private final String prefix, uri;

    StreamNamespace(String prefix, String uri) { this.prefix = prefix == null ? "" : prefix; this.uri = uri; }

    public String getPrefix() { return prefix; }

    public String toString() { return (prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix) + "=" + uri; }
}
