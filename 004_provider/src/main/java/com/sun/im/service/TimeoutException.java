package com.sun.im.service;

/**
 * Thrown when the server does not answer in time.
 */
public class TimeoutException extends CollaborationException {

    public TimeoutException(String msg) {
        super(msg);
    }
}
