package com.sun.im.desktop;

import com.sun.im.service.ReadOnlyMessage;

/**
 * Receives the messages of the content type it was registered for.
 */
public interface MessengerMessageListener {
    public void onMessage(ReadOnlyMessage message);
}
