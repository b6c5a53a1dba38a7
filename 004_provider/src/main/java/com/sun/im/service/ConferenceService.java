package com.sun.im.service;

/**
 * Finds and sets up conference rooms.
 */
public interface ConferenceService {

    /** The listener receives invitations. */
    public void initialize(ConferenceListener listener) throws CollaborationException;

    /** @return null if the room does not exist */
    public Conference getPublicConference(String address) throws CollaborationException;

    public Conference setupPublicConference(String name, ConferenceListener listener, int defaultAccess)
        throws CollaborationException;

    /** A private ad-hoc room. */
    public Conference setupConference(ConferenceListener listener, int access)
        throws CollaborationException;
}
