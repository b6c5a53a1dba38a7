/*
 * Dialog that passes itself to Orientation.apply once super.addNotify has created its native peer.
 */
package com.meltatra.im.client.util;

import java.awt.Frame;

import javax.swing.JDialog;

public class AutoOrientationJDialog
        extends JDialog {
    public AutoOrientationJDialog(Frame owner) {
        super(owner);
    }

    public AutoOrientationJDialog(Frame owner, boolean modal) {
        super(owner, modal);
    }

    public void addNotify() {
        super.addNotify();
        Orientation.apply(this);
    }
}
