package com.sun.im.service;

/**
 * Told when a session fails after it was opened.
 */
public interface CollaborationSessionListener {

    public void onError(CollaborationException e);
}
