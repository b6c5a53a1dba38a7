/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso;

import java.util.Map;

/** Root of the stream tree: elements and text. */
public abstract class StreamObject implements Cloneable {
    StreamElement parent;

    /** A deep copy of the same runtime class. */
    public Object clone() { return dup(null, true); }

    abstract StreamObject dup(StreamElement newParent, boolean resolve);

    abstract void write(StringBuilder sb, Map<String, String> scope, String parentNs);

    static String esc(String s, boolean attr) {
        StringBuilder b = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            String r = c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;"
                    : attr && c == '"' ? "&quot;" : attr && c == '\n' ? "&#10;" : attr && c == '\r' ? "&#13;" : attr && c == '\t' ? "&#9;" : null;
            if (r != null && b == null) b = new StringBuilder(s.length() + 16).append(s, 0, i);
            if (b != null) { if (r != null) b.append(r); else b.append(c); }
        }
        return b == null ? s : b.toString();
    }
}
