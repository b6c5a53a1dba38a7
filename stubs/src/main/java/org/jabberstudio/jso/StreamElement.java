/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An XML element of a stream. A null namespace in its name means "inherited": from the parent,
 * or the stream's default namespace for a top-level element. Lists returned are snapshots.
 */
public class StreamElement extends StreamNode {
    NSI nsi;
    String prefix;
    final Map<String, String> attrs = new LinkedHashMap<>();
    final List<StreamObject> kids = new ArrayList<>();
    Map<String, String> decls;

    // ---- tree construction

    /** Appends a child; a child that is already here is not added twice. */
    public void add(StreamObject o) {
        if (o == null) return;
        synchronized (kids) {
            for (StreamObject k : kids) if (k == o) return;
            kids.add(o);
        }
        o.parent = this;
    }

    public StreamElement addElement(String localName) {
        StreamElement e = StreamDataFactory.make(localName, null, getNamespaceURI(), null, StreamDataFactory.ELEMENT);
        add(e);
        return e;
    }

    public void addText(String text) { add(new StreamText(text)); }

    public void remove(StreamElement e) {
        synchronized (kids) {
            for (int i = 0; i < kids.size(); i++) if (kids.get(i) == e) { kids.remove(i); return; }
        }
    }

    public void clear() { synchronized (kids) { kids.clear(); } }

    public void clearElements() { clearElements(null); }

    public void clearElements(String localName) {
        synchronized (kids) {
            kids.removeIf(k -> k instanceof StreamElement && (localName == null || localName.equals(((StreamElement) k).nsi.name)));
        }
    }

    public void clearText() { synchronized (kids) { kids.removeIf(k -> k instanceof StreamText); } }

    // ---- navigation

    List<StreamObject> kids() { synchronized (kids) { return new ArrayList<>(kids); } }

    String nsOf(StreamElement c) { return c.nsi.ns != null ? c.nsi.ns : getNamespaceURI(); }

    boolean match(StreamElement c, String name, String ns) {
        return (name == null || name.equals(c.nsi.name)) && (ns == null || ns.equals(nsOf(c)));
    }

    List find(String name, String ns, boolean first) {
        List l = new ArrayList();
        for (StreamObject k : kids())
            if (k instanceof StreamElement && match((StreamElement) k, name, ns)) {
                l.add(k);
                if (first) break;
            }
        return l;
    }

    public List listElements() { return find(null, null, false); }
    public List listElements(String localName) { return find(localName, null, false); }
    public List listElements(NSI name) { return find(name.name, name.ns, false); }
    public List listElements(String localName, String nsUri) { return find(localName, nsUri, false); }

    public StreamElement getFirstElement() { return one(find(null, null, true)); }
    public StreamElement getFirstElement(String localName) { return one(find(localName, null, true)); }
    public StreamElement getFirstElement(NSI name) { return one(find(name.name, name.ns, true)); }
    public StreamElement getFirstElement(String localName, String nsUri) { return one(find(localName, nsUri, true)); }

    private static StreamElement one(List l) { return l.isEmpty() ? null : (StreamElement) l.get(0); }

    public List listText() {
        List l = new ArrayList();
        for (StreamObject k : kids()) if (k instanceof StreamText) l.add(k);
        return l;
    }

    // ---- data

    public String getAttributeValue(String name) { synchronized (attrs) { return attrs.get(name); } }

    public void setAttributeValue(String name, String value) {
        synchronized (attrs) { if (value == null) attrs.remove(name); else attrs.put(name, value); }
    }

    public String getLocalName() { return nsi.name; }

    public String getNamespaceURI() {
        for (StreamElement e = this; e != null; e = e.parent) if (e.nsi.ns != null) return e.nsi.ns;
        return null;
    }

    /** The declaration in scope here that binds the URI, or null. */
    public StreamNamespace getNamespaceByURI(String uri) {
        if (uri == null) return null;
        for (StreamElement e = this; e != null; e = e.parent) {
            if (e.decls != null)
                for (Map.Entry<String, String> d : e.decls.entrySet())
                    if (uri.equals(d.getValue())) return new StreamNamespace(d.getKey(), uri);
            if (uri.equals(e.nsi.ns)) return new StreamNamespace(e.prefix, uri);
        }
        return null;
    }

    public String getID() { return getAttributeValue("id"); }

    public String normalizeText() {
        StringBuilder sb = new StringBuilder();
        for (StreamObject k : kids()) if (k instanceof StreamText) sb.append(((StreamText) k).value);
        return sb.toString();
    }

    public String normalizeTrimText() { return normalizeText().trim(); }

    // ---- child text helpers for the typed elements

    protected String getChildText(String name) {
        StreamElement e = getFirstElement(name);
        return e == null ? null : e.normalizeText();
    }

    protected void setChildText(String name, String value) {
        StreamElement e = getFirstElement(name);
        if (value == null) { if (e != null) remove(e); return; }
        if (e == null) e = addElement(name);
        e.clear();
        e.addText(value);
    }

    // ---- copying and writing

    public StreamObject copy() { return dup(null, true); }

    public StreamObject copy(StreamElement newParent) { return dup(newParent, newParent == null); }

    StreamObject dup(StreamElement newParent, boolean resolve) {
        StreamElement e = StreamDataFactory.instance(getClass());
        e.nsi = resolve && nsi.ns == null && getNamespaceURI() != null ? new NSI(nsi.name, getNamespaceURI()) : nsi;
        e.prefix = prefix;
        e.parent = newParent;
        synchronized (attrs) { e.attrs.putAll(attrs); }
        if (decls != null) e.decls = new LinkedHashMap<>(decls);
        for (StreamObject k : kids()) e.kids.add(k.dup(e, false));
        return e;
    }

    void write(StringBuilder sb, Map<String, String> scope, String parentNs) {
        String ens = nsi.ns != null ? nsi.ns : parentNs;
        Map<String, String> sc = scope;
        sb.append('<');
        int nameAt = sb.length();
        if (decls != null)
            for (Map.Entry<String, String> d : decls.entrySet())
                if (d.getKey().length() > 0 && !d.getValue().equals(sc.get(d.getKey()))) {
                    sc = put(sc, d.getKey(), d.getValue());
                    sb.append(" xmlns:").append(d.getKey()).append("=\"").append(esc(d.getValue(), true)).append('"');
                }
        String qn = nsi.name;
        if (ens != null && !ens.equals(sc.get(""))) {
            String p = null;
            if (prefix != null && ens.equals(sc.get(prefix))) p = prefix;
            else for (Map.Entry<String, String> d : sc.entrySet()) if (d.getKey().length() > 0 && d.getValue().equals(ens)) { p = d.getKey(); break; }
            if (p == null && prefix != null && prefix.length() > 0 && !sc.containsKey(prefix)) {
                p = prefix;
                sc = put(sc, p, ens);
                sb.append(" xmlns:").append(p).append("=\"").append(esc(ens, true)).append('"');
            }
            if (p != null) qn = p + ":" + qn;
            else {
                sc = put(sc, "", ens);
                sb.append(" xmlns=\"").append(esc(ens, true)).append('"');
            }
        }
        sb.insert(nameAt, qn);
        synchronized (attrs) {
            for (Map.Entry<String, String> a : attrs.entrySet())
                sb.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue(), true)).append('"');
        }
        List<StreamObject> ks = kids();
        if (ks.isEmpty()) { sb.append("/>"); return; }
        sb.append('>');
        for (StreamObject k : ks) k.write(sb, sc, ens);
        sb.append("</").append(qn).append('>');
    }

    private static Map<String, String> put(Map<String, String> m, String k, String v) {
        Map<String, String> n = new HashMap<>(m);
        n.put(k, v);
        return n;
    }

    /** The element as XML, with the namespace declarations it needs to stand alone. */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb, new HashMap<>(), parent == null ? null : parent.getNamespaceURI());
        return sb.toString();
    }
}
