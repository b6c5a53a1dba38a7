package com.sun.im.provider;

import com.sun.im.service.Message;

/**
 * Changes the content of a message in place, e.g. a virus check or a format conversion.
 */
public interface MessageConverter {

    public void convert(Message message) throws Exception;
}
