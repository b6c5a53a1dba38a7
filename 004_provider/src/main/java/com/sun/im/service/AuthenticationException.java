package com.sun.im.service;

/**
 * Thrown when the server rejects the login name or password.
 */
public class AuthenticationException extends CollaborationException {

    public AuthenticationException(String msg) {
        super(msg);
    }
}
