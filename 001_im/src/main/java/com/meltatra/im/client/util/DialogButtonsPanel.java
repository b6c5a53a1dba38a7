/*
 * Builds a row of equally wide buttons from a bit mask, placed at the trailing end, and sends each
 * button's action command to one listener. Buttons that were not requested stay null, and every
 * accessor checks for that, so calls about a missing button do nothing. The chosen default button
 * is remembered so it can be set once the panel is in a window.
 */
package com.meltatra.im.client.util;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * The row of dialog buttons. The mask picks the buttons: 1 help, 2 cancel, 4 OK, 8 apply.
 * Each button fires its action command "ok", "cancel", "help" or "apply" to the listener.
 */
public class DialogButtonsPanel extends JPanel {
    private static SafeResourceBundle _bundle = new SafeResourceBundle("com.meltatra.im.client.util.util");

    private JButton btnOK = null;
    private JButton btnCancel = null;
    private JButton btnApply = null;
    private JButton btnHelp = null;
    private int _default = 0;

    /**
     * OK, Cancel and Help.
     */
    public DialogButtonsPanel(ActionListener l) {
        // 7 is help (1) + cancel (2) + OK (4).
        this(l, 7);
    }

    public DialogButtonsPanel(ActionListener l, int mask) {
        setLayout(new FlowLayout(FlowLayout.TRAILING, 0, 0));
        // GridLayout gives all buttons the same width with 5-pixel gaps, and the trailing
        // FlowLayout keeps the row at the end of the line for the current component orientation.
        JPanel pnl = new JPanel(new GridLayout(1, 0, 5, 0));
        // The order is fixed as OK, Cancel, Apply, Help whatever the mask; for example, mask 3
        // gives Cancel then Help.
        if ((mask & 4) != 0) {
            btnOK = makeButton(pnl, "DialogButtonsPanel_ok", "ok", l);
        }
        if ((mask & 2) != 0) {
            btnCancel = makeButton(pnl, "DialogButtonsPanel_cancel", "cancel", l);
        }
        if ((mask & 8) != 0) {
            btnApply = makeButton(pnl, "DialogButtonsPanel_apply", "apply", l);
        }
        if ((mask & 1) != 0) {
            btnHelp = makeButton(pnl, "DialogButtonsPanel_help", "help", l);
        }
        add(pnl);
    }

    private JButton makeButton(JPanel pnl, String key, String cmd, ActionListener l) {
        JButton b = new JButton();
        // The label is read with the key, and the key with the _M suffix is read as well, both
        // from the util bundle.
        SwingUtils.setupButton(b, _bundle, key, key + "_M", null, null);
        b.setActionCommand(cmd);
        b.addActionListener(l);
        pnl.add(b);
        return b;
    }

    /**
     * Any value other than 1, 2, 4 or 8 gives null.
     */
    private JButton getButton(int which) {
        switch (which) {
        case 1: return btnHelp;
        case 2: return btnCancel;
        case 4: return btnOK;
        case 8: return btnApply;
        }
        return null;
    }

    /**
     * Makes the button (4 = OK) the default of the window, now or once the panel is shown.
     */
    public void setDefaultButton(int which) {
        // Stored first, so addNotify can apply it if the panel has no root pane yet.
        _default = which;
        JRootPane root = SwingUtilities.getRootPane(this);
        JButton b = getButton(which);
        // Outside a window, or for a button that is not present, nothing changes now.
        if (root != null && b != null) {
            root.setDefaultButton(b);
        }
    }

    public void addNotify() {
        // Runs when the panel joins a displayable hierarchy, at which point its root pane can be
        // found.
        super.addNotify();
        if (_default != 0) {
            setDefaultButton(_default);
        }
    }

    /**
     * true enables the buttons, false disables them.
     */
    public void disableButtons(boolean enabled) {
        JButton[] all = { btnOK, btnCancel, btnApply, btnHelp };
        for (int i = 0; i < all.length; i++) {
            // Buttons that are not present are skipped.
            if (all[i] != null) {
                all[i].setEnabled(enabled);
            }
        }
    }

    public void setApplyButtonEnabled(boolean b) {
        if (btnApply != null) {
            btnApply.setEnabled(b);
        }
    }

    public boolean isApplyButtonEnabled() {
        // False when there is no Apply button.
        return btnApply != null && btnApply.isEnabled();
    }

    /**
     * 4 labels the cancel button "Close"; any other value "Cancel".
     */
    public void setCancelButtonLabel(int label) {
        if (btnCancel != null) {
            // Only the label changes; the button still fires "cancel".
            String key = (label == 4) ? "DialogButtonsPanel_close" : "DialogButtonsPanel_cancel";
            SwingUtils.setupButton(btnCancel, _bundle, key, key + "_M", null, null);
        }
    }
}
