package com.meltatra.im.server;

import com.sun.im.provider.ByteStreamFilter;
import com.sun.im.provider.MessageConverter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The content filter plug-ins for file transfers, read once from the configuration:
 * iim_server.contentfilters lists ByteStreamFilter classes and iim_server.messageconverters
 * lists MessageConverter classes (comma separated, public no-arg constructors).
 * Converters work on whole files, which BatchByteStreamFilter collects, so it is added to the
 * filters when converters are configured.
 */
public class ContentFilters {
    static final String FILTERS = "iim_server.contentfilters";
    static final String CONVERTERS = "iim_server.messageconverters";

    private static List _filters = new ArrayList();
    private static List _converters = new ArrayList();
    private static boolean _batch = false;

    static {
        ServerConfig sc = ServerConfig.getServerConfig();
        load(sc.getSetting(FILTERS, ""), _filters, ByteStreamFilter.class);
        load(sc.getSetting(CONVERTERS, ""), _converters, MessageConverter.class);
        for (Iterator i = _filters.iterator(); i.hasNext();) {
            if (i.next() instanceof BatchByteStreamFilter) _batch = true;
        }
        if (!_converters.isEmpty() && !_batch) {
            _filters.add(new BatchByteStreamFilter());
            _batch = true;
        }
    }

    /**
     * A class that cannot be loaded or is of the wrong type is logged and left out.
     */
    private static void load(String classes, List into, Class type) {
        StringTokenizer st = new StringTokenizer(classes, ", ");
        while (st.hasMoreTokens()) {
            String name = st.nextToken();
            try {
                Object o = Class.forName(name).getDeclaredConstructor().newInstance();
                if (!type.isInstance(o)) {
                    throw new ClassCastException(name + " is no " + type.getName());
                }
                into.add(o);
                Log.info("[ContentFilters] loaded " + name);
            } catch (Exception e) {
                Log.error("[ContentFilters] cannot load " + name + ": " + e);
            }
        }
    }

    public static boolean enabled() {
        return !_filters.isEmpty();
    }

    /**
     * True when BatchByteStreamFilter collects whole files: it runs the converters and passes the
     * file on itself, so IBB data is not passed on as it comes.
     */
    public static boolean conversionEnabled() {
        return _batch;
    }

    public static Iterator iterator() {
        return _filters.iterator();
    }

    public static Iterator conversionIterator() {
        return _converters.iterator();
    }
}
