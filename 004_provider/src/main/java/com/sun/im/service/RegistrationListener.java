package com.sun.im.service;

import java.net.URL;
import java.util.Map;

/**
 * Drives an in-band registration with a server or service.
 * Error conditions are the XMPP ones with '-' written as '_', and "already_registered".
 */
public interface RegistrationListener {

    /**
     * Fill in the values of the fields the server asked for.
     * @return false to cancel
     */
    public boolean fillRegistrationInformation(Map fieldValuePairs, String server);

    public void redirected(URL url, String server);

    public void registered(String server);

    public void unregistered(String server);

    public void registrationFailed(String errorCondition, String errorText, String server);

    public void unregistrationFailed(String errorCondition, String errorText, String server);

    public void registrationUpdated(String server);

    public void registrationUpdateFailed(String errorCondition, String errorText, String server);
}
