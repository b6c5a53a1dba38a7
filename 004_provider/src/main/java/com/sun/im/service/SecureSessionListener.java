package com.sun.im.service;

import java.security.cert.X509Certificate;

/**
 * A session listener that decides whether the server certificate chain is trusted.
 */
public interface SecureSessionListener extends CollaborationSessionListener {

    /** @return false to reject the chain */
    public boolean onX509Certificate(X509Certificate[] chain);
}
