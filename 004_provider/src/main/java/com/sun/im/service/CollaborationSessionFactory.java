/*
 * Holds one provider, created by reflection in the constructor, and passes every getSession call
 * straight to it.
 */
package com.sun.im.service;

/**
 * Loads a CollaborationSessionProvider by class name and opens sessions through it.
 */
public class CollaborationSessionFactory {

    /**
     * Used when no class name is given.
     */
    private static final String DEFAULT_PROVIDER = "com.sun.im.service.xmpp.XMPPSessionProvider";

    private CollaborationSessionProvider _provider;

    public CollaborationSessionFactory() throws CollaborationException {
        this(DEFAULT_PROVIDER);
    }

    public CollaborationSessionFactory(String providerClassName) throws CollaborationException {
        try {
            // Needs an accessible no-argument constructor. Any Exception, including the
            // ClassCastException from a class of the wrong type, becomes a CollaborationException
            // with the original as its cause.
            _provider = (CollaborationSessionProvider)
                Class.forName(providerClassName).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            CollaborationException ce = new CollaborationException("cannot load " + providerClassName + ": " + e);
            ce.initCause(e);
            throw ce;
        }
    }

    public CollaborationSessionProvider getCollaborationSessionProvider() {
        return _provider;
    }

    public CollaborationSession getSession(String serviceUrl, String loginName, String password,
                                           CollaborationSessionListener listener)
        throws CollaborationException {
        // The URL, credentials and listener pass through unchanged.
        return _provider.getSession(serviceUrl, loginName, password, listener);
    }
}
