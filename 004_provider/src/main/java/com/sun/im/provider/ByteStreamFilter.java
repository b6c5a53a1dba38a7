package com.sun.im.provider;

/**
 * Sees the byte streams passing through the server.
 */
public abstract class ByteStreamFilter {

    public abstract void openStream(String from, String to, ByteStream stream);

    public abstract void processData(ByteStream stream, ByteStreamBlock block);

    public abstract void closeStream(ByteStream stream);
}
