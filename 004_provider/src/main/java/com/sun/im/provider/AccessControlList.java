package com.sun.im.provider;

/**
 * The access rights of principals to a conference or news channel.
 */
public interface AccessControlList {
}
