package com.sun.im.service.xmpp;

/**
 * Client sessions that switch the stream to TLS (STARTTLS) before logging in. A certificate
 * the JDK does not trust goes to SecureSessionListener.onX509Certificate.
 */
public class XMPPSecureSessionProvider extends XMPPSessionProvider {

    boolean useStartTLS() {
        return true;
    }
}
