package com.sun.im.service.xmpp;

/**
 * Component sessions over SSL, by default on the server's port 9910. A certificate the JDK does
 * not trust goes to SecureSessionListener.onX509Certificate.
 */
public class XMPPSecureComponentSessionProvider extends XMPPComponentSessionProvider {

    boolean useSSL() {
        return true;
    }

    int getDefaultPort() {
        return 9910;
    }
}
