/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso;

import java.util.LinkedHashMap;

/** The header of one direction of a stream (<stream:stream ...>) with its namespace declarations. */
public class StreamContext extends StreamElement {
    static final String STREAMS = "http://etherx.jabber.org/streams";
    boolean inbound;

    StreamContext() {}

    StreamContext(boolean inbound, String defaultNs) {
        this.inbound = inbound;
        nsi = new NSI("stream", STREAMS);
        prefix = "stream";
        decls = new LinkedHashMap<>();
        if (defaultNs != null) decls.put("", defaultNs);
        decls.put("stream", STREAMS);
    }

    public boolean isInbound() { return inbound; }

    public JID getTo() {
        String to = getAttributeValue("to");
        try { return to == null ? null : new JID(to); } catch (JIDFormatException e) { return null; }
    }

    public void setTo(JID to) { setAttributeValue("to", to == null ? null : to.toString()); }

    public void addNamespace(String prefix, String uri) { decls.put(prefix == null ? "" : prefix, uri); }
}
