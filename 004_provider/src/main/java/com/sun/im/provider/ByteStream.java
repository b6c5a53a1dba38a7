package com.sun.im.provider;

/**
 * A byte stream (file transfer) passing through the server.
 */
public interface ByteStream {

    public String getID();
}
