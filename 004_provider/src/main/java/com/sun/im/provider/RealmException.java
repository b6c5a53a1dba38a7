package com.sun.im.provider;

/**
 * Thrown when a realm operation fails.
 */
public class RealmException extends Exception {

    public RealmException(String msg) {
        super(msg);
    }

    public RealmException(Throwable cause) {
        super(cause);
    }
}
