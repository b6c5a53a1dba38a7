/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Incremental XML reader. feed() takes any piece of text and builds every element that is complete;
 * an incomplete tag waits in the buffer for the next piece. In stream mode the first element is the
 * stream header, and each of its children is handed over as a typed packet when it ends.
 */
final class XmlReader {
    interface Sink {
        /** Returns true to hold the rest of the input until resume(). */
        boolean header(Map<String, String> attrs, Map<String, String> decls);
        void top(StreamElement e);
        void end();
    }

    private final boolean stream;
    private final Map<String, String> root;
    private final Sink sink;
    private final StringBuilder buf = new StringBuilder();
    private final List<StreamElement> stack = new ArrayList<>();
    private final List<Map<String, String>> scopes = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private boolean done;
    boolean paused;
    volatile boolean abandoned;
    StreamElement result;

    XmlReader(boolean stream, Map<String, String> rootScope, Sink sink) {
        this.stream = stream;
        this.root = rootScope;
        this.sink = sink;
    }

    /** Reads one complete element from text (no stream header). */
    static StreamElement read(String xml, Map<String, String> scope) {
        XmlReader r = new XmlReader(false, scope, null);
        r.feed(xml);
        if (r.result == null) throw new IllegalArgumentException("incomplete XML: " + xml);
        return r.result;
    }

    /** Reads one DOM element. */
    static StreamElement read(org.w3c.dom.Element el, Map<String, String> scope) {
        XmlReader r = new XmlReader(false, scope, null);
        r.walk(el);
        return r.result;
    }

    private void walk(Node n) {
        if (n.getNodeType() == Node.ELEMENT_NODE) {
            List<String> at = new ArrayList<>();
            NamedNodeMap m = n.getAttributes();
            for (int i = 0; i < m.getLength(); i++) { at.add(m.item(i).getNodeName()); at.add(m.item(i).getNodeValue()); }
            if (n.getNamespaceURI() != null) {
                String d = n.getPrefix() == null ? "xmlns" : "xmlns:" + n.getPrefix();
                if (!at.contains(d)) { at.add(d); at.add(n.getNamespaceURI()); }
            }
            start(n.getNodeName(), at, false);
            for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) walk(c);
            end(n.getNodeName());
        } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
            text(n.getNodeValue());
        }
    }

    // ---- tokenizer

    void feed(CharSequence cs) {
        buf.append(cs);
        int p = 0;
        try {
            while (!done && !paused && !abandoned && p < buf.length()) {
                int n = buf.length();
                if (buf.charAt(p) != '<') {
                    int lt = buf.indexOf("<", p);
                    if (lt < 0) break;
                    text(unescape(buf.substring(p, lt)));
                    p = lt;
                    continue;
                }
                if (n - p < 2) break;
                char c = buf.charAt(p + 1);
                int e;
                if (c == '?') {
                    if ((e = buf.indexOf("?>", p)) < 0) break;
                    p = e + 2;
                } else if (c == '!') {
                    if (at(p, "<!--")) {
                        if ((e = buf.indexOf("-->", p + 4)) < 0) break;
                        p = e + 3;
                    } else if (at(p, "<![CDATA[")) {
                        if ((e = buf.indexOf("]]>", p + 9)) < 0) break;
                        text(buf.substring(p + 9, e));
                        p = e + 3;
                    } else if (n - p < 9) break;
                    else throw new IllegalArgumentException("markup not allowed: " + buf.substring(p, p + 9));
                } else if (c == '/') {
                    if ((e = buf.indexOf(">", p)) < 0) break;
                    String name = buf.substring(p + 2, e).trim();
                    p = e + 1;
                    end(name);
                } else {
                    e = -1;
                    char q = 0;
                    for (int i = p + 1; i < n; i++) {
                        char ch = buf.charAt(i);
                        if (q != 0) { if (ch == q) q = 0; }
                        else if (ch == '"' || ch == '\'') q = ch;
                        else if (ch == '>') { e = i; break; }
                    }
                    if (e < 0) break;
                    String tag = buf.substring(p + 1, e);
                    p = e + 1;
                    startTag(tag);
                }
            }
        } finally {
            buf.delete(0, Math.min(p, buf.length()));
        }
    }

    void resume() {
        paused = false;
        feed("");
    }

    private boolean at(int p, String s) {
        return buf.length() - p >= s.length() && buf.substring(p, p + s.length()).equals(s);
    }

    private void startTag(String t) {
        boolean empty = t.endsWith("/");
        if (empty) t = t.substring(0, t.length() - 1);
        int i = 0, n = t.length();
        while (i < n && !ws(t.charAt(i))) i++;
        String qn = t.substring(0, i);
        if (qn.isEmpty()) throw new IllegalArgumentException("bad tag <" + t + ">");
        List<String> at = new ArrayList<>();
        while (true) {
            while (i < n && ws(t.charAt(i))) i++;
            if (i >= n) break;
            int s = i;
            while (i < n && t.charAt(i) != '=' && !ws(t.charAt(i))) i++;
            String an = t.substring(s, i);
            while (i < n && ws(t.charAt(i))) i++;
            if (i >= n || t.charAt(i) != '=') throw new IllegalArgumentException("bad attribute in <" + t + ">");
            i++;
            while (i < n && ws(t.charAt(i))) i++;
            if (i >= n || (t.charAt(i) != '"' && t.charAt(i) != '\'')) throw new IllegalArgumentException("bad attribute in <" + t + ">");
            char q = t.charAt(i);
            int e = t.indexOf(q, i + 1);
            at.add(an);
            at.add(unescape(t.substring(i + 1, e)));
            i = e + 1;
        }
        start(qn, at, empty);
    }

    private static boolean ws(char c) { return c == ' ' || c == '\t' || c == '\n' || c == '\r'; }

    static String unescape(String s) {
        int a = s.indexOf('&');
        if (a < 0) return s;
        StringBuilder b = new StringBuilder(s.length()).append(s, 0, a);
        for (int i = a; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '&') { b.append(c); continue; }
            int e = s.indexOf(';', i);
            if (e < 0) throw new IllegalArgumentException("bad entity in " + s);
            String ent = s.substring(i + 1, e);
            switch (ent) {
                case "lt": b.append('<'); break;
                case "gt": b.append('>'); break;
                case "amp": b.append('&'); break;
                case "quot": b.append('"'); break;
                case "apos": b.append('\''); break;
                default:
                    if (!ent.startsWith("#")) throw new IllegalArgumentException("unknown entity &" + ent + ";");
                    int cp = ent.startsWith("#x") ? Integer.parseInt(ent.substring(2), 16) : Integer.parseInt(ent.substring(1));
                    b.appendCodePoint(cp);
            }
            i = e;
        }
        return b.toString();
    }

    // ---- tree building

    private void start(String qn, List<String> at, boolean empty) {
        Map<String, String> scope = scopes.isEmpty() ? root : scopes.get(scopes.size() - 1);
        Map<String, String> decl = null, attrs = new LinkedHashMap<>();
        for (int i = 0; i < at.size(); i += 2) {
            String an = at.get(i);
            if (an.equals("xmlns") || an.startsWith("xmlns:")) {
                if (decl == null) decl = new LinkedHashMap<>();
                decl.put(an.length() == 5 ? "" : an.substring(6), at.get(i + 1));
            } else attrs.put(an, at.get(i + 1));
        }
        if (decl != null) { scope = new HashMap<>(scope); scope.putAll(decl); }
        int colon = qn.indexOf(':');
        String pfx = colon < 0 ? "" : qn.substring(0, colon), local = qn.substring(colon + 1);
        String ns = scope.get(pfx);
        if (ns == null && colon > 0) throw new IllegalArgumentException("unbound prefix in <" + qn + ">");
        if (ns != null && ns.isEmpty()) ns = null;
        StreamElement e;
        if (stream && stack.isEmpty()) {
            if (!"stream".equals(local) || !StreamContext.STREAMS.equals(ns)) throw new IllegalArgumentException("not a stream header: <" + qn + ">");
            e = new StreamContext();
            e.nsi = new NSI(local, ns);
            paused = sink.header(attrs, decl == null ? new LinkedHashMap<>() : decl);
        } else {
            boolean top = stack.size() == (stream ? 1 : 0);
            StreamElement parent = top ? null : stack.get(stack.size() - 1);
            String own = parent != null && NSI.eq(ns, parent.getNamespaceURI()) ? null : ns;
            e = StreamDataFactory.make(local, own, ns, null, top ? (stream ? StreamDataFactory.PACKET : StreamDataFactory.IMPORTED) : StreamDataFactory.ELEMENT);
            e.prefix = colon < 0 ? null : pfx;
            if (decl != null) { decl.remove(""); if (!decl.isEmpty()) e.decls = decl; }
            e.attrs.putAll(attrs);
            if (parent != null) { parent.kids.add(e); e.parent = parent; }
        }
        if (empty) finish(e);
        else { stack.add(e); scopes.add(scope); names.add(qn); }
    }

    private void text(String s) {
        if (stack.size() <= (stream ? 1 : 0) || s.isEmpty()) return;
        StreamElement e = stack.get(stack.size() - 1);
        int last = e.kids.size() - 1;
        if (last >= 0 && e.kids.get(last) instanceof StreamText) {
            StreamText t = new StreamText(((StreamText) e.kids.get(last)).value + s);
            t.parent = e;
            e.kids.set(last, t);
        } else e.add(new StreamText(s));
    }

    private void end(String qn) {
        int top = stack.size() - 1;
        if (top < 0 || !names.get(top).equals(qn)) throw new IllegalArgumentException("unexpected </" + qn + ">");
        StreamElement e = stack.remove(top);
        scopes.remove(top);
        names.remove(top);
        if (stream && top == 0) { done = true; sink.end(); }
        else finish(e);
    }

    private void finish(StreamElement e) {
        if (stack.size() != (stream ? 1 : 0)) return;
        if (stream) sink.top(e);
        else { result = e; done = true; }
    }
}
