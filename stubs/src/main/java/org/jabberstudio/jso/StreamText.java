/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso;

import java.util.Map;

public class StreamText extends StreamObject {
    final String value;

    StreamText(String value) { this.value = value == null ? "" : value; }

    public String getValue() { return value; }

    StreamObject dup(StreamElement newParent, boolean resolve) {
        StreamText t = new StreamText(value);
        t.parent = newParent;
        return t;
    }

    void write(StringBuilder sb, Map<String, String> scope, String parentNs) { sb.append(esc(value, false)); }

    public String toString() { return esc(value, false); }
}
