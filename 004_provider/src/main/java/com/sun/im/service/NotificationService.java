package com.sun.im.service;

/**
 * Sends and receives plain messages (alerts, notifications).
 */
public interface NotificationService {

    public void initialize(NotificationListener listener) throws CollaborationException;

    public Message createMessage() throws CollaborationException;

    public void sendMessage(Message message) throws CollaborationException;
}
