/*
 * Marks tabs by putting an alert flag string, read from the util resource bundle, at the start of
 * their titles. setAlertAt adds one flag only to a tab that is not selected and not already
 * flagged. Clearing an alert strips every leading copy of the flag, and isAlertAt checks for that
 * prefix. If the bundle gives a null flag, both methods leave titles alone and report no alert.
 */
package com.meltatra.im.client.util;

import javax.swing.JTabbedPane;

public class BlinkableJTabbedPane
        extends JTabbedPane {
    private static SafeResourceBundle _bundle = new SafeResourceBundle(
            "com.meltatra.im.client.util.util");
    private String alertFlag = _bundle.getString("BlinkableJTabbedPane_Tab_alert_flag");

    public void setAlertAt(int index, boolean alert) {
        String title = getTitleAt(index);

        if (alertFlag != null) {
            if (alert) {
                // The selected tab is never flagged, since the user is already looking at it. The
                // startsWith check keeps repeated alerts from stacking flags.
                if ((index != getSelectedIndex()) &&
                    (!title.startsWith(alertFlag))) {
                    setTitleAt(index, alertFlag + title);
                }
            } else {
                // Strip every leading alert marker from the title
                while (title.startsWith(alertFlag)) {
                    title = title.substring(alertFlag.length());
                }
                setTitleAt(index, title);
            }
        }
    }

    public boolean isAlertAt(int index) {
        String title = getTitleAt(index);
        if ((alertFlag != null) &&
            (title.startsWith(alertFlag))) {
            return true;
        }
        return false;
    }
}
