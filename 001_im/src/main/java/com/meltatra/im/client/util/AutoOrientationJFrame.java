/*
 * Frame that calls Orientation.apply after super.addNotify creates its peer.
 */
package com.meltatra.im.client.util;

import javax.swing.JFrame;

public class AutoOrientationJFrame
        extends JFrame {
    public void addNotify() {
        super.addNotify();
        Orientation.apply(this);
    }
}
