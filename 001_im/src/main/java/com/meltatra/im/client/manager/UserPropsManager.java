package com.meltatra.im.client.manager;

import com.sun.im.service.util.FileUtility;
import com.sun.im.service.util.PlatformUtil;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The settings of each profile (user), kept in ~/.sunmsgr/&lt;profile&gt;.properties. Listeners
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

    private static File getFile(String profile) {
        return new File(new File(PlatformUtil.getHomeDir(), ".sunmsgr"),
            profile.replaceAll("[^A-Za-z0-9@._-]", "_") + ".properties");
    }

    /**
     * The settings of the profile, read once and then shared; empty ones for a null profile.
     */
    public static synchronized Properties loadUserProperties(String profile) {
        if (profile == null) {
            return _none;
        }
        Properties p = (Properties) _profiles.get(profile);
        if (p == null) {
            p = new Properties();
            File f = getFile(profile);
            if (f.isFile()) {
                try {
                    InputStream in = new FileInputStream(f);
                    try {
                        p.load(in);
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    Out("UserPropsManager: cannot read " + f + ": " + e);
                }
            }
            _profiles.put(profile, p);
        }
        return p;
    }

    static synchronized void saveUserProperties(String profile, Properties p) {
        if (profile == null) {
            return;
        }
        File f = getFile(profile);
        try {
            f.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(f);
            try {
                p.store(out, "user settings of " + profile);
            } finally {
                out.close();
            }
            FileUtility.setFilePermissions(f, "0600");
        } catch (Exception e) {
            Out("UserPropsManager: cannot write " + f + ": " + e);
        }
    }
}
