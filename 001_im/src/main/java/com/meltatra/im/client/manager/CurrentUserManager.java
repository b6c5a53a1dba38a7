package com.meltatra.im.client.manager;

import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.util.StringUtility;

import java.util.Properties;

/**
 * The logged-in user and the user's settings.
 */
public class CurrentUserManager extends Manager {
    private static CollaborationPrincipal _user = null;

    static void setCurrentUser(CollaborationPrincipal user) {
        _user = user;
    }

    /**
     * The user's settings; empty ones before login.
     */
    public static Properties getCurrentUserProperties() {
        return UserPropsManager.loadUserProperties(getCurrentProfile());
    }

    /** The user's address, local@domain; null before login. */
    public static String getCurrentUserID() {
        return (_user == null) ? null : _user.getUID();
    }

    public static String getCurrentUserServer() {
        return (_user == null) ? null : StringUtility.getDomainFromAddress(_user.getUID(), _user.getDomainName());
    }

    /** true for the user's own address, with or without resource. */
    public static boolean isCurrentUserID(String uid) {
        String me = getCurrentUserID();
        return uid != null && me != null && StringUtility.removeResource(uid).equalsIgnoreCase(me);
    }

    /** The name the user's settings are kept under. */
    public static String getCurrentProfile() {
        return getCurrentUserID();
    }
}
