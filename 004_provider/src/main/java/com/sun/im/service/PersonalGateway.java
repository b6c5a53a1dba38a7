package com.sun.im.service;

/**
 * A gateway service the server offers.
 */
public interface PersonalGateway extends PersonalStoreEntry {

    public String getAddress();
}
