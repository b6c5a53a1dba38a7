package com.sun.im.service;

/**
 * Thrown when a collaboration service operation fails.
 */
public class CollaborationException extends Exception {

    public CollaborationException(String msg) {
        super(msg);
    }
}
