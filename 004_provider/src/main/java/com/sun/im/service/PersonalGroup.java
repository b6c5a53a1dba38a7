package com.sun.im.service;

import java.util.Collection;

/**
 * A group of contacts, or a server group.
 */
public interface PersonalGroup extends PersonalStoreEntry {

    /** The members: each is a CollaborationPrincipal that is also a PersonalContact. */
    public Collection expand() throws CollaborationException;
}
