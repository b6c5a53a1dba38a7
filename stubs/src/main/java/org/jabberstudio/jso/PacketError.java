/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso;

import java.util.HashMap;
import java.util.Map;

/** The stanza error child: <error type=..><condition xmlns=stanzas/><text/></error>. */
public class PacketError extends StreamElement {
    static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";

    public static class Type {
        private static final Map<String, Type> ALL = new HashMap<>();
        private final String value;

        private Type(String value) { this.value = value; }

        static synchronized Type get(String value) { return value == null ? null : ALL.computeIfAbsent(value, Type::new); }

        public String toString() { return value; }
    }

    public static final Type AUTH = Type.get("auth"), CANCEL = Type.get("cancel"), MODIFY = Type.get("modify");

    public void setText(String text) {
        StreamElement t = getFirstElement("text", STANZAS);
        if (t != null) remove(t);
        if (text == null) return;
        t = StreamDataFactory.make("text", STANZAS, STANZAS, null, StreamDataFactory.ELEMENT);
        t.addText(text);
        add(t);
    }
}
