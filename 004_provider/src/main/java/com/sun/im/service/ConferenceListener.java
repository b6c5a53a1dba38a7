package com.sun.im.service;

/**
 * Receives the events of conferences and news channels, and invitations.
 */
public interface ConferenceListener {

    public void onMessageAdded(Conference conference, Message message);

    public void onUserJoined(Conference conference, String uid);

    public void onUserLeft(Conference conference, String uid);

    public void onInvite(Conference conference, InviteMessage message);
}
