package com.sun.im.provider;

import java.util.Map;
import java.util.Set;

/**
 * Single sign-on: checks sign-on tokens and keeps their sessions alive.
 */
public interface SSOProvider {

    public void open() throws Exception;

    /** @return false if the user's sign-on session has ended */
    public boolean refresh(String bareJid);

    /** Checks the token of uid and puts the named attributes into attrs. */
    public boolean verify(String uid, String token, Map attrs, Set attributeNames);
}
