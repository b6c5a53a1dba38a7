package com.sun.im.desktop;

/**
 * A messenger window part (a chat room) that beans can act on.
 */
public interface MessengerContainer {
    /** Turns server-side archiving of this conversation on or off. */
    public void setServerArchive(boolean b);
}
