package com.sun.im.service;

/**
 * An invitation into a conference; the body is the reason.
 */
public interface InviteMessage extends Message {

    /** Joins the conference the invitation is for. */
    public void accept(ConferenceListener listener) throws CollaborationException;

    public void decline(String reason) throws CollaborationException;
}
