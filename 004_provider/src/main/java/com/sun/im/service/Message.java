/*
 * Extends the read-only message with the calls that shape a message before it goes out: its parts,
 * recipients, headers, originator and expiry. It also adds the replies and moderation statuses
 * sent back about a received message.
 */
package com.sun.im.service;

import java.util.Date;

/**
 * A message that can be changed and sent.
 */
public interface Message extends ReadOnlyMessage {

    /** The statuses a moderator sends for a moderated message. */
    public static final int ACCEPTED = 1;
    public static final int REJECTED = 2;

    public void addPart(MessagePart part) throws CollaborationException;

    public void addRecipient(String destination) throws CollaborationException;

    public MessagePart newPart() throws CollaborationException;

    public void removePart(MessagePart part) throws CollaborationException;

    public void removeRecipient(String destination) throws CollaborationException;

    public void sendReply(Message message) throws CollaborationException;

    /**
     * The status is one of the constants ACCEPTED (1) or REJECTED (2) declared above.
     */
    public void sendStatus(int status) throws CollaborationException;

    public void setExpirationDate(Date expireAt) throws CollaborationException;

    public void setHeader(String header, String value) throws CollaborationException;

    public void setOriginator(String originator) throws CollaborationException;
}
