package com.meltatra.im.server;

import org.mozilla.jss.util.PasswordCallback;

/**
 * Gives the token password read from the SSL password file when the certificate database asks
 * for it.
 */
public class CertPasswordCallback implements PasswordCallback {
    final String _password;

    public CertPasswordCallback(String password) {
        _password = password;
    }
}
