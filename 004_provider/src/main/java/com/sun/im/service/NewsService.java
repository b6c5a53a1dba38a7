package com.sun.im.service;

import java.util.Collection;

/**
 * Finds and creates news channels.
 */
public interface NewsService {

    /** @throws ConflictException if the channel exists */
    public NewsChannel newNewsChannel(String name, ConferenceListener listener, int defaultAccess)
        throws CollaborationException;

    /** @return null if the channel does not exist */
    public NewsChannel getNewsChannel(String name) throws CollaborationException;

    /** All channels on the server. */
    public Collection getNewsChannels() throws CollaborationException;

    public Collection getSubscribedNewsChannels() throws CollaborationException;
}
