/*
 * Builds the table of permitted external components from the configuration. init reads the
 * comma-separated names and builds one XMPPComponentSession per name from its keys. get looks a
 * session up by JID, ignoring case.
 */
package com.meltatra.im.server;

import com.sun.im.service.util.StringUtility;

import java.util.Hashtable;
import java.util.StringTokenizer;

import org.jabberstudio.jso.JID;

/**
 * The external components allowed to connect (XEP-0114), read from the configuration:
 * iim_server.components is a comma separated list of names; for each name x,
 * iim_server.components.x.jid (required), .password (default iim_server.components.password),
 * .name, .type, .category and .autosubscribe [false].
 */
public class XMPPComponent {

    private static final String PREFIX = "iim_server.components";
    /**
     * Keyed by lower-case JID. init adds to the table without clearing it, so calling init again
     * replaces entries with the same JID and keeps all the others.
     */
    private static Hashtable _components = new Hashtable();

    static void init() {
        ServerConfig sc = ServerConfig.getServerConfig();
        String defaultPassword = sc.getSetting(PREFIX + ".password", "");
        StringTokenizer st = new StringTokenizer(sc.getSetting(PREFIX, ""), ",");
        while (st.hasMoreTokens()) {
            // Names are trimmed, so "muc, conf" gives the prefixes iim_server.components.muc. and
            // iim_server.components.conf.
            String p = PREFIX + "." + st.nextToken().trim() + ".";
            String jid = sc.getSetting(p + "jid");
            // A name without a jid is logged and skipped, and the other names are still read.
            if (jid == null || jid.length() == 0) {
                Log.error("[XMPPComponent] missing " + p + "jid");
                continue;
            }
            // name falls back to the JID, the password to the shared default, and autosubscribe to
            // false.
            XMPPComponentSession cs = new XMPPComponentSession(new JID(jid),
                    sc.getSetting(p + "password", defaultPassword),
                    sc.getSetting(p + "name", jid),
                    sc.getSetting(p + "type", ""),
                    sc.getSetting(p + "category", ""),
                    StringUtility.getBoolean(sc.getSetting(p + "autosubscribe", "false"), false));
            _components.put(jid.toLowerCase(), cs);
            Log.info("[XMPPComponent] configured " + jid);
        }
    }

    static XMPPComponentSession get(JID jid) {
        if (jid == null) return null;
        // The whole JID string is lowercased, including any resource, so the lookup must use the
        // same JID form as the configured key.
        return (XMPPComponentSession)_components.get(jid.toString().toLowerCase());
    }
}
