/*
 * Computes one component orientation for the UI and applies it to whole component trees. A forced
 * orientation takes precedence over the default locale's orientation.
 */
package com.meltatra.im.client.util;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.util.Locale;

/**
 * Component orientation of the client: the one of the default locale, unless forced.
 */
public class Orientation {
    private static boolean _debug = false;
    private static ComponentOrientation _forced = null;

    public static void setDebugEnabled(boolean b) {
        _debug = b;
    }

    public static boolean isLeftToRight() {
        return getOrientation().isLeftToRight();
    }

    public static void forceOrientation(ComponentOrientation o) {
        // Passing null goes back to the locale's orientation.
        _forced = o;
    }

    public static void apply(Component c) {
        if (c == null) {
            return;
        }
        ComponentOrientation o = getOrientation();
        if (_debug) {
            System.out.println("DEBUG: Orientation.apply(): " + c.getClass().getName() + " ltr=" + o.isLeftToRight());
        }
        // applyComponentOrientation sets the orientation on c and on all its descendants.
        c.applyComponentOrientation(o);
    }

    private static ComponentOrientation getOrientation() {
        if (_forced != null) {
            return _forced;
        }
        // The default locale is read on each call, so a later change of locale takes effect on the
        // next apply.
        return ComponentOrientation.getOrientation(Locale.getDefault());
    }
}
