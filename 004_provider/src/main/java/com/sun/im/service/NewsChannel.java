package com.sun.im.service;

import java.util.Collection;

/**
 * A news channel (topic). Posting is addMessage.
 */
public interface NewsChannel extends Conference {

    public void subscribe(ConferenceListener listener) throws CollaborationException;

    public void unsubscribe() throws CollaborationException;

    /** The messages kept on the channel. */
    public Collection getMessages() throws CollaborationException;

    public void removeMessage(String messageId) throws CollaborationException;
}
