package com.sun.im.desktop;

/**
 * A plug-in ("bean") of the messenger. Every method has a default that does nothing.
 */
public abstract class MessengerBeanFactory {
    public static final int MBEAN_LOCATION_CHAT = 1;
    public static final int MBEAN_LOCATION_COMPOSE_ALERT = 2;
    public static final int MBEAN_LOCATION_RECEIVE_ALERT = 4;

    /** Called once the bean is registered; the application context exists then. */
    public void init() {
    }

    /** The bean's part in the container, or null for none. */
    public MessengerEventListener getEventListener(MessengerContainer container) {
        return null;
    }

    /** The MBEAN_LOCATION_ bits of the containers the bean takes part in. */
    public int getLocations() {
        return 0;
    }

    public MessengerPreferencesPanel getPreferencesPanel() {
        return null;
    }

    public void removeEventListener(MessengerEventListener listener) {
    }
}
