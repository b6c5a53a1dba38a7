package com.sun.im.desktop;

import java.awt.event.ItemListener;

import javax.swing.Icon;

/**
 * A toggle a bean adds to a container: shown with the icon and label, in the state set by
 * setSelected; the container passes its item events on.
 */
public abstract class MessengerItemListener implements MessengerEventListener, ItemListener {
    private boolean _selected = false;

    public abstract Icon getIcon();

    public abstract String getLabel();

    public void setSelected(boolean b) {
        _selected = b;
    }

    public boolean isSelected() {
        return _selected;
    }
}
