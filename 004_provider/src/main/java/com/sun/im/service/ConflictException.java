package com.sun.im.service;

/**
 * Thrown when the item to be created exists already.
 */
public class ConflictException extends CollaborationException {

    public ConflictException(String msg) {
        super(msg);
    }
}
