package com.sun.im.service;

/**
 * An entry of the user's personal store.
 */
public interface PersonalStoreEntry {

    public String getEntryId();

    public String getDisplayName();

    public void save() throws CollaborationException;

    public void remove() throws CollaborationException;
}
