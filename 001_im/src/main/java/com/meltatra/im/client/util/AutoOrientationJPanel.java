/*
 * Panel that calls Orientation.apply both when its peer is created and before each visibility
 * change.
 */
package com.meltatra.im.client.util;

import javax.swing.JPanel;

public class AutoOrientationJPanel
        extends JPanel {
    public void addNotify() {
        super.addNotify();

        Orientation.apply(this);
    }

    public void setVisible(boolean b) {
        Orientation.apply(this);
        super.setVisible(b);
    }
}
