/*
 * Adds per-message storage to conference storage: under a channel id, each message is saved, read
 * and deleted as XML by its own message id.
 */
package com.sun.im.provider;

/**
 * Stores news channels and their messages.
 */
public interface NewsStorageProvider extends ConferenceStorageProvider {

    public void saveMessage(String id, String msgId, String xml) throws Exception;

    public void deleteMessage(String id, String msgId) throws Exception;

    public void deleteMessages(String id) throws Exception;

    public String getMessage(String id, String msgId) throws Exception;

    public String[] getMessageIds(String id) throws Exception;
}
