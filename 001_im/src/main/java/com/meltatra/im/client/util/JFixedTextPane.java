package com.meltatra.im.client.util;

import javax.swing.JTextPane;

/**
 * A text pane that wraps its lines to the viewport width instead of scrolling sideways.
 */
public class JFixedTextPane extends JTextPane {
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }
}
