package com.sun.im.service.xmpp;

/**
 * Sessions of an external component (jabber:component:accept with a handshake), by default on
 * the server's port 9909. The login name is the component's JID.
 */
public class XMPPComponentSessionProvider extends XMPPSessionProvider {

    boolean isComponent() {
        return true;
    }

    int getDefaultPort() {
        return 9909;
    }
}
