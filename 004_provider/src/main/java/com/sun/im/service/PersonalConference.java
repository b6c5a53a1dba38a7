/*
 * Keeps a favourite conference room as a personal store entry holding the room's address.
 */
package com.sun.im.service;

/**
 * A favourite conference room.
 */
public interface PersonalConference extends PersonalStoreEntry {

    public String getAddress();

    public void setAddress(String address) throws CollaborationException;
}
