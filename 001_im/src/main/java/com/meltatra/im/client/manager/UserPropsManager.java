package com.meltatra.im.client.manager;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The settings of each profile (user), kept on the server (private sunmsgr storage). Listeners
 * hear when they change.
 */
public class UserPropsManager extends Manager {
    private static PropertyChangeSupport _pcs = new PropertyChangeSupport(UserPropsManager.class);
    private static Hashtable _profiles = new Hashtable();
    private static Properties _none = new Properties();

    public static void addPropertyChangeListener(PropertyChangeListener l) {
        _pcs.addPropertyChangeListener(l);
    }

    public static void removePropertyChangeListener(PropertyChangeListener l) {
        _pcs.removePropertyChangeListener(l);
    }

    static void firePropertyChange() {
        _pcs.firePropertyChange("userProperties", null, CurrentUserManager.getCurrentUserProperties());
    }

    /**
     * The settings of the profile (the logged-in user), read once from the server and then
     * shared; empty ones for a null profile. Settings that can't be read are not kept, so the
     * next call reads them again.
     */
    public static synchronized Properties loadUserProperties(String profile) {
        if (profile == null) {
            return _none;
        }
        Properties p = (Properties) _profiles.get(profile);
        if (p == null) {
            p = new Properties();
            try {
                p.putAll(_personalStoreSession.getProperties());
                _profiles.put(profile, p);
            } catch (Exception e) {
                Out("UserPropsManager: cannot read the settings of " + profile + ": " + e);
            }
        }
        return p;
    }

    static synchronized void saveUserProperties(String profile, Properties p) {
        if (profile == null) {
            return;
        }
        try {
            _personalStoreSession.setProperties(p);
        } catch (Exception e) {
            Out("UserPropsManager: cannot save the settings of " + profile + ": " + e);
        }
    }
}
