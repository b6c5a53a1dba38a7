/*
 * Gives the logged-in principal, a way to build principals, and one getter per service, each of
 * which may throw CollaborationException; logout ends the session.
 */
package com.sun.im.service;

/**
 * A logged-in session and its services.
 */
public interface CollaborationSession {

    public CollaborationPrincipal getPrincipal();

    /**
     * Builds a principal from a uid of the form local@domain and may throw.
     */
    public CollaborationPrincipal createPrincipal(String uid) throws CollaborationException;

    public NotificationService getNotificationService() throws CollaborationException;

    public PresenceService getPresenceService() throws CollaborationException;

    public ConferenceService getConferenceService() throws CollaborationException;

    public NewsService getNewsService() throws CollaborationException;

    public PersonalStoreService getPersonalStoreService() throws CollaborationException;

    public void logout();
}
