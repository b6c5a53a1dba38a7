package com.meltatra.im.client.manager;

import java.net.URL;
import java.util.Hashtable;

/**
 * The start parameters, and the code base when the client runs under Java Web Start.
 */
public class WebStartManager extends Manager {
    private static Hashtable _params = new Hashtable();

    public static void setParameter(String name, String value) {
        if (name != null && value != null) {
            _params.put(name.toLowerCase(), value);
        }
    }

    /** The value given at start, or null. */
    public static String getParameter(String name) {
        return (String) _params.get(name.toLowerCase());
    }

    /**
     * The code base of the JNLP application, or null when not started through JNLP.
     */
    public static URL getCodeBase() {
        try {
            Class sm = Class.forName("javax.jnlp.ServiceManager");
            Object bs = sm.getMethod("lookup", new Class[] { String.class })
                .invoke(null, new Object[] { "javax.jnlp.BasicService" });
            return (URL) bs.getClass().getMethod("getCodeBase", new Class[0]).invoke(bs, new Object[0]);
        } catch (Throwable t) {
            return null;
        }
    }
}
