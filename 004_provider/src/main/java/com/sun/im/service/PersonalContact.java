package com.sun.im.service;

import java.util.Collection;

/**
 * A contact of the user's contact list.
 */
public interface PersonalContact extends PersonalStoreEntry {

    /** The address of the given type, e.g. "im". */
    public String getAddress(String type);

    public void setAddress(String type, String address) throws CollaborationException;

    /** The PersonalGroups the contact belongs to. */
    public Collection getGroups();

    public void addToGroup(PersonalGroup group) throws CollaborationException;
}
