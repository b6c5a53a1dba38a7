package com.sun.im.service;

/**
 * Thrown when the server certificate was refused.
 */
public class CertificateRejectedException extends CollaborationException {

    public CertificateRejectedException(String msg) {
        super(msg);
    }
}
