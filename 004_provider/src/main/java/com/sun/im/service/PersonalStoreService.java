package com.sun.im.service;

import java.util.Collection;
import java.util.Properties;

/**
 * The user's stored entries. Types: "contact", "group", "conference", "gateway".
 */
public interface PersonalStoreService {

    public Collection getEntries(String type) throws CollaborationException;

    /** @return null if absent */
    public PersonalStoreEntry getEntry(String type, String id) throws CollaborationException;

    public PersonalStoreEntry createEntry(String type, String name) throws CollaborationException;

    /** @return null if nothing matches */
    public PersonalStoreEntry[] search(int searchType, String pattern, String type)
        throws CollaborationException;

    /** The user's settings, kept on the server. */
    public Properties getProperties() throws CollaborationException;

    public void setProperties(Properties p) throws CollaborationException;
}
