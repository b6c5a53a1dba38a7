package com.sun.im.provider;

/**
 * One block of data of a ByteStream.
 */
public interface ByteStreamBlock {

    public byte[] getBytes();
}
