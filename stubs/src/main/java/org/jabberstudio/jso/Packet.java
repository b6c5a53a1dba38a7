/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A top-level stream element (stanza). */
public class Packet extends StreamElement {
    /** Values of the type attribute; one instance per value, so they compare with ==. */
    public static class Type {
        private static final Map<String, Type> ALL = new HashMap<>();
        private final String value;

        private Type(String value) { this.value = value; }

        static synchronized Type get(String value) {
            if (value == null) return null;
            return ALL.computeIfAbsent(value, Type::new);
        }

        public String toString() { return value; }
    }

    protected static Type type(String value) { return Type.get(value); }

    public static final Type ERROR = type("error");

    private static final List<String> CORE = Arrays.asList("show", "status", "priority", "subject", "body", "thread");

    public JID getTo() { return jid("to"); }
    public JID getFrom() { return jid("from"); }
    public void setTo(JID jid) { setAttributeValue("to", jid == null ? null : jid.toString()); }
    public void setFrom(JID jid) { setAttributeValue("from", jid == null ? null : jid.toString()); }

    private JID jid(String attr) {
        String v = getAttributeValue(attr);
        if (v == null) return null;
        try { return new JID(v); } catch (JIDFormatException e) { return null; }
    }

    public void setID(String id) { setAttributeValue("id", id); }

    public Type getType() { return Type.get(getAttributeValue("type")); }

    public void setType(Type type) { setAttributeValue("type", type == null ? null : type.toString()); }

    public NSI getNSI() { return nsi; }

    public String getNamespacePrefix() { return prefix; }

    /** The first child in the namespace that is an extension. */
    public Extension getExtension(String nsUri) {
        for (Object o : listElements(null, nsUri)) if (o instanceof Extension) return (Extension) o;
        return null;
    }

    /** Every child element except the stanza's own show, status, priority, subject, body and thread. */
    public List listExtensions() {
        List l = new ArrayList();
        String ns = getNamespaceURI();
        for (Object o : listElements()) {
            StreamElement e = (StreamElement) o;
            if (!(CORE.contains(e.nsi.name) && (e.nsi.ns == null || e.nsi.ns.equals(ns)))) l.add(e);
        }
        return l;
    }

    public List listExtensions(String nsUri) { return listElements(null, nsUri); }

    /** Detaches the packet from the element that holds it. */
    public void detach() {
        if (parent != null) parent.remove(this);
        parent = null;
    }
}
