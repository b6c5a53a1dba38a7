package com.meltatra.im.server;

import org.jabberstudio.jso.StreamContext;

/**
 * Server dialback state of one outgoing connection.
 */
public class XMPPDialback {

    static final String NAMESPACE = "jabber:server:dialback";

    /**
     * Does the peer's stream header declare the dialback namespace?
     */
    static boolean dialbackNamespacePresent(StreamContext ctx) {
        return ctx != null && ctx.getNamespaceByURI(NAMESPACE) != null;
    }
}
