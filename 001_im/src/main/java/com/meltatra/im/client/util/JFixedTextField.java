package com.meltatra.im.client.util;

import java.awt.Dimension;

import javax.swing.JTextField;

/**
 * A text field that GridBagLayout never shrinks below its preferred size.
 */
public class JFixedTextField extends JTextField {
    public JFixedTextField() {
        super();
    }

    public JFixedTextField(int cols) {
        super(cols);
    }

    public Dimension getMinimumSize() {
        return getPreferredSize();
    }
}
