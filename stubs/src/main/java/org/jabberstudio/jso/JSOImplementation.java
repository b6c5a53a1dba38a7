/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso;

import java.util.HashMap;
import java.util.Map;
import org.jabberstudio.jso.io.DOMImporter;
import org.jabberstudio.jso.io.XMLImporter;

/** Entry point: data factories, streams and importers. */
public class JSOImplementation {
    private static final JSOImplementation INSTANCE = new JSOImplementation();
    private final StreamDataFactory factory = new StreamDataFactory();

    public static JSOImplementation getInstance() { return INSTANCE; }

    public StreamDataFactory getDataFactory() { return factory; }

    public StreamDataFactory createDataFactory() { return new StreamDataFactory(); }

    public Stream createStream(String defaultNamespace) throws StreamException { return new StreamImpl(defaultNamespace); }

    /** Imported elements resolve unprefixed names against the context's declarations. */
    public XMLImporter createXMLImporter(StreamContext ctx) {
        Map<String, String> scope = scope(ctx);
        return xml -> XmlReader.read(xml, scope);
    }

    public DOMImporter createDOMImporter(StreamContext ctx) {
        Map<String, String> scope = scope(ctx);
        return el -> XmlReader.read(el, scope);
    }

    private static Map<String, String> scope(StreamContext ctx) {
        Map<String, String> m = new HashMap<>();
        if (ctx != null && ctx.decls != null) m.putAll(ctx.decls);
        return m;
    }
}
