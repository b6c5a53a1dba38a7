package com.sun.im.service;

/**
 * Opens sessions of one kind; loaded by CollaborationSessionFactory.
 */
public interface CollaborationSessionProvider {

    public void setApplicationInfo(ApplicationInfo info);

    /** serviceUrl is "host[:port]". */
    public CollaborationSession getSession(String serviceUrl, String loginName, String password,
                                           CollaborationSessionListener listener)
        throws CollaborationException;

    public void register(String server, RegistrationListener listener) throws CollaborationException;
}
