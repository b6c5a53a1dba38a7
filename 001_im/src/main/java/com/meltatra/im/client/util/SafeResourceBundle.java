package com.meltatra.im.client.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A resource bundle that never throws: a missing bundle or key gives null.
 */
public class SafeResourceBundle {
    private ResourceBundle _bundle = null;

    public SafeResourceBundle(String base) {
        this(base, null);
    }

    /**
     * The fallback bundle is used only when the first one cannot be found.
     */
    public SafeResourceBundle(String base, String fallbackBase) {
        try {
            _bundle = ResourceBundle.getBundle(base);
        } catch (MissingResourceException e) {
            if (fallbackBase != null) {
                try {
                    _bundle = ResourceBundle.getBundle(fallbackBase);
                } catch (MissingResourceException e1) {
                    System.out.println("SafeResourceBundle: no bundle " + base + " or " + fallbackBase);
                }
            } else {
                System.out.println("SafeResourceBundle: no bundle " + base);
            }
        }
    }

    public String getString(String key) {
        if (_bundle == null || key == null) {
            return null;
        }
        try {
            return _bundle.getString(key);
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
