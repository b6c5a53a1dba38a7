package com.sun.im.service;

/**
 * Publishes the user's presence and watches others'. Status strings are "OPEN" and "CLOSED".
 */
public interface PresenceService {

    public void initialize(PresenceListener listener) throws CollaborationException;

    public void publish(String status, String note) throws CollaborationException;

    /** The priority every later available presence carries. */
    public void setPriority(int priority);

    /** Asks to watch the address, or allows it to watch the user. */
    public void subscribe(String address) throws CollaborationException;

    /** Stops watching the address, or refuses it. */
    public void unsubscribe(String address) throws CollaborationException;
}
