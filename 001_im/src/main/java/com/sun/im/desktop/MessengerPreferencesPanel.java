/*
 * An abstract JPanel page for the settings dialog, with a title and paired load and save methods;
 * one of each pair takes the user Properties, and all may throw.
 */
package com.sun.im.desktop;

import java.util.Properties;

import javax.swing.JPanel;

/**
 * A page of a bean in the settings dialog.
 */
public abstract class MessengerPreferencesPanel extends JPanel {
    public abstract String getTitle();

    public abstract void loadPreferences() throws Exception;

    public abstract void loadPreferences(Properties userProperties) throws Exception;

    public abstract void savePreferences() throws Exception;

    public abstract void savePreferences(Properties userProperties) throws Exception;
}
