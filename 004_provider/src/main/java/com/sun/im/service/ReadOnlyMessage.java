package com.sun.im.service;

import java.util.Date;

/**
 * A received message; its first part is the message itself.
 */
public interface ReadOnlyMessage extends MessagePart {

    /** A header such as "subject". */
    public String getHeader(String name);

    public String getOriginator();

    public String getMessageId();

    public Date getExpirationDate();

    public String[] getRecipients() throws CollaborationException;

    public MessagePart[] getParts();
}
