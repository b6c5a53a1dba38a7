package com.sun.im.service;

/**
 * Receives plain messages.
 */
public interface NotificationListener {

    public void onMessage(Message message);
}
